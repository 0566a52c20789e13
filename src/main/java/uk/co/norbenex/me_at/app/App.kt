/*
 * Sets up the whole process on start: logging, encrypted preferences, the local database and, only
 * if the database loads, the notification channels, the survey host, the download manager and a
 * repeating garbage-collection loop. It then reacts to the process moving between foreground and
 * background, as reported by ProcessLifecycleOwner. On each move it tells the JavaScript survey
 * host, starts or stops download progress tracking and pauses the inline video players. Other code
 * reaches this state through the static instance, which is set first in onCreate. Memory-pressure
 * callbacks and the 30-second loop all run the same JavaScript bridge collection.
 */
package uk.co.norbenex.me_at.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.exoplayer2.Player
import com.jakewharton.threetenabp.AndroidThreeTen
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import net.sqlcipher.database.SQLiteDatabase
import uk.co.norbenex.me_at.activities.AppActivity
import uk.co.norbenex.me_at.activities.MainActivity
import uk.co.norbenex.me_at.auth.facebook.FacebookAuthManager
import uk.co.norbenex.me_at.database.DBHelper
import uk.co.norbenex.me_at.fragments.Screen
import uk.co.norbenex.me_at.javascript.JSCoreBridge
import uk.co.norbenex.me_at.javascript.JSDownloadManager
import uk.co.norbenex.me_at.javascript.JSSurveyHost
import uk.co.norbenex.me_at.managers.AppEventManager
import uk.co.norbenex.me_at.managers.BitmapManager
import uk.co.norbenex.me_at.managers.CrashlyticsManager
import uk.co.norbenex.me_at.managers.FlipperManager
import uk.co.norbenex.me_at.managers.LogManager
import uk.co.norbenex.me_at.managers.MigrationManager
import uk.co.norbenex.me_at.managers.UINotificationManager
import uk.co.norbenex.me_at.sections.Section
import uk.co.norbenex.me_at.utils.MiscUtils
import uk.co.norbenex.me_at.utils.ScreenUtils
import uk.co.norbenex.me_at.utils.SecurePreferences

/**
 * Also serves as a coroutine scope for background work, and as an activity lifecycle listener
 * whose seven callbacks all have empty bodies.
 */
class App : Application(), Application.ActivityLifecycleCallbacks, LifecycleObserver, CoroutineScope {

  companion object {
    /**
     * Assigned at the start of onCreate; reading it before then throws, because it is lateinit.
     */
    lateinit var instance: App
  }

  var appActivity: AppActivity? = null
  var mainActivity: MainActivity? = null
  /**
   * Written only by the process lifecycle handlers below: true after ON_START and false after
   * ON_STOP.
   */
  var appIsForegrounded: Boolean = false
    private set
  var isSurveyHostStarted: Boolean = false
  var calculateTopInsetInDp: Float? = null
  lateinit var preferences: SecurePreferences
  /**
   * With a SupervisorJob, one failing child coroutine does not cancel its siblings or the scope.
   */
  private val job: CompletableJob = SupervisorJob()
  /**
   * Every coroutine launched on this scope runs on the Default dispatcher under the single job
   * above.
   */
  override val coroutineContext: CoroutineContext
    get() = job + Dispatchers.Default

  val appCoroutineScope: CoroutineScope = this
  val mutex = Mutex()
  var displayCutoutInset: Screen.Insets = Screen.Insets(0f, 0f, 0f, 0f)
  var navigationBarsInsetBottom = 0
  /**
   * Keyed by section uuid, so registering a second player for the same section replaces the first
   * entry.
   */
  var currentInlinedVideoPlayers = mutableMapOf<String, Player>()

