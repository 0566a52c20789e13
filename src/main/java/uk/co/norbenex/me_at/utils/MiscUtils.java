/*
 * Static helpers shared across the app: display-density unit conversion, small array, map and
 * string utilities, file and SQLCipher database copying, colour parsing, and lookup and decoding
 * of bundled images and PDFs. Images flow from a local url through getFullPathOfLocalDrawable,
 * which finds a file under FileUtils.assetsReference and allows @1x/@2x/@3x name tags. From there
 * loadImageOrPDF(File, ...) either decodes a bitmap at the density implied by the tag or renders
 * the first PDF page, and setBitmapToImageView sizes the view. Many helpers read display metrics,
 * the cache directory or the database path from App.instance, so it must be set before they are
 * called. The survey helpers ask the survey's JavaScript object for screens through JSCoreBridge
 * and build Screen fragments with ScreenFactory.
 */
package uk.co.norbenex.me_at.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;

import net.sf.andpdf.nio.ByteBuffer;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.database.DBHelper;
import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.factories.ScreenFactory;
import uk.co.norbenex.me_at.fragments.Screen;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.BitmapManager;
import uk.co.norbenex.me_at.managers.BitmapManager.BitmapDensity;
import uk.co.norbenex.me_at.managers.LogManager;

public class MiscUtils
{

    /**
     * The private constructor keeps callers from instantiating the class; every public helper is
     * static.
     */
    private MiscUtils()
    {
    }

    /**
     * These names are switch case labels in getActionBarIconDrawableIdFromAwesomeIconName, so they
     * must stay compile-time constants.
     */
    private static final String ICON_INFO = "fa-info";
    private static final String ICON_LIBRARY = "fa-book";
    private static final String ICON_COG = "fa-cog";

