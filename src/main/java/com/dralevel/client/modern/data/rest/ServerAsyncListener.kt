/*
 * Single-method callback that takes a Message; because it is a fun interface, a lambda can
 * implement it.
 */
package com.dralevel.client.modern.data.rest

fun interface ServerAsyncListener {
    fun onAsyncReceived(message: Message)
}
