/*
 * The transport named in a token reply; PLAIN selects HTTP, while TLS and MTLS both select HTTPS.
 */
package com.dralevel.client.modern.data.rest

enum class ConnectionType {
  PLAIN,
  TLS,
  MTLS
}
