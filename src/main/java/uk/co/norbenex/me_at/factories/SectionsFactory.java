/*
 * Builds Section objects from JavaScript section objects. It reads the "driver" string, finds the
 * class registered under it in a static map and constructs it reflectively with the context, the
 * JS section and an optional width. Setup then follows a fixed order: overlay flag, pin option,
 * owning screen, the JS-side init, then the Java-side configure. The JS section receives a
 * "screen" property before any of this. An unknown driver is logged and raises
 * IllegalArgumentException, and a reflection failure is logged and raises AssertionError. The
 * shorter overloads fill in isOverlay as false and width as null.
 */
package uk.co.norbenex.me_at.factories;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.fragments.Screen;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.sections.AnimatedCanvasSection;
import uk.co.norbenex.me_at.sections.BackgroundSection;
import uk.co.norbenex.me_at.sections.ButtonSection;
import uk.co.norbenex.me_at.sections.CameraPreviewSection;
import uk.co.norbenex.me_at.sections.CheckManySection;
import uk.co.norbenex.me_at.sections.CheckManySpecifyOtherSection;
import uk.co.norbenex.me_at.sections.CheckManyWithSubsectionsSection;
import uk.co.norbenex.me_at.sections.DatePickerSection;
import uk.co.norbenex.me_at.sections.DurationPickerSection;
import uk.co.norbenex.me_at.sections.EmotionsSection;
import uk.co.norbenex.me_at.sections.ExpandingSubsectionsSection;
import uk.co.norbenex.me_at.sections.GPSLocationSection;
import uk.co.norbenex.me_at.sections.HeartRateSection;
import uk.co.norbenex.me_at.sections.HorizontalGroupSection;
import uk.co.norbenex.me_at.sections.ImageSection;
import uk.co.norbenex.me_at.sections.InlinedVideoSection;
import uk.co.norbenex.me_at.sections.PedometerSection;
import uk.co.norbenex.me_at.sections.PickerSection;
import uk.co.norbenex.me_at.sections.PopupSection;
import uk.co.norbenex.me_at.sections.RecyclableContentSection;
import uk.co.norbenex.me_at.sections.ReorderableListSection;
import uk.co.norbenex.me_at.sections.RuleSection;
import uk.co.norbenex.me_at.sections.ScrollableHorizontalGroup;
import uk.co.norbenex.me_at.sections.ScrollableVerticalGroup;
import uk.co.norbenex.me_at.sections.Section;
import uk.co.norbenex.me_at.sections.SegmentsSection;
import uk.co.norbenex.me_at.sections.SelectOneSection;
import uk.co.norbenex.me_at.sections.SliderSection;
import uk.co.norbenex.me_at.sections.SuperImposedGroupSection;
import uk.co.norbenex.me_at.sections.SwitchSection;
import uk.co.norbenex.me_at.sections.TextFieldSection;
import uk.co.norbenex.me_at.sections.TextFieldsSection;
import uk.co.norbenex.me_at.sections.TextSection;
import uk.co.norbenex.me_at.sections.TextViewSection;
import uk.co.norbenex.me_at.sections.VerticalGroupSection;
import uk.co.norbenex.me_at.sections.ViewSection;
import uk.co.norbenex.me_at.sections.WebViewSection;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.view.PinOption;

/**
 * Abstracts Section creation/configuration out of Screen implementations.
 * Section types are looked up by driver name in a simple static map.
 */
public class SectionsFactory {

  /**
   * Holds the same driver name that the map below registers for PopupSection;
   * getDriverOfPopUpSection exposes it so other code can compare a section's driver against it
   * without repeating the text.
   */
  private static String sPopupSectionDriver = "AlertOverlay";

  private static Map<String, Class> complexSections;

