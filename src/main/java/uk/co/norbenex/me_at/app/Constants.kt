/*
 * Holds app-wide string values as JVM static fields: a preferences file name, an app revision
 * value, a fallback error text and a set of log tag prefixes.
 */
package uk.co.norbenex.me_at.app

object Constants {

    @JvmField val EMPTY_STRING = ""
    @JvmField val LATEST_APP_REVISION = "0"
    @JvmField val PREFERENCES_FILE_NAME = "preferences"
    /**
     * FacebookAuthProxy sends this as the error text when a login exception has no message.
     */
    @JvmField val UNKNOWN_ERROR = "Unknown Error!"

    // Tag prefixes
    @JvmField val TAG_ACTIVITY_LIFECYCLE = "Activity lifecycle > "
    @JvmField val TAG_ACTIVITY_NAVIGATION = "Activity navigation > "
    @JvmField val TAG_APP_LIFECYCLE = "App lifecycle > "
    @JvmField val TAG_AUDIO_PLAYER = "AudioPlayer > "
    @JvmField val TAG_AUDIO_PLAYER_ACTIVITY = "AudioPlayerActivity > "
    @JvmField val TAG_BREATHING_GUIDE_ACTIVITY = "BreathingGuideActivity > "
    @JvmField val TAG_CAMERA_PREVIEW = "CameraPreview > "
    @JvmField val TAG_DEEP_LINK = "DeepLink > "
    @JvmField val TAG_FRAGMENT_LIFECYCLE = "Fragment lifecycle > "
    @JvmField val TAG_JS_NOTIFICATION = "JSNotification > "
    @JvmField val TAG_NOTIFICATION = "Notification > "
    @JvmField val TAG_SCREEN_JS_LIFECYCLE = "ScreenJS lifecycle > ▶️ "

}
