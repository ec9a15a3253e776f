/*
 * Captures the status code and the body text from a Ktor response, then classifies the status and
 * decodes the body with Jackson when asked.
 */
package com.dralevel.client.modern.data.rest

import com.fasterxml.jackson.databind.ObjectMapper

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

data class RestAPIResponse private constructor(
    val code: Int,
    val body: String
) {

    private val mapper = ObjectMapper()

    fun <T> bodyAs(clazz: Class<T>): T = mapper.readValue(body, clazz)

    val isSuccess: Boolean
        get() = when (code) {
            in 200..299 -> true
            else -> false
        }

    val isError: Boolean
        get() = !isSuccess

    companion object {

        suspend fun toRestAPIResponse(response: HttpResponse): RestAPIResponse {
            return RestAPIResponse(
                code = response.status.value,
                body = response.bodyAsText()
            )
        }
    }
}
