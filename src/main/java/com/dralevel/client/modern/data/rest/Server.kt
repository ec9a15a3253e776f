/*
 * Abstracts a connection that sends messages asynchronously, reports its connection state and
 * registers listeners against an integer code.
 */
package com.dralevel.client.modern.data.rest

interface Server {
    fun addAsyncListener(code: Int, listener: ServerAsyncListener)

    fun sendAsync(message: Message)
    val isConnected: Boolean
}
