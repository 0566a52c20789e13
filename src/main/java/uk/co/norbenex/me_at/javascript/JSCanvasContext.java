package uk.co.norbenex.me_at.javascript;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.sections.JsExport;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.FontUtils;
import uk.co.norbenex.me_at.utils.MathUtils;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.Px;
import uk.co.norbenex.me_at.utils.ScreenUtils;

/**
 * Canvas library exposed to JavaScript.
 *
 */
public class JSCanvasContext extends JSObject implements JSCanvasContextJsExport {
    private Matrix _transformationMatrix = new Matrix();
    private String _lineCap;
    private String _lineStyle;
    private String _lineJoin;
    private float _miterLimit;
    private float _lineDashOffset;
    private Paint _fillPaint = new Paint();
    private Paint _strokePaint = new Paint();
    private float _shadowOffsetX = 0.0f;
    private float _shadowOffsetY = 0.0f;
    private float _shadowBlur = 0.0f;
    private String _globalCompositeOperation;
    private String _font = "10px sans-serif";
    private String _textAlign = "start";
    private String _textBaseline;
    private String _direction;
    private boolean _imageSmoothingEnabled;
    private float _globalAlpha = 1.0f;
    /**
     * Default line width is 1 dp, held in pixels.
     */
    private float _lineWidth = Dp.toPx(Double.valueOf(1.0));
    private float _lastMoveX = 0.0f;
    private float _lastMoveY = 0.0f;
    private JSValue _strokeStyle = JSCoreBridge.getInstance().undefined();
    private JSValue _fillStyle = JSCoreBridge.getInstance().undefined();
    private int _shadowColor = 0xFF000000;
    private String _fontFamily = null;
    private float _fontSize;
    /**
     * _currentPath holds geometry already flushed and in device space. _segment holds the points
     * added since the last flush, still untransformed; only flushSegment applies the matrix to
     * them.
     */
    private Path _currentPath;
    private Path _segment;
    private boolean _subPathOpen;

    public Canvas canvasRef;
    public CustomCanvas canvas = new CustomCanvas();

    private DashPathEffect dashPathEffect;

    private final Rect textBounds = new Rect();

    private List<JSCanvasGradient> returnedJSCanvasGradients = new ArrayList<>();

    /*
    Clears the JavaScript references held by this context and its gradients
    */
    public void cleanUp(){
        // After this canvasRef is null, so no drawing call may follow.
        LogManager.log("Calling .cleanUp on JSCanvasContext");

        // cleanup all of our properties and methods we've created
        for(JSCanvasGradient jsCanvasGradient : returnedJSCanvasGradients){
            JSCoreBridge.getInstance().clearPropertyNames(jsCanvasGradient);
        }

        // empty the list
        returnedJSCanvasGradients.clear();

        JSCoreBridge.getInstance().clearPropertyNames(this.canvas);
        JSCoreBridge.getInstance().clearPropertyNames(this);

        canvasRef = null;
    }

    /**
     * getCurrentState later overwrites this with the JavaScript lineWidth property.
     */
    @Override
    public void setLineWidth(float value){
        // We get values as DP now
        _lineWidth = MiscUtils.dpToPixels(value);
    }

    @Override
    public void setLineStyle(String value){
        _lineStyle = value;
    }

    @Override
    public CustomCanvas getCanvas(){
        return canvas;
    }

    @Override
    public void resetDimensions(float width, float height) throws JSException {
        //size should come in as DP
        canvas.setWidth(new Float(width).doubleValue());
        canvas.setHeight(new Float(height).doubleValue());
        //update our objects list on the canvas reference
        property("canvas", canvas);
    }

    /**
     * Pushes a snapshot of the drawing state onto pathStateStack; restoreState pops it, so calls
     * must stay paired. The matrix is copied into a new Matrix because translate, scale and rotate
     * change _transformationMatrix in place. The path itself is not saved.
     */
    @Override
    public void saveState() {
        PathState pathState = new PathState();
        pathState.transformationMatrix = new Matrix();
        pathState.transformationMatrix.postConcat(_transformationMatrix);
        pathState.strokeStyle = _strokeStyle;
        pathState.fillStyle = _fillStyle;
        pathState.globalAlpha = _globalAlpha;
        pathState.lineWidth = _lineWidth;
        pathState.lineCap = _lineCap;
        pathState.lineJoin = _lineJoin;
        pathState.miterLimit = _miterLimit;
        pathState.lineDashOffset = _lineDashOffset;
        pathState.shadowOffsetX = _shadowOffsetX;
        pathState.shadowOffsetY = _shadowOffsetY;
        pathState.shadowBlur = _shadowBlur;
        pathState.shadowColor = _shadowColor;
        pathState.globalCompositeOperation = _globalCompositeOperation;
        pathState.font = _font;
        pathState.textAlign = _textAlign;
        pathState.textBaseline = _textBaseline;
        pathState.direction = _direction;
        pathState.imageSmoothingEnabled = _imageSmoothingEnabled;
        pathState.subPathOpen = _subPathOpen;

        pathStateStack.push(pathState);
    }

    /**
     * Flushes first so points added under the outgoing matrix are fixed before it is replaced.
     * Stack.pop throws EmptyStackException when there was no matching saveState. Paints are not
     * rebuilt here; the next getCurrentState rebuilds them.
     */
    @Override
    public void restoreState() {
        flushSegment();
        PathState pathState = pathStateStack.pop();
        _transformationMatrix = new Matrix();
        _transformationMatrix.postConcat(pathState.transformationMatrix);
        reseatSegment();
        _strokeStyle = pathState.strokeStyle;
        _fillStyle = pathState.fillStyle;
        _globalAlpha = pathState.globalAlpha;
        _lineWidth = pathState.lineWidth;
        _lineCap = pathState.lineCap;
        _lineJoin = pathState.lineJoin;
        _miterLimit = pathState.miterLimit;
        _lineDashOffset = pathState.lineDashOffset;
        _shadowOffsetX = pathState.shadowOffsetX;
        _shadowOffsetY = pathState.shadowOffsetY;
        _shadowBlur = pathState.shadowBlur;
        _shadowColor = pathState.shadowColor;
        _globalCompositeOperation = pathState.globalCompositeOperation;
        _font = pathState.font;
        _textAlign = pathState.textAlign;
        _textBaseline = pathState.textBaseline;
        _direction = pathState.direction;
        _imageSmoothingEnabled = pathState.imageSmoothingEnabled;
        _subPathOpen = pathState.subPathOpen;
    }

