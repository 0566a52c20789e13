// Stand-in for the org.liquidplayer JavaScriptCore binding (JSObject); works over Mozilla Rhino.
package org.liquidplayer.webkit.javascriptcore;

import java.util.Map;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/** A JS object. One made in Java (and its subclasses) is remembered by its Rhino object, so toObject() gives it back. */
public class JSObject extends JSValue {
    JSObject() {
    }

    JSObject(JSContext ctx, Scriptable s, boolean isRaw) {
        super(ctx, s, true);
    }

    public JSObject(JSContext ctx) {
        super(ctx, ctx.sync(cx -> cx.newObject(ctx.scope)), true);
        own();
    }

    public JSObject(JSContext ctx, Map<?, ?> map) {
        this(ctx);
        for (Map.Entry<?, ?> e : map.entrySet()) property(String.valueOf(e.getKey()), e.getValue());
    }

    final void own() {
        if (raw instanceof ScriptableObject) ((ScriptableObject) raw).associateValue(JSContext.OWNER, this);
    }

    final Scriptable s() {
        return (Scriptable) raw;
    }

    public JSValue property(String name) {
        return jsc.syncValue(cx -> get(s(), name));
    }

    public void property(String name, Object value) {
        jsc.sync(cx -> {
            put(s(), name, jsc.toJS(value));
            return null;
        });
    }

    public boolean hasProperty(String name) {
        Boolean b = jsc.sync(cx -> {
            int i = index(name);
            return i >= 0 ? ScriptableObject.hasProperty(s(), i) : ScriptableObject.hasProperty(s(), name);
        });
        return b != null && b;
    }

    public boolean deleteProperty(String name) {
        Boolean b = jsc.sync(cx -> {
            int i = index(name);
            return i >= 0 ? ScriptableObject.deleteProperty(s(), i) : ScriptableObject.deleteProperty(s(), name);
        });
        return b != null && b;
    }

    /** The object's own enumerable property names. */
    public String[] propertyNames() {
        return jsc.sync(cx -> {
            Object[] ids = s().getIds();
            String[] names = new String[ids.length];
            for (int i = 0; i < ids.length; i++) names[i] = String.valueOf(ids[i]);
            return names;
        });
    }

    /** A canonical array index as Rhino keeps it, or -1. */
    static int index(String name) {
        return name != null && name.matches("0|[1-9][0-9]{0,8}") ? Integer.parseInt(name) : -1;
    }

    static Object get(Scriptable s, String name) {
        int i = index(name);
        Object v = i >= 0 ? ScriptableObject.getProperty(s, i) : ScriptableObject.getProperty(s, name);
        return v == Scriptable.NOT_FOUND ? Undefined.instance : v;
    }

    static void put(Scriptable s, String name, Object v) {
        int i = index(name);
        if (i >= 0) ScriptableObject.putProperty(s, i, v);
        else ScriptableObject.putProperty(s, name, v);
    }
}
