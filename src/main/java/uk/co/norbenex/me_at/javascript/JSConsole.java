/*
 * Gives JS a console object whose log method joins its arguments with spaces and writes them to
 * the Android log at warning level.
 */
package uk.co.norbenex.me_at.javascript;

import android.util.Log;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

public class JSConsole extends JSObject implements JSConsoleJsExport {

    @SuppressWarnings("WeakerAccess")
    public JSConsole(JSContext context) throws JSException {
        // Binding in the constructor means every JSConsole already has log as a JS function once
        // created.
        super(context);
        JSCoreBridge bridge = JSCoreBridge.getInstance();
        bridge.proxyMethods(this, JSConsoleJsExport.class);
    }

    @Override
    public void log(JSValue arg0, JSValue arg1, JSValue arg2, JSValue arg3, JSValue arg4, JSValue arg5, JSValue arg6, JSValue arg7, JSValue arg8, JSValue arg9){
        StringBuilder sb = new StringBuilder();

        JSValue[] args = {arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9};
        // Drop trailing arguments that were not passed
        int len = args.length;
        // Example: log("a", null, "b") with the other seven slots null gives len 3 and logs "a
        // null b ", trailing space included.
        for (; len > 0 && args[len - 1] == null; len--);

        for (int i = 0; i < len; i++) {
            if (args[i] != null) {
                sb.append(args[i].toString());
            } else {
                sb.append("null");
            }
            sb.append(' ');
        }

        Log.w("Javascript Log", sb.toString());
    }

}
