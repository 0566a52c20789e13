package uk.co.norbenex.me_at.custom;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import uk.co.norbenex.me_at.R;

/**
 * The ContentProvider is used to get files out of the cache directory
 * (using url's starting with content://).
 */
public class CustomContentProvider extends ContentProvider {

    private static final String CLASS_NAME = "CustomFileProvider";
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        // "*" matches exactly one path segment, so nested paths never match and are rejected.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(getContext().getResources().getString(R.string.custom_content_provider_authority), "*", 1);
        return true;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Check incoming Uri against the matcher
        switch (uriMatcher.match(uri)) {
            // If it returns 1 - then it matches the Uri defined in onCreate
            case 1:
                // The desired file name is specified by the last segment of the
                // path E.g., content://<authority>/myfile.json
                // Take this and build the path to the file.
                File cacheFile = getCacheFile(uri);
                if (cacheFile == null) {
                    // Also reached when the segment would resolve outside the cache directory.
                    throw new FileNotFoundException("Unsupported uri: " + uri.toString());
                }
                // Create & return a ParcelFileDescriptor pointing to the file
                return ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
                // If the Uri pattern does not match any expected pattern
            default:
                Log.v(CLASS_NAME + " - openFile", "Unsupported uri: '" + uri + "'.");
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Check incoming Uri against the matcher
        switch (uriMatcher.match(uri)) {
            // If it returns 1 - then it matches the Uri defined in onCreate
            case 1:
                // Every matching uri is reported as text/plain, whatever the file holds.
                return "text/plain";
            // If the Uri pattern does not match any expected pattern
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Check incoming Uri against the matcher
        switch (uriMatcher.match(uri)) {

            // If it returns 1 - then it matches the Uri defined in onCreate
            case 1:

                // Use the file name from the URI to create
                // a File object for the file location and name
                File file = getCacheFile(uri);

                // Only return a Cursor if the file exists
                if(file != null && file.exists()) {
                    // Create a MatrixCursor with columns _display_name and _size
                    MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                    // Add the name of the file and its size to the cursor
                    c.addRow(new Object[]{uri.getLastPathSegment(), file.length()});
                    // Return the cursor
                    return c;
                }
            // If the Uri pattern does not match any expected pattern
            default:
                return null;
        }
    }

    /**
     * Resolves the last path segment of the uri to a file inside the cache
     * directory, or returns null if it would point outside of it.
     */
    @Nullable
    private File getCacheFile(Uri uri) {
        File cacheDir = getContext().getCacheDir();
        // getLastPathSegment returns the decoded segment, so "..%2Fx" becomes "../x". That is why
        // the canonical path is checked below.
        File file = new File(cacheDir + File.separator + uri.getLastPathSegment());
        try {
            // The trailing separator stops a sibling such as "cache2" from passing the prefix
            // test, and the cache directory itself is excluded.
            String basePath = cacheDir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
            Log.v(CLASS_NAME + " - getCacheFile", "Cannot resolve uri: '" + uri + "'.");
        }
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Writes are not supported; delete, insert and update change nothing.
        return 0;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
