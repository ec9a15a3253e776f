/*
 * Runs the client's retrying token exchange, then wraps the token it stored; a failed exchange
 * propagates its exception, and params is never read.
 */
package com.dralevel.client.modern.data.rest

import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams

private class RefreshedBearerTokens(private val client: RestAPIClient) {
  suspend fun refresh(params: RefreshTokensParams): BearerTokens {
    client.requestTokenRetryable()
    return BearerTokens(client.token!!, null)
  }
}
