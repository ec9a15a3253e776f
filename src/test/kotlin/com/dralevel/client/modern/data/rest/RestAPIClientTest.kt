package com.dralevel.client.modern.data.rest

import com.dralevel.client.modern.data.rest.stubs.GateStub
import com.dralevel.client.modern.data.rest.stubs.RestStub
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.get
import com.github.michaelbull.result.getError
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.fail

/** The host's part, as a host program joins RestAPIClient to its own parts. */
private class Host(
    type: ConnectionType = ConnectionType.PLAIN,
    settings: (port: Int) -> Map<String, String> = { emptyMap() },
    tls: ((RestStub) -> SSLContext)? = null,
) {
  val rest = RestStub(type)
  val gate = GateStub(rest)
  // A thread-safe list, so lines the client logs from its own threads can be read by the test
  // thread.
  val logs = CopyOnWriteArrayList<String>()
  private val config = settings(rest.port)
  private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

  val client by lazy {
    RestAPIClient(
        object : Common {
          override fun log(message: String) {
            logs += message
          }
          // Exceptions are dropped, so logs holds only log(message) lines.
          override fun logException(exception: Throwable) {}
          override fun logException(message: String, exception: Throwable) {}
        },
        object : Configuration {
          override fun getValue(key: String) = config[key]
        },
        gate,
        gate,
        object : ExecutorProvider {
          override fun ioBound() = pool
        },
        object : RestApiTLSContextProvider {
          // The getter runs the tls function on every read. If that function throws, the error
          // leaves this getter.
          override val context: SSLContext
            get() = tls?.invoke(rest) ?: rest.clientContext
        },
        object : ServerConnectionConfigurationProvider {
          override val serverConfiguration = object : ServerConnectionConfiguration {
            override val serverHost = "localhost"
          }
        })
  }

  // runBlocking waits on the suspending get. The segments become an array, so "items", "7" is
  // requested as /api/items/7.
  fun get(vararg path: String): Result<HttpResponse, RestAPIError> = runBlocking { client.get(arrayOf(*path)) }
}

class RestAPIClientTest {
  private val hosts = mutableListOf<Host>()

  private fun host(
      type: ConnectionType = ConnectionType.PLAIN,
      settings: (port: Int) -> Map<String, String> = { emptyMap() },
      tls: ((RestStub) -> SSLContext)? = null,
  ) = Host(type, settings, tls).also { hosts += it }

  @AfterEach
  fun closeStandIns() = hosts.forEach { it.rest.close() }

  /**
   * get() gives null for an Err, so fail reports the error itself. Otherwise the status must be
   * 200, and the body text is returned.
   */
  private fun Result<HttpResponse, RestAPIError>.echo(): String = runBlocking {
    val response = get() ?: fail("$this")
    assertEquals(200, response.status.value)
    response.bodyAsText()
  }

  @Test
  fun `first call fetches a token over the server, then calls api path with it`() {
    val host = host()
    assertTrue(host.get("items", "7").echo().contains("\"path\":\"/api/items/7\""))
    assertEquals(1, host.gate.tokenRequests.get())
    // The count stays at 1, so the second call reuses the first token.
    host.get("items").echo()
    assertEquals(1, host.gate.tokenRequests.get())
  }

  @Test
  fun `future calls give RestAPIResponse or fail with RestAPIException`() {
    val host = host()
    val request = RestAPIRequest.builder().parameter("color", "red").jsonBody(mapOf("size" to 3)).build()
    val response = host.client.futurePost("items", request).get()
    assertEquals(200, response.code)
    assertTrue(response.isSuccess)
    val echo = response.bodyAs(Map::class.java)
    assertEquals(mapOf("color" to "red"), echo["parameters"])
    assertEquals("{\"size\":3}", echo["body"])

    val noPrefix = host(settings = { mapOf("RestAPIClient.BaseUrl" to "http://localhost:$it") })
    val notFound = noPrefix.client.futureGet("items").get()
    assertEquals(404, notFound.code)
    assertTrue(notFound.isError)

    host.gate.isConnected = false
    // Failures reach the future's caller wrapped twice: in ExecutionException, and then in
    // RestAPIException carrying the RestAPIError.
    val failure = assertThrows<ExecutionException> { host.client.futureDelete("items").get() }
    assertEquals(RestAPIError.NetworkError.ServerNotConnected, (failure.cause as RestAPIException).error)
  }

