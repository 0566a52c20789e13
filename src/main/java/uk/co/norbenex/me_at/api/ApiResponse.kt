/*
 * Base of the two result types, which callers tell apart by type. createSuccessResponse reads the
 * whole response body into a string at once, so the body of the stored Response cannot be read
 * again.
 */
package uk.co.norbenex.me_at.api

import okhttp3.Call
import okhttp3.Response

sealed class ApiResponse {
    companion object {
        fun createSuccessResponse(call: Call, response: Response): ApiResponse {
            return ApiSuccessResponse(call,  response.body?.string(), response.code, response)
        }

        fun createErrorResponse(call: Call, errorCode: Int?, error: Throwable): ApiErrorResponse {
            return ApiErrorResponse(call, error, errorCode)
        }
    }
}
