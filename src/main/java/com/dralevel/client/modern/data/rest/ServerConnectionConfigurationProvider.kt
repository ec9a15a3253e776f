package com.dralevel.client.modern.data.rest

/**
 * Internal, so only code in this module can supply the server configuration.
 */
internal interface ServerConnectionConfigurationProvider {
    val serverConfiguration: ServerConnectionConfiguration
}