  @Test
  fun `token errors are retried up to three times when retryable, else mapped at once`() {
    val recovers = host()
    // The gate answers one queued error for each request. Two errors and then a token make three
    // requests.
    recovers.gate.errors += listOf(ErrorCode.SERVICE_UNAVAILABLE, ErrorCode.SERVICE_UNAVAILABLE)
    recovers.get("items").echo()
    assertEquals(3, recovers.gate.tokenRequests.get())

    val exhausted = host()
    // Four retryable errors use the first try and all three retries. The last error,
    // SERVICE_UNAVAILABLE, is the one mapped.
    exhausted.gate.errors +=
        listOf(ErrorCode.SENDING_ERROR, ErrorCode.INVALID_RESPONSE, ErrorCode.SENDING_ERROR, ErrorCode.SERVICE_UNAVAILABLE)
    assertEquals(Err(RestAPIError.AuthorizationError.AuthServiceError.ServiceUnavailable), exhausted.get("items"))
    assertEquals(4, exhausted.gate.tokenRequests.get())

    val final = host()
    // USER_NOT_FOUND is not retried: one request, mapped at once.
    final.gate.errors += ErrorCode.USER_NOT_FOUND
    val userNotFound = final.get("items")
    assertEquals(Err(RestAPIError.AuthorizationError.AuthServiceError.UserNotFound), userNotFound)
    assertTrue(userNotFound.getError() is RestAPIError.AuthorizationError.AuthServiceError)
    assertEquals(1, final.gate.tokenRequests.get())
    // On the same host, this error maps to a ServerError instead of an AuthServiceError.
    final.gate.errors += ErrorCode.INVALID_PORT_CFG
    assertTrue(final.get("items").getError() is RestAPIError.AuthorizationError.ServerError)

    val silent = host()
    // The gate counts the request but never replies, so the client gives up with
    // AuthorizationTimeout.
    silent.gate.silent = true
    assertEquals(Err(RestAPIError.NetworkError.AuthorizationTimeout), silent.get("items"))
  }

  @Test
  fun `unauthorized response refreshes the token and sends again`() {
    val host = host()
    host.get("items").echo()
    host.rest.revoke()
    host.get("items").echo()
    assertEquals(2, host.gate.tokenRequests.get())
  }

  @Test
  fun `base url override replaces the endpoint, blank is unset, invalid is an error`() {
    val overridden = host(settings = { mapOf("RestAPIClient.BaseUrl" to "http://localhost:$it/api") })
    assertTrue(overridden.get("items").echo().contains("\"path\":\"/api/items\""))
    // The first log line names where the endpoint came from.
    assertTrue(overridden.logs.first().contains("source=configuration"))

    // A whitespace-only value counts as unset, so the server's reply supplies the endpoint.
    val blank = host(settings = { mapOf("RestAPIClient.BaseUrl" to "  ") })
    blank.get("items").echo()
    assertTrue(blank.logs.first().contains("source=server"))

    // A non-http scheme is rejected as InvalidBaseUrl.
    val invalid = host(settings = { mapOf("RestAPIClient.BaseUrl" to "ftp://x") })
    assertEquals(Err(RestAPIError.ConfigurationError.InvalidBaseUrl), invalid.get("items"))
  }

  @Test
  fun `tls and mtls call https with the host's context, and their failures map`() {
    host(ConnectionType.TLS).get("items").echo()
    host(ConnectionType.MTLS).get("items").echo()

    // This is a PLAIN host, yet the throwing context still maps to InvalidTlsConfiguration.
    val broken = host(tls = { error("no key store") })
    assertEquals(Err(RestAPIError.ConfigurationError.InvalidTlsConfiguration), broken.get("items"))

    val untrusting = host(ConnectionType.TLS, tls = { SSLContext.getDefault() })
    assertEquals(Err(RestAPIError.NetworkError.SslError), untrusting.get("items"))
  }

  @Test
  fun `no server connection fails before any token request`() {
    val host = host()
    host.gate.isConnected = false
    assertEquals(Err(RestAPIError.NetworkError.ServerNotConnected), host.get("items"))
    // Zero token requests: the connection check comes first.
    assertEquals(0, host.gate.tokenRequests.get())
  }

  @Test
  fun `logging follows the configured level, one line a message`() {
    val all = host(settings = { mapOf("RestAPIClient.LogLevel" to "ALL") })
    all.get("items").echo()
    assertEquals("REST API endpoint: source=server, host=localhost", all.logs.first())
    assertTrue(all.logs.any { it.startsWith("Token request reply:") })
    // At ALL, request lines include the Authorization header, and every message is logged as a
    // single line.
    assertTrue(all.logs.any { it.startsWith("REQUEST:") && it.contains("Authorization") })
    assertFalse(all.logs.any { it.contains('\n') })

    // The lowercase value still logs REQUEST lines, but none of them mention Authorization.
    val lower = host(settings = { mapOf("RestAPIClient.LogLevel" to "all") })
    lower.get("items").echo()
    assertTrue(lower.logs.any { it.startsWith("REQUEST:") })
    assertFalse(lower.logs.any { it.contains("Authorization") })
  }
}
