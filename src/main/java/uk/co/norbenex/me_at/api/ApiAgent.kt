/*
 * Sends HTTP requests described by an ApiRequest asynchronously through OkHttp and hands each
 * outcome to an ApiCallback. call builds a new client for each request, turns the body into JSON
 * or gzip bytes and resolves the URL through getUrl. It then adds default identity and auth
 * headers that the request did not set itself. A transport failure becomes an ApiErrorResponse
 * with a null code, while any received response, whatever its status, becomes an
 * ApiSuccessResponse.
 */
package uk.co.norbenex.me_at.api

import android.net.Uri
import android.os.Build
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import uk.co.norbenex.Utils
import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.interfaces.Loggable
import uk.co.norbenex.me_at.managers.FlipperManager
import uk.co.norbenex.me_at.utils.PSYTIdentifiers

object ApiAgent: Loggable {

    private const val CLIENT_VERSION: String = "Client-Version"
    private const val CLIENT_UUID: String = "Client-UUID"
    private const val USER_AGENT: String = "User-Agent"
    private const val PROJECT: String = "Project"
    private const val AUTHORIZATION: String = "Authorization"

    private const val SCHEMA = "https"

    const val HOST_B2B = "b2b-api.service.example/esm/2015-09-17"
    const val HOST_B2B_STAGING = "staging.b2b-api.service.example/esm/2015-09-17"

    private const val HOST_STANDALONE = "api.service.example/2019-06-21"
    private const val HOST_STANDALONE_STAGING = "staging.api.service.example/2019-06-21"

    override val logTag = "📡 ApiAgent: "
    override val logEnabled = false

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()
    private val ZIP_MEDIA_TYPE = "application/zip".toMediaTypeOrNull()

    /**
     * Replaced on every call, so it only ever holds the client of the most recent request.
     */
    private lateinit var okHttpClient: OkHttpClient

    /**
     * Recomputed on each access from the installation id, the app id derived from it, the device
     * manufacturer and the OS release.
     */
    private val userAgent: String
        get() {
            val appInstallationId = PSYTIdentifiers.appInstallationId()
            val appId = PSYTIdentifiers.getAppIdFromInstallationId(appInstallationId)
            return "uk.co.norbenex.compassion/1.3.0.0 #34 (89397c38) " +
                    " $appId ${Build.MANUFACTURER} ${Build.VERSION.RELEASE}"
        }

    /**
     * Chooses among four hosts from the App.instance b2b and staging flags, read again on each
     * access.
     */
    private val host: String
        get() {
            return if (App.instance.isB2b) {
                if (App.instance.isStaging) HOST_B2B_STAGING else HOST_B2B
            } else {
                if (App.instance.isStaging) HOST_STANDALONE_STAGING else HOST_STANDALONE
            }
        }

    private fun getUrl(requestDetails: ApiRequest): String {

        val url: String
        val urlBuilder = Uri.Builder()

        // Per-request host and schema override the app-wide defaults. Null means use the default.
        // -Dapi.url=<scheme>://<host>[:port][/path] points the requests at another server (runs, tests).
        val server = System.getProperty("api.url")?.split("://", limit = 2)
        // When the request has no host, an api.url value without "://" splits into one element and
        // get(1) throws IndexOutOfBoundsException.
        val host = requestDetails.host ?: server?.get(1) ?: host
        val schema = server?.get(0) ?: requestDetails.schema ?: SCHEMA

        urlBuilder.encodedAuthority(host)
        urlBuilder.scheme(schema)
        // The path is appended already encoded, so callers must escape it themselves; query keys
        // and values below are encoded by appendQueryParameter.
        urlBuilder.appendEncodedPath(requestDetails.path)

        for ((key, value) in requestDetails.queryParams) {
            urlBuilder.appendQueryParameter(key, value)
        }

        url = urlBuilder.build().toString()

        return url
    }

    fun call(requestDetails: ApiRequest, callback: ApiCallback) {

        // Five seconds each for connecting, for each read and for each write.
        val builder = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)

        val networkInterceptor = FlipperManager.getNetworkInterceptor()

        if (networkInterceptor != null) {
            builder.addNetworkInterceptor(networkInterceptor)
        }

        okHttpClient = builder.build()

        var body = requestDetails.body?.let {
            it.toRequestBody(JSON_MEDIA_TYPE)
        }

        // OkHttp rejects a POST with a null body, so an empty JSON body is sent instead; it also
        // rejects any body on a GET.
        if (body == null && requestDetails.method == HTTPMethod.POST) {
            body = "".toRequestBody(JSON_MEDIA_TYPE)
        }

        // Swaps the JSON body for gzip-compressed UTF-8 bytes typed application/zip, and a null
        // result from Utils.gzip leaves no body. The Content-Encoding header reaches the server
        // through the header copy below.
        if (requestDetails.headers["Content-Encoding"] == "gzip" && requestDetails.body != null) {
            val data = requestDetails.body.toByteArray(Charsets.UTF_8)
            val compressed = Utils.gzip(data)
            body = if (compressed != null) compressed.toRequestBody(ZIP_MEDIA_TYPE) else null
        }

        val url = getUrl(requestDetails)

        val request = Request.Builder()
            .url(url)
            .also { log("Requesting ${requestDetails.method} $url ...") }
            .method(requestDetails.method.name, body)
            .also {

                // Caller headers go first; each default below is added only when its exact key is
                // absent, since containsKey is case-sensitive.
                for ((key, value) in requestDetails.headers) {
                    it.addHeader(key, value)
                }

                if (!requestDetails.headers.containsKey(USER_AGENT)) {
                    it.addHeader(USER_AGENT, userAgent)
                }

                if (!requestDetails.headers.containsKey(CLIENT_UUID)) {
                    it.addHeader(CLIENT_UUID, PSYTIdentifiers.appInstallationId())
                }

                if (!requestDetails.headers.containsKey(CLIENT_VERSION)) {
                    it.addHeader(CLIENT_VERSION, App.instance.appVersionName())
                }

                if (!requestDetails.headers.containsKey(AUTHORIZATION)) {
                    val token = App.instance.preferences.sessionToken
                    it.addHeader(AUTHORIZATION, "Bearer $token")

                }

                // Project is sent only when the preferences hold one.
                if (!requestDetails.headers.containsKey(PROJECT) && App.instance.preferences.project != null) {
                    val token = App.instance.preferences.project
                    it.addHeader(PROJECT, token)

                }

            }
            .build()

        // enqueue returns at once, and both callbacks run on an OkHttp worker thread, not the
        // caller's thread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                logException(e, "onFailure when calling ${requestDetails.method} $url ...")
                callback.onResult(ApiResponse.createErrorResponse(call, null, e))
            }

            // Reached for every HTTP status, including 4xx and 5xx, so callers must check
            // responseCode.
            override fun onResponse(call: Call, response: Response) {
                val apiResponse = ApiResponse.createSuccessResponse(call, response)
                log("onSuccess when calling ${requestDetails.method} $url with response ${(apiResponse as? ApiSuccessResponse)?.body}")
                callback.onResult(apiResponse)
            }
        })
    }
}