  override fun onCreate() {
    super.onCreate()
    instance = this
    // This makes onAppForegrounded and onAppBackgrounded run on the process-wide ON_START and
    // ON_STOP events.
    ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    Logger.addLogAdapter(AndroidLogAdapter())
    val message = "\uD83C\uDF31 ************** App.onCreate is called at ${Date()}! ***************** \uD83C\uDF31"
    LogManager.log(message)
    CrashlyticsManager.logMessage(message)
    // Must be created before the migration and the version write below, which both use it.
    preferences = SecurePreferences(this, "preferences", "test", true)

    // Migrate shared preferences into the secure preferences
    applicationContext.let { MigrationManager.migrateSharedPreferences(it, preferences) }
    preferences.setAppVersionCode(appVersionCode())
    FacebookAuthManager.initialize(this)
    AppEventManager.startLogging(this)
    AndroidThreeTen.init(this)

    // If this block fails, onCreate returns early, so channels, the survey host, lifecycle
    // callbacks, the project preferences and the GC loop are never set up.
    try {
      SQLiteDatabase.loadLibs(this)
      val dbHelper = DBHelper.getInstance(this)
      preferences.setDatabaseVersion(1)
      // A broken helper is turned into an Error so the catch below handles it the same way as a
      // failed library load.
      if (dbHelper.isBroken) {
        throw Error("database could not be loaded")
      }
    }
    catch (e: Error) {
      LogManager.log("Failed to initialise local database! This is probably going to be catastrophic!")
      return
    }

    UINotificationManager.createNotificationChannels(this)
    JSSurveyHost.instance.initialize()
    FlipperManager.initialize(this)

    registerActivityLifecycleCallbacks(this)
    updateProjectIdInPreferenceIfNeeded()
    JSDownloadManager.instance.initialize(this)
    // The first collection runs 30 seconds after start; the runnable then reposts itself.
    mainHandler.postDelayed(garbageCollector, garbageCollectInterval)
  }

