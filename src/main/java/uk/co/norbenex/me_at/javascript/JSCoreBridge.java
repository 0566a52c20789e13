/*
 * Owns the single JSContext that app scripts run in, and gathers the helpers used to talk to it:
 * loading and evaluating script files, wrapping Java values, reading typed properties with
 * defaults, calling JS functions and methods, binding Java interfaces as JS functions, and turning
 * JSON text into JS objects. Most failures are caught, printed or logged and reported as null, so
 * callers test results rather than catch. The context, the cached Function.call, apply and bind
 * values and the pending timeout runnables are shared state. clearCurrentContext drops the
 * timeouts before swapping in a new context, and createNewContext empties the cache so
 * proxyMethods refetches from the new one.
 */
package uk.co.norbenex.me_at.javascript;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.liquidplayer.webkit.javascriptcore.JSArray;
import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSFunction;
import org.liquidplayer.webkit.javascriptcore.JSON;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.factories.SectionsFactory;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.MiscUtils;

@SuppressWarnings({"WeakerAccess", "unused"})
public class JSCoreBridge implements JSContext.IJSExceptionHandler {
    // Runnables posted on JSGlobals.handler, keyed by a numeric id; clearTimeoutCallbacks cancels
    // each one and empties the map.
    Map<Double, Runnable> timeoutsMap = new HashMap<>();
    // Created eagerly when the class loads, so the first JSContext exists before any caller asks
    // for it.
    private static JSCoreBridge instance = new JSCoreBridge();
    public JSContext context;
    // Shared counter for the E(n) tags in requireJSFile and invoke error logs; it is incremented
    // before use, so the first tag is E(1).
    private static long sErrorId = 0;

    private JSCoreBridge() {
        context = new JSContext();
        // handle logs the JS stack and rethrows the same exception to the caller.
        context.setExceptionHandler(this);
    }

    public void garbageCollect() {
        if (context != null) {
            context.garbageCollect();
        }
    }

    // Function.call, apply and bind are fetched on the first proxyMethods and then reused; they
    // come from the context that was current then, which is why createNewContext clears them.
    JSValue callJSValue;
    JSValue applyJSValue;
    JSValue bindJSValue;

