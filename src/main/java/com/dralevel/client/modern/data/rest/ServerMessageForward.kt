/*
 * Pushes a message into the client's token reply channel, suspending until requestToken receives
 * it.
 */
package com.dralevel.client.modern.data.rest

private class ServerMessageForward(private val client: RestAPIClient, private val message: Message) {
  suspend fun forward() {
    client.tokenReplyChannel.send(message)
  }
}
