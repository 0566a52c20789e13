// Stand-in for the org.liquidplayer JavaScriptCore binding (JSON); works over Mozilla Rhino.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** JSON.parse of the context; a SyntaxError goes to the exception handler. */
public class JSON {
    public static JSValue parse(JSContext ctx, String str) {
        return ctx.syncValue(cx -> ScriptableObject.callMethod(cx,
                (Scriptable) ScriptableObject.getProperty(ctx.scope, "JSON"), "parse", new Object[]{str}));
    }
}
