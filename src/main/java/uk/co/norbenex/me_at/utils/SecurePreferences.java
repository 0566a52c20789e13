/*
 * Stores typed values as strings in one SharedPreferences file, every typed accessor going through
 * putString and getString, which encrypt and decrypt each value and map its key through storedKey.
 * Typed setters turn a null into a removal; typed getters turn a missing, undecryptable or
 * unparsable entry into null (or a default). The constructor derives the cipher key and the key IV
 * once, and crypt builds a fresh Cipher per call, so an instance shares only these final fields
 * and its SecureRandom. Writes go through apply(), which updates the in-memory map at once and
 * writes to disk in the background.
 */
package uk.co.norbenex.me_at.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.liquidplayer.webkit.javascriptcore.JSON;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.javascript.JSCoreBridge;

/**
 * The app's preference store: a SharedPreferences file whose values, and with encryptKeys also
 * keys, are AES encrypted with a key derived from the given secret (its SHA-256). Values get a
 * random IV each, stored in front of the cipher text. Keys use a fixed IV derived from the same
 * secret, so a key always encrypts the same way and can still be looked up and listed. Every value
 * is kept as a string; a missing or unreadable entry reads as null.
 */
public class SecurePreferences {
    private static final String TAG = "SecurePreferences";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Matches the AES block size; getString splits the stored bytes at this offset into IV and
     * cipher text.
     */
    private static final int IV_LENGTH = 16;

    private static final String KEY_APP_VERSION_CODE = "appVersionCode";
    private static final String KEY_DATABASE_VERSION = "databaseVersion";
    private static final String KEY_REVISION = "Revision";
    private static final String KEY_PROJECT = "Project";
    private static final String KEY_SYNC_STORE_TOKEN = "syncStoreToken";
    private static final String KEY_APP_BUNDLE_HEAD_SHA = "currentAppBundleHeadSha";
    private static final String KEY_SCREEN_CUTOUT_INSET_TOP = "screenCutoutInsetTopInPx";
    private static final String KEY_APP_RUN_COUNT = "appRunCount";
    /**
     * Stored key is this prefix plus the identifier, e.g. "notificationCategory.reminder".
     */
    private static final String NOTIFICATION_CATEGORY_PREFIX = "notificationCategory.";

    private final SharedPreferences preferences;
    private final boolean encryptKeys;
    private final SecretKeySpec secretKey;
    /**
     * Used only for keys, never for values.
     */
    private final IvParameterSpec keyIv;
    /**
     * Gives each putString call a new IV, so the same value stored twice gives different stored
     * text.
     */
    private final SecureRandom random = new SecureRandom();

    public SecurePreferences(Context context, String prefsName, String secretKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        // SHA-256 always yields 32 bytes, so the cipher key is AES-256 whatever the secret's
        // length.
        byte[] keyBytes = sha256(secretKey.getBytes(StandardCharsets.UTF_8));
        this.secretKey = new SecretKeySpec(keyBytes, "AES");
        // Hashing the key bytes again and keeping the first 16 of the 32 digest bytes gives an IV
        // of the required length.
        this.keyIv = new IvParameterSpec(Arrays.copyOf(sha256(keyBytes), IV_LENGTH));
    }

