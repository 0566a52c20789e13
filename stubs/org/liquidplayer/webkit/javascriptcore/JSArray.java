// Stand-in for the org.liquidplayer JavaScriptCore binding (JSArray); works over Mozilla Rhino.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Scriptable;

/** A JS array with elements of type T. */
public class JSArray<T> extends JSBaseArray<T> {
    JSArray(JSContext ctx, Scriptable array, Class<T> type) {
        super(ctx, array, type);
    }

    public JSArray(JSContext ctx, Class<T> type) {
        this(ctx, (T[]) null, type);
    }

    public JSArray(JSContext ctx, T[] items, Class<T> type) {
        super(ctx, ctx.sync(cx -> cx.newArray(ctx.scope, toJSItems(ctx, items == null ? new Object[0] : items))), type);
        own();
    }

    private static Object[] toJSItems(JSContext ctx, Object[] items) {
        Object[] a = new Object[items.length];
        for (int i = 0; i < a.length; i++) a[i] = ctx.toJS(items[i]);
        return a;
    }
}
