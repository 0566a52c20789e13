/*
 * Result for any received HTTP response, error statuses included, with its body already read into
 * a string.
 */
package uk.co.norbenex.me_at.api

import okhttp3.Call
import okhttp3.Response

data class ApiSuccessResponse (val call: Call, val body: String?, val responseCode: Int, val response: Response) : ApiResponse()
