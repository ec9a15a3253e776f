/*
 * The failure codes a token reply can carry; RestAPIClient retries some of them and maps each one
 * to an AuthorizationError.
 */
package com.dralevel.client.modern.data.rest

enum class ErrorCode {
  MALFORMED_REQUEST,
  USER_NOT_FOUND,
  SERVICE_UNAVAILABLE,
  INTERNAL_ERROR,
  SENDING_ERROR,
  INVALID_RESPONSE,
  INVALID_PORT_CFG,
  UNKNOWN
}