  fun getColor(activity: Activity?, resId: Int): Int {
    // The activity only picks the branch; both branches resolve the colour against this
    // application's context.
    return if (activity != null) getColor(resId) else ContextCompat.getColor(this, resId)
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

  override fun onActivityStarted(activity: Activity) {}

  override fun onActivityResumed(activity: Activity) {}

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivityStopped(activity: Activity) {}

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

  override fun onActivityDestroyed(activity: Activity) {}

  val isB2b: Boolean = false
  val isStaging: Boolean = false

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  fun onAppBackgrounded() {
    this.appIsForegrounded = false
    LogManager.log("App lifecycle > App is backgrounded")
    CrashlyticsManager.logMessage("App lifecycle > App is backgrounded")

    JSSurveyHost.instance.sendJSNotification(null, "AppEnteredBackground")
    try {
      if (!this.appIsForegrounded) {
        JSDownloadManager.instance.stopTrackingProgress()
      }
    }
    catch (ex: Exception) {
      ex.printStackTrace()
    }

    // Each registered player is paused; entries stay in the map until removeVideoPlayerOfSection
    // is called.
    for (player in currentInlinedVideoPlayers.values) {
      player.pause()
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  fun onAppForegrounded() {
    this.appIsForegrounded = true
    LogManager.log("App lifecycle > App is foregrounded")
    CrashlyticsManager.logMessage("App lifecycle > App is foregrounded")
    // firstLaunch is true only for the first ON_START, so only that notification waits 1000 ms;
    // later ones go out at once.
    if (!firstLaunch) {
      JSSurveyHost.instance.sendJSNotification(null, "AppBecameActiveNotification")
    }
    else {
      this.firstLaunch = false
      // On first launch the notification to javascript is sent with a delay
      mainHandler.postDelayed(Runnable {
        JSSurveyHost.instance.sendJSNotification(null, "AppBecameActiveNotification")
      }, 1000)
    }

    // Start tracking download progress after a delay, only if the app is still in the foreground
    mainHandler.postDelayed(Runnable {
      try {
        if (this.appIsForegrounded) {
          JSDownloadManager.instance.startTrackingProgress()
        }
      } catch (ex: Exception) {
        ex.printStackTrace()
      }
    }, 2000)
  }

  fun addVideoPlayerOfSection(section: Section, player: Player) {
    currentInlinedVideoPlayers[section.uuid] = player
  }

  fun removeVideoPlayerOfSection(section: Section) {
    currentInlinedVideoPlayers.remove(section.uuid)
  }

  fun appVersionCode(): Int {
    return 34
  }

  fun appVersionCodeAsString(): String {
    return appVersionCode().toString()
  }

  fun appVersionName(): String {
    return "1.3.0.0"
  }

  private fun updateProjectIdInPreferenceIfNeeded() {
    // Both values are overwritten unconditionally on every onCreate that gets past database setup.
    preferences.setRevision("0")
    preferences.setProject("uk.co.norbenex.compassion")
  }

  fun resetToRootActivity() {
    val intent = Intent(this, MainActivity::class.java)
    // NEW_TASK is needed to start an activity from an application context, and CLEAR_TASK removes
    // the existing activities so MainActivity becomes the only root.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    LogManager.log("Activity navigation > Starting MainActivity inside App.resetToRootActivity")
    startActivity(intent)
  }

  /**
   * Bound to the looper of the thread that builds App, normally the main thread; the !! throws if
   * that thread has no looper.
   */
  val mainHandler = Handler(Looper.myLooper()!!)
  private val garbageCollectInterval: Long = 30 * 1000 // every 30 seconds
  /**
   * Because it reposts itself after each run, the collection repeats every 30 seconds for as long
   * as the process lives.
   */
  private val garbageCollector = object : Runnable {
    override fun run() {
      instance.garbageCollectLocked(JSCoreBridge.getInstance())
      mainHandler.postDelayed(this, garbageCollectInterval)
    }
  }
  private var firstLaunch = true

  /**
   * Runs at every trim level, with no check on how severe the level is.
   */
  override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)
    LogManager.log("onTrimMemory called, level: $level")
    val jsCoreBridge = JSCoreBridge.getInstance()
    instance.garbageCollectLocked(jsCoreBridge)
  }

  override fun onLowMemory() {
    super.onLowMemory()
    LogManager.log("onLowMemory called")
    // Under low memory the bitmap cache is cleared as well, before the same JavaScript collection.
    BitmapManager.clearCache()
    instance.garbageCollectLocked(JSCoreBridge.getInstance())
  }

  val topActivity: Activity?
    get() {
      return JSSurveyHost.instance.topActivity
    }

  /**
   * The runnable runs on the Default dispatcher as a child of the app's SupervisorJob.
   */
  fun runOnNewCourotine(runnable: Runnable) {
    this.launch {
      runnable.run()
    }
  }

  fun garbageCollectLocked(jsCoreBridge: JSCoreBridge) {
    LogManager.log("garbageCollectLocked is called")
    LogManager.log("garbageCollectLocked is called > inside withLock")
    jsCoreBridge.garbageCollect()
    LogManager.log("garbageCollectLocked is called > after garbageCollect")
  }

  /**
   * Falls back to the application context when there is no top activity or it is finishing, so
   * callers always get a usable Context.
   */
  val topContext: Context
    get() {
      val activity = JSSurveyHost.instance.topActivity
      if (activity != null && !activity.isFinishing) {
        return activity
      }
      return applicationContext
    }

  /**
   * The build flavour, type and server values are fixed strings; only the device and screen
   * details come from the running device.
   */
  fun logPropertiesToCrashlytics(activity: Activity) {
    CrashlyticsManager.setBuildServerFlavor("production")
    CrashlyticsManager.setBuildFlavor("compassionProduction")
    CrashlyticsManager.setBuildType("release")
    CrashlyticsManager.setDeviceBrand(Build.BRAND)
    CrashlyticsManager.setDeviceModel(Build.MODEL)
    CrashlyticsManager.setSupportedCPUABIs(Build.SUPPORTED_ABIS.toList())
    CrashlyticsManager.setScreenDensity(MiscUtils.getDensityDpi())
    val report = ScreenUtils.getScreenDensityReport(activity)
    LogManager.log("screenDensityReport = $report")
    CrashlyticsManager.setScreenDensityReport(report)
    CrashlyticsManager.setAppDBVersion(1)
  }

}
