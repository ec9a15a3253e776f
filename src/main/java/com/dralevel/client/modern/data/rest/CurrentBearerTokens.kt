/*
 * Wraps the client's current token as BearerTokens; load throws NullPointerException while no
 * token is set.
 */
package com.dralevel.client.modern.data.rest

import io.ktor.client.plugins.auth.providers.BearerTokens

private class CurrentBearerTokens(private val client: RestAPIClient) {
  suspend fun load(): BearerTokens = BearerTokens(client.token!!, null)
}
