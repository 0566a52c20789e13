/*
 * Describes one HTTP call for ApiAgent; a null schema or host falls back to defaults, and the path
 * must be pre-encoded.
 */
package uk.co.norbenex.me_at.api

data class ApiRequest (
    val schema: String? = null,
    val host: String? = null,
    val path: String,
    val method: HTTPMethod = HTTPMethod.GET,
    val headers: Map<String, String> = mapOf(),
    val queryParams: Map<String, String> = mapOf(),
    val body: String? = null)
