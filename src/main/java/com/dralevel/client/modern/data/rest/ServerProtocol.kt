/*
 * Defines paired integer codes for a gate async service token request and its reply, the reply
 * code being the request code plus one.
 */
package com.dralevel.client.modern.data.rest

object ServerProtocol {
    const val GATE_ASYNC_SERVICE_TOKEN_REQUEST = 0x01C5
    const val GATE_ASYNC_SERVICE_TOKEN_REPLY = 0x01C6
}
