/*
 * Receives the ApiResponse of each ApiAgent.call on an OkHttp worker thread.
 */
package uk.co.norbenex.me_at.api

interface ApiCallback {
    fun onResult(apiResponse: ApiResponse)
}
