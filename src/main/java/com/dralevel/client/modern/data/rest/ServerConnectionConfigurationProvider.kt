package com.dralevel.client.modern.data.rest

/**
 * The host supplies the server configuration, like every other constructor part.
 */
interface ServerConnectionConfigurationProvider {
    val serverConfiguration: ServerConnectionConfiguration
}
