/*
 * Creates Message buffers of a given capacity; requestToken asks for HEADER_SIZE + DEFAULT_SIZE.
 */
package com.dralevel.client.modern.data.rest

interface MessageFactory {
  operator fun invoke(capacity: Int): Message
}
