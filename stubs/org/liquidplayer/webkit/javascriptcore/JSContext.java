// Stand-in for the org.liquidplayer JavaScriptCore binding (JSContext); works over Mozilla Rhino,
// interpreted (optimization level -1), so no classes are generated at run time.
package org.liquidplayer.webkit.javascriptcore;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/** A JavaScript context; it is also the global object. One lock lets one thread run JS at a time. */
public class JSContext extends JSObject {
    /**
     * Every JS call runs through sync, which takes one static lock shared by all contexts and
     * enters a Rhino Context. A RhinoException becomes a JSException that goes to the handler, or
     * is thrown when no handler is set, and sync then returns null. toJS and toJava convert values
     * both ways and must run inside sync.
     */
    public interface IJSExceptionHandler {
        void handle(JSException exception);
    }

    interface Body<T> {
        T run(Context cx);
    }

    static final String OWNER = "org.liquidplayer.webkit.javascriptcore.owner";
    private static final ReentrantLock LOCK = new ReentrantLock();
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            return cx;
        }
    };

    final ScriptableObject scope;
    private IJSExceptionHandler handler;

    public JSContext() {
        jsc = this;
        scope = sync(Context::initSafeStandardObjects);
        raw = scope;
        own();
    }

    public void setExceptionHandler(IJSExceptionHandler handler) {
        this.handler = handler;
    }

    public void garbageCollect() {
        // This runs Java's collector, unlike the library, whose garbageCollect asks the JavaScript
        // engine to collect.
        System.gc();
    }

    public JSValue evaluateScript(String script) {
        return evaluateScript(script, null, null, 1);
    }

    public JSValue evaluateScript(String script, JSObject thisObject) {
        return evaluateScript(script, thisObject, null, 1);
    }

    public JSValue evaluateScript(String script, JSObject thisObject, String sourceURL, int line) {
        return syncValue(cx -> {
            Script s = cx.compileString(script, sourceURL == null ? "<eval>" : sourceURL, line, null);
            if (thisObject == null || !(s instanceof Function)) return s.exec(cx, scope);
            return ((Function) s).call(cx, scope, thisObject.s(), ScriptRuntime.emptyArgs);
        });
    }

    /** Runs body with a Rhino Context entered on this thread, holding the lock; JS errors go to the handler. */
    <T> T sync(Body<T> body) {
        JSException error;
        LOCK.lock();
        Context cx = FACTORY.enterContext();
        try {
            return body.run(cx);
        } catch (RhinoException e) {
            error = new JSException(this, e);
        } finally {
            Context.exit();
            LOCK.unlock();
        }
        if (handler == null) throw error;
        handler.handle(error);
        return null;
    }

    JSValue syncValue(Body<Object> body) {
        JSValue v = sync(cx -> new JSValue(this, body.run(cx), true));
        // A handled error leaves sync with null, so undefined is returned instead.
        return v != null ? v : new JSValue(this);
    }

    /** Java to JS (inside sync). */
    Object toJS(Object o) {
        if (o == null || o instanceof Boolean) return o;
        if (o instanceof JSValue) return ((JSValue) o).raw;
        if (o instanceof CharSequence || o instanceof Character) return o.toString();
        if (o instanceof Number) return ((Number) o).doubleValue();
        Context cx = Context.getCurrentContext();
        if (o instanceof Map) {
            Scriptable obj = cx.newObject(scope);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                JSObject.put(obj, String.valueOf(e.getKey()), toJS(e.getValue()));
            return obj;
        }
        if (o instanceof Collection) o = ((Collection<?>) o).toArray();
        if (o.getClass().isArray()) {
            Object[] items = new Object[Array.getLength(o)];
            for (int i = 0; i < items.length; i++) items[i] = toJS(Array.get(o, i));
            return cx.newArray(scope, items);
        }
        return o.toString();
    }

    /** JS to Java of the given type (inside sync). */
    Object toJava(Object v, Class<?> t) {
        // A missing property reads as undefined.
        if (v == Scriptable.NOT_FOUND) v = Undefined.instance;
        if (t == JSValue.class || t == Object.class) return new JSValue(this, v, true);
        if (JSValue.class.isAssignableFrom(t)) {
            if (!(v instanceof Scriptable) || Undefined.isUndefined(v)) return null;
            JSObject o = object((Scriptable) v, t);
            return t.isInstance(o) ? o : null;
        }
        if ((v == null || Undefined.isUndefined(v)) && !t.isPrimitive()) return null;
        if (t == String.class) return ScriptRuntime.toString(v);
        if (t == Boolean.class || t == boolean.class) return ScriptRuntime.toBoolean(v);
        if (t.isArray()) {
            if (!(v instanceof Scriptable)) return null;
            Scriptable s = (Scriptable) v;
            int n = (int) ScriptRuntime.toNumber(ScriptableObject.getProperty(s, "length"));
            Object a = Array.newInstance(t.getComponentType(), Math.max(n, 0));
            for (int i = 0; i < n; i++) Array.set(a, i, toJava(ScriptableObject.getProperty(s, i), t.getComponentType()));
            return a;
        }
        // Integral types truncate by Java cast, so 3.9 gives 3 for int and NaN gives 0.
        double d = ScriptRuntime.toNumber(v);
        if (t == Double.class || t == double.class || t == Number.class) return d;
        if (t == Float.class || t == float.class) return (float) d;
        if (t == Integer.class || t == int.class) return (int) d;
        if (t == Long.class || t == long.class) return (long) d;
        if (t == Short.class || t == short.class) return (short) d;
        if (t == Byte.class || t == byte.class) return (byte) d;
        return null;
    }

    /** The Java object for a JS object: the Java instance it was made by, or a new wrapper. */
    JSObject object(Scriptable s, Class<?> want) {
        Object owner = s instanceof ScriptableObject ? ((ScriptableObject) s).getAssociatedValue(OWNER) : null;
        boolean arrays = JSBaseArray.class.isAssignableFrom(want);
        // An owner array whose element type is not JSValue is not reused; a new JSValue array
        // wraps the object instead.
        if (want.isInstance(owner) && !(arrays && ((JSBaseArray<?>) owner).type != JSValue.class)) return (JSObject) owner;
        if (arrays || s instanceof NativeArray) return new JSArray<>(this, s, JSValue.class);
        if (s instanceof Function) return new JSFunction(this, (Function) s);
        return new JSObject(this, s, true);
    }

    /** A Java exception thrown back into JS as an error value (inside sync). */
    RuntimeException jsError(Throwable t) {
        if (t instanceof Error) throw (Error) t;
        Object err = t instanceof JSException ? ((JSException) t).error : null;
        if (err == null) err = Context.getCurrentContext().newObject(scope, "Error", new Object[]{String.valueOf(t)});
        RuntimeException e = new JavaScriptException(err, null, 0);
        e.initCause(t);
        return e;
    }
}
