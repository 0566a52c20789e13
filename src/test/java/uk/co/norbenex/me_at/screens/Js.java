package uk.co.norbenex.me_at.screens;

import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.javascript.JSCoreBridge;

/** Runs script in the app's JS context, as the bundle would, and reads back what its callbacks recorded. */
final class Js {
    /**
     * calls: what callbacks received; text(t): a TextSection; survey(name, first, next, screens): a survey whose
     * first screen is screens[first]() and whose screen after s is screens[next[s.name]]().
     */
    static final String LIB = "var calls = [];"
            + "function text(t) { return {driver: 'TextSection', text: t, interactable: false, hasHighlights: false}; }"
            + "function survey(name, first, next, screens) { return makeSurvey({name: name,"
            + " screenAfterScreen: function (s) { var n = s ? next[s.name] : first; return n ? screens[n]() : null; },"
            + " getScreenNamed: function (n) { return screens[n](); },"
            + " screenWillRewind: function (s) { calls.push('rewind ' + s.name); }}); }";

    private Js() {}

    static String eval(String script) {
        JSValue value = JSCoreBridge.getInstance().eval(script);
        return value == null ? null : value.toString();
    }

    /** The calls recorded since the last look, joined with '|'. */
    static String calls() {
        return eval("calls.splice(0).join('|')");
    }
}
