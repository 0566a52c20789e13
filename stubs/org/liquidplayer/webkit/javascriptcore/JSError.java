// Stand-in for the org.liquidplayer JavaScriptCore binding (JSError); works over Mozilla Rhino.
package org.liquidplayer.webkit.javascriptcore;

/** A JS Error object with the given message. */
public class JSError extends JSObject {
    public JSError(JSContext ctx, String message) {
        super(ctx, ctx.sync(cx -> cx.newObject(ctx.scope, "Error", new Object[]{message})), true);
        own();
    }
}