    // Errors are only printed and the script's result is discarded; requireJSFile or eval return a
    // value.
    public void evalJSFile(String fileName, File dirRef) {
        try {
            String jsCode = JSLoader.parseJSScript(fileName, dirRef);
            context.evaluateScript(jsCode);
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    public JSValue requireJSFile(String fileName, File dirRef) {
        JSValue resultValue = null;
        try {
            String jsCode = JSLoader.parseJSScript(fileName, dirRef);

            // Runs the file inside a function given module and exports, so its top-level var and
            // function declarations stay local and it reports results by filling those two
            // objects. Both names must already resolve in the context, or the call fails and lands
            // in the catch below.
            jsCode = "(function(module, exports){\n" + jsCode + "\n})(module, exports);";

            // This is the wrapper's return value, undefined unless the file itself returns at top
            // level; it stays null if evaluation failed.
            resultValue = context.evaluateScript(jsCode);
        } catch (JSException e) {
            sErrorId += 1;
            String errorId = "E(" + sErrorId + ")";
            String errorText = errorId + "Error when requireJSFile of script name " + fileName + ", dirRef = " + dirRef;
            LogManager.logError(errorText + "The JS error stack is: \n" + e.stack());
            e.printStackTrace();
        }
        return resultValue;
    }

    public JSValue eval(String expression) {
        try {
            // Returns null rather than throwing when the script fails.
            return context.evaluateScript(expression);
        } catch (JSException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void addScript(String script, String sourceURL) {
        context.evaluateScript(script, null, sourceURL, 1);
    }

    public JSValue eval(JSObject object, String expression){
        try {
            // The object is passed as this for the evaluated code.
            return context.evaluateScript(expression, object);
        } catch (JSException e) {
            e.printStackTrace();
            return null;
        }
    }

    public long getTime(JSValue jsValue){
        // Calls the value's own getTime, so it expects a Date-like object and yields milliseconds;
        // invoke returns null when getTime is missing.
        return invoke(jsValue.toObject(), "getTime").toNumber().longValue();
    }

    public long unixTimestamp(JSValue jsValue){
        // Integer division truncates toward zero: 1700 ms gives 1 and -1700 gives -1.
        return getTime(jsValue) / 1000;
    }

    // Existing JSValues pass through, Java null becomes JS null rather than undefined, and
    // anything else is converted by a new JSValue; wrap("a", null) gives a JS string and JS null.
    public JSValue[] wrap(Object... args){
        JSValue[] ret = new JSValue[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof JSValue){
                ret[i] = (JSValue)arg;
            }else if (arg == null){
                ret[i] = jsNull();
            }else {
                ret[i] = new JSValue(context, arg);
            }
        }
        return ret;
    }

    public <T> void assign(JSObject jsObject, String name, T value){
        try {
            jsObject.property(name, value);
        }catch (JSException e){
            e.printStackTrace();
        }
    }

    public <T> void assign(String name, T value){
        try {
            context.property(name, value);
        }catch (JSException e){
            e.printStackTrace();
        }
    }

    public void setGlobals(JSObject source, String... globals){
        // The try encloses the whole loop, so a failing name stops the copy and leaves later names
        // unset.
        try {
            for (String global : globals){
                JSValue jsValue = source.property(global);
                context.property(global, jsValue);
            }
        }catch (JSException e){
            e.printStackTrace();
        }
    }

    public <T> void setProxy(JSObject jsObject, T value){
        assign(jsObject, "proxy", value);
    }

    public JSValue getGlobal(String name){
        try {
            return context.property(name);
        }catch (JSException e){
            e.printStackTrace();
            return null;
        }
    }

    public JSValue call(JSFunction f, JSObject obj, Object... args){
        try {
            // The cast passes the wrapped array as the varargs list itself, so each element
            // becomes a separate JS argument.
            return f.call(obj, (Object[]) wrap(args));
        }catch (JSException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSValue invokeCallbackWithEmptyObject(JSValue callback) {
        // The callback gets a fresh empty object as its single argument and null as this.
        JSObject jsObject = new JSObject(JSCoreBridge.getInstance().context);
        return call(callback.toFunction(), null, jsObject);
    }

    public JSValue invokeCallbackWithNullValue(JSValue callback) {
        // This resolves to call(JSFunction, Object...) because jsNull returns a JSValue, not a
        // JSObject, so the callback receives one argument, JS null, with null as this.
        return call(callback.toFunction(), jsNull());
    }

    public JSValue call(JSFunction f, Object... args){
        return call(f, null, args);
    }

    public JSValue call(JSValue callback) {
        try {
            // The inner call already catches its own errors, so this catch only covers converting
            // callback to a function.
            return call(callback.toFunction(), null, new Object[0]);
        }catch (JSException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean has(JSObject jsObject, String property){
        // A property explicitly set to undefined also counts as absent.
        return !jsObject.property(property).isUndefined();
    }

    public JSValue get(JSObject jsObject, String property){
        return jsObject.property(property);
    }

    // Undefined, non-numbers and NaN all give null.
    public Double getDoubleOrNull(JSObject jsObject, String property) {
        JSValue jsValue = get(jsObject, property);
        if (jsValue.isUndefined()){
            return null;
        }else if (jsValue.isNumber()){
            Double d = jsValue.toNumber();
            if (d.isNaN()){
                return null;
            }else {
                return d;
            }
        }else {
            return null;
        }
    }

    public Float getFloatOrNull(JSObject jsObject, String property) {
        Double d = getDoubleOrNull(jsObject, property);
        if (d == null){
            return null;
        }else {
            return d.floatValue();
        }
    }

    // The default applies only when the property is undefined; a value of the wrong type or NaN
    // still gives null, so { w: "5" } reads as null while {} reads as the default.
    public Double getDoubleOrNull(JSObject jsObject, String property, Double defaultValue) {
        JSValue jsValue = get(jsObject, property);
        if (jsValue.isUndefined()){
            return defaultValue;
        }else if (jsValue.isNumber()){
            Double d = jsValue.toNumber();
            if (d.isNaN()){
                return null;
            }else {
                return d;
            }
        }else {
            return null;
        }
    }

    public Float getFloatOrNull(JSObject jsObject, String property, Float defaultValue) {
        // The Float default widens to Double and back, and null stays null.
        Double d = getDoubleOrNull(jsObject, property, defaultValue == null ? null : (double)defaultValue);
        if (d == null){
            return null;
        }else {
            return d.floatValue();
        }
    }

    // Non-numbers and NaN give the default. Since the result is a primitive float, a null default
    // works only when the property holds a number; otherwise returning it throws
    // NullPointerException on unboxing.
    public float getFloat(JSObject jsObject, String property, Float defaultValue) {
        Double d = getDouble(jsObject, property, defaultValue == null ? null : (double)defaultValue);
        if (d == null){
            return defaultValue;
        }else {
            return d.floatValue();
        }
    }

    // Unlike getDoubleOrNull, every case but a real number, including undefined, null, strings and
    // NaN, returns the default.
    public Double getDouble(JSObject jsObject, String property, Double defaultValue) {
        JSValue jsValue = get(jsObject, property);
        if (jsValue.isNumber()){
            Double d = jsValue.toNumber();
            if (d.isNaN()){
                return defaultValue;
            }else {
                return d;
            }
        }else {
            return defaultValue;
        }
    }

    public String getStringOrNull(JSObject jsObject, String property) {
        JSValue jsValue = get(jsObject, property);
        if (jsValue.isUndefined()){
            return null;
        }else if (jsValue.isString()){
            return jsValue.toString();
        }else {
            return null;
        }
    }

    // Only undefined yields the default; JS null or a number gives null.
    public String getStringOrNull(JSObject jsObject, String property, String defaultValue) {
        JSValue jsValue = get(jsObject, property);
        if (jsValue.isUndefined()){
            return defaultValue;
        }else if (jsValue.isString()){
            return jsValue.toString();
        }else {
            return null;
        }
    }

    // Any non-string value, JS null included, falls back to the default.
    public String getString(JSObject jsObject, String property, String defaultString) {
        JSValue jsValue = get(jsObject, property);
        if (jsValue.isUndefined()){
            return defaultString;
        }else if (jsValue.isString()){
            return jsValue.toString();
        }else {
            return defaultString;
        }
    }

    // Strict: 1, "true" or JS null give null rather than a boolean.
    public Boolean getBooleanOrNull(JSObject jsObject, String property) {
        JSValue jsValue = get(jsObject, property);
        if (jsValue.isUndefined()){
            return null;
        }else if (jsValue.isBoolean()){
            return jsValue.toBoolean();
        }else {
            return null;
        }
    }

    public Boolean getBoolean(JSObject jsObject, String property, Boolean defaultValue) {
        try {
            JSValue jsValue = get(jsObject, property);
            if (jsValue.isBoolean()){
                return jsValue.toBoolean();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return defaultValue;
    }

    public Integer getColorOrNull(JSObject jsObject, String property) {
        String s = JSCoreBridge.getInstance().getStringOrNull(jsObject, property);
        if (s != null){
            return MiscUtils.colorFromString(s);
        }else {
            return null;
        }
    }

    // Only undefined gives the default; a non-string value gives null.
    public Integer getColorOrNull(JSObject jsObject, String property, Integer defaultValue) {
        JSValue jsValue = get(jsObject, property);
        if (jsValue.isUndefined()){
            return defaultValue;
        }else if (jsValue.isString()){
            return MiscUtils.colorFromString(jsValue.toString());
        }else {
            return null;
        }
    }

    // Any non-string value or any exception yields the default.
    public Integer getColor(JSObject jsObject, String property, Integer defaultValue) {
        try {
            JSValue jsValue = get(jsObject, property);
            if (jsValue.isString()){
                return MiscUtils.colorFromString(jsValue.toString());
            }else {
                return defaultValue;
            }
        }catch (Exception e){
            e.printStackTrace();
            return defaultValue;
        }
    }

    public JSValue invoke(JSObject jsObject, String method){
        // Checks that the method exists before calling, so a missing one is logged with the
        // object's driver property instead of failing inside the call. A missing init or refreshed
        // on the pop-up section driver is logged at the lower level, any other miss as an error;
        // null is returned either way.
        if (jsObject.property(method).isUndefined()){
            String driver = JSCoreBridge.getInstance().getStringOrNull(jsObject, "driver");
            // The factory value is the receiver, so a null driver simply fails the match.
            if (SectionsFactory.getDriverOfPopUpSection().equals(driver) &&
                    ("init".equals(method) || "refreshed".equals(method))){
                String errorText = "Invoking method " + method + " on jsObject, but the js object doesn't have that method!" +
                        ", driver is " + driver + ", but it's safe to ignore this since the called method is not defined in that driver!";
                LogManager.log(errorText);
            }else {
                String errorText = "Invoking method " + method + " on jsObject, but the js object doesn't have that method!" +
                        ", driver is " + driver;
                LogManager.logError(errorText);
            }
            return null;
        }else {
            return invoke(jsObject, method, new Object[0]);
        }
    }

    // Calls the method with jsObject as this after wrapping args; a JS error is logged under the
    // next E(n) tag with both the Java and JS stacks and gives null. Unlike the no-argument form,
    // this does not check that the method exists.
    public JSValue invoke(JSObject jsObject, String method, Object... args){
        try {
            JSValue[] jsValues = wrap(args);
            JSFunction f = jsObject.property(method).toFunction();
            return f.call(jsObject, (Object[]) jsValues);
        }catch (JSException e){
            sErrorId += 1;
            String errorId = "E(" + sErrorId + ")";
            Log.e("JS", errorId + "Got a javascript error with Java stack.");
            e.printStackTrace();
            Log.e("JS", errorId + "JS side of the stack:\n" + e.stack());
            return null;
        }
    }

    public void set(JSObject jsObject, String name, Object value) {
        try {
            // Calls the object's own JS set(name, value) method rather than assigning a property,
            // so the object must define set.
            JSValue jsValues[] = wrap(name, value);
            JSFunction set = jsObject.property("set").toFunction();
            set.call(jsObject, (Object[]) jsValues);
        }catch (JSException e){
            e.printStackTrace();
        }
    }

    public JSValue undefined(){
        // A JSValue built from the context alone is JS undefined.
        return new JSValue(context);
    }

    public JSValue jsNull(){
        try{
            // Evaluated afresh on each call; null is returned only if that evaluation fails.
            return context.evaluateScript("null");
        }catch (JSException e){
            e.printStackTrace();
        }
        return null;
    }

    public JSObject object(){
        return new JSObject(context);
    }

    public <T> void push(JSArray<T> jsArray,T... object) {
        for (T t : object) {
            jsArray.add(t);
        }

    }

    // Null in gives null out. Elements are read through toString, so [1, true] becomes "1" and
    // "true"; a JS error midway returns null rather than a partial list.
    public ArrayList<String> toStringArray(JSBaseArray jsArray){
        if (jsArray == null){
            return null;
        }else {
            try {
                ArrayList<String> ret = new ArrayList<>(jsArray.size());
                for (int i = 0; i < jsArray.size(); i++) {
                    ret.add(i, jsArray.get(i).toString());
                }
                return ret;
            }catch (JSException e){
                e.printStackTrace();
                return null;
            }
        }
    }

    public ArrayList<String> toStringArray(JSValue jsArray) {
        // jsArray itself must be non-null, since it is dereferenced before the overload's null
        // check.
        JSArray array = jsArray.toJSArray();
        return toStringArray(array);
    }

    // Binds each method declared by clazz as a JSFunction that dispatches to jsObject itself.
    // Overloads sharing a name overwrite one another, so they are bound fewest parameters first:
    // the fullest one stays, and a shorter call leaves its missing arguments null.
    public void proxyMethods(JSObject jsObject, Class<?> clazz){
        // Only methods declared by clazz itself are bound; any it inherits from parent interfaces
        // such as JsExport are not.
        Method[] dms =  clazz.getDeclaredMethods();
        // getDeclaredMethods gives no fixed order, so this sort decides which overload wins; two
        // overloads with equal parameter counts have no fixed winner.
        Arrays.sort(dms, Comparator.comparingInt(Method::getParameterCount));
        // Function.call resolves through inheritance to Function.prototype.call, and likewise for
        // apply and bind.
        if(callJSValue == null) callJSValue = getJSValueOfFunctionCall();
        if(applyJSValue == null) applyJSValue = getJSValueOfFunctionApply();
        if(bindJSValue == null) bindJSValue = getJSValueOfFunctionBind();
        for (Method dm : dms) {
            // Each JS call on fn runs dm on jsObject, the Java instance passed in.
            JSFunction fn = new JSFunction(context, dm, jsObject.getClass(), jsObject);
            // Each bound method gets call, apply and bind as its own properties, so JS can use
            // them on it as on a script function.
            fn.property("call", callJSValue);
            fn.property("apply", applyJSValue);
            fn.property("bind", bindJSValue);
            String name = dm.getName();
            // The function's JS name matches the Java method name.
            fn.property("name", name);
            jsObject.property(name, fn);
        }
    }

    private JSValue getJSValueOfFunctionBind() {
        return JSCoreBridge.getInstance().eval("Function.bind");
    }

    private JSValue getJSValueOfFunctionApply() {
        return JSCoreBridge.getInstance().eval("Function.apply");
    }

    private JSValue getJSValueOfFunctionCall() {
        return JSCoreBridge.getInstance().eval("Function.call");
    }

    // Nested JSONObjects recurse; every other value goes through optString, so {"a":{"b":1}} gives
    // a.b as the string "1" and an array becomes its JSON text.
    private JSValue convertRecursive(JSONObject jsonObject){
        JSObject jsObject = new JSObject(context);
        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
            String key = iter.next();
            JSONObject childJsonObj = jsonObject.optJSONObject(key);
            if (childJsonObj != null){
                jsObject.property(key, convertRecursive(childJsonObj));
            } else {
                jsObject.property(key, jsonObject.optString(key, null));
            }
        }
        return jsObject;
    }

    public JSValue parseJSON(String str){
        // Uses JS JSON.parse in this context, so numbers, booleans, arrays and null keep their JS
        // types.
        return JSON.parse(context, str);
    }

    public JSValue parseJSONCustomized(String str){
        // Malformed JSON throws here, outside the try below; empty input makes Gson return null,
        // which fails inside the try and yields an empty object.
        JsonObject jsonObject = new Gson().fromJson(str, JsonObject.class);

        JSObject jsObject = new JSObject((JSCoreBridge.getInstance()).context);
        try {
            for(Map.Entry<String, JsonElement> element : jsonObject.entrySet()){
                // Primitives are stored as strings via getAsString, so 1 becomes "1" and true
                // becomes "true"; nested objects recurse through their text; arrays and JSON null
                // go through parseJSON and keep their JS types.
                if(element.getValue().isJsonPrimitive()){
                    jsObject.property(element.getKey(),element.getValue().getAsString());
                }else if(element.getValue().isJsonObject()){
                    jsObject.property(element.getKey(), parseJSONCustomized(element.getValue().getAsJsonObject().toString()));
                }else{
                    jsObject.property(element.getKey(), parseJSON(element.getValue().toString()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsObject;
    }

    public JSValue parseJSONOld(String str){
        try {
            // Unparseable text gives JS null rather than throwing.
            JSONObject json = new JSONObject(str);
            JSValue jsValue = convertRecursive(json);
            return jsValue;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsNull();
    }

    public void clearCurrentContext(){
        // Timeouts are cancelled first so none of the old runnables fires after the context is
        // replaced; JSSurveyHost.instance is then replaced as well.
        clearTimeoutCallbacks();
        createNewContext();
        JSSurveyHost.instance = new JSSurveyHost();
    }

    public void createNewContext(){
        // Clearing the cached Function values makes the next proxyMethods fetch them from this
        // context.
        context = new JSContext();
        callJSValue = null;
        applyJSValue = null;
        bindJSValue = null;
    }
    public void clearTimeoutCallbacks(){
        for (Runnable runnable: timeoutsMap.values()){
            JSGlobals.handler.removeCallbacks(runnable);
        }
        timeoutsMap.clear();
    }

    public static JSCoreBridge getInstance() {
        return instance;
    }

    @Override
    public void handle(JSException jsException) {
        LogManager.logError("JSCoreBridge.handle > The JS error stack is: \n" + jsException.stack());
        // Rethrows after logging, so the exception still reaches the code that ran the script.
        throw jsException;
    }

    public void clearPropertyNames(JSObject jsObject){
        // Names are read into an array first, so deleting does not disturb the loop.
        String[] propertyNames = jsObject.propertyNames();
        for (String name : propertyNames) {
            jsObject.deleteProperty(name);
        }
    }
}
