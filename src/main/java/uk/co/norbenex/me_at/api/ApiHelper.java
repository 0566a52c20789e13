/*
 * Wraps ApiAgent in callback-style calls to the app's backend, plus a background file downloader.
 * performRequestWithCallback is the common path: it adds client identity headers, builds an
 * ApiRequest on the network executor, and turns the ApiAgent result into an HttpResponse or a
 * Throwable for an HttpCallback. The save, authenticate, info, update and insights methods each
 * build a request, then map status codes onto their own narrower callback interfaces. DownloadTask
 * is separate: an AsyncTask that streams a URL into the file named by downloadTarget, reporting
 * progress and the outcome.
 */
package uk.co.norbenex.me_at.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.app.AppExecutors;
import uk.co.norbenex.me_at.interfaces.BasicCallbackInterface;
import uk.co.norbenex.me_at.interfaces.ProgressCallback;
import uk.co.norbenex.me_at.utils.PSYTIdentifiers;
import uk.co.norbenex.me_at.utils.SecurePreferences;

public class ApiHelper {
	/**
	 * Shared instance, used for example by UpdateHelper; the public constructor still allows other
	 * instances.
	 */
	@SuppressWarnings("WeakerAccess")
    public static final ApiHelper instance = new ApiHelper();
	/**
	 * Scheme given to every ApiRequest built here; ApiAgentProxy passes null in this position
	 * instead.
	 */
	private static final String SCHEMA = "https";
    public ApiHelper() { }

    /**
     * headers must be a mutable map, because the common headers are added to it in place on the
     * caller's thread before the request is queued. The callback runs from ApiAgent's completion,
     * so UI work must be posted to the main looper, as authenticateWithCallback does.
     */
    public void performRequestWithCallback(final String method, final String path, final Map<String, String> headers, final String body, final HttpCallback callback) {
    	// Add the headers common to all requests
    	headers.put("Client-UUID", PSYTIdentifiers.appInstallationId());
    	headers.put("Client-Version", App.instance.appVersionName());
    	String project = PSYTIdentifiers.bundleId();
    	// Project is sent only when a bundle id exists. When it is non-null it overwrites any
    	// Project header the caller set, including the one from updateWithCallback.
    	if(project != null) headers.put("Project", project);
        AppExecutors.INSTANCE.executeOnNetworkThread(() -> {
            // The method string is resolved by HTTPMethod.getFromName, so callers pass names such
            // as GET or POST. Query parameters are always empty here, so requests carry everything
            // in path, headers or body.
            ApiRequest request = new ApiRequest(SCHEMA, null, path, HTTPMethod.getFromName(method), headers, new HashMap<>(), body);
            ApiAgent.INSTANCE.call(request, (apiResponse) -> {
                if (apiResponse instanceof ApiSuccessResponse) {
                    HttpResponse response = new HttpResponse();
                    ApiSuccessResponse success = (ApiSuccessResponse) apiResponse;
                    String bodyString = success.getBody();
                    // data stays null when the response had no body.
                    if (bodyString != null) {
                        response.data = bodyString.getBytes();
                    }
                    response.statusCode = success.getResponseCode();
                    // Headers are kept as a list of values per name, which is why the handlers
                    // read get(0).
                    response.headers = success.getResponse().headers().toMultimap();
                    // Any response is passed with a null error, even a non-2xx one; each caller
                    // decides from statusCode.
                    callback.onRequestCompleted(response, null);
                } else {
                    ApiErrorResponse failure = (ApiErrorResponse) apiResponse;
                    callback.onRequestCompleted(null, failure.getException());
                }
            });
        });
    }

