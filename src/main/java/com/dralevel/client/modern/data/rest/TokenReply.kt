/*
 * The JSON token reply that requestToken decodes, with every field defaulting to null;
 * TokenReplyReceiver takes the next Message from the reply channel.
 */
package com.dralevel.client.modern.data.rest

import kotlinx.serialization.Serializable

@Serializable
internal data class TokenReply(
    val errorCode: ErrorCode? = null,
    val token: String? = null,
    val port: UShort? = null,
    val connectionType: ConnectionType? = null,
)

private class TokenReplyReceiver(private val client: RestAPIClient) {
  suspend fun receive(): Message = client.tokenReplyChannel.receive()
}