    /**
     * Copies the style properties set from JavaScript into the fields and rebuilds both paints, so
     * each drawing call that runs this first uses the latest values. A NaN alpha falls back to 1
     * and NaN shadow values fall back to 0. Any exception stops the copy part way and is only
     * logged: fields before the failure are updated, the rest keep their old values.
     */
    @Override
    public void getCurrentState(){
        try {
            _strokeStyle = property("strokeStyle");
            _fillStyle = property("fillStyle");
            _globalAlpha = property("globalAlpha").toNumber().floatValue();
            if (Float.isNaN(_globalAlpha)) {
                _globalAlpha = 1.0f;
            }
            // We get values as DP now, so we need to convert to pixels
            _lineWidth = Dp.toPx(Float.valueOf(property("lineWidth").toNumber().floatValue()));
            _lineCap = property("lineCap").toString();
            _lineJoin = property("lineJoin").toString();
            _miterLimit = property("miterLimit").toNumber().floatValue();
            _lineDashOffset = property("lineDashOffset").toNumber().floatValue();
            _shadowOffsetX = property("shadowOffsetX").toNumber().floatValue();
            if (Float.isNaN(_shadowOffsetX)) {
                _shadowOffsetX = 0f;
            }
            _shadowOffsetY = property("shadowOffsetY").toNumber().floatValue();
            if (Float.isNaN(_shadowOffsetY)) {
                _shadowOffsetY = 0f;
            }
            _shadowBlur = property("shadowBlur").toNumber().floatValue();
            if (Float.isNaN(_shadowBlur)) {
                _shadowBlur = 0f;
            }
            // Without a shadowColor property the shadow is opaque black.
            if (this.hasProperty("shadowColor")) {
                _shadowColor = MiscUtils.colorFromString(property("shadowColor").toString());
            } else {
                _shadowColor = 0xFF000000;
            }
            updateLocalFontProperty();

            // Keep the previous alignment when textAlign is not set on the JS side
            String textAlignValue = JSCoreBridge.getInstance().getStringOrNull(this, "textAlign");

            if (textAlignValue != null) {
                _textAlign = textAlignValue;
            }

            _textBaseline = property("textBaseline").toString();
            _direction = property("direction").toString();
            _imageSmoothingEnabled = property("imageSmoothingEnabled").toBoolean();
            _globalCompositeOperation = property("globalCompositeOperation").toString();

            // Paints are rebuilt last because setFillPaint and setStrokePaint read the alpha,
            // shadow, composite and line width fields set above.
            setFillPaint(_fillStyle);
            setStrokePaint(_strokeStyle);
        }
        catch (Exception e) {
            Log.e("JSCanvasContext", "drawCould not get current state attributes");
        }
    }

    /**
     * Sets the typeface and size on _fillPaint only. Each paint rebuild replaces _fillPaint, so
     * the font must be set after getCurrentState.
     */
    @Override
    public void setFont(String fontString) {
        FontUtils.FontInfo fontInfo = FontUtils.fontWithCSSString(fontString);
        _fontFamily = fontInfo.name;
        _fillPaint.setTypeface(fontInfo.typeface);
        _fontSize = fontInfo.size;
        _fillPaint.setTextSize(_fontSize);
    }

    // Returns false when the value is NaN or infinite
    @Override
    public boolean checkValue(float value) {
        return !Double.isNaN(value)
                && !Double.isInfinite(value);
    }

    /**
     * --------------
     * Image Drawing
     * --------------
     */
    @Override
    public void drawImage(JSObject image, Double sx, Double sy) {
        // Passes 0 for width and height, which the full overload treats as the bitmap's own size.
        drawImage(image, sx, sy, 0.0, 0.0);
    }

    @Override
    public void save() {
        getCurrentState(); // Ensure we remove any NaN values and flush any changes to the local variables
        saveState();
        // The Android canvas keeps clip and matrix on its own stack. restore pops that stack
        // together with pathStateStack, keeping the two in step.
        canvasRef.save();
    }

    @Override
    public void drawImage(JSObject image, Double dx, Double dy, Double dW, Double dH) {
        drawImage(image, dx, dy, dW, dH, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Draws a JSBitmap at a dp position and size. Any other object must carry a relativePath to
     * load the image from, otherwise this throws. A width or height of 0 or null means the
     * bitmap's own size scaled to the device density.
     */
    @Override
    public void drawImage(JSObject image, Double dx, Double dy, Double dW, Double dH,
                          Double sx, Double sy, Double sw, Double sh){

        // make sure the image passed is a BitmapData object
        if(!(image instanceof JSBitmap)){
            String errorString = "Passed image in JSCanvasContext.drawImage is not a JSBitmap, image.toJson"+image.toJSON()+", no worries!, we will create JSBitmap object from the relativePath value!";
            LogManager.logError(errorString);
            String relLocation = JSCoreBridge.getInstance().getStringOrNull(image, "relativePath");
            if(relLocation == null){
                throw new Error(errorString);
            }
            image = JSSurveyHost.instance.loadImage(relLocation);
        }

        JSBitmap bitmapData = (JSBitmap) image;
        Bitmap bitmap = bitmapData.getBitmap();
        if(bitmap.isRecycled()){
            bitmap = bitmapData.reloadBitmap();
        }

        float dxPx, dyPx, dWPx, dHPx = 0;

        // intValue drops the fraction before conversion, so 10.9 dp is treated as 10, and NaN as
        // 0.
        dxPx = MiscUtils.dpToPixels(dx.intValue());
        dyPx = MiscUtils.dpToPixels(dy.intValue());
        dWPx = dW == null ? 0 : MiscUtils.dpToPixels(dW.intValue());
        dHPx = dH == null ? 0 : MiscUtils.dpToPixels(dH.intValue());

        // return out in the case they tried to draw a NULL image
        if(image == null){
            return;
        }

        // get the bitmaps desired density and the device pixel density
        float bitmapDensity = bitmapData.getBitmapDensity().getScalingFactor();
        float deviceDensity = ScreenUtils.getAccurateDensityFactor();

        // basically if the input and output densitys are not equal, then we scale our image
        float scalingDensityMultiplier = 1f;

        if(bitmap.isRecycled()){
            // the image may have gotten cleaned, so reload our bitmap ref
            bitmap = bitmapData.reloadBitmap();
        }

        // get pixel density - pixel density multiplier to resize our object for display
        if (deviceDensity != bitmapDensity){
            // For example, a device factor of 3 and a bitmap factor of 2 give 1.5, so a 100 px
            // wide bitmap is drawn 150 px wide.
            scalingDensityMultiplier = deviceDensity / bitmapDensity;
        }

        // if no width or height was specified, use the density scaled size of the bitmap
        if(dWPx == 0.0f) {
            dWPx = bitmap.getWidth() * scalingDensityMultiplier;
        }

        if(dHPx == 0.0f) {
            dHPx = bitmap.getHeight() * scalingDensityMultiplier;
        }

        // if we didnt specify a dy position, assume we mean to center it
        if (dy.isNaN()) {
            // Centred in pixels: a 1000 px canvas and a 200 px image give 400.
            dyPx = (canvasRef.getHeight() - dHPx) / 2;
        }

        Paint paint = new Paint();
        int alpha = paint.getAlpha();
        // A new Paint's alpha of 255 is scaled by globalAlpha; 0.5 gives 128.
        alpha = Math.round(alpha * _globalAlpha);
        paint.setAlpha(alpha); // globalAlpha

        canvasRef.setMatrix(_transformationMatrix);

        // if the scaling fails, revert to a non scaled bitmap
        try {

            // scale our image to the device density
            if (scalingDensityMultiplier != 1f) {
                // The casts truncate, so a 101 px side at 1.5 becomes 151.
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scalingDensityMultiplier), (int) (bitmap.getHeight() * scalingDensityMultiplier), true);
                dWPx = (int) dWPx;
                dHPx = (int) dHPx;
            }

            // get our source rect
            Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            // draw our BITMAP
            canvasRef.drawBitmap(bitmap, sourceRect, new RectF(dxPx, dyPx, dxPx + dWPx, dyPx + dHPx), paint);
        } catch (RuntimeException e){
            // fallback to drawing a copy of the non scaled bitmap
            Bitmap bCopy = Bitmap.createBitmap(bitmapData.reloadBitmap());
            // get our source rect
            Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // draw our BITMAP
            canvasRef.drawBitmap(bCopy,sourceRect, new RectF(dxPx, dyPx, dxPx+dWPx, dyPx+dHPx), paint);
        }

        // Reset the canvas matrix after drawing with the transformation matrix
        Matrix rAmL = new Matrix();
        // Other methods map their own points through _transformationMatrix, so the canvas matrix
        // must go back to identity after any draw that sets it.
        canvasRef.setMatrix(rAmL);
    }

