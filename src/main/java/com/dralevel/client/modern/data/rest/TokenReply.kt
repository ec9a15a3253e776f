package com.dralevel.client.modern.data.rest

private class TokenReply(private val client: RestAPIClient) {
  /**
   * Suspends until ServerMessageForward sends a message on the same channel.
   */
  suspend fun receive(): Message = client.channelReplyChannel.receive()
}