    public void saveRecordWithCallback(String recordType, String UUID, String data, final RecordSaveCallback callback) {
        Map<String, Object> requestBodyDict = new HashMap<>();
        requestBodyDict.put("platform", "android");
        requestBodyDict.put("projectIdentifier", "uk.co.norbenex.compassion");
        Map<String, String> record = new HashMap<>();
        record.put("uuid", UUID);
        record.put("recordType", recordType);
        record.put("data", data);
        List<Map<String, String>> records = new ArrayList<>();
        records.add(record);

        requestBodyDict.put("records", records);

        Gson gson = new Gson();
        String requestBodyJson = gson.toJson(requestBodyDict);
        // Gson writes one JSON object whose records array holds exactly one entry for this UUID.
        this.performRequestWithCallback("POST", "data/save", new HashMap<>(), requestBodyJson, new ApiHelper.HttpCallback() {
            public void onRequestCompleted(ApiHelper.HttpResponse response, Throwable error) {
                if (error != null) {
                    Log.e("SyncStore", "Record upload failed!");
                    error.printStackTrace();
                    callback.onSaveFail();
                } else {
                    // Only 204 counts as saved. Any other status, 200 included, fails, and the
                    // body is logged as UTF-8 text.
                    if (response.statusCode != 204) {
                        Log.e("SyncStore", "Non-204 status code while uploading " + UUID);
                        try {
                            Log.e("SyncStore", "Server returned message:\n" + new String(response.data, "UTF-8"));
                        } catch (UnsupportedEncodingException encodingException) {
                            encodingException.printStackTrace();
                        }

                        callback.onSaveFail();
                    } else if (response.headers.containsKey("I-Am") && response.headers.get("I-Am").get(0).equals("PSYT")) {
                        callback.onSaveSuccess();
                    } else {
                        Log.e("SyncStore", "Server identity is questionable!");
                        callback.onSaveFail();
                    }
                }
            }
        });
    }

