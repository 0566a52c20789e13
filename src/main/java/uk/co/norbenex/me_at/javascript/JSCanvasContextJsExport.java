/*
 * Declares the drawing calls a canvas context offers to JS, named after the HTML canvas 2D API:
 * paths, rectangles, images, text, transforms, gradients, styles and state saving.
 * JSCoreBridge.proxyMethods binds every method a proxied interface declares under its Java name,
 * so when this interface is proxied, helper entries such as createMyGradient, checkValue,
 * flushSegment and getCanvas become callable from JS too. Methods inherited from JsExport are not
 * bound, because getDeclaredMethods skips inherited ones.
 */
package uk.co.norbenex.me_at.javascript;

import android.graphics.Paint;

import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.sections.JsExport;

interface JSCanvasContextJsExport extends JsExport {
    @SuppressWarnings("WeakerAccess")
    void beginPath();
    @SuppressWarnings("WeakerAccess")
    void clearRect(Double x, Double y, Double width, Double height);
    @SuppressWarnings("WeakerAccess")
    void closePath();
    /**
     * The three drawImage overloads share one name. proxyMethods binds the nine-argument one, and
     * the shorter calls reach it with the rest null.
     */
    @SuppressWarnings("WeakerAccess")
    void drawImage(JSObject image, Double x, Double y);
    @SuppressWarnings("WeakerAccess")
    void drawImage(JSObject image, Double x, Double y, Double width, Double height);
    /**
     * The source rectangle sx, sy, sw, sh comes before the destination rectangle x, y, width,
     * height.
     */
    @SuppressWarnings("WeakerAccess")
    void drawImage(JSObject image, Double sx, Double sy, Double sw, Double sh, Double x, Double y, Double width, Double height);
    @SuppressWarnings("WeakerAccess")
    void fill();
    @SuppressWarnings("WeakerAccess")
    void fillRect(Double x, Double y, Double width, Double height);
    @SuppressWarnings("WeakerAccess")
    void moveTo(Double x, Double y);
    @SuppressWarnings("WeakerAccess")
    void lineTo(Double x, Double y);
    @SuppressWarnings("WeakerAccess")
    void restore();
    @SuppressWarnings("WeakerAccess")
    void rotate(Double angle);
    @SuppressWarnings("WeakerAccess")
    void save();
    /**
     * Style setters receive the raw JSValue, leaving its interpretation to the implementation.
     */
    @SuppressWarnings("WeakerAccess")
    void setStrokeStyle(JSValue property);
    @SuppressWarnings("WeakerAccess")
    void setFillStyle(JSValue property);
    /**
     * Takes a primitive float, unlike the boxed Double arguments elsewhere, so it has no null form
     * for an omitted value.
     */
    @SuppressWarnings("WeakerAccess")
    void setLineWidth(float value);
    @SuppressWarnings("WeakerAccess")
    void scale(Double x, Double y);
    @SuppressWarnings("WeakerAccess")
    void stroke();
    @SuppressWarnings("WeakerAccess")
    void strokeRect(Double x, Double y, Double width, Double height);
    @SuppressWarnings("WeakerAccess")
    void translate(Double x, Double y);
    @SuppressWarnings("WeakerAccess")
    JSCanvasContext.JSCanvasLinearGradient createLinearGradient(Double x0, Double y0, Double x1, Double y1);
    @SuppressWarnings("WeakerAccess")
    JSCanvasContext.JSCanvasRadialGradient createRadialGradient(Double x0, Double y0, Double r0, Double x1, Double y1, Double r1);

    void createMyGradient(JSObject gradient, Paint paint);

    void getCurrentState();

    boolean checkValue(float value);

    void flushSegment();

    void resetDimensions(float width, float height) throws JSException;

    void bezierCurveTo(Double cp1x, Double cp1y, Double cp2x, Double cp2y, Double x, Double y);

    void quadraticCurveTo(Double cpx, Double cpy, Double x, Double y);

    /**
     * transform and setTransform each take the six values a to f of a 2D matrix.
     */
    void transform(Double a, Double b, Double c, Double d, Double e, Double f);

    void setTransform(Double a, Double b, Double c, Double d, Double e, Double f);

    void rect(Double x, Double y, Double width, Double height);

    /**
     * anticlockwise is a boxed Boolean, so an omitted JS argument can arrive as null rather than
     * false.
     */
    void arc(Double x, Double y, Double radius, Double startAngle, Double endAngle, Boolean anticlockwise);

    void arcTo(Double x1, Double y1, Double x2, Double y2, Double radius);

    void clip();

    void setFont(String value);

    void setLineStyle(String style);

    void setShadowBlur(Double shadowBlur);

    void setShadowOffsetX(Double shadowOffsetX);

    void setShadowOffsetY(Double shadowOffsetY);

    void setFillPaint(JSValue property);

    void setStrokePaint(JSValue property);

    void setLineDash(Double[] data);

    void strokeText(String text, Double x, Double y, Double width, JSValue properties);

    /**
     * measureText returns a JSObject, so measurements come back to JS as properties.
     */
    JSObject measureText(String text, JSValue properties);

    void roundedRect(Double x, Double y, Double width, Double height, Double radius);

    void fillText(String text, Double x, Double y, Double width, JSValue properties);

    /**
     * drawText adds a Paint argument before width and properties, the order that strokeText and
     * fillText otherwise share.
     */
    void drawText(String text, Double x, Double y, Paint paint, Double width, JSValue properties);

    /**
     * fontWithFamily takes family, italic, bold and size separately, while fontFromString and
     * setFont take one string.
     */
    void fontWithFamily(String family, Boolean italic, Boolean bold, Double size);

    void fontFromString(String string);

    void saveState();

    void restoreState();

    JSCanvasContext.CustomCanvas getCanvas();
}