    /**
     * Builds an oval filled with fillColor and outlined with strokeColor; the stroke width is
     * converted from dp, e.g. 2dp on a 480 dpi screen gives a 6px stroke.
     */
    public static GradientDrawable createCircleDrawable(int fillColor, int strokeColor, int strokeWidthInDp) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setStroke((int) dpToPixels(strokeWidthInDp), strokeColor);
        return gradientDrawable;
    }

    /**
     * Converts depth-first: each value that is itself a Map becomes a nested JSONObject, and every
     * other value goes to JSONObject.put unchanged.
     */
    @SuppressWarnings("rawtypes")
    private JSONObject getJsonFromMap(Map<String, Object> map) throws JSONException
    {
        JSONObject jsonData = new JSONObject();
        for (String key : map.keySet())
        {
            Object value = map.get(key);
            if (value instanceof Map)
            {
                value = getJsonFromMap((Map) value);
            }

            jsonData.put(key, value);
        }
        return jsonData;
    }

    // for creating maps from scratch
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> mapOf(Class<K> keyType, Class<V> valueType,
                                     Object... entries)
    {
        // Entries alternate key, value, so an odd count cannot be paired; e.g. mapOf(String.class,
        // Integer.class, "a", 1, "b", 2) gives {a=1, b=2}.
        if (entries.length % 2 == 1)
        {
            throw new IllegalArgumentException("Must supply even number of arguments");
        }

        // A null key or value never reaches the Hashtable, because isInstance(null) is false and
        // the type check throws first; a repeated key keeps the later value.
        Map<K, V> map = new Hashtable<K, V>();

        for (int i = 0; i < entries.length; i += 2)
        {
            if (!keyType.isInstance(entries[i]))
            {
                throw new IllegalArgumentException("Argument " + i
                        + " is not of type " + keyType.getName());
            }
            if (!valueType.isInstance(entries[i + 1]))
            {
                throw new IllegalArgumentException("Argument " + (i + 1)
                        + " is not of type " + valueType.getName());
            }
            map.put(keyType.cast(entries[i]), valueType.cast(entries[i + 1]));
        }

        return map;
    }

    public static String join(String delim, Object... values)
    {
        // With no values the result is empty and the delimiter never appears; otherwise it goes
        // only between values, e.g. join(",", 1, 2, 3) gives "1,2,3".
        if (values.length == 0)
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        sb.append(values[0]);

        for (int i=1; i<values.length; i++)
        {
            sb.append(delim).append(values[i]);
        }

        return sb.toString();
    }

    public static float pixelsToDP(float pixels)
    {
        // 160 dpi is the baseline where 1dp equals 1px; on a 480 dpi screen the factor is 3, so
        // 30px becomes 10dp, and dpToPixels below does the reverse.
        return pixels / (App.instance.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static float getDensityDpi()
    {
        return App.instance.getResources().getDisplayMetrics().densityDpi;
    }

    public static float dpToPixels(float dp)
    {
        return dp * (App.instance.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static float pixelsToSp(float px)
    {
        // scaledDensity includes the user's font-size setting, so the same pixel count can give
        // different sp values on the same device.
        float scaledDensity = App.instance.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    public static <T> T[] prepend(Class<T> itemType, T item, T[] array)
    {
        // Array.newInstance creates an array of the requested component type, so callers get a
        // real T[] rather than an Object[]; the item goes at index 0 and the rest shift up by one.
        @SuppressWarnings("unchecked")
        T[] newArray = (T[]) Array.newInstance(itemType, 1 + array.length);
        newArray[0] = item;
        for(int i = 0; i < array.length; i++)
        {
            newArray[i + 1] = array[i];
        }
        return newArray;
    }

    public static Object[] prepend(Object item, Object[] array)
    {
        return prepend(Object.class, item, array);
    }

    public static <T> boolean constains(T[] array, T element)
    {
        for (int i = 0; i < array.length; i++)
        {
            // equals is called on each array entry, so the array must not hold nulls; a null
            // element is allowed and is simply never found.
            if (array[i].equals(element))
            {
                return true;
            }
        }

        return false;
    }

    public static <T> int indexOf(T[] array, T element)
    {
        for (int i = 0; i < array.length; i++)
        {
            // Returns the first matching index, or -1 when there is none; the same no-null-entries
            // rule as constains applies.
            if (array[i].equals(element))
            {
                return i;
            }
        }

        return -1;
    }

    public static File createCachedDBCopy(Context context) throws IOException {
        File dbDestinationFile = new File(context.getCacheDir() + File.separator + context.getDatabasePath("app.db").getName());
        // Any earlier copy is deleted first so that the attach below starts from a fresh file
        // instead of reusing old contents.
        dbDestinationFile.delete();

        DBHelper.sReadableDatabase.rawExecSQL("PRAGMA key = '" + DBHelper.getPassKey() + "'");

        // ATTACH, sqlcipher_export and DETACH must run in this order: the export writes every
        // table into the attached 'plaintext' database, and detaching releases the file before it
        // is returned.
        DBHelper.sReadableDatabase.rawExecSQL("ATTACH DATABASE '" + dbDestinationFile.getAbsolutePath() + "' AS plaintext KEY '';");

        DBHelper.sReadableDatabase.rawExecSQL("SELECT sqlcipher_export('plaintext'); ");

        DBHelper.sReadableDatabase.rawExecSQL("DETACH DATABASE plaintext;");

        return dbDestinationFile;
    }

    /**
     * Copies the database file as it is stored on disk, through FileUtils.copy, into the cache
     * directory under the same name, replacing any earlier copy.
     */
    public static File rawDBCopy(Context context, String dbName) throws IOException {
        File dbFile = context.getDatabasePath(dbName);
        File shareToFile = new File(context.getCacheDir() + File.separator + dbFile.getName());
        shareToFile.delete();
        FileUtils.copy(dbFile, shareToFile);

        return shareToFile;
    }

    public static void copyFile(File src, File dst) throws IOException {
        // Any file or directory whose name contains ".DS_Store" is skipped, including its whole
        // subtree.
        if (src.getName().contains(".DS_Store")) {
            return;
        }

        if (src.isDirectory()) {
            //if directory not exists, create it
            if (!dst.exists()) {
                dst.mkdirs();
            }

            // Directories are copied recursively, with each child mapped to the same name under
            // dst; missing destination directories are created first.
            for (File file : src.listFiles())
            {
                //construct the src and dest file structure
                File srcFile = file;
                File destFile = new File(dst.getPath() + File.separatorChar + file.getName());
                //recursive copy
                copyFile(srcFile, destFile);
            }
        } else {
            //if file, then copy it
            //Use bytes stream to support all file types
            FileInputStream in = new FileInputStream(src);
            FileOutputStream out;
            try
            {
                // If the output cannot be opened, the already opened input is closed before the
                // exception is rethrown.
                out = new FileOutputStream(dst);
            } catch (IOException e)
            {
                in.close();
                throw e;
            }

            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();

            try
            {
                // The input is transferred from offset 0 for its full size through the channels,
                // which handles any file type as raw bytes.
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally
            {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
        }
    }

    public static void copyFileStream(InputStream inStream, File dst) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns 0 or -1; both streams are closed only
            // on success.
            while ((len = inStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            inStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadImageOrPDF(String url, ImageView imageView, Float maxWidth, Float maxHeight)
    {
        // Loads at natural size (no width or height), then lets setBitmapToImageView size the
        // view; a url containing "pdf" anywhere is treated as a PDF.
        Bitmap bitmap = loadImageOrPDF(url, null, null);
        setBitmapToImageView(imageView, maxWidth, maxHeight, bitmap, url.contains("pdf"));
    }

    public static void setBitmapToImageView(ImageView imageView, Float maxWidth, Float maxHeight, Bitmap bitmap, Boolean isPDF) {
        if (bitmap == null)
            return;

        int ivWidth = bitmap.getWidth();
        int ivHeight = bitmap.getHeight();

        // Views without layout params get match-parent width and wrap-content height so that the
        // later size update has params to change.
        if (imageView.getLayoutParams() == null)
        {
            imageView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (!isPDF) {
            // A missing bound is derived from the bitmap's aspect ratio, e.g. a 200x100 bitmap
            // with maxWidth 300 gets maxHeight 150; with neither bound the bitmap's own size is
            // used.
            if (maxWidth == null && maxHeight == null) {
                maxWidth = (float) ivWidth;
                maxHeight = (float) ivHeight;
            } else if (maxWidth == null) {
                maxWidth = maxHeight * ivWidth / ivHeight;
            } else if (maxHeight == null) {
                maxHeight = maxWidth * ivHeight / ivWidth;
            }

            imageView.setImageBitmap(bitmap);
            ViewExtKt.updateWidthAndHeight(imageView, maxWidth.intValue(), maxHeight.intValue());

            // The image is centred only when its parent is a LinearLayout.
            if (imageView.getLayoutParams() instanceof LinearLayout.LayoutParams)
                ((LinearLayout.LayoutParams)imageView.getLayoutParams()).gravity = Gravity.CENTER;
        } else {
            // PDF renders are shown as they are, with no size change to the view.
            imageView.setImageBitmap(bitmap);
        }
    }

    private static String getFullPathForResourceNameInDir(String url, File reference)
    {
        // An empty url resolves to nothing.
        if (url.isEmpty())
        {
            return null;
        }

        // The url is first resolved against the reference directory; if that parent is not a
        // directory, it is tried as a path of its own.
        File toCheck = new File(reference, url);
        File parent = toCheck.getParentFile();

        if (parent != null && !parent.isDirectory())
        {
            toCheck = new File(url);
            parent = toCheck.getParentFile();
        }

        String baseName = toCheck.getName();
        String extension = "";

        // The name is split at its last dot, e.g. "logo.png" gives base "logo" and extension
        // "png"; a name without a dot keeps an empty extension, which matches any extension below.
        if (baseName.contains("."))
        {
            String filenameWithExtension = baseName;
            int filenameLength = filenameWithExtension.contains(".") ? filenameWithExtension.lastIndexOf(".") : filenameWithExtension.length();
            baseName = filenameWithExtension.substring(0, filenameLength);
            extension = filenameWithExtension.substring(filenameWithExtension.lastIndexOf(".") + 1);
        }

        if (parent == null || !parent.isDirectory())
        {
            return null;
        }

        for (File file : parent.listFiles())
        {
            String filename = file.getName();

            if (filename.startsWith(baseName))
            {
                String currentFileName = "";
                String currentFileExtension = "";

                if (filename.contains("."))
                {
                    currentFileName = filename.substring(0, filename.contains(".") ? filename.lastIndexOf(".") : filename.length());
                    currentFileExtension = filename.substring(filename.lastIndexOf(".") + 1);
                }

                // A candidate needs a dot in its name, a base that starts with the requested base,
                // and, when an extension was requested, the same extension ignoring case.
                if (currentFileName.startsWith(baseName) && (extension.equals("") || extension.toLowerCase().equals(currentFileExtension.toLowerCase())))
                {
                    String tag = currentFileName.substring(baseName.length());

                    if (Arrays.asList(new String[] {"", "@1x", "@2x", "@3x", "@1X", "@2X", "@3X"}).contains(tag))
                    {
                        return file.getAbsolutePath();
                    }
                }
            }
        }

        return null;
    }

    private static String getFullPathForResourceNameInDirOld(String url, File reference)
    {
        //find the file, regardless of extension
        File[] files = reference.listFiles();
        String fullPath = "";

        for (File file : files)
        {
            String filename = file.getName();
            String currentFileName = "";
            String currentFileExtension = "";

            if (filename.contains("."))
            {
                currentFileName = filename.substring(0, filename.lastIndexOf("."));
                currentFileExtension = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
            }

            // Files without a dot have an empty base name here, so only a directory or undotted
            // file can reach the else branch.
            if (currentFileName.contains(url))
            {
                String imageExtension = currentFileExtension.toLowerCase();
                String fileCollectionSuffix = "";
                if (imageExtension.equals("png") || imageExtension.equals("jpg") || imageExtension.equals("jpeg"))
                {
                    if (file.getName().contains("@2x") && !url.contains("@2x"))
                    {
                        fileCollectionSuffix = "@2x";
                    }
                }

                String resourceNameToTagAgainst = url + fileCollectionSuffix;
                if (resourceNameToTagAgainst.equals(currentFileName))
                {
                    fullPath = file.getAbsolutePath();
                    break;
                }
            }
            else if (file.isDirectory())
            {
                // dig deeper
                if (url.contains("/"))
                {
                    // Nested lookups assume url begins with this directory's name and a slash:
                    // that many characters are stripped and the rest is resolved under
                    // FileUtils.assetsDirectory by the newer lookup, whose null result is returned
                    // if nothing later matches.
                    File nestedDir = new File(FileUtils.assetsDirectory + "/" + filename);
                    String nestedUrl = url.substring(filename.length() + 1);
                    fullPath = getFullPathForResourceNameInDir(nestedUrl, nestedDir);
                    if (fullPath != null && !fullPath.equals(""))
                    {
                        return fullPath;
                    }
                }
            }
        }

        return fullPath;
    }

    /**
     * Resolves a local url to an absolute file path under the bundled assets, or null if no file
     * matches.
     */
    public static String getFullPathOfLocalDrawable(String url) {
        return getFullPathForResourceNameInDir(url, FileUtils.assetsReference);
    }

    public static Size getDrawableSize(String path)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image header is read, so the size is known without allocating pixels.
        options.inJustDecodeBounds = true;
        FileInputStream is = null;

        try
        {
            is = new FileInputStream(path);
            BitmapFactory.decodeStream(is, null, options);
            int w = options.outWidth;
            int h = options.outHeight;
            return new Size(w, h);
        } catch (Exception e) {
            LogManager.logException(e);
            // Any failure, such as a missing file, yields a 100x100 placeholder size instead of an
            // exception.
            return new Size(100, 100);
        } finally {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Deprecated
    public static Pair<Bitmap, BitmapDensity> loadImage(Context context, String drawableLocalUrl)
    {
        // A missing file yields a copy of the not-available bitmap at 1x density instead of null.
        String fullPath = getFullPathOfLocalDrawable(drawableLocalUrl);

        if (fullPath == null) {
            LogManager.logError("Bitmap is null when loading image, drawableLocalUrl = " + drawableLocalUrl);
            return new Pair<>(Bitmap.createBitmap(BitmapManager.INSTANCE.getNotAvailableBitmap(context)), BitmapDensity.DENSITY_1X);
        }

        Size drawableSize = MiscUtils.getDrawableSize(fullPath);
        Size screenSize = ScreenUtils.getScreenSize(context);

        float desiredWidth = drawableSize.getWidth();
        float desiredHeight = drawableSize.getHeight();

        // The image is fitted to the screen by one bound only, with width checked first, e.g.
        // 2000x1000 on a 1080-wide screen becomes 1080x540 while keeping its aspect ratio.
        if (drawableSize.getWidth() > screenSize.getWidth())
        {
            desiredWidth = screenSize.getWidth();
            desiredHeight = (desiredWidth * drawableSize.getHeight()) / drawableSize.getWidth();
        }
        else if (drawableSize.getHeight() > screenSize.getHeight())
        {
            desiredHeight = screenSize.getHeight();
            desiredWidth = (desiredHeight * drawableSize.getWidth()) / drawableSize.getHeight();
        }

        File drawableFile = new File(fullPath);
        Bitmap bitmap = loadImageOrPDF(drawableFile, desiredWidth, desiredHeight);

        BitmapDensity density = BitmapDensity.DENSITY_1X;
        // The density tag is read from the resolved path, so the caller learns the scale the file
        // was authored for.
        if (fullPath.contains("@2x"))
        {
            density = BitmapDensity.DENSITY_2X;
        }
        else if (fullPath.contains("@3x"))
        {
            density = BitmapDensity.DENSITY_3X;
        }
        else if (fullPath.contains("@4x"))
        {
            density = BitmapDensity.DENSITY_4X;
        }

        Pair<Bitmap, BitmapDensity> pair = new Pair<>(bitmap, density);

        return pair;
    }

    public static Bitmap loadImageOrPDF(File drawableFile, Float width, Float height)
    {
        Bitmap bitmap = null;

        // Zero or negative sizes count as "not given", so the natural size or the aspect rule
        // below applies.
        if (width != null && width <= 0)
        {
            width = null;
        }

        if (height != null && height <= 0)
        {
            height = null;
        }

        String path = drawableFile.getPath();

        // Any file whose name contains "pdf" is rendered as a PDF; everything else goes to
        // BitmapFactory.
        if (!drawableFile.getName().contains("pdf"))
        {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // enable transparency
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;

            DisplayMetrics metrics = App.instance.getResources().getDisplayMetrics();

            // The file's name tag sets the density it was authored for: untagged files are 160
            // dpi, and @2x, @3x and @4x map to 320, 480 and 640.
            int densityDpi = 160; // mdpi, the base density

            if (path.contains("@2x"))
            {
                densityDpi = 320; // xhdpi
            }
            else if (path.contains("@3x"))
            {
                densityDpi = 480; // xxhdpi
            }
            else if (path.contains("@4x"))
            {
                densityDpi = 640; // xxxhdpi
            }

            o.inDensity = densityDpi;

            // A target density is set only when the screen is denser than... rather, less dense
            // than the file, so decoding shrinks, e.g. an @3x file on a 320 dpi screen comes out
            // at two thirds of its pixel size.
            if (metrics.densityDpi < densityDpi)
            {
                o.inTargetDensity = metrics.densityDpi;
            }

            bitmap = BitmapFactory.decodeFile(path, o);

            // When both sizes are given and differ from the decoded size, the bitmap is stretched
            // to exactly those sizes, even if that changes its aspect ratio.
            if (width != null && height != null  && bitmap != null && (width != bitmap.getWidth() || height != bitmap.getHeight()))
            {
                bitmap = Bitmap.createScaledBitmap(bitmap, width.intValue(), height.intValue(), false);
            }
            else if (bitmap != null)
            {
                // With only one size given, the other is derived from the file header's
                // dimensions, e.g. a 400x200 file with width 100 gets height 50.
                Size originalSize = getDrawableSize(path);

                // calculate the other that's not been supplied
                if (width != null && height == null)
                {
                    height = originalSize.getHeight() * width / originalSize.getWidth();
                    bitmap = Bitmap.createScaledBitmap(bitmap, width.intValue(), height.intValue(), false);
                }
                else if (height != null && width == null)
                {
                    width = originalSize.getWidth() * height / originalSize.getHeight();
                    bitmap = Bitmap.createScaledBitmap(bitmap, width.intValue(), height.intValue(), false);
                }
            }
        }
        else
        {
            PDFFile pdfFile = null;
            FileInputStream in = null;
            try {
                in = new FileInputStream(path);
                // The whole file is read into memory; the loop handles partial reads and stops
                // early at end of stream.
                int size = (int)drawableFile.length();
                byte[] bytes = new byte[size];
                int read = 0;

                while (read < size) {
                    int readAmount = in.read(bytes, read, (size - read));
                    if (readAmount >= 0) {
                        read += readAmount;
                    }
                    else {
                        break;
                    }
                }

                ByteBuffer buffer = ByteBuffer.NEW(bytes);
                Base64.encodeToString(bytes, Base64.DEFAULT);

                pdfFile = new PDFFile(buffer);
                // Only the first page is rendered.
                PDFPage page = pdfFile.getPage(0); // get page 1

                // derive the missing dimension from the page's aspect ratio
                if (width != null || height != null) {
                    if (width == null) {
                        width = height * page.getBBox().width() / page.getBBox().height();
                    } else if (height == null) {
                        height = width * page.getBBox().height() / page.getBBox().width();
                    }
                } else {
                    // Neither given: the page's own size, in points
                    width = page.getBBox().width();
                    height = page.getBBox().height();
                }

                bitmap = page.getImage(width.intValue(), height.intValue(), null, false, true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (bitmap != null)
        {
            LogManager.log("Return bitmap with size (" + bitmap.getWidth() + ", " + bitmap.getHeight() + ") of path: " + path);
        }
        return bitmap;
    }

    public static Bitmap loadImageOrPDF(String drawableLocalUrl, Float width, Float height)
    {
        String fullPath = getFullPathOfLocalDrawable(drawableLocalUrl);

        // Unlike the File overload, a url that does not resolve returns the not-available bitmap
        // rather than null.
        if (fullPath == null) {
            LogManager.logError("Bitmap is null when loading url, url = " + drawableLocalUrl);
            return BitmapManager.INSTANCE.getNotAvailableBitmap(App.instance.getApplicationContext());
        }

        File drawableFile = new File(fullPath);

        return loadImageOrPDF(drawableFile, width, height);
    }

    /**
     * Strips the extension before the lookup so that a file with any extension can match, e.g.
     * "img/logo.png" looks up "img/logo" and can return logo.jpg.
     */
    private static String getResourceFullPath(String localUrl) {
        // Look the resource up without its extension
        String fullPath = getFullPathForResourceNameInDir((localUrl.contains(".") ? localUrl.substring(0, localUrl.lastIndexOf(".")) : localUrl), FileUtils.assetsReference);
        return fullPath;
    }

    private static File createFileFromInputStream(InputStream inputStream) {

        try{
            // Every call writes to the same cache file, so each result overwrites the previous
            // one; null is returned on an I/O error.
            File f = new File(App.instance.getCacheDir(), "my_file_name");
            OutputStream outputStream = new FileOutputStream(f);
            byte buffer[] = new byte[1024];
            int length = 0;

            while((length=inputStream.read(buffer)) > 0) {
                outputStream.write(buffer,0,length);
            }

            outputStream.close();
            inputStream.close();

            return f;
        }catch (IOException e) {
            //Logging exception
            Log.e("","");
        }

        return null;
    }

    public static void encryptAppDBIfNotEncrypted() {
        // A "flag" file beside app.db marks that encryption already happened; a missing app.db or
        // an existing flag makes this a no-op.
        File f = new File(App.instance.getDatabasePath("app.db").getAbsolutePath().replace("app.db", "flag"));
        if (!new File(App.instance.getDatabasePath("app.db").getAbsolutePath()).exists() || f.exists()) {
            return;
        }

        File encrypted = new File(App.instance.getDatabasePath("app.db").getAbsolutePath().replace("app.db", "app_enc.db"));
        try {
            encrypted.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String path = App.instance.getDatabasePath("app.db").getAbsolutePath();
        SQLiteDatabase database_un = SQLiteDatabase.openDatabase(path, "", null,
                SQLiteDatabase.OPEN_READWRITE);
        // The copy is keyed with PSYTIdentifiers.appInstallationId(); ATTACH, sqlcipher_export and
        // DETACH must run in that order to fill app_enc.db.
        String sql_command = "ATTACH DATABASE '" + encrypted.getAbsolutePath() + "' AS encrypted KEY '" + PSYTIdentifiers.appInstallationId() + "'";
        database_un.rawExecSQL(sql_command );
        database_un.rawExecSQL("SELECT sqlcipher_export('encrypted')");
        database_un.rawExecSQL("DETACH DATABASE encrypted");

        if (encrypted.exists()) {
            try {
                // The encrypted file replaces app.db and the flag is created only after the copy
                // succeeds, so a failed copy leaves the flag absent and the next call tries again.
                copyFile(encrypted, App.instance.getDatabasePath("app.db"));
                encrypted.delete();
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.d("DBHelper", "Success");

        database_un.close();
    }

    public static Integer getActionBarIconDrawableIdFromAwesomeIconName(String awesomeIconName) {
        Integer drawableId = null;
        // Unknown names give null; a null name throws a NullPointerException, since a switch on a
        // null String does.
        switch (awesomeIconName) {
            case ICON_INFO:
                drawableId = R.drawable.info;
                break;
            case ICON_LIBRARY:
                drawableId = R.drawable.library;
                break;
            case ICON_COG:
                drawableId = R.drawable.settings;
                break;

        }

        return drawableId;
    }

    public static Integer getActionBarIconDrawableIdFromTitle(String title) {
        Integer drawableId = null;
        // Only the exact title "Action" maps to an icon; a null title is allowed and gives null.
        if ("Action".equals(title)) {
            drawableId = R.drawable.ic_share;
        }
        return drawableId;
    }

    public static int colorFromHex(int hexColour)
    {
        // The alpha byte is masked off and six hex digits are formatted, e.g. 0x80336699 becomes
        // "#336699", so the result is always fully opaque.
        hexColour = hexColour & 0x00FFFFFF;
        String colorString = String.format("#%06X", hexColour);
        return colorFromString(colorString);
    }

    public static Integer colorFromJSObject(JSObject jsObject, String key)
    {
        JSValue jsValue = JSCoreBridge.getInstance().get(jsObject, key);

        // An undefined key gives null; any other value is parsed from its string form by
        // colorFromString.
        if (!jsValue.isUndefined())
        {
            String colorString = jsValue.toString();
            return colorFromString(colorString);
        }

        return null;
    }

    @SuppressWarnings("boxing")
    public static int colorFromString(String colorRaw)
    {
        // Case, spaces and tabs are removed first, so "RGB(255, 0, 0)" and "rgb(255,0,0)" parse
        // the same way.
        String color = colorRaw.toLowerCase().replace(" ", "").replace("\t", "");

        java.util.Map <String, String> colorMap = new HashMap <String, String>();
        colorMap.put("white", "#ffffff");
        colorMap.put("silver", "#c0c0c0");
        colorMap.put("gray", "#808080");
        colorMap.put("black", "#000000");
        colorMap.put("red", "#ff0000");
        colorMap.put("maroon", "#800000");
        colorMap.put("yellow", "#ffff00");
        colorMap.put("olive", "#808000");
        colorMap.put("lime", "#00ff00");
        colorMap.put("green", "#008000");
        colorMap.put("aqua", "#00ffff");
        colorMap.put("teal", "#008080");
        colorMap.put("blue", "#0000ff");
        colorMap.put("navy", "#000080");
        colorMap.put("fuchsia", "#ff00ff");
        colorMap.put("purple", "#800080");

        // Named colours come from a fixed table of basic colour names; anything else falls through
        // to the pattern checks.
        String mappedColor = colorMap.get(color);

        if (mappedColor != null)
        {
            if (mappedColor.equals("transparent"))
            {
                return Color.TRANSPARENT;
            }

            return Color.parseColor(mappedColor);
        }

        String normalisedString = color;
        // Three-digit shorthand is doubled per digit, e.g. "#abc" or "abc" becomes "#aabbcc",
        // which then passes the six-digit check below.
        Pattern regexHexColor3Values = Pattern.compile("^#?([0-9a-z])([0-9a-z])([0-9a-z])$");
        if (normalisedString.matches(regexHexColor3Values.pattern()))
        {
            // the leading "#" is optional
            int offset = normalisedString.startsWith("#") ? 1 : 0;
            char c1, c2, c3;
            c1 = normalisedString.charAt(offset);
            c2 = normalisedString.charAt(offset + 1);
            c3 = normalisedString.charAt(offset + 2);
            normalisedString = "#" + c1 + c1 + c2 + c2 + c3 + c3;
        }

        // Color.parseColor reads hex only after a leading "#", so a six-digit value without one
        // fails the first try and is retried with "#" prepended.
        Pattern regexHexColor = Pattern.compile("^#?([0-9a-z]{6})$");
        if (normalisedString.matches(regexHexColor.pattern()))
        {
            try
            {
                return Color.parseColor(normalisedString);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LogManager.logError("error when calling Color.parseColor with normalisedString = " + normalisedString);

                // try again with "#" in front
                if (!normalisedString.startsWith("#"))
                {
                    normalisedString = "#" + normalisedString;
                    try
                    {
                        return Color.parseColor(normalisedString);
                    }
                    catch (Exception e2)
                    {
                        e2.printStackTrace();
                    }
                }
            }
        }

        // The same string is matched here and in the matcher below, because the shorthand step
        // cannot change a value in rgb/rgba form.
        Pattern regexRGBA = Pattern.compile("^rgba?\\(([0-9]+),([0-9]+),([0-9]+),?([0-9.]+)?\\)$");
        if (normalisedString.matches(regexRGBA.pattern()))
        {
            Pattern r = regexRGBA;
            Matcher m = r.matcher(color);
            m.find();

            int r2 = Integer.parseInt(m.group(1));
            int g = Integer.parseInt(m.group(2));
            int b = Integer.parseInt(m.group(3));

            int a = 255; // full opacity

            if (m.group(4) != null)
            {
                // Alpha is a 0 to 1 fraction scaled to 0 to 255, e.g. 0.5 gives 127; without it
                // the colour is opaque.
                a = (int)(Float.parseFloat(m.group(4)) * 255f);
            }

            return Color.argb(a, r2, g, b);
        }

        // Unrecognised input gives a transparent colour instead of an exception.
        return Color.TRANSPARENT;
    }

    public static Screen getNextScreenForScreen(JSValue jsValue, SurveyActivity surveyActivity) {
        // Calls the survey script's screenAfterScreen with the current screen's value and builds a
        // Screen fragment from the returned object.
        JSObject jsObject = JSCoreBridge.getInstance().invoke(surveyActivity.mJsSurvey, "screenAfterScreen", jsValue).toObject();
        Screen screen = ScreenFactory.createScreenFromJS(jsObject, surveyActivity);
        return screen;
    }

    public static Screen getScreenNamed(String screenName, SurveyActivity surveyActivity) {
        // Asks the survey script for the screen with this name and builds it the same way as
        // getNextScreenForScreen.
        JSObject jsObject = JSCoreBridge.getInstance().invoke(surveyActivity.mJsSurvey, "getScreenNamed", screenName).toObject();
        Screen screen = ScreenFactory.createScreenFromJS(jsObject, surveyActivity);
        return screen;
    }

    public static void hideKeyboard(View fragment) {
        try {
            if (fragment == null) {
                return;
            }
            // The keyboard is hidden through the view's window token; a null view returns early
            // and any failure is printed and ignored.
            InputMethodManager imm = (InputMethodManager) fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(fragment.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long isoTimePeriodToDays(String isoPeriod) {
        long days;
        // Duration.parse needs API 26; it takes ISO-8601 durations such as "P3D" or "PT48H" and
        // truncates to whole days, so "P2DT12H" gives 2, while a malformed string throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            days = Duration.parse(isoPeriod).toDays();
        } else {
            // Older devices ignore the input and always get 7.
            days = 7;
        }

        return days;
    }

}
