package uk.co.norbenex.me_at.interfaces;

import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.fragments.Screen;

/**
 * Interface which allows the survey JSContext to jump to a native survey
 */

public interface NativeNavigationHandler {
    /**
     * Options are passed through as an unconverted JavaScript object.
     */
    void advance(JSObject options);
    void replaceScreen(Screen newScreen);
}
