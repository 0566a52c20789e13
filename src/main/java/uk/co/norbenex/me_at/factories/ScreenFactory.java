/*
 * Turns a JavaScript screen object into a Screen fragment. It reads the object's "driver" string
 * and picks the Screen subclass registered under that exact key in a static map. It builds that
 * subclass through its no-argument constructor, sets the survey activity, JS object and
 * multi-screen flag, and only then calls configureScreen. An unknown driver raises
 * IllegalArgumentException, and a reflection failure raises AssertionError.
 */
package uk.co.norbenex.me_at.factories;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.fragments.BodySensationsScreen;
import uk.co.norbenex.me_at.fragments.EmotionsScreen;
import uk.co.norbenex.me_at.fragments.MultiScreen;
import uk.co.norbenex.me_at.fragments.Screen;
import uk.co.norbenex.me_at.fragments.TabBarScreen;
import uk.co.norbenex.me_at.fragments.WorkoutScreen;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.utils.MiscUtils;

/**
 * Abstracts Screen creation/configuration out of SurveyActivity.
 * Screen types are looked up by driver name in a simple static map.
 */
public class ScreenFactory {
  private static Map<String, Class>
      screenVariations;

  static {
    // Keys must match the JS driver text exactly; several differ from the class names, e.g.
    // "SensationsFigureScreen" builds BodySensationsScreen.
    screenVariations = MiscUtils.mapOf(String.class, Class.class,
                                       "Screen", Screen.class,
                                       "MultiScreen", MultiScreen.class,
                                       "SensationsFigureScreen", BodySensationsScreen.class,
                                       "EmotionsFigureScreen", EmotionsScreen.class,
                                       "TabBarScreen", TabBarScreen.class,
                                       "WorkoutScreen", WorkoutScreen.class);
  }

  /**
   * All members are static, so the factory is never instantiated.
   */
  private ScreenFactory() {}

  public static Screen createScreenFromJS(JSObject jsScreen, SurveyActivity surveyActivity,
                                          boolean isInMultiScreen) {
    // The driver value is converted with toString and compared case-sensitively against the map
    // keys.
    String driver = JSCoreBridge.getInstance().get(jsScreen, "driver").toString();
    Class clazz = screenVariations.get(driver);
    Screen screenToCreate;

    if (clazz != null) {
      try {
        // getConstructor finds only public constructors, so every registered class needs a public
        // no-argument one or this ends in AssertionError.
        screenToCreate = (Screen) clazz.getConstructor().newInstance();

        // These fields are assigned before configureScreen so that it runs with the activity, JS
        // object and multi-screen flag already in place.
        screenToCreate.mSurveyActivity = surveyActivity;
        screenToCreate.mJsScreen = jsScreen;
        screenToCreate.mIsInMultiScreen = isInMultiScreen;
        // We don't want the tab bar showing up its stuff in the top bar.
        screenToCreate.setHasOptionsMenu(clazz != TabBarScreen.class);

        screenToCreate.configureScreen();
        return screenToCreate;

      } catch (NoSuchMethodException |
          InvocationTargetException |
          InstantiationException |
          IllegalAccessException e) {
        throw new AssertionError("Found screen class, but could not construct it!");
      }
    } else {
      throw new IllegalArgumentException("Unsupported screen type - " + driver);
    }
  }

  public static Screen createScreenFromJS(JSObject jsScreen, SurveyActivity surveyActivity) {
    // Defaults isInMultiScreen to false.
    return createScreenFromJS(jsScreen, surveyActivity, false);
  }
}