    /**
     * Sends the identifier and code as Username and Password headers with no body. 204 succeeds;
     * 401 also shows the authenticatecodeused toast; anything else fails.
     */
    public void authenticateWithCallback(String identifier, String code, final BasicAPICallback callback) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Username", identifier);
        headers.put("Password", code);
        this.performRequestWithCallback("POST",  "authenticate", headers, null, new ApiHelper.HttpCallback() {
            public void onRequestCompleted(ApiHelper.HttpResponse response, Throwable error) {
                if (error != null) {
                    callback.onCallFailed();
                } else if (response.statusCode == 401) {
                    // Toast needs the main thread, so it is posted to the main looper whichever
                    // thread delivers this callback.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(App.instance, R.string.authenticatecodeused, Toast.LENGTH_LONG).show());
                    callback.onCallFailed();
                } else if (response.statusCode == 204) {
                    callback.onCallSuccess(response);
                } else {
                    callback.onCallFailed();
                }
            }
        });
    }

    /**
     * A non-static inner class, so instances come only through an ApiHelper. statusCode is
     * package-private, so code in this package, such as UpdateHelper, can read it.
     */
    public class HttpResponse {
        public byte[] data;
        public Map<String, List<String>> headers;
        int statusCode;
        HttpResponse() {
        }
    }

    public interface HttpCallback {
        void onRequestCompleted(HttpResponse response, Throwable error);
    }

    public interface BasicAPICallback {
        void onCallSuccess(HttpResponse response);

        void onCallFailed();
    }

    public interface RecordSaveCallback {
        void onSaveSuccess();

        void onSaveFail();
    }



    /**
     * Maps 200 to the body as a UTF-8 string, and 404 to onInfoFetched(null), meaning there is no
     * info. Transport errors or any other status go to onError.
     */
    public void getInfoWithCallback(final UserInfoInterface callback) {
        this.performRequestWithCallback("GET", "info", new HashMap<>(), null, new HttpCallback() {
            public void onRequestCompleted(HttpResponse response, Throwable error) {
                if (error != null) {
                    Log.d("APIHelper", "djsfhsjkd");
                    callback.onError();
                } else {
                    switch (response.statusCode) {
                        case 200:
                            try {
                                String infoJson = new String(response.data, "UTF-8");
                                callback.onInfoFetched(infoJson);
                            } catch (UnsupportedEncodingException encodingException) {
                                encodingException.printStackTrace();
                            }
                            break;
                        case 404:
                            callback.onInfoFetched(null);
                            break;
                        default:
                            callback.onError();
                    }

                }
            }
        });
    }

    /**
     * Succeeds only on 200. The response passed on carries the body and headers that
     * UpdateHelper.checkForUpdates reads.
     */
    public void updateWithCallback(String project,final BasicAPICallback callback) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Project", project);
        this.performRequestWithCallback("GET", "update", headers, null, new ApiHelper.HttpCallback() {
            public void onRequestCompleted(ApiHelper.HttpResponse response, Throwable error) {
                if (error != null) {
                    callback.onCallFailed();
                } else if (response.statusCode == 200) {
                    callback.onCallSuccess(response);
                } else {
                    callback.onCallFailed();
                }
            }
        });
    }

    public interface CompanyInsightsResponseHandler {
        void onInsightsFetched(String insightsJson);
    }

    /**
     * Conditional GET: the last stored ETag goes out as If-None-Match, so an unchanged resource
     * answers 304. The handler is called only for a 200, never for 304 or errors.
     */
    public void fetchInsights(final CompanyInsightsResponseHandler responseHandler) {
        final SecurePreferences prefs = App.instance.getPreferences();
        Map<String, String> headers = new HashMap<>();
        String ETag = prefs.getString("latestInsightsETag");
        if (ETag != null) {
            headers.put("If-None-Match", ETag);
        }
        this.performRequestWithCallback("GET", "insights", headers, null, new ApiHelper.HttpCallback() {
            public void onRequestCompleted(ApiHelper.HttpResponse response, Throwable error) {
                if (error == null && response.statusCode == 200) {
                    try {
                        String insights = new String(response.data, "UTF-8");
                        responseHandler.onInsightsFetched(insights);
                        // The stored ETag is replaced after the handler runs, and null is stored
                        // when the 200 carries no ETag.
                        if (response.headers.get("ETag") == null) {
                            prefs.putString("latestInsightsETag", null);
                        } else {
                            prefs.putString("latestInsightsETag", response.headers.get("ETag").get(0));
                        }
                    } catch (UnsupportedEncodingException encodingException) {
                        Log.w("APIHeler", "Server returned invalid insights:");
                        encodingException.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Result string: downloadTarget on success, an error description on a non-200 status or an
     * exception, and null when cancelled. downloadTarget must be set before execute.
     */
    public static class DownloadTask extends AsyncTask<String, Double, String> {

        public boolean sendProgressNotifications = false;
        BasicCallbackInterface callback;
        ProgressCallback progressCallback;
        private Context context;
        private String url;
        public String downloadTarget;

        public DownloadTask(BasicCallbackInterface callback, ProgressCallback progressCallback) {
            this.callback = callback;
            this.context = App.instance;
            this.progressCallback = progressCallback;
        }

        public DownloadTask(BasicCallbackInterface callback) {
            this(callback, null);
        }

        @Override
        protected String doInBackground(String... sUrl) {
            this.url = sUrl[0];
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(downloadTarget);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reads in 4 KB chunks. For example, 2048 of 8192 bytes publishes 0.25; a zero
                // length publishes nothing, like an unknown one.
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        // The partly written file is left at downloadTarget after a cancel.
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0)
                        // only if total length is known
                        publishProgress((double) total / fileLength);
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                return e.toString();
            } finally {
                // Streams are closed and the connection is disconnected on every exit, including
                // the early returns above.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ioException) {
                    Log.e("Error", ioException.toString());
                }

                if (connection != null)
                    connection.disconnect();
            }
            return this.downloadTarget;
        }

        @Override
        protected void onPostExecute(String s) {

            // Any non-null result reaches the callback, so it receives the target path and error
            // text alike; only the null from a cancel is dropped.
            if (s != null) {
                callback.onCallback(s);
            }
        }

        @Override
        protected void onProgressUpdate(Double... progress) {
            // Runs on the main thread with the fraction from publishProgress, and is ignored when
            // no ProgressCallback was given.
            if (progressCallback != null) {
                progressCallback.onProgress(progress[0]);
            }
        }
    }

}