  static {
    // Lookup uses these keys, not the class names, and several differ: "DurationSection" builds
    // DurationPickerSection, "CameraSection" builds CameraPreviewSection, "VideoSection" builds
    // InlinedVideoSection and "HorizontalScrollingSection" builds ScrollableHorizontalGroup.
    complexSections = MiscUtils.mapOf(String.class, Class.class,
                                      "SelectOneSection", SelectOneSection.class,
                                      "SliderSection", SliderSection.class,
                                      "TextSection", TextSection.class,
                                      "ViewSection", ViewSection.class,
                                      "RuleSection", RuleSection.class,
                                      "ImageSection", ImageSection.class,
                                      "AnimatedCanvasSection", AnimatedCanvasSection.class,
                                      "CheckManySection", CheckManySection.class,
                                      "SegmentsSection", SegmentsSection.class,
                                      "TextViewSection", TextViewSection.class,
                                      "CheckManySpecifyOtherSection", CheckManySpecifyOtherSection.class,
                                      "CheckManyWithSubsectionsSection", CheckManyWithSubsectionsSection.class,
                                      "ExpandingSubsectionsSection", ExpandingSubsectionsSection.class,
                                      "DatePickerSection", DatePickerSection.class,
                                      "PickerSection", PickerSection.class,
                                      "HorizontalGroupSection", HorizontalGroupSection.class,
                                      "TextFieldsSection", TextFieldsSection.class,
                                      "PedometerSection", PedometerSection.class,
                                      "EmotionsFigureSection", EmotionsSection.class,
                                      "DurationSection", DurationPickerSection.class,
                                      "ButtonSection", ButtonSection.class,
                                      "HorizontalScrollingSection", ScrollableHorizontalGroup.class,
                                      "RecyclableContentSection", RecyclableContentSection.class,
                                      "BackgroundSection", BackgroundSection.class,
                                      "SwitchSection", SwitchSection.class,
                                      "VerticalGroupSection", VerticalGroupSection.class,
                                      "VerticalScrollingSection", ScrollableVerticalGroup.class,
                                      "SuperimposedGroupSection", SuperImposedGroupSection.class,
                                      "GPSLocationSection", GPSLocationSection.class,
                                      "HeartRateSection", HeartRateSection.class,
                                      "TextFieldSection", TextFieldSection.class,
                                      "CameraSection", CameraPreviewSection.class,
                                      "ReorderableListSection", ReorderableListSection.class,
                                      "VideoSection", InlinedVideoSection.class,
                                      "WebviewSection", WebViewSection.class,
                                      "AlertOverlay", PopupSection.class);
  }

  private SectionsFactory() {}

  public static String getDriverOfPopUpSection() {
    return sPopupSectionDriver;
  }
  
  public static Section sectionForJSValue(Context context, Screen screen,
                                          JSObject jsScreen, JSObject jsSection,
                                          boolean isOverlay, Float width) {
    JSCoreBridge jsCore = JSCoreBridge.getInstance();
    // Compared exactly and case-sensitively with the map keys.
    String driver = jsCore.get(jsSection, "driver").toString();
    Class clazz = complexSections.get(driver);
    Section sectionToCreate;

    if (clazz != null) {
      try {
        // Set before construction and before init so that the screen object is already reachable
        // from the JS section while both run.
        jsSection.property("screen", jsScreen);
        // getConstructor matches parameter types exactly and uses the runtime class of jsSection,
        // not the declared JSObject type. Each section class therefore needs a public constructor
        // whose second parameter is exactly that runtime class. width may be null, since the two
        // shorter overloads pass null.
        sectionToCreate = (Section) clazz.getConstructor(Context.class, jsSection.getClass(), Float.class)
            .newInstance(context, jsSection, width);
        // The pin option is read from the JS object and applied only after construction, so
        // constructors cannot rely on it.
        PinOption pin = Section.getPinOption(jsSection);
        sectionToCreate.setOverlay(isOverlay);
        sectionToCreate.setPinOption(pin);
        sectionToCreate.setScreen(screen);
        // The JS init runs after the Java section has its overlay flag, pin option and screen, and
        // before configure, so configure sees whatever init changed on the JS object.
        jsCore.invoke(jsSection, "init");
        sectionToCreate.configure();
        return sectionToCreate;

      } catch (NoSuchMethodException |
          InvocationTargetException |
          InstantiationException |
          IllegalAccessException e) {
        // The AssertionError below carries no cause, so this log entry is the only record of the
        // underlying reflection error.
        LogManager.logException(e);
        throw new AssertionError("Found section class, but could not construct it!");
      }
    } else {
      // The unknown driver is logged before the throw so that it is recorded even when a caller
      // catches the exception.
      LogManager.logError("Section not implemented for type: " + driver);
      throw new IllegalArgumentException("Unsupported section type - " + driver);
    }
  }

    public static Section sectionForJSValue(Context context, Screen screen,
                                            JSObject jsScreen, JSObject jsSection, Float width) {
        // Defaults isOverlay to false while keeping the given width.
        return sectionForJSValue(context,screen,jsScreen,jsSection,false, width);
    }
    public static Section sectionForJSValue(Context context, Screen screen,
                                            JSObject jsScreen, JSObject jsSection) {
        // Defaults isOverlay to false and passes a null width on to the section constructor.
        return sectionForJSValue(context,screen,jsScreen,jsSection,false, null);
    }
}
