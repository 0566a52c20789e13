/*
 * Supplies browser- and Node-like globals to the JavaScript context. setTimeout and clearTimeout
 * are backed by a static Android Handler and the timeout map held by JSCoreBridge. alert shows an
 * AlertDialog on the host's top activity. require loads files CommonJS-style: it resolves paths
 * against the calling module's directory, caches modules by resolved URI, and swaps the global
 * module and exports while a file runs.
 */
package uk.co.norbenex.me_at.javascript;

import android.app.AlertDialog;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSFunction;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.utils.FileUtils;

public class JSGlobals extends JSObject implements JsGlobalJsExport {

    public JSGlobals(JSContext ctx) throws JSException {
        // Registers this object's JsGlobalJsExport methods with the bridge so scripts can call
        // them.
        super(ctx);
        JSCoreBridge.getInstance().proxyMethods(this, JsGlobalJsExport.class);
    }

    /**
     * Shared by every instance, so ids increase across contexts: the first call returns 1.0 and
     * the next 2.0.
     */
    static Double timeoutId = 0d;
    /**
     * The no-argument Handler binds to the looper of the thread that initializes this class; timer
     * callbacks run there.
     */
    public final static Handler handler = new Handler();

    @Override
    public Double setTimeout(JSFunction func, Double milisecond) {
        final Double currentTimeoutId = timeoutId + 1;
        timeoutId = currentTimeoutId;
        Runnable runnable = () -> {
            try {
                func.call();
                // The map entry is removed only after the function returns without a JSException.
                JSCoreBridge.getInstance().timeoutsMap.remove(currentTimeoutId);
            } catch (JSException e) {
                e.printStackTrace();
            }
        };
        handler.postDelayed(runnable, milisecond.longValue());
        JSCoreBridge.getInstance().timeoutsMap.put(currentTimeoutId, runnable);

        return currentTimeoutId;
    }

    @Override
    public void clearTimeout(Double timeoutId) {
        Runnable runnable = JSCoreBridge.getInstance().timeoutsMap.get(timeoutId);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            JSCoreBridge.getInstance().timeoutsMap.remove(timeoutId);
        }
    }

    @Override
    public void setGlobalErrorListener(JSFunction callback)
    {
    }

    @Override
    public void alert(String message, JSObject data) {
        String _title = "";
        if (data != null) {
            if (!data.isUndefined()) { // checking if there is arg with title
                JSValue title = data.property("title");
                if (!title.isUndefined()) {
                    _title = title.toString();
                }
            }
        }

        new AlertDialog.Builder(JSSurveyHost.instance.getTopActivity())
                .setMessage(message)
                .setTitle(_title)
                .show();
    }

    private String fileToLoadPath = null;

    /**
     * The base is the current module's baseDir, or projectDirectory/scripts/ at top level. For
     * example, "./util" from that base resolves to .../scripts/util. That is not a ".js" path or a
     * directory, so it recurses with .../scripts/util.js. A directory recurses with its index.js
     * instead.
     */
    @Override
    public JSValue require(String path) {
        final JSCoreBridge jsCoreBridge = JSCoreBridge.getInstance();

        JSValue prevModule = jsCoreBridge.getGlobal("module");
        JSValue prevExports = jsCoreBridge.getGlobal("exports");

        URI baseDir = null;
        if (!prevModule.isUndefined()) {
            try {
                baseDir = new URI(prevModule.toObject().property("baseDir").toString());
            } catch (Exception e) {}
        }

        if (baseDir == null) {
            baseDir = new File(FileUtils.projectDirectory).toURI().resolve("scripts/");
        }

        URI resolvedUri = baseDir.resolve(path);
        String resolvedPath = resolvedUri.toString();
        // The cache is keyed on the resolved URI string, so one file reached through different
        // relative paths runs only once.
        if (requiredModules.containsKey(resolvedPath)) {
            JSObject module = requiredModules.get(resolvedPath);
            return module.property("exports");
        }

        File file = new File(resolvedUri);
        if (!resolvedPath.endsWith(".js")) {
            if (file.exists() && file.isDirectory()) {
                return require(new File(file, "index.js").getAbsolutePath());
            }

            return require(resolvedPath + ".js");
        } else {
            if (!file.exists()) {
                // A missing file gives undefined and a warning rather than an exception.
                Log.w("JSGlobals", "Unrecognised import: " + path);
                return jsCoreBridge.undefined();
            }

            JSObject module = new JSObject(jsCoreBridge.context);
            JSObject exports = new JSObject(jsCoreBridge.context);

            module.property("exports", exports);
            // Nested requires inside this file resolve against its own directory.
            module.property("baseDir", file.getParentFile().toURI().toString());
            jsCoreBridge.assign("module", module);
            jsCoreBridge.assign("exports", exports);
            // The module is cached before the file runs, so a circular require gets the exports
            // filled in so far.
            requiredModules.put(resolvedPath, module);

            jsCoreBridge.requireJSFile(file.getName(), file.getParentFile());
            // The previous module and exports are restored so the caller's own bindings are back
            // in place.
            jsCoreBridge.assign("module", prevModule);
            jsCoreBridge.assign("exports", prevExports);
            // Reads exports again because the script may have replaced module.exports.
            return module.property("exports");
        }
    }

    private final Map<String, JSObject> requiredModules = new HashMap<>();

    /**
     * Depth-first search that stores the first file with a matching name in fileToLoadPath. It
     * returns at once while that field is already set.
     */
    private void findFileInBundle(String jsFile, File dir) {
        if (fileToLoadPath != null)
            return;

        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                findFileInBundle(jsFile, file);
            } else if (file.getName().equals(jsFile)) {
                fileToLoadPath = file.getAbsolutePath();
                return;
            }
        }
    }

    /**
     * Like findFileInBundle, but it matches directory names and stops on the first directory whose
     * name matches.
     */
    private void findDirInBundle(String jsModuleFolder, File dir) {
        if (fileToLoadPath != null)
            return;

        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                if (file.getName().equals(jsModuleFolder)) {
                    fileToLoadPath = file.getAbsolutePath();
                    return;
                } else {
                    findDirInBundle(jsModuleFolder, file);
                }
            }
        }
    }
}
