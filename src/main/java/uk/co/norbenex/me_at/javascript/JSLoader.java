/*
 * Static helpers that read a file, given a directory and a relative path, into a String. They also
 * hold a public map that getJSFilename looks names up in.
 */
package uk.co.norbenex.me_at.javascript;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class JSLoader
{
    public static HashMap<String, String> referencesMap = new HashMap<>();

    private JSLoader()
    {
    }

    public static String getJSFilename(String file)
    {
        return referencesMap.get(file);
    }

    /**
     * Sizes the buffer from available(), reads once and decodes UTF-8. Returns null on
     * IOException.
     */
    public static String readFileAsString(File path, String filePath)
    {
        try {
            File file = new File(path.toString() + File.separator + filePath);
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads line by line, so every line ends in '\n' whatever the file used; "a\r\nb" becomes
     * "a\nb\n". Returns "" rather than null when the file is missing or unreadable. The reader
     * uses the platform default charset, which is UTF-8 on Android.
     */
    public static String parseJSScript(String filePath, File path)
    {
        try
        {
            File file = new File(path.toString() + File.separator + filePath);
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = br.readLine()) != null)
            {
                sb.append(line).append('\n');
            }

            is.close();

            return sb.toString();
        }
        catch (FileNotFoundException e)
        {
            Log.e("login activity", "File not found: " + e.toString());
        }
        catch (IOException e)
        {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return "";
    }
}
