// Stand-in for the org.liquidplayer JavaScriptCore binding (JSValue); works over Mozilla Rhino.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/** A JS value (Rhino value in raw) of a context. */
public class JSValue {
    JSContext jsc;
    Object raw;

    JSValue() {
    }

    JSValue(JSContext ctx, Object raw, boolean isRaw) {
        jsc = ctx;
        this.raw = raw == Scriptable.NOT_FOUND ? Undefined.instance : raw;
    }

    /** undefined */
    public JSValue(JSContext ctx) {
        this(ctx, Undefined.instance, true);
    }

    /** A Java value converted: String, Number, Boolean, null, JSValue, Map, List or array. */
    public JSValue(JSContext ctx, Object val) {
        this(ctx, ctx.sync(cx -> ctx.toJS(val)), true);
    }

    public JSContext getContext() {
        return jsc;
    }

    public Boolean isUndefined() {
        return Undefined.isUndefined(raw);
    }

    public Boolean isNull() {
        return raw == null;
    }

    public Boolean isBoolean() {
        return raw instanceof Boolean;
    }

    public Boolean isNumber() {
        return raw instanceof Number;
    }

    public Boolean isString() {
        return raw instanceof CharSequence;
    }

    public Boolean isObject() {
        return raw instanceof Scriptable && !isUndefined();
    }

    public Boolean isArray() {
        return raw instanceof NativeArray;
    }

    public Double toNumber() {
        Double d = jsc.sync(cx -> ScriptRuntime.toNumber(raw));
        return d != null ? d : Double.NaN;
    }

    public Boolean toBoolean() {
        return ScriptRuntime.toBoolean(raw);
    }

    /** JS ToString */
    @Override
    public String toString() {
        return jsc.sync(cx -> ScriptRuntime.toString(raw));
    }

    /** JSON.stringify; null when that gives undefined */
    public String toJSON() {
        return jsc.sync(cx -> {
            Object r = ScriptableObject.callMethod(cx, (Scriptable) ScriptableObject.getProperty(jsc.scope, "JSON"),
                    "stringify", new Object[]{raw});
            return r instanceof CharSequence ? r.toString() : null;
        });
    }

    /** The object (the same Java instance if it was made in Java); TypeError for null and undefined. */
    public JSObject toObject() {
        return jsc.sync(cx -> jsc.object(ScriptRuntime.toObject(cx, jsc.scope, raw), JSObject.class));
    }

    public JSFunction toFunction() {
        return jsc.sync(cx -> {
            if (!(raw instanceof Function)) throw ScriptRuntime.typeError(ScriptRuntime.toString(raw) + " is not a function");
            return (JSFunction) jsc.object((Scriptable) raw, JSFunction.class);
        });
    }

    /** The array, elements as JSValue. */
    @SuppressWarnings("unchecked")
    public JSArray<JSValue> toJSArray() {
        return jsc.sync(cx -> {
            if (!(raw instanceof NativeArray)) throw ScriptRuntime.typeError(ScriptRuntime.toString(raw) + " is not an array");
            return (JSArray<JSValue>) jsc.object((Scriptable) raw, JSArray.class);
        });
    }

    /** JS == */
    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (other == null) return false;
        Boolean eq = jsc.sync(cx -> ScriptRuntime.eq(raw, jsc.toJS(other)));
        return eq != null && eq;
    }

    @Override
    public int hashCode() {
        return raw instanceof Scriptable ? System.identityHashCode(raw) : 0;
    }
}
