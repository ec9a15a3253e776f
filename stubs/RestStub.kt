// Stand-in for the REST server, on loopback: takes only the bearer token the gate stand-in issued
// last and echoes each request under /api/. Not the real server; it serves the example and tests.
package com.dralevel.client.modern.data.rest.stubs

import com.dralevel.client.modern.data.rest.ConnectionType
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

private val PASSWORD = "stand-in".toCharArray()

class RestStub(val type: ConnectionType = ConnectionType.PLAIN, port: Int = 0) : AutoCloseable {
  /** The token the gate issued last; null once revoked. */
  @Volatile var token: String? = null

  /** The SSLContext a host builds to trust this server, with the client key for MTLS. */
  val clientContext: SSLContext

  private val server: HttpServer

  val port: Int
    get() = server.address.port

  init {
    val address = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
    if (type == ConnectionType.PLAIN) {
      clientContext = SSLContext.getDefault()
      server = HttpServer.create(address, 0)
    } else {
      val dir = Files.createTempDirectory("rest-stub").toFile()
      val serverKeys = generateKeys(dir, "server")
      val clientKeys = if (type == ConnectionType.MTLS) generateKeys(dir, "client") else null
      dir.deleteRecursively()
      clientContext = sslContext(clientKeys, trusting(serverKeys, "server"))
      val serverContext = sslContext(serverKeys, clientKeys?.let { trusting(it, "client") })
      server = HttpsServer.create(address, 0).apply {
        httpsConfigurator = object : HttpsConfigurator(serverContext) {
          override fun configure(params: HttpsParameters) {
            params.setSSLParameters(
                serverContext.defaultSSLParameters.apply { needClientAuth = clientKeys != null })
          }
        }
      }
    }
    server.createContext("/") { exchange -> exchange.use { answer(it) } }
    server.start()
  }

  fun revoke() {
    token = null
  }

  private fun answer(exchange: HttpExchange) {
    val expected = token
    val (code, body) = when {
      expected == null || exchange.requestHeaders.getFirst("Authorization") != "Bearer $expected" -> {
        exchange.responseHeaders.add("WWW-Authenticate", "Bearer")
        401 to ""
      }
      !exchange.requestURI.path.startsWith("/api/") -> 404 to ""
      else -> 200 to echo(exchange)
    }
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
  }

  private fun echo(exchange: HttpExchange): String {
    val parameters = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { pair ->
          val (name, value) = (pair.split("=", limit = 2) + "").map { URLDecoder.decode(it, "UTF-8") }
          name to value
        }
    return ObjectMapper().writeValueAsString(
        mapOf(
            "method" to exchange.requestMethod,
            "path" to exchange.requestURI.path,
            "parameters" to parameters,
            "body" to String(exchange.requestBody.readBytes())))
  }

  override fun close() {
    server.stop(0)
  }
}

private fun generateKeys(dir: File, alias: String): KeyStore {
  val file = File(dir, "$alias.p12")
  val keytool = File(System.getProperty("java.home"), "bin/keytool").path
  val process = ProcessBuilder(
      keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
      "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
      "-storetype", "PKCS12", "-keystore", file.path,
      "-storepass", String(PASSWORD), "-keypass", String(PASSWORD))
      .redirectErrorStream(true).start()
  val output = process.inputStream.bufferedReader().readText()
  check(process.waitFor() == 0) { "keytool failed: $output" }
  return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }
}

private fun trusting(keys: KeyStore, alias: String): KeyStore =
    KeyStore.getInstance("PKCS12").apply {
      load(null)
      setCertificateEntry(alias, keys.getCertificate(alias))
    }

private fun sslContext(keys: KeyStore?, trusted: KeyStore?): SSLContext {
  val keyManagers = keys?.let {
    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(it, PASSWORD) }
        .keyManagers
  }
  val trustManagers = trusted?.let {
    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(it) }
        .trustManagers
  }
  return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
}
