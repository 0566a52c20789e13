// Stand-in for the org.liquidplayer JavaScriptCore binding (JSFunction); works over Mozilla Rhino.
package org.liquidplayer.webkit.javascriptcore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/** A JS function: either one from JS, or one that calls a Java method on invokeObject. */
public class JSFunction extends JSObject {
    private Method method;
    private Object invokeObject;

    JSFunction(JSContext ctx, Function f) {
        super(ctx, f, true);
    }

    public JSFunction(JSContext ctx, Method method, Class<?> cls, JSObject invokeObject) {
        super(ctx, ctx.sync(cx -> new Host(ctx.scope)), true);
        this.method = method;
        this.invokeObject = invokeObject;
        method.setAccessible(true);
        ((Host) raw).owner = this;
        own();
    }

    public JSValue call() {
        return call((JSObject) null);
    }

    /** Calls with this = thisObject (the global object when null); args are converted from Java. */
    public JSValue call(JSObject thisObject, Object... args) {
        return jsc.syncValue(cx -> {
            Object[] a = new Object[args == null ? 0 : args.length];
            for (int i = 0; i < a.length; i++) a[i] = jsc.toJS(args[i]);
            return ((Function) raw).call(cx, jsc.scope, thisObject == null ? jsc.scope : thisObject.s(), a);
        });
    }

    /** Called from JS: arguments by parameter type (missing ones null), the result back to JS. */
    private Object invoke(Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        Object[] a = new Object[types.length];
        for (int i = 0; i < a.length; i++)
            a[i] = i < args.length || types[i].isPrimitive() ? jsc.toJava(i < args.length ? args[i] : Undefined.instance, types[i]) : null;
        Object ret;
        try {
            ret = method.invoke(invokeObject, a);
        } catch (InvocationTargetException e) {
            throw jsc.jsError(e.getCause());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw jsc.jsError(e);
        }
        return ret == null ? Undefined.instance : jsc.toJS(ret);
    }

    private static final class Host extends BaseFunction {
        JSFunction owner;

        Host(Scriptable scope) {
            super(scope, getFunctionPrototype(scope));
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            return owner.invoke(args);
        }

        @Override
        public String getFunctionName() {
            return owner == null ? "" : owner.method.getName();
        }

        @Override
        public int getLength() {
            return owner == null ? 0 : owner.method.getParameterCount();
        }

        @Override
        public int getArity() {
            return getLength();
        }
    }
}
