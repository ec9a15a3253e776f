package com.dralevel.client.modern.data.rest

/**
 * Token replies pass between coroutines as Message values over client.tokenReplyChannel.
 */
interface Message {
  fun putAsyncHeader(code: Int)

  fun extractStr(): String

  companion object {
    const val HEADER_SIZE = 4
    const val DEFAULT_SIZE = 12
  }
}
