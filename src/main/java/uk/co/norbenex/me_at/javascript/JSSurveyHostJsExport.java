/*
 * Declares the host operations a survey script can call, spanning bundle properties,
 * configuration, navigation, notifications, media, sharing, animation and project updates.
 * Booleans and numbers are boxed so they can cross into JavaScript. Operations that finish later
 * take a JSValue callback, while animate alone takes a JSFunction.
 */
package uk.co.norbenex.me_at.javascript;

import org.liquidplayer.webkit.javascriptcore.JSArray;
import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSFunction;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.sections.JsExport;

public interface JSSurveyHostJsExport extends JsExport {

    Boolean isDebug();

    /**
     * Returns a JSValue, so a stored value can come back as any JS type. The setter's type
     * parameter accepts any JSValue subtype.
     */
    JSValue getBundleProperty(String key);

    <T extends JSValue> void setBundleProperty(String key, T val);

    void removeAllBundleProperties();

    void removeBundleProperty(String key);

    JSArray availableLocalisations();

    JSObject appConfig();

    Boolean isFeatureSupported(JSValue feature);

    JSValue currentAttributionData();

    String attributionId();

    JSObject scheduledNotificationUserInfo();

    void trackEvent(String event, JSObject dict);

    void setAppearance(JSObject dict);

    void openOSSettings(String key);

    void requestRating();

    void openURL(String urlString);

    void openPopup(JSObject options);

    void launchAddonWithOptionsAndJSDelegate(String bundleIdentifier, JSObject options, JSObject delegate);

    void closeCurrentAddon();

    String debugInfo();

    void launchSurvey(JSObject properties);

    void launchSurveyAnimated(JSObject properties, Boolean animated);

    void replaceWithSurvey(JSObject properties);

    void playSoundNamed(String name);

    void playFullscreenVideoFromURL(String urlString, JSObject dict);

    /**
     * The returned JSObject serves as the handle that stopAnimation later accepts.
     */
    JSObject animate(JSFunction callback, JSObject options);

    void stopAnimation(JSObject animation);

    JSObject visibleScreen();

    String visibleSurveyName();

    JSObject getTimeZone();

    JSObject safeMargins();

    /**
     * Returns the same JSBitmap wrapper type the test manager uses for images.
     */
    JSBitmap loadImage(String path);

    Boolean imageExists(String path);

    JSObject measureTextWithFont(String text, String fontName, JSValue options);

    void shareScreenshot(JSObject options);

    void shareDrawing(JSObject options);

    void shareBasic(JSObject options);

    String urlForBundleFile(String file);

    void createAudioPlayerWithJSV(JSObject array);

    void registerForNotifications();

    /**
     * The replace flag is passed next to the array, and the method name pairs scheduling with
     * replacing earlier notifications.
     */
    void scheduleNotificationsReplacingPrevious(JSBaseArray<JSValue> array, Boolean replace);

    Boolean notificationsEnabled();

    void removeNotifications(JSBaseArray<JSValue> array);

    void setNotificationCategories(JSBaseArray<JSValue> array);

    /**
     * launchTimePicker and the other callback-taking methods that follow accept the callback as a
     * plain JSValue, not a JSFunction.
     */
    void launchTimePicker(String title, JSValue callback);

    void scanQRCodeWithTitleAndCallback(String title, JSValue callback);

    void takePictureWithOptionsAndCallback(JSObject options, JSValue callback);

    void requestTrackingInformation(JSValue callback);

    void fetchCompanyInsights();

    void sendEmail(JSObject options);

    void setUserTrackingIdentity(String uuid, JSObject additionalData);

    /**
     * Declared as Object, so callers get no static type for the value of a key.
     */
    Object applicationInfoForKey(String key);

    String sha256(String message);

    void registerSurvey(JSObject options);

    void checkForProjectUpdate();

    void applyProjectUpdateIfAvailable();

    JSValue stringsForLocale(String localeCode);

    JSObject preferredLanguages();

    Boolean canOpenURL(String url);

    void presentCSVFileWithNameData(String name, String csvData);

    Boolean isInBackground();
}
