package com.dralevel.client.modern.data.rest

import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import java.net.URI

/**
 * Codes treated as transient by isRetryable; every other code counts as final.
 */
private val retryableErrorCodes =
    setOf(
        ErrorCode.SERVICE_UNAVAILABLE, ErrorCode.SENDING_ERROR, ErrorCode.INVALID_RESPONSE)

private fun AuthorizationException.isRetryable(): Boolean = code in retryableErrorCodes

private fun AuthorizationException.toAuthorizationError(): RestAPIError.AuthorizationError =
    when (code) {
      ErrorCode.MALFORMED_REQUEST ->
          RestAPIError.AuthorizationError.AuthServiceError.MalformedRequest
      ErrorCode.USER_NOT_FOUND -> RestAPIError.AuthorizationError.AuthServiceError.UserNotFound
      ErrorCode.SERVICE_UNAVAILABLE ->
          RestAPIError.AuthorizationError.AuthServiceError.ServiceUnavailable
      ErrorCode.INTERNAL_ERROR -> RestAPIError.AuthorizationError.AuthServiceError.InternalError
      ErrorCode.SENDING_ERROR -> RestAPIError.AuthorizationError.ServerError.SendingError
      ErrorCode.INVALID_RESPONSE -> RestAPIError.AuthorizationError.ServerError.InvalidResponse
      ErrorCode.INVALID_PORT_CFG -> RestAPIError.AuthorizationError.ServerError.InvalidPortCfg
      ErrorCode.UNKNOWN -> RestAPIError.AuthorizationError.ServerError.UnknownError
    }

/**
 * Each entry becomes a query parameter; an empty map adds none.
 */
private fun HttpRequestBuilder.setParameters(map: Map<String, String>) {
  map.forEach { (name, value) ->
    parameter(name, value)
  }
}

/**
 * Matching is case-sensitive, so unset, unknown or lowercase values like "all" give INFO.
 */
private fun logLevel(configuration: Configuration): LogLevel = when (configuration.getValue("RestAPIClient.LogLevel")) {
  "ALL" -> LogLevel.ALL
  "HEADERS" -> LogLevel.HEADERS
  "BODY"  -> LogLevel.BODY
  "INFO"  -> LogLevel.INFO
  "NONE"  -> LogLevel.NONE
  else    -> LogLevel.INFO
}

/**
 * Empty or whitespace-only values count as unset, e.g. "  " gives null.
 */
private fun baseUrl(configuration: Configuration): String? = configuration.getValue("RestAPIClient.BaseUrl")?.trim()?.takeIf { it.isNotEmpty() }

private fun isValidBaseUrl(value: String): Boolean = try {
  val uri = URI(value)
  (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) &&
      !uri.host.isNullOrBlank() &&
      (uri.port == -1 || uri.port in 1..65535)
} catch (e: Exception) {
  false
}
