/*
 * Holds the app's fixed directory layout under the data directory, plus helpers to join paths,
 * read text files, measure and delete directories, and copy bundled assets. The path strings are
 * built once, when the class loads, from App.instance. Asset copying walks the asset tree
 * recursively and mirrors it under a destination folder.
 */
package uk.co.norbenex.me_at.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import kotlin.io.FilesKt;

import uk.co.norbenex.me_at.app.App;

public final class FileUtils {

    /**
     * Static fields initialise in textual order when the class first loads, so App.instance must
     * already be set by then; each path below depends on the one above it.
     */
    public static String dataDirectory = App.instance.getApplicationInfo().dataDir;

    /**
     * With a data directory of "/data/app", this yields "/data/app/bundle", and assetsDirectory
     * yields "/data/app/bundle/assets".
     */
    public static String projectDirectory = resolve(dataDirectory, "bundle");

    public static String assetsDirectory = resolve(projectDirectory, "assets");

    public static String localeDirectory = resolve(projectDirectory, "locales");

    public static String fontsDirectory = resolve(projectDirectory, "fonts");

    public static String libsDirectory = resolve(projectDirectory, "lib");

    public static String scriptsDirectory = resolve(projectDirectory, "scripts");

    public static String downloadsDirectory = resolve(dataDirectory, "downloads");

    public static File projectReference = new File(projectDirectory);

    public static File assetsReference = new File(assetsDirectory);

    public static File localeReference = new File(localeDirectory);

    /**
     * The private constructor stops instantiation; every member is static.
     */
    private FileUtils() { }

    public static long sizeOfDirectory(File directory) {
        return org.apache.commons.io.FileUtils.sizeOfDirectory(directory);
    }


    public static boolean deleteRecursively(File directory) {
        return FilesKt.deleteRecursively(directory);
    }

    public static void copy(File source, File destination) throws IOException {
        MiscUtils.copyFile(source, destination);
    }

    /**
     * Plain concatenation with no normalisation, so a parent that already ends in a separator
     * gives a doubled separator.
     */
    public static String resolve(String parent, String child) {
        return parent + File.separator + child;
    }

    /**
     * Takes the text after the last dot: "a.tar.gz" gives "gz", "README" gives "", and ".bashrc"
     * gives "bashrc".
     */
    public static String extension(String filename) {
        int lastIndex = filename.lastIndexOf('.');
        return (lastIndex == -1) ? "" : filename.substring(lastIndex + 1);
    }


    /**
     * Returns "" when the file is missing or unreadable, and logs the cause instead of throwing.
     */
    public static String readTextFile(String absolutePath) {
        String ret = "";

        File file = new File(absolutePath);
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            InputStreamReader isr = new InputStreamReader(inputStream);
            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(isr);

            StringBuilder builder = new StringBuilder();

            String line;

            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so each line is rejoined with '\n'. The result
                // always ends in a newline when the file is non-empty, even if the file did not
                // end with one.
                builder.append(line).append('\n');
            }

            inputStream.close();
            ret = builder.toString();

        } catch (FileNotFoundException e) {
            Log.e("File utils", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("File utils", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Recursion passes the newly created folder as the next destination, so the asset tree is
     * mirrored. With assetPath "web/fonts" holding a.ttf, it creates dst/fonts and then copies
     * "web/fonts/a.ttf" to dst/fonts/a.ttf.
     */
    public static void copyAssetsDirToInternalStorage(Context context, String assetPath, String dst, Boolean overwriteAll) {
        try {
            var fileList = context.getAssets().list(assetPath);

            // assetPath is file, not a folder
            if (fileList.length == 0) {
                int size;

                var inputStream = context.getAssets().open(assetPath);

                var buffer = new byte[1024];

                // The copy keeps only the last path segment of the asset name and is placed
                // directly in dst.
                var out = new File(dst + File.separator + assetPath.substring(assetPath.lastIndexOf('/') + 1));

                // An existing copy is kept unless overwriteAll is true; a new file is created
                // before it is written.
                if (!out.exists()) out.createNewFile();
                else if (!overwriteAll) { inputStream.close(); return; } // skip already copied files

                var fileOutputStream = new FileOutputStream(out);
                while ((size = inputStream.read(buffer)) != -1)
                    fileOutputStream.write(buffer, 0, size);

                fileOutputStream.flush();

                inputStream.close();
                fileOutputStream.close();
            } else {
                int lastIndex;
                String fName = null;
                // get dst folder name
                if (assetPath.contains("/")) {
                    lastIndex = assetPath.lastIndexOf('/');
                    fName = assetPath.substring(lastIndex + 1);
                } else fName = assetPath;

                // create a directory
                String fullPath = dst + File.separator + fName;
                var dir = new File(fullPath);
                if(!dir.exists()) dir.mkdirs();

                // and copy its content recursively
                for (String s : fileList) copyAssetsDirToInternalStorage(context, assetPath + File.separator + s, fullPath, overwriteAll);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