    @Override
    public void setShadowBlur(Double shadowBlur) {
        // We get values as DP now, so we need to convert to pixels
        _shadowBlur = MiscUtils.dpToPixels(shadowBlur.floatValue());
    }

    @Override
    public void setShadowOffsetX(Double shadowOffsetX) {
        // We get values as DP now, so we need to convert to pixels
        _shadowOffsetX = MiscUtils.dpToPixels(shadowOffsetX.floatValue());
    }

    @Override
    public void setShadowOffsetY(Double shadowOffsetY){
        // We get values as DP now, so we need to convert to pixels
        _shadowOffsetY = MiscUtils.dpToPixels(shadowOffsetY.floatValue());
    }

    /**
     * Returns null if construction throws. Each gradient is tracked so cleanUp can clear its
     * properties.
     */
    @Override
    public JSCanvasRadialGradient createRadialGradient(Double x0, Double y0, Double r0, Double x1,
                                             Double y1, Double r1){
        JSCanvasRadialGradient radialGradient = null;
        try {
            // Now we get DP's rather than pixels from the set functions, so need to convert to pixels here
            radialGradient = new JSCanvasRadialGradient((double) MiscUtils.dpToPixels(x0.floatValue()), (double) MiscUtils.dpToPixels(y0.floatValue()),
                    (double) MiscUtils.dpToPixels(r0.floatValue()), (double) MiscUtils.dpToPixels(x1.floatValue()),
                    (double) MiscUtils.dpToPixels(y1.floatValue()), (double) MiscUtils.dpToPixels(r1.floatValue()));
            // add our ref to our custom gradient to our list
            // so we can later on empty its references
            returnedJSCanvasGradients.add(radialGradient);
        } catch (Exception e){
            e.printStackTrace();
        }
        return radialGradient;
    }

    @Override
    public JSCanvasLinearGradient createLinearGradient(Double x0, Double y0, Double x1, Double y1){
        JSCanvasLinearGradient linearGradient = null;
        try {
            // Now get DP's rather than pixels from the set functions, so need to convert to pixels here
            linearGradient = new JSCanvasLinearGradient(
                    (double) MiscUtils.dpToPixels(x0.floatValue()), (double) MiscUtils.dpToPixels(y0.floatValue()),
                    (double) MiscUtils.dpToPixels(x1.floatValue()), (double) MiscUtils.dpToPixels(y1.floatValue()));

            // add our ref to our custom gradient to our list
            // so we can later on empty its references
            returnedJSCanvasGradients.add(linearGradient);
        } catch (Exception e){
            e.printStackTrace();
        }
        return linearGradient;
    }