    //region Generic store

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        // PKCS5 padding rounds up to whole 16-byte blocks: a 5-byte value encrypts to 16 bytes, a
        // 16-byte value to 32.
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, new IvParameterSpec(iv), value.getBytes(StandardCharsets.UTF_8));
        // Layout is IV then cipher text; a 5-byte value gives 16 + 16 = 32 bytes, which Base64
        // turns into 44 characters.
        byte[] stored = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
        preferences.edit().putString(storedKey(key), Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
    }

    public String getString(String key) {
        // The key must go through storedKey here exactly as in putString, or an encrypted key
        // would never match.
        String stored = preferences.getString(storedKey(key), null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            // A stored value shorter than 16 bytes makes this constructor throw
            // IllegalArgumentException, which the catch below also handles.
            IvParameterSpec iv = new IvParameterSpec(bytes, 0, IV_LENGTH);
            // A wrong secret or altered data normally fails the padding check, which crypt
            // rethrows as IllegalStateException.
            return new String(crypt(Cipher.DECRYPT_MODE, iv, Arrays.copyOfRange(bytes, IV_LENGTH, bytes.length)), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unreadable value for key " + key + ": " + e);
            return null;
        }
    }

    public void putBoolean(String key, Boolean value) {
        putString(key, value == null ? null : value.toString());
    }

    public Boolean getBoolean(String key) {
        String value = getString(key);
        // Any text other than "true" (in any case) reads as false, not null.
        return value == null ? null : Boolean.valueOf(value);
    }

    public void putInt(String key, Integer value) {
        putString(key, value == null ? null : value.toString());
    }

    public Integer getInteger(String key) {
        String value = getString(key);
        try {
            // Text that is not a whole number reads as null, e.g. "1.5" written by putDouble.
            return value == null ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void putDouble(String key, Double value) {
        putString(key, value == null ? null : value.toString());
    }

    public Double getDouble(String key) {
        String value = getString(key);
        try {
            // Also reads integer text, e.g. "3" from putInt gives 3.0.
            return value == null ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Kept as its JSON text, so functions and undefined members are dropped.
     */
    public void putJSValue(String key, JSValue value) {
        putString(key, value == null ? null : value.toJSON());
    }

    /**
     * Parsed again in the bridge's current context.
     */
    public JSValue getJSValue(String key) {
        String json = getString(key);
        return json == null ? null : JSON.parse(JSCoreBridge.getInstance().context, json);
    }

    public void remove(String key) {
        preferences.edit().remove(storedKey(key)).apply();
    }

    /**
     * Removes every key that begins with prefix (compared on the plain keys).
     */
    public void removeAllStartWith(String prefix) {
        // One editor collects every removal so they are applied together.
        SharedPreferences.Editor editor = preferences.edit();
        // getAll returns stored keys; with encryptKeys they must be decrypted before the prefix
        // test, since encrypted keys share no prefix.
        for (String stored : preferences.getAll().keySet()) {
            String key = plainKey(stored);
            // A key that does not decrypt gives null and is left in place.
            if (key != null && key.startsWith(prefix)) {
                editor.remove(stored);
            }
        }
        editor.apply();
    }

    public void putNotificationCategory(String identifier, JSObject category) {
        putJSValue(NOTIFICATION_CATEGORY_PREFIX + identifier, category);
    }

    public JSValue getNotificationCategory(String categoryId) {
        return getJSValue(NOTIFICATION_CATEGORY_PREFIX + categoryId);
    }

    //endregion

    //region Typed accessors

    public void setAppVersionCode(int versionCode) {
        putInt(KEY_APP_VERSION_CODE, versionCode);
    }

    public void setDatabaseVersion(int version) {
        putInt(KEY_DATABASE_VERSION, version);
    }

    public void setRevision(String revision) {
        putString(KEY_REVISION, revision);
    }

    public String getProject() {
        return getString(KEY_PROJECT);
    }

    public void setProject(String project) {
        putString(KEY_PROJECT, project);
    }

    public String getSessionToken() {
        return getString(KEY_SYNC_STORE_TOKEN);
    }

    public void setSessionToken(String token) {
        putString(KEY_SYNC_STORE_TOKEN, token);
    }

    public void removeSyncStoreToken() {
        remove(KEY_SYNC_STORE_TOKEN);
    }

    public String getCurrentAppBundleHeadSha() {
        return getString(KEY_APP_BUNDLE_HEAD_SHA);
    }

    public void setCurrentAppBundleHeadSha(String sha) {
        putString(KEY_APP_BUNDLE_HEAD_SHA, sha);
    }

    public Integer getScreenCutoutInsetTopInPx() {
        return getInteger(KEY_SCREEN_CUTOUT_INSET_TOP);
    }

    public void setScreenCutoutInsetTopInPx(int insetTop) {
        putInt(KEY_SCREEN_CUTOUT_INSET_TOP, insetTop);
    }

    public int getAppRunCount() {
        Integer count = getInteger(KEY_APP_RUN_COUNT);
        // A missing or unparsable count reads as 0.
        return count == null ? 0 : count;
    }

    public void incrementAppRunCount() {
        // On a fresh store the first call writes 1.
        putInt(KEY_APP_RUN_COUNT, getAppRunCount() + 1);
    }

    //endregion

    //region Encryption

    private String storedKey(String key) {
        if (!encryptKeys) {
            return key;
        }
        // The fixed keyIv makes this deterministic: the same plain key always maps to the same
        // stored key, which lookup and removal rely on.
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, keyIv, key.getBytes(StandardCharsets.UTF_8));
        // URL_SAFE swaps '+' and '/' for '-' and '_'; plainKey must decode with the same flags.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Null for a stored key that does not decrypt (e.g. written with another secret).
     */
    private String plainKey(String storedKey) {
        if (!encryptKeys) {
            return storedKey;
        }
        try {
            byte[] encrypted = Base64.decode(storedKey, Base64.NO_WRAP | Base64.URL_SAFE);
            return new String(crypt(Cipher.DECRYPT_MODE, keyIv, encrypted), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private byte[] crypt(int mode, IvParameterSpec iv, byte[] input) {
        try {
            // A new Cipher per call keeps no cipher state between calls.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, secretKey, iv);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            // Turns checked crypto errors into an unchecked one: getString and plainKey catch it
            // and return null, while putString, storedKey and so remove let it propagate.
            throw new IllegalStateException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed", e);
        }
    }

    private static byte[] sha256(byte[] input) {
        try {
            // SHA-256 is required on every Java platform, so the AssertionError marks a case that
            // should not occur.
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (GeneralSecurityException e) {
            throw new AssertionError("No SHA-256 digest", e);
        }
    }

    //endregion
}
