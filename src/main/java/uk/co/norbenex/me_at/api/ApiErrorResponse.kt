/*
 * Failure result holding the call, the exception thrown and an optional status code.
 */
package uk.co.norbenex.me_at.api

import okhttp3.Call

data class ApiErrorResponse (val call: Call, val exception: Throwable, val errorCode: Int?) : ApiResponse()
