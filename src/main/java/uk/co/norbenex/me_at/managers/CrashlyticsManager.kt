/*
 * Sends crash-reporting data to the shared FirebaseCrashlytics instance: non-fatal exceptions, log
 * lines, a user id and a fixed set of device and build details. Each public setter pairs its value
 * with one constant key and passes it to a private helper of the matching type. Setting the same
 * detail again overwrites the earlier value in later reports. Nothing is stored here, and every
 * call fetches the instance afresh.
 */
package uk.co.norbenex.me_at.managers

import com.google.common.base.Joiner
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * This class could be thought as a facade for Firebase Crashlytics that provide application specific crashlytics feature
 */
object CrashlyticsManager {

    /**
     * Key names as they appear in the Crashlytics console; renaming one splits the data across the
     * old and new key.
     */
    private const val KEY_APP_RUN_COUNT = "app_run_count"
    private const val KEY_DEVICE_MODEL = "device_model"
    private const val KEY_DB_VERSION = "db_version"
    private const val KEY_SCREEN_DENSITY = "screen_density"
    private const val KEY_SCREEN_DENSITY_REPORT = "screen_density_report"
    private const val KEY_DEVICE_BRAND = "device_brand"
    private const val KEY_DEVICE_SUPPORTED_CPU_ABIS = "device_supported_abis"
    private const val KEY_LAST_VISIBLE_SCREEN = "last_visible_screen"
    private const val KEY_BUILD_FLAVOR = "build_flavor"
    private const val KEY_BUILD_TYPE = "build_type"
    private const val KEY_BUILD_SERVER_FLAVOR = "build_server_flavor"

    /**
     * Recorded as a non-fatal issue, so the app keeps running.
     */
    fun logException(e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    fun setUserId(userId: String) {
        FirebaseCrashlytics.getInstance().setUserId(userId)
    }

    /**
     * Kept as a breadcrumb and sent with the next crash or non-fatal report.
     */
    fun logMessage(msg: String) {
        FirebaseCrashlytics.getInstance().log(msg)
    }

    fun setAppRunCount(appRunCount: Long) {
        setLongValue(KEY_APP_RUN_COUNT, appRunCount)
    }

    fun setAppDBVersion(dbVersion: Int) {
        setIntValue(KEY_DB_VERSION, dbVersion)
    }

    fun setScreenDensity(screenDensity: Float) {
        setFloatValue(KEY_SCREEN_DENSITY, screenDensity)
    }

    fun setScreenDensityReport(screenDensityReport: String) {
        setStringValue(KEY_SCREEN_DENSITY_REPORT, screenDensityReport)
    }

    fun setDeviceModel(deviceModel: String) {
        setStringValue(KEY_DEVICE_MODEL, deviceModel)
    }

    fun setDeviceBrand(deviceBrand: String) {
        setStringValue(KEY_DEVICE_BRAND, deviceBrand)
    }

    /**
     * Custom keys hold single values, so the list is joined with ", ". For example, [arm64-v8a,
     * x86] becomes "arm64-v8a, x86", and an empty list gives an empty string.
     */
    fun setSupportedCPUABIs(deviceCPUABIs: List<String>) {
        val joinedCPUABIs = Joiner.on(", ").join(deviceCPUABIs)
        setStringValue(KEY_DEVICE_SUPPORTED_CPU_ABIS, joinedCPUABIs)
    }

    fun setLastVisibleScreen(lastVisibleScreenName: String) {
        setStringValue(KEY_LAST_VISIBLE_SCREEN, lastVisibleScreenName)
    }

    fun setBuildServerFlavor(buildServerFlavor: String) {
        setStringValue(KEY_BUILD_SERVER_FLAVOR, buildServerFlavor)
    }

    fun setBuildFlavor(buildFlavor: String) {
        setStringValue(KEY_BUILD_FLAVOR, buildFlavor)
    }

    fun setBuildType(buildType: String) {
        setStringValue(KEY_BUILD_TYPE, buildType)
    }

    /**
     * There is one helper per type so that the matching setCustomKey overload keeps numbers and
     * booleans typed rather than turned into text.
     */
    private fun setStringValue(key: String, value: String) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    private fun setLongValue(key: String, value: Long) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    private fun setFloatValue(key: String, value: Float) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    private fun setIntValue(key: String, value: Int) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    private fun setBooleanValue(key: String, value: Boolean) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }
}
