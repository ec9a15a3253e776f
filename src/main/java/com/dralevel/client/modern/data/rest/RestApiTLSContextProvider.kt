/*
 * Exposes an SSLContext for TLS setup through one read-only property.
 */
package com.dralevel.client.modern.data.rest

import javax.net.ssl.SSLContext

interface RestApiTLSContextProvider {
    val context: SSLContext
}
