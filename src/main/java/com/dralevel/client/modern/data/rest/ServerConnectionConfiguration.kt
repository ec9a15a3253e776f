/*
 * Supplies the server host string, which is its only connection setting.
 */
package com.dralevel.client.modern.data.rest

interface ServerConnectionConfiguration {
    val serverHost: String
}
