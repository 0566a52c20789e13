// Stand-in for the org.liquidplayer JavaScriptCore binding (JSException); works over Mozilla Rhino.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** An error thrown by JS (unchecked); stack() gives the JS stack. */
public class JSException extends RuntimeException {
    /** The thrown JS value, thrown again if this exception passes back through JS. */
    final Object error;
    private final String stack;

    /** Made inside JSContext.sync, with the Rhino Context entered. */
    JSException(JSContext ctx, RhinoException e) {
        super(e.getMessage(), e);
        Object err = e instanceof JavaScriptException ? ((JavaScriptException) e).getValue() : null;
        if (err == null) {
            String name = e instanceof EcmaError ? ((EcmaError) e).getName() : e instanceof EvaluatorException ? "SyntaxError" : "Error";
            String msg = e instanceof EcmaError ? ((EcmaError) e).getErrorMessage() : e.details();
            try {
                err = Context.getCurrentContext().newObject(ctx.scope, name, new Object[]{msg});
            } catch (RuntimeException x) {
                err = msg;
            }
        }
        error = err;
        Object s = err instanceof Scriptable ? ScriptableObject.getProperty((Scriptable) err, "stack") : null;
        String trace = e.getScriptStackTrace();
        stack = s instanceof CharSequence && s.toString().length() > 0 && e instanceof JavaScriptException ? s.toString() : trace;
    }

    public String stack() {
        return stack;
    }
}
