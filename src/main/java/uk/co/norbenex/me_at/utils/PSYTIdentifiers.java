package uk.co.norbenex.me_at.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import uk.co.norbenex.me_at.app.App;

public class PSYTIdentifiers {
/*
The APP_INSTALLATION_ID format has 4 parts separated by dots:
•    RANDOM_UUID : unique code that allows for random, non guessable generation of the code
•    ELAPSED: milliseconds since January 1st 2001 divided by 10.
•    RANDOM_UUID : a second random UUID
•    FINAL_CODE: extra security code to prevent tampering. The first eight lowercase hexadecimal digits of the SHA-256 hash of
     "PSYT:" + the first three parts joined by dots
*/

    public static Date referenceDate(){
        Calendar c= Calendar.getInstance();
        //this calls months from 0
        c.set(2001,1-1,1,0,0,0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    };

    public static byte[] getHash(String text) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        md.reset();
        // The "PSYT:" prefix is always added here, so callers pass only the dotted parts.
        byte[] sha256 = md.digest(("PSYT:" + text).getBytes());

        return sha256;
    }

    public static String bin2hex(byte[] obj){
        // BigInteger(1, …) treats the bytes as positive, and the width of two digits per byte
        // keeps leading zeros. For example, {0x0A} gives "0A".
        return String.format("%0"+(obj.length*2)+"X", new BigInteger(1,obj));
    }

    public static String appInstallationId(){
        SecurePreferences prefs = App.instance.getPreferences();
        // The ID is created once and then read back from preferences on later calls.
        String appInstallationId = prefs.getString("appInstallationId");

        if (appInstallationId == null) {
            //Generate secure random and random identifier
            String randomUUID = UUID.randomUUID().toString();

            //Milliseconds since reference date, divided by 10
            Date date = new Date();
            // Millis since the reference date, divided by 10. For example, 12345 ms gives 1234.
            Long secondsSinceReferenceDiv10 = (date.getTime() - PSYTIdentifiers.referenceDate().getTime()) / 10;

            String b = UUID.randomUUID().toString();
            String concatenation = randomUUID + "." + secondsSinceReferenceDiv10 + "." + b;
            // The hex is uppercase, so it is lowercased to match the format described above.
            String secCode = bin2hex(getHash(concatenation)).substring(0, 8).toLowerCase();
            concatenation = concatenation + "." + secCode;

            appInstallationId = concatenation;
            prefs.putString("appInstallationId", concatenation);
        }
        return appInstallationId;
    }

    public static String getAppIdFromInstallationId(String installationID){
        String[] arr= {};
        arr = installationID.split("\\.");
        if (arr==null || arr.length==0)
            return null;
        // Returns the last dot-separated part, which is FINAL_CODE for a well-formed ID, e.g.
        // "a.b.c.d" → "d".
        return arr[arr.length - 1];
    }

    public static String bundleId(){
        SecurePreferences projectPrefs = App.instance.getPreferences();
        String bundleId = projectPrefs.getString("Project");
        return bundleId;
    }

    public static String userAgent(){
        PackageManager manager = App.instance.getPackageManager();
        String bundleVersion = "unknown";
        // These stay at "unknown" and -1 if the package info can't be read.
        int versionCode=-1;
        PackageInfo info;
        try {
            info = manager.getPackageInfo(App.instance.getPackageName(), 0);
            bundleVersion = info.versionName;
            versionCode=info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
        String bundleId= PSYTIdentifiers.bundleId();

        String deviceName=Build.MANUFACTURER;
        String deviceModel=Build.MODEL;
        String os_version = Build.VERSION.RELEASE;

        // Gives "<bundleId>/<versionName> #<versionCode> (unknown) <manufacturer> <model>
        // <release>".
        String str=String.format("%s/%s #%d (unknown) %s %s %s",
                bundleId,bundleVersion, versionCode, deviceName, deviceModel, os_version);
        return str;
    }

    public static CharSequence appName(){
        int appNameId = App.instance.getApplicationInfo().labelRes;
        return (CharSequence)App.instance.getString(appNameId);
    }

    public static String platformVersion(){
        //TODO: check if this is the correct value to have here
        return "1.3.0.0";
    }
}