    /**
     * Replaces _fillPaint with a plain antialiased fill and stores the value. The colour or
     * gradient is applied when getCurrentState next rebuilds the paint, which fill calls do first.
     */
    @Override
    public void setFillStyle(JSValue value) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        _fillPaint = p;
        _fillStyle = value;
    }

    public void clearTransformationMatrix() {
        _transformationMatrix.reset();
    }

    /**
     * Discards both the flushed path and the pending segment. This must run before any path call,
     * because _currentPath and _segment start as null.
     */
    @Override
    public void beginPath() {
        _currentPath = new Path();
        _segment = new Path();
        _subPathOpen = false;
        _lastMoveX = 0;
        _lastMoveY = 0;
    }


    /**
     * An empty array returns early and keeps any dash set before. Lengths are converted from dp to
     * pixels, and the dash always starts at phase 0.
     */
    @Override
    public void setLineDash(Double[] segments) {
        if(segments.length == 0){ return; }
        float[] scaledSegments = new float[segments.length];
        for(int i = 0; i < segments.length; i++){
            // Now get DPs to scale to pixels
            scaledSegments[i] = Dp.toPx(Float.valueOf(segments[i].floatValue()));
        }
        dashPathEffect = new DashPathEffect(scaledSegments, 0);
    }


    /**
     * Opens a subpath and records the point in pixels. arcTo uses that point when the path has no
     * points yet.
     */
    @Override
    public void moveTo(Double x, Double y) {
        float xPx = MiscUtils.dpToPixels(x.floatValue());
        float yPx = MiscUtils.dpToPixels(y.floatValue());
        _segment.moveTo(xPx, yPx);
        _lastMoveX = xPx;
        _lastMoveY = yPx;
        _subPathOpen = true;
    }

    /**
     * With no open subpath this becomes a moveTo, as in the canvas API. moveTo is given the
     * original dp values.
     */
    @Override
    public void lineTo(Double x, Double y) {
        if (!checkValue(x.floatValue()) || !checkValue(y.floatValue())) {
            return;
        }
        float xPx = MiscUtils.dpToPixels(x.floatValue());
        float yPx = MiscUtils.dpToPixels(y.floatValue());
        if (!_subPathOpen) {
            moveTo(x, y);
            return;
        }
        _segment.lineTo(xPx, yPx);
    }

    @Override
    public void setStrokeStyle(JSValue value) {
        try {
            setStrokePaint(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a gradient object's colour stops into an Android shader on tempFillPaint. Linear or
     * radial is chosen by whether startingX is present. Errors are printed and leave the paint
     * without a shader; this includes fewer than two stops, which Android gradient constructors
     * reject.
     */
    @Override
    public void createMyGradient(JSObject jsObject, Paint tempFillPaint){
        try {
            if(!(jsObject instanceof JSCanvasGradient)){
                LogManager.logException(new Exception("Passed fillStyle should be an instance of JSCanvasGradient when creating gradient!"));
                return;
            }

            JSCanvasGradient gradient = (JSCanvasGradient)jsObject;

            int[] colors = new int[gradient.colorStops.size()];
            float[] positions = new float[gradient.colorStops.size()];

            // Sort the hashmap's keys
            List<Float> sortedList = new ArrayList<Float>(gradient.colorStops.keySet());
            // colorStops is a HashMap with no order, and Android gradients need ascending
            // positions, so the keys are sorted first.
            Collections.sort(sortedList);
            int i = 0;
            // Then iterate over the sorted keys
            for(Float key : sortedList){
                // Ensure this is a valid colour
                String colorStop = gradient.colorStops.get(key);
                if (colorStop != null) {
                    int color = MiscUtils.colorFromString(colorStop);
                    colors[i] = color;
                    positions[i] = key;// Get the value for the key - a position between 0 and 1
                    i++;
                }
            }

            // Create our canvas gradient
            if(jsObject.hasProperty("startingX")){
                float[] points = new float[]{
                        jsObject.property("startingX").toNumber().floatValue(),
                        jsObject.property("startingY").toNumber().floatValue(),
                        jsObject.property("endingX").toNumber().floatValue(),
                        jsObject.property("endingY").toNumber().floatValue()};

                // The end points are already pixels. They are mapped through the matrix in effect
                // when the paint is rebuilt, so the gradient follows that transform.
                _transformationMatrix.mapPoints(points);

                tempFillPaint.setShader(new LinearGradient(points[0], points[1], points[2], points[3], colors, positions, Shader.TileMode.CLAMP));
            } else {
                float[] points = new float[]{jsObject.property("centerX").toNumber().floatValue(), jsObject.property("centerY").toNumber().floatValue()};
                _transformationMatrix.mapPoints(points);

                // x, y, radius
                tempFillPaint.setShader(
                        new RadialGradient(
                                points[0],
                                points[1],
                                jsObject.property("radius").toNumber().floatValue(),
                                colors,
                                positions,
                                Shader.TileMode.CLAMP));

            }


        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a fill paint from a colour string or a gradient object. The new paint replaces
     * _fillPaint only after every step succeeds, so an invalid style keeps the previous paint. An
     * undefined value gives opaque black.
     */
    @Override
    public void setFillPaint(JSValue value) {
        Paint fillPaint =  new Paint();
        fillPaint.setAntiAlias(true);
        try {
            if (value.isUndefined()) {
                // If there is no fill paint has set, we'll default black
                fillPaint.setColor(0xFF000000);
                _fillPaint = fillPaint;
                return;
            }

            // These are only set locally, and not via the js api
            if (value.toObject().hasProperty("startingX") || value.toObject().hasProperty("centerX")) {
                // create the gradient
                createMyGradient(value.toObject(), fillPaint);

            } else {
                int color = MiscUtils.colorFromString(value.toString());
                fillPaint.setColor(color);

            }
            fillPaint.setStyle(Paint.Style.FILL);
            // A shadow layer is only added when the blur is positive; offsets alone draw no
            // shadow.
            if (_shadowBlur > 0) {
                fillPaint.setShadowLayer(_shadowBlur, _shadowOffsetX, _shadowOffsetY, _shadowColor);
            }
            // The paint's own alpha is scaled by globalAlpha. A colour at alpha 255 with
            // globalAlpha 0.5 ends at 128, since 127.5 is rounded.
            int alpha = fillPaint.getAlpha();
            alpha = Math.round(alpha * _globalAlpha);
            fillPaint.setAlpha(alpha); // globalAlpha
            // Only destination-out and source-over are mapped; any other value leaves the paint's
            // default transfer mode.
            if (_globalCompositeOperation != null) {
                if (_globalCompositeOperation.equals("destination-out")) {
                    fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                } else if (_globalCompositeOperation.equals("source-over")) {
                    fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                }
            }

            // Now we've successfully updated our paint and not thrown an exception, set it as the new paint
            _fillPaint = fillPaint;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Invalid", "Invalid fill style");
        }
    }

    /**
     * Same commit-on-success rule as setFillPaint. A value that is neither a gradient object nor a
     * string keeps the default black. Stroke width is read from _lineWidth when the paint is
     * built, so a width change reaches the paint only on the next rebuild.
     */
    @Override
    public void setStrokePaint(JSValue value) {
        Paint strokePaint =  new Paint();
        strokePaint.setAntiAlias(true);
        try {
            if (value.isUndefined()) {
                // If there is no stroke paint has set, we'll default black
                strokePaint.setColor(0xFF000000);
                _strokePaint = strokePaint;
                return;
            }
            JSObject jsObjectJSValue = value.toObject();

            // These are only set locally, and not via the js api
            if(jsObjectJSValue.hasProperty("startingX") || jsObjectJSValue.hasProperty("centerX")){
                // create the gradient
                createMyGradient(jsObjectJSValue, strokePaint);

            } else {
                if (value.isString()) {
                    int color = MiscUtils.colorFromString(value.toString());
                    strokePaint.setColor(color);
                }
            }
            int alpha = strokePaint.getAlpha();
            alpha = Math.round(alpha * _globalAlpha);
            strokePaint.setAlpha(alpha);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(_lineWidth);
            _strokePaint = strokePaint;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Invalid", "Invalid stroke style");
        }
    }

    @Override
    public void fill() {
        getCurrentState();

        _fillPaint.setAntiAlias(true);
        // Flush so the pending segment is part of _currentPath before drawing.
        flushSegment();

        canvasRef.drawPath(_currentPath, _fillPaint);
    }

    /**
     * Flush first so close() acts on the segment's points too.
     */
    @Override
    public void closePath() {
        flushSegment();
        _currentPath.close();
    }

    @Override
    public void fillRect(Double x, Double y, Double width, Double height) {
        if (!checkValue(x.floatValue()) || !checkValue(y.floatValue()) || !checkValue(width.floatValue()) || !checkValue(height.floatValue())) {
            return; // fail when any of our values are NaN or infinite
        }

        getCurrentState();

        float[] rxy1 = new float[2];
        rxy1[0] = MiscUtils.dpToPixels(x.floatValue());
        rxy1[1] = MiscUtils.dpToPixels(y.floatValue());

        _transformationMatrix.mapPoints(rxy1);

        canvasRef.drawRect(rxy1[0], rxy1[1], rxy1[0] + MiscUtils.dpToPixels(width.floatValue()), rxy1[1] + MiscUtils.dpToPixels(height.floatValue()), _fillPaint);
    }

    @Override
    public void stroke() {
        getCurrentState();
        _strokePaint.setAntiAlias(true);
        // The dash goes on after getCurrentState has rebuilt _strokePaint, because a rebuild would
        // drop it. It is then cleared, so it affects only this stroke.
        if (dashPathEffect != null) {
            _strokePaint.setPathEffect(dashPathEffect);
            dashPathEffect = null;
        }
        flushSegment();

        canvasRef.drawPath(_currentPath, _strokePaint);
    }

    @Override
    public void arc(
            Double x, Double y, Double radius, Double startAngle, Double stopAngle,
            Boolean anticlockwise
    ) {
        if (!checkValue(x.floatValue()) || !checkValue(y.floatValue()) || !checkValue(radius.floatValue()) || !checkValue(startAngle.floatValue()) || !checkValue(stopAngle.floatValue())) {
            return; // fail when any of our values are NaN or infinite
        }
        // Convert values from DP to pixels
        float xPx = MiscUtils.dpToPixels(x.floatValue());
        float yPx = MiscUtils.dpToPixels(y.floatValue());
        float radiusPx = MiscUtils.dpToPixels(radius.floatValue());
        // Android arcs take degrees, measured clockwise from the positive x axis on the y-down
        // canvas; π/2 becomes 90.
        Double startAngleDegrees = Math.toDegrees(startAngle);
        Double stopAngleDegrees = Math.toDegrees(stopAngle);
        RectF rectF = new RectF(xPx - radiusPx, yPx - radiusPx, xPx + radiusPx, yPx + radiusPx);
        boolean isAnticlockwise = (anticlockwise != null) ? anticlockwise : false; // default to false when not passed
        // slightly less than the full difference, so a complete circle is still drawn
        Double sweepAngle = Math.abs(startAngleDegrees - stopAngleDegrees) - 0.0001;
        // When the order of the angles matches isAnticlockwise, the sweep becomes its complement.
        // For example, with start 0 and stop π/2: when isAnticlockwise is false the sweep is
        // 89.9999, drawn positive. When isAnticlockwise is true it is 270.0001, drawn negative, and
        // still ends near 90 degrees.
        if ((stopAngleDegrees > startAngleDegrees) == isAnticlockwise) {
            sweepAngle = Math.toDegrees(2 * Math.PI) - sweepAngle;
        }
        // A negative sweep runs counter-clockwise on screen. forceMoveTo is false, so arcTo joins
        // the arc to the segment's current point with a straight line.
        if (isAnticlockwise) {
            _segment.arcTo(rectF, startAngleDegrees.floatValue(), -sweepAngle.floatValue(), false);
        }
        else {
            _segment.arcTo(rectF, startAngleDegrees.floatValue(), sweepAngle.floatValue(), false);
        }

    }

    @Override
    public void roundedRect(Double x, Double y, Double width, Double height, Double radius) {
        if (!checkValue(x.floatValue()) || !checkValue(y.floatValue()) || !checkValue(radius.floatValue()) || !checkValue(width.floatValue()) || !checkValue(height.floatValue())) {
            return; // fail when any of our values are NaN or infinite
        }

        // Convert values from DP to pixels
        float xPx = MiscUtils.dpToPixels(x.floatValue());
        float yPx = MiscUtils.dpToPixels(y.floatValue());
        float widthPx = MiscUtils.dpToPixels(width.floatValue());
        float heightPx = MiscUtils.dpToPixels(height.floatValue());
        float radiusPx = MiscUtils.dpToPixels(radius.floatValue());

        RectF rect = new RectF(xPx, yPx, xPx + widthPx, yPx + heightPx);
        _segment.addRoundRect(rect, radiusPx, radiusPx, Path.Direction.CW);
    }

    /**
     * Pops this object's state first, then the Android canvas, which drops any clip added since
     * the matching save.
     */
    @Override
    public void restore() {
        restoreState();
        canvasRef.restore();
    }

    /*
   metrics TextMetrics {
      var width float
    }
    */
    @Override
    public JSObject measureText(String text, JSValue jsParentObject) {
        JSObject textMetrics = new JSObject(JSCoreBridge.getInstance().context);

        // get all our values back to a local state on the canvas context
        getCurrentState();

        // make sure the current canvas contextes fillPaint has the set requested font
        setFont(_font);

        // define all of our text information and properties that measureText doesn't take on its own
        Float letterSpacing = null;

        // check to see if we got passed a text format options set
        if (jsParentObject != null && !jsParentObject.isUndefined()) {
            // get the parent object data
            JSObject parentObject = jsParentObject.toObject();
            Double letterSpacingDouble = JSCoreBridge.getInstance().getDoubleOrNull(parentObject, "letterSpacing");
            if (letterSpacingDouble != null) {
                letterSpacing = letterSpacingDouble.floatValue() / 16;
            }
        }

        // set letter spacing on the fillPaint if we have letter spacing to add on
        if(letterSpacing != null){
            _fillPaint.setLetterSpacing(letterSpacing);
        }

        try {
            textMetrics.property("width", Px.toDp(new Float(_fillPaint.measureText(text))));

        } catch (Exception e){
            e.printStackTrace();
        }

        return textMetrics;
    }

    private void updateLocalFontProperty() {
        // Grab the local var of the javascript canvasContexts font property
        String fontSize = JSCoreBridge.getInstance().getStringOrNull(this, "font");
        if (fontSize != null) {
            _font = fontSize;
        }
    }

    /**
     * A NaN or infinite x or y draws nothing, and exceptions are only printed. The paint passed in
     * is changed in place: alignment, letter spacing and antialiasing all stay set on it.
     */
    @Override
    public void drawText(String text, Double x, Double y, Paint style, Double maxWidth, JSValue extend) {
        try {
            if (!checkValue(x.floatValue()) || !checkValue(y.floatValue())) {
                return; // fail when any of our values are NaN or infinite
            }
            updateLocalFontProperty();
            setFont(_font);

            // setup the textAlign map (from js api to android api)
            Map <String, Paint.Align> textAlignMap = new HashMap<>();
            textAlignMap.put("left", Paint.Align.LEFT);
            textAlignMap.put("begin", Paint.Align.LEFT);
            textAlignMap.put("start", Paint.Align.LEFT);
            textAlignMap.put("right", Paint.Align.RIGHT);
            textAlignMap.put("end", Paint.Align.RIGHT);
            textAlignMap.put("center", Paint.Align.CENTER);

            // get the js value representing the textAlign Property (closer to the spec)
            JSValue textAlignJSProp = property("textAlign");
            // if we got something valid out use it, otherwise we default to left
            String validTextAlignString = !textAlignJSProp.isUndefined() ? textAlignJSProp.toString() : "left";
            // convert to lowercase
            validTextAlignString = validTextAlignString.toLowerCase();

            // set our text Align
            style.setTextAlign(textAlignMap.get(validTextAlignString));

            // set our letterSpacing
            float letterSpacing = 0f;
            // check to see if we got any style args.
            if (extend != null && !extend.isUndefined()){
                JSObject jsObject = extend.toObject();
                // see if we pecified a letterSpacing property
                if (jsObject.hasProperty("letterSpacing")){
                    // update our styles letter spacing if we did
                    letterSpacing = jsObject.property("letterSpacing").toNumber().floatValue() / 16;
                    style.setLetterSpacing(letterSpacing);
                }
            }

            // get the length of the string of text to be drawn
            int textLength = text.length();
            // get the texts bounds
            style.getTextBounds(text,0, textLength, textBounds);
            // get the current paints font metrics
            Paint.FontMetrics metrics = style.getFontMetrics();

            // convert DP to pixels
            float yPx = MiscUtils.dpToPixels(y.floatValue());

            // Android draws text with y on the baseline; ascent is negative and descent positive.
            // With an ascent of -20 and a descent of 5, top moves y down 20, middle moves it down
            // 7.5 and bottom moves it up 5. Any other value draws on the baseline.
            String textBaseline = property("textBaseline").toString();

            // handle which way to align our text when drawing
            switch (textBaseline) {
                //use top baseline rendering
                case "top":
                    // we minus by the ascent, as we want to conceptually start drawing from the top
                    yPx = yPx - metrics.ascent;
                    break;
                //use middle baseline rendering
                case "middle":
                    // move the origin to the middle of the text
                    yPx += -(metrics.ascent + metrics.descent)*0.5f;
                    break;
                //use bottom baseline rendering
                case "bottom":
                    // this moves its origin y from the baseline to the bottom
                    yPx = yPx - metrics.descent;
                    break;
            }

            style.setAntiAlias(true);
            // x is converted to pixels but not mapped. The transform comes from the canvas matrix,
            // which is reset to identity straight after drawing.
            canvasRef.setMatrix(_transformationMatrix);
            canvasRef.drawText(text, MiscUtils.dpToPixels(x.floatValue()), yPx, style);
            Matrix rAmL = new Matrix();
            canvasRef.setMatrix(rAmL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fillText(String text, Double x, Double y, Double maxWidth, JSValue extend) {
        getCurrentState();

        flushSegment();
        drawText(text, x, y, _fillPaint, maxWidth, extend);
    }


    @Override
    public void strokeText(String text, Double x, Double y, Double maxWidth, JSValue extend) {
        getCurrentState();
        updateLocalFontProperty();
        setFont(_font);
        _strokePaint.setTypeface(_fillPaint.getTypeface());
        _strokePaint.setTextSize(_fillPaint.getTextSize());
        drawText(text, x, y, _strokePaint, maxWidth, extend);
    }

    /**
     * Builds a rounded corner at (x1, y1) between the current point and (x2, y2). It draws a
     * straight line to the first tangent point, then a cubic curve to the second. Inputs are dp
     * and are converted first; any NaN or infinite argument adds nothing.
     */
    @Override
    public void arcTo(Double x1, Double y1, Double x2, Double y2, Double radius) {
        if (!checkValue(x1.floatValue()) || !checkValue(y1.floatValue()) ||  !checkValue(radius.floatValue()) || !checkValue(x2.floatValue()) || !checkValue(y2.floatValue())) {
            return; // fail when any of our values are NaN or infinite
        }
        // Convert values from DP to pixels
        float x1Px = MiscUtils.dpToPixels(x1.floatValue());
        float y1Px = MiscUtils.dpToPixels(y1.floatValue());
        float x2Px = MiscUtils.dpToPixels(x2.floatValue());
        float y2Px = MiscUtils.dpToPixels(y2.floatValue());
        float radiusPx = MiscUtils.dpToPixels(radius.floatValue());

        float[] p1 = new float[2];
        // The current point is the end of the pending segment, or of _currentPath when the segment
        // is empty. With neither, the last moveTo position is used.
        Path lastInPath = !_segment.isEmpty() ? _segment : _currentPath;
        PathMeasure pathMeasure = new PathMeasure(lastInPath, false);
        float pathLength = pathMeasure.getLength();
        if (!pathMeasure.getPosTan(pathLength, p1, new float[2])) {
            // No points in path, start from the last moveTo position
            p1[0] = _lastMoveX;
            p1[1] = _lastMoveY;
        }
        double angleBetween = MathUtils.angleBetween(x1Px, y1Px, p1[0], p1[1], x2Px, y2Px);
        // The distance from the corner to each tangent point is radius / tan(angle / 2). For
        // example, an angle of π/2 with a radius of 10 px gives 10 px. An angle of 0 makes the
        // distance infinite.
        double distanceFromPoint = radiusPx / Math.tan(angleBetween / 2);

        // Get the points at which the arc starts and finishes
        double[] direction = new double[2];
        double[] directionHW = new double[2];
        MathUtils.directionOf(direction, x1Px, y1Px, p1[0], p1[1]);
        MathUtils.directionOf(directionHW, x1Px, y1Px, x2Px, y2Px);
        double[] startPoint = new double[2];
        double[] endPoint = new double[2];
        MathUtils.projectAlongVector(startPoint, x1Px, y1Px, direction[0], direction[1], distanceFromPoint);
        MathUtils.projectAlongVector(endPoint, x1Px, y1Px, directionHW[0], directionHW[1], distanceFromPoint);

        // With no open subpath the call only moves to (x1, y1), as the canvas API does, and the
        // points computed above go unused. The original dp values are passed because moveTo
        // converts them itself.
        if (!_subPathOpen) {
            moveTo(x1, y1); // Will set to to correct moveTo if sub path is not open
            return;
        }
        // Get to the beginning of the arc
        _segment.lineTo((float)startPoint[0], (float)startPoint[1]);
        // Draw the arc
        _segment.cubicTo((float)((x1Px + startPoint[0]) / 2), (float)((startPoint[1] + y1Px) / 2), (float)((x1Px + endPoint[0]) / 2), (float)((y1Px + endPoint[1]) / 2), (float)endPoint[0], (float)endPoint[1]);
    }

    @Override
    public void quadraticCurveTo(
            Double cpx, Double cpy, Double x, Double y
    ) {
        // Convert values from DP to pixels
        float cpxPx = MiscUtils.dpToPixels(cpx.floatValue());
        float cpyPx = MiscUtils.dpToPixels(cpy.floatValue());
        float xPx = MiscUtils.dpToPixels(x.floatValue());
        float yPx = MiscUtils.dpToPixels(y.floatValue());
        _segment.quadTo(cpxPx, cpyPx, xPx, yPx);
    }

    @Override
    public void bezierCurveTo(
            Double cp1x, Double cp1y, Double cp2x, Double cp2y, Double x, Double y
    ) {
        _segment.cubicTo(MiscUtils.dpToPixels(cp1x.floatValue()), MiscUtils.dpToPixels(cp1y.floatValue()),
                MiscUtils.dpToPixels(cp2x.floatValue()), MiscUtils.dpToPixels(cp2y.floatValue()),
                MiscUtils.dpToPixels(x.floatValue()), MiscUtils.dpToPixels(y.floatValue()));
    }

    /**
     * Moves the pending segment into _currentPath in device coordinates. Segment points stay
     * untransformed until this call applies the matrix, so every call that changes
     * _transformationMatrix flushes first. Otherwise points added before a translate, rotate or
     * scale would take on the new matrix. An empty segment is left as it is.
     */
    @Override
    public void flushSegment() {
        if(_segment.isEmpty()) {
            return; // Nothing to flush
        }
        // Apply transformation matrix to path segment prior to adding it
        _segment.transform(_transformationMatrix);

        PathMeasure pathMeasure = new PathMeasure(_segment, false);
        _currentPath.addPath(_segment);
        // Get end point of segment, that of its last contour
        do {
            float pathLength = pathMeasure.getLength();
            if (pathLength > 0) {
                pathMeasure.getPosTan(pathLength, endPointOfLastSegment, new float[2]);
            }
        } while (pathMeasure.nextContour());

        reseatSegment(); // Create new segment, moved to end of last segment, and happily carry on
    }

    /**
     * Starts a new segment at the last flushed end point, unless no path is pending. That point is
     * in device space and the segment's points are untransformed, so it is mapped back through the
     * matrix's inverse.
     */
    private void reseatSegment() {
        if (_segment.isEmpty()) {
            return;
        }
        float[] start = {endPointOfLastSegment[0], endPointOfLastSegment[1]};
        Matrix inverseMatrix = new Matrix();
        if (_transformationMatrix.invert(inverseMatrix)) {
            inverseMatrix.mapPoints(start);
        }
        _segment = new Path();
        _segment.moveTo(start[0], start[1]);
    }

    @Override
    public void translate(Double x, Double y) {
        // Convert values from DP to pixels
        float xPx = MiscUtils.dpToPixels(x.floatValue());
        float yPx = MiscUtils.dpToPixels(y.floatValue());

        Matrix m = new Matrix();
        m.setTranslate(xPx,yPx);
        // Flush before the matrix changes so points already in the segment keep the old transform.
        flushSegment();
        // preConcat applies the new step before the existing transform, in local coordinates. A
        // translate followed by a rotate therefore behaves as in the canvas API, with each call
        // acting in the space left by the earlier ones.
        _transformationMatrix.preConcat(m);
        reseatSegment();
    }

    @Override
    public void transform(
            Double m11, Double m12, Double m21, Double m22, Double dx, Double dy
    ) {}

    @Override
    public void scale(Double m11, Double m22) {
        Matrix m = new Matrix();
        // Scale factors have no unit, so unlike translate they are not converted from dp.
        m.setScale(m11.floatValue(), m22.floatValue());
        flushSegment();
        _transformationMatrix.preConcat(m);
        reseatSegment();
    }

    @Override
    public void rotate(Double angle) {
        Matrix m = new Matrix();
        // JavaScript angles are radians and Matrix.setRotate takes degrees; for example π/2
        // becomes 90.
        Float angleDegrees = new Double(Math.toDegrees(angle)).floatValue();
        m.setRotate(angleDegrees);
        flushSegment();
        _transformationMatrix.preConcat(m);
        reseatSegment();
    }

    @Override
    public void setTransform(
            Double m11, Double m12, Double m21, Double m22, Double dx, Double dy
    ) {
        Matrix m = new Matrix();
        // Android's Matrix is row-major, so canvas (a, b, c, d, e, f) = (m11, m12, m21, m22, dx,
        // dy) becomes rows [a c e], [b d f], [0 0 1]. That is why m21 takes the second slot.
        m.setValues(
                new float[]{
                        m11.floatValue(), m21.floatValue(), dx.floatValue(),
                        m12.floatValue(), m22.floatValue(), dy.floatValue(),
                        0, 0, 1
                }
        );
        flushSegment();
        // Reset followed by postConcat leaves the matrix equal to m, replacing any earlier
        // transform instead of combining with it.
        clearTransformationMatrix();
        _transformationMatrix.postConcat(m);
        reseatSegment();
    }

    @Override
    public void rect(Double x, Double y, Double width, Double height) {
        if (!checkValue(x.floatValue()) || !checkValue(y.floatValue()) || !checkValue(width.floatValue()) || !checkValue(height.floatValue())) {
            return; // fail when any of our values are NaN or infinite
        }

        // Convert sizes from DP to pixels
        float xPx = MiscUtils.dpToPixels(x.floatValue());
        float yPx = MiscUtils.dpToPixels(y.floatValue());
        float rightPx = MiscUtils.dpToPixels(x.floatValue() + width.floatValue());
        float bottomPx = MiscUtils.dpToPixels(y.floatValue() + height.floatValue());

        _segment.addRect(xPx, yPx, rightPx, bottomPx, Path.Direction.CW);
    }

    @Override
    public void strokeRect(Double x, Double y, Double width, Double height) {
        if (!checkValue(x.floatValue()) || !checkValue(y.floatValue()) || !checkValue(width.floatValue()) || !checkValue(height.floatValue())) {
            return; // fail when any of our values are NaN or infinite
        }

        getCurrentState();
        // Convert values from DP to pixels
        float xPx = MiscUtils.dpToPixels(x.floatValue());
        float yPx = MiscUtils.dpToPixels(y.floatValue());

        float[] rxy1 = new float[2];

        rxy1[0] = xPx;
        rxy1[1] = yPx;

        _transformationMatrix.mapPoints(rxy1);

        canvasRef.drawRect(
                rxy1[0],
                rxy1[1],
                rxy1[0] + MiscUtils.dpToPixels(width.floatValue()),
                rxy1[1] + MiscUtils.dpToPixels(height.floatValue()),
                _strokePaint
        );
    }

    /**
     * Intersects the canvas clip with the current path, then starts a new path so a later fill or
     * stroke does not draw the clip shape. The clip lasts until the canvas is restored.
     */
    @Override
    public void clip() {
        getCurrentState();
        flushSegment();
        canvasRef.clipPath(_currentPath, Region.Op.INTERSECT);
        beginPath();
    }

    @Override
    public void clearRect(Double x, Double y, Double width, Double height) {}

    @Override
    public void fontFromString(String fontString) {}

    @Override
    public void fontWithFamily(String family, Boolean bold, Boolean italic, Double scale) {}

    /**
     * ---------------------------------------------
     * following is an un implemented interface!
     * ---------------------------------------------
     */
    public class JSCanvasPattern{
    }

    public class JSCanvasRadialGradient extends JSCanvasGradient{
        public JSCanvasRadialGradient(Double x0, Double y0, Double r0, Double x1, Double y1, Double r1) throws Exception {
            // lets create all of the objects that the dynamic interface exposes
            this.property("centerX", x0);
            this.property("centerY", y0);

            // only the outer radius is kept
            this.property("radius", r1);
        }
    }


    /**
     * Gradient class exposed to JavaScript
     */

    public class JSCanvasLinearGradient extends JSCanvasGradient {


        public JSCanvasLinearGradient(Double startX, Double startY, Double endX, Double endY) throws Exception {
            // lets create all of the objects that the dynamic interface exposes
            this.property("startingX", startX);
            this.property("startingY", startY);
            this.property("endingX", endX);
            this.property("endingY", endY);
        }


    }

    /**
     * JSCanvasGradient holds the colour stops of a gradient on the canvas.
     */
    public class JSCanvasGradient extends JSObject implements JSCanvasGradientJsExport {

        // colour values keyed by their stop position
        Map <Float, String> colorStops = new HashMap<Float, String>();

        public JSCanvasGradient() throws Exception {
            super(JSCoreBridge.getInstance().context);

            // proxy our methods to ensure they are available to any JavaScript call
            JSCoreBridge.getInstance().proxyMethods(this, JSCanvasGradientJsExport.class);
        }



        /**
         * Adds a new color stop, defined by the stop position and the color when creating a gradient.  A gradient can have as many colors and stops as desired.
         * @param position value from 0-1 representing where the gradient stands
         * @param color a colour string
         */
        @Override
        public void addColorStop(Double position, String color) {
            // A second stop at the same position replaces the earlier colour.
            this.colorStops.put(position.floatValue(), color);
        }


    }

    public interface JSCanvasGradientJsExport extends JsExport {
        void addColorStop(Double position, String color);
    }

    /**
     * Canvas element exposed to JavaScript, holding its dp size and the matching pixel size.
     */
    public class CustomCanvas extends JSObject implements CustomCanvasJsExport {
        public float scaledHeight;
        public float scaledWidth;

        /**
         * Stores dp on the JavaScript property and pixels in scaledWidth. A failure is printed and
         * leaves the older values.
         */
        @Override
        public void setWidth(Double width) {
            try {
                property("width", width);
                scaledWidth = MiscUtils.dpToPixels(width.floatValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setHeight(Double height) {
            try {
                property("height", height);
                scaledHeight = MiscUtils.dpToPixels(height.floatValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public CustomCanvas() throws JSException {
            super(JSCoreBridge.getInstance().context);
            JSCoreBridge.getInstance().proxyMethods(this, CustomCanvasJsExport.class);
        }
    }

    interface CustomCanvasJsExport extends JsExport {
        void setHeight(Double height);

        void setWidth(Double width);
    }

    private class PathState {
        Matrix transformationMatrix;
        public JSValue strokeStyle;
        public JSValue fillStyle;
        public float globalAlpha;
        public float lineWidth;
        public String lineCap;
        public String lineJoin;
        public float miterLimit;
        public float lineDashOffset;
        public float shadowOffsetX;
        public float shadowOffsetY;
        public float shadowBlur;
        public int shadowColor;
        public String globalCompositeOperation;
        public boolean imageSmoothingEnabled;
        public String font;
        public String textAlign;
        public String textBaseline;
        public String direction;
        public boolean subPathOpen;
    }

    private Stack<PathState> pathStateStack;
    /**
     * Scratch array, reused by every flushSegment call.
     */
    float[] endPointOfLastSegment = new float[2];

    public JSCanvasContext(
            JSContext ctx, float canvasWidth, float canvasHeight
    ) throws JSException {
        super(ctx);
        pathStateStack = new Stack<>();

        // tell our JavaScript bridge which methods it needs to forward to our object
        JSCoreBridge.getInstance().proxyMethods(this, JSCanvasContextJsExport.class);

        // _currentPath and _segment are null until this runs.
        beginPath();

        _fillPaint.setAntiAlias(true);

        // init the canvas
        canvas.setWidth(new Float(canvasWidth).doubleValue());
        canvas.setHeight(new Float(canvasHeight).doubleValue());

        // set the object to our context
        property("canvas", canvas);
    }

}
