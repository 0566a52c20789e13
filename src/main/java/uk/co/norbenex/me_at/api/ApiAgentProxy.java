/*
 * Lets scripts in a JavaScriptCore context make HTTP calls through ApiAgent. performRequest turns
 * a JS options object into an ApiRequest and hands it to ApiAgent.INSTANCE. When the result
 * arrives, it builds a plain JS reply object and calls the script's callback with it through
 * JSCoreBridge. Failures and non-2xx replies are also logged through CrashlyticsManager. No state
 * is kept between calls.
 */
package uk.co.norbenex.me_at.api;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.CrashlyticsManager;

/**
 * This is the actual impl of the javascript native interface. Needs to extend JSObject to be treated like an object.
 */
public class ApiAgentProxy extends JSObject implements ApiAgentJsExport {

    /**
     * Names of the properties on the reply object: body and status when a response arrived, error
     * when none did.
     */
    private static final String NATIVE_RESPONSE_BODY = "body";
    private static final String NATIVE_RESPONSE_ERROR = "error";
    private static final String NATIVE_RESPONSE_STATUS = "status";

    /**
     * Names of the properties read from the options object. Path is always read; the others are
     * skipped when they are undefined.
     */
    private static final String NATIVE_REQUEST_PATH = "path";
    private static final String NATIVE_REQUEST_METHOD = "method";
    private static final String NATIVE_REQUEST_BODY = "body";
    private static final String NATIVE_REQUEST_HEADERS = "headers";
    private static final String NATIVE_REQUEST_QUERY_PARAMS = "queryParams";


    public ApiAgentProxy(JSContext context) {
        super(context);
    }

    @Override
    public void performRequest(JSValue requestOptions, JSValue callback) {
        JSObject requestJS = requestOptions.toObject();
        String path = requestJS.property(NATIVE_REQUEST_PATH).toString();

        // A missing method property also leaves GET, so {path:'x'} issues a GET.
        HTTPMethod httpMethod = HTTPMethod.GET;
        try { // Converting the string to the enum may fail; fall back to GET.
            JSValue method = requestJS.property(NATIVE_REQUEST_METHOD);
            if (!method.isUndefined()) {
                httpMethod = HTTPMethod.getFromName(method.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSValue bodyJS = requestJS.property(NATIVE_REQUEST_BODY);
        // An undefined body becomes null rather than the string form of undefined.
        String body = null;
        if (!bodyJS.isUndefined()) {
            body = bodyJS.toString();
        }

        Map<String, String> headers = new HashMap<>();
        Gson gson = new Gson();
        JSValue headersJS = requestJS.property(NATIVE_REQUEST_HEADERS);
        if (!headersJS.isUndefined()) {
            // Headers go through their JSON text into a Map via Gson, so {Accept:'text/plain'}
            // becomes {Accept=text/plain}. Absent headers leave an empty map, not null.
            Object headersObject = gson.fromJson(headersJS.toJSON(), Map.class);
            headers = (Map<String, String>) headersObject;
        }

        Map<String, String> queryParams = new HashMap<>();
        JSValue queryParamsJSON = requestJS.property(NATIVE_REQUEST_QUERY_PARAMS);
        if (!queryParamsJSON.isUndefined()) {
            Object queryParamsObject = gson.fromJson(queryParamsJSON.toJSON(), Map.class);
            queryParams = (Map<String, String>) queryParamsObject;
        }

        // For example, {path:'items', method:'POST', body:'{}'} yields a POST with empty header
        // and query maps.
        ApiRequest requestObject = new ApiRequest(null, null, path, httpMethod, headers, queryParams, body);
        ApiAgent.INSTANCE.call(requestObject, apiResponse -> {
            JSObject responseJS = new JSObject(JSCoreBridge.getInstance().context);

            // Success means a response arrived, whatever its status. A 404 still takes this
            // branch, reporting body and status and logging the body.
            if (apiResponse instanceof ApiSuccessResponse) {
                ApiSuccessResponse success = (ApiSuccessResponse) apiResponse;
                String responseBody = success.getBody();
                Integer status = success.getResponseCode();

                responseJS.property(NATIVE_RESPONSE_BODY, responseBody);
                responseJS.property(NATIVE_RESPONSE_STATUS, status);

                boolean is2xx = success.getResponse().isSuccessful();
                if (!is2xx) {
                    // Non-2xx responses are logged on Crashlytics.
                    CrashlyticsManager.INSTANCE.logException(new Exception(responseBody));
                }
            } else {
                // Any other result is cast to ApiErrorResponse. The script sees only the exception
                // message, and the whole reply JSON is logged.
                ApiErrorResponse errorResponse = (ApiErrorResponse) apiResponse;
                responseJS.property(NATIVE_RESPONSE_ERROR, errorResponse.getException().getMessage());
                String json = responseJS.toJSON();
                CrashlyticsManager.INSTANCE.logException(new Exception(json));
            }
            // On both paths the callback gets no this object and one argument, the reply object.
            JSCoreBridge.getInstance().call(callback.toFunction(), null, new Object[]{responseJS});
        });
    }
}
