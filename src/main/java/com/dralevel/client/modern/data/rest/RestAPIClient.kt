/*
 * Sends HTTP requests through Ktor to a REST endpoint whose protocol, port and bearer token come
 * from an asynchronous token exchange over Server. request first checks the connection, the base
 * URL and the TLS setup, then calls requestTokenRetryable while protocol, port or token is still
 * unset. requestToken sends a request message and waits on tokenReplyChannel, which the listener
 * registered in init feeds. The reply fills the volatile fields that URL building and the bearer
 * plugin read. Failures come back as RestAPIError values, and the future* methods wrap the calls
 * in a CompletableFuture for Java callers.
 */
package com.dralevel.client.modern.data.rest

import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.getOrElse
import com.github.michaelbull.result.map
import com.github.michaelbull.result.mapError
import com.github.michaelbull.result.runCatching
import io.ktor.client.HttpClient
import io.ktor.client.engine.apache5.Apache5
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import io.ktor.http.appendPathSegments
import io.ktor.serialization.kotlinx.json.json
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.future.future
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.serialization.json.Json

/**
 * Only these codes are retried by requestTokenRetryable; USER_NOT_FOUND, MALFORMED_REQUEST and the
 * other codes fail on the first reply.
 */
private val retryableErrorCodes =
    setOf(
        ErrorCode.SERVICE_UNAVAILABLE, ErrorCode.SENDING_ERROR, ErrorCode.INVALID_RESPONSE)

private fun AuthorizationException.isRetryable(): Boolean = code in retryableErrorCodes

/**
 * The when is exhaustive over ErrorCode, so adding an enum value forces a new branch here; the
 * first four codes map under AuthServiceError and the last four under ServerError.
 */
private fun AuthorizationException.toAuthorizationError(): RestAPIError.AuthorizationError =
    when (code) {
      ErrorCode.MALFORMED_REQUEST ->
          RestAPIError.AuthorizationError.AuthServiceError.MalformedRequest
      ErrorCode.USER_NOT_FOUND -> RestAPIError.AuthorizationError.AuthServiceError.UserNotFound
      ErrorCode.SERVICE_UNAVAILABLE ->
          RestAPIError.AuthorizationError.AuthServiceError.ServiceUnavailable
      ErrorCode.INTERNAL_ERROR -> RestAPIError.AuthorizationError.AuthServiceError.InternalError
      ErrorCode.SENDING_ERROR -> RestAPIError.AuthorizationError.ServerError.SendingError
      ErrorCode.INVALID_RESPONSE -> RestAPIError.AuthorizationError.ServerError.InvalidResponse
      ErrorCode.INVALID_PORT_CFG -> RestAPIError.AuthorizationError.ServerError.InvalidPortCfg
      ErrorCode.UNKNOWN -> RestAPIError.AuthorizationError.ServerError.UnknownError
    }

/**
 * Each entry becomes a URL query parameter, and an empty map adds nothing.
 */
private fun HttpRequestBuilder.setParameters(map: Map<String, String>) {
  map.forEach { (name, value) ->
    parameter(name, value)
  }
}

/**
 * Matching is exact and case-sensitive, so a missing key or a value such as "all" falls back to
 * INFO.
 */
private fun logLevel(configuration: Configuration): LogLevel = when (configuration.getValue("RestAPIClient.LogLevel")) {
  "ALL" -> LogLevel.ALL
  "HEADERS" -> LogLevel.HEADERS
  "BODY"  -> LogLevel.BODY
  "INFO"  -> LogLevel.INFO
  "NONE"  -> LogLevel.NONE
  else    -> LogLevel.INFO
}

/**
 * Returns the trimmed value, or null when the key is absent or holds only whitespace; null means
 * the URL is built from the token reply instead.
 */
private fun baseUrl(configuration: Configuration): String? = configuration.getValue("RestAPIClient.BaseUrl")?.trim()?.takeIf { it.isNotEmpty() }

private fun isValidBaseUrl(value: String): Boolean = try {
  val uri = URI(value)
  (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) &&
      !uri.host.isNullOrBlank() &&
      (uri.port == -1 || uri.port in 1..65535)
} catch (e: Exception) {
  false
}

class RestAPIClient(
    private val common: Common,
    private val configuration: Configuration,
    private val messageFactory: MessageFactory,
    private val server: Server,
    private val executorProvider: ExecutorProvider,
    private val restApiTLSContextProvider: RestApiTLSContextProvider,
    /** This is needed to fetch the server host. */
    private val serverConnectionConfigurationProvider: ServerConnectionConfigurationProvider,
) {

    /**
     * retryDelay separates token retries and serverTimeout bounds each wait for a token reply; the
     * other three values feed the HttpTimeout plugin.
     */
    private val retryDelay = 1.seconds
    private val serverTimeout = 5.seconds
    private val connectTimeout = 5.seconds
    private val requestTimeout = 15.seconds
    private val socketTimeout = 15.seconds

    /**
     * Shared by requestToken and the Apache5 engine, so both run on the injected IO executor.
     */
    private val ioDispatcher = executorProvider.ioBound().asCoroutineDispatcher()
    /**
     * Captured once at construction; the host getter re-reads serverHost from it on every access.
     */
    private val serverConfiguration = serverConnectionConfigurationProvider.serverConfiguration
    /**
     * Read only once, so later changes to the configuration have no effect on this instance.
     */
    private val overriddenBaseUrl = baseUrl(configuration)

    private val host: String
        get() = serverConfiguration.serverHost

    /**
     * A rendezvous channel with no buffer: each send waits until requestToken is receiving, so the
     * listener's runBlocking holds its thread until a reply is taken.
     */
    internal val tokenReplyChannel = Channel<Message>()
    private val serverListener = ServerAsyncListener {
        runBlocking { tokenReplyChannel.send(it) }
    }

    /**
     * protocol, port and token are written by requestToken on the IO dispatcher and read by
     * request and the bearer plugin on other threads.
     */
    @Volatile
    private var protocol: URLProtocol? = null

    @Volatile
    private var port: UShort? = null

    /**
     * Stays null until the first successful reply, and until then loadTokens yields no tokens.
     */
    @Volatile
    internal var token: String? = null

    /**
     * A failure is captured instead of thrown, so construction succeeds; request checks this
     * result and returns InvalidTlsConfiguration.
     */
    private val tlsContextResult = kotlin.runCatching { restApiTLSContextProvider.context }

    /**
     * Built eagerly; if the TLS context failed, getOrThrow in the engine block rethrows, and this
     * result holds that failure too.
     */
    private val httpClientResult = kotlin.runCatching {
        HttpClient(Apache5) {
            install(Auth) {
                bearer {
                    // Ktor asks loadTokens for the current token; refreshTokens runs after an
                    // unauthorized response and fetches a new token with a single exchange that is
                    // not retried.
                    loadTokens { token?.let { BearerTokens(it, "") } }
                    refreshTokens { requestToken(); token?.let { BearerTokens(it, "") } }
                }
            }
            install(ContentNegotiation) { json() }
            install(HttpTimeout) {
                requestTimeoutMillis = requestTimeout.inWholeMilliseconds
                socketTimeoutMillis = socketTimeout.inWholeMilliseconds
                connectTimeoutMillis = connectTimeout.inWholeMilliseconds
            }
            // Log output goes through CommonLogger, which flattens newlines, at the level read
            // from the configuration.
            install(Logging) {
                logger = CommonLogger(common)
                level = logLevel(configuration)
            }

            engine {
                dispatcher = ioDispatcher
                sslContext = tlsContextResult.getOrThrow()
            }
        }
    }

    init {
        when (overriddenBaseUrl) {
            null -> common.log("REST API endpoint: source=server, host=${host}")
            else -> common.log("REST API endpoint: source=configuration, baseUrl=${overriddenBaseUrl}")
        }
        // Replies arriving on this listener are handed to tokenReplyChannel. requestToken sends
        // its request and then waits on that channel.
        server.addAsyncListener(ServerProtocol.GATE_ASYNC_SERVICE_TOKEN_REPLY, serverListener)
    }

    /**
     * Retries requestToken only for AuthorizationException with a retryable code, waiting
     * retryDelay first. attempt starts at 0, so with RETRIES_COUNT 3 a persistent
     * SERVICE_UNAVAILABLE gives four calls before the exception propagates. Timeouts, decode
     * errors and non-retryable codes fail at once, every failure is logged, and single returns the
     * one emitted value.
     */
    internal suspend fun requestTokenRetryable() =
        flow {
            emit(requestToken())
        }.retryWhen { cause, attempt ->
            common.logException("Attempt: $attempt", cause)
            val isRetryable = cause is AuthorizationException && cause.isRetryable()
            if (isRetryable) delay(retryDelay)
            isRetryable && attempt < RETRIES_COUNT
        }.single()

    private suspend fun requestToken() =
        withContext(ioDispatcher) {
            // The capacity is HEADER_SIZE + DEFAULT_SIZE, that is 4 + 12 = 16.
            val message =
                messageFactory(Message.HEADER_SIZE + Message.DEFAULT_SIZE)
                    .apply { putAsyncHeader(ServerProtocol.GATE_ASYNC_SERVICE_TOKEN_REQUEST) }
            server.sendAsync(message)
            // If no reply arrives within serverTimeout (5 s), TimeoutCancellationException is
            // thrown, and request maps it to AuthorizationTimeout.
            val response = withTimeout(serverTimeout) { tokenReplyChannel.receive() }
            // Missing fields decode to null through TokenReply's defaults; malformed JSON throws a
            // serialization exception, which is not an AuthorizationException and so is never
            // retried.
            val reply = Json.decodeFromString(TokenReply.serializer(), response.extractStr())
            common.log("Token request reply: errorCode=${reply.errorCode}, connectionType=${reply.connectionType}, port=${reply.port}, tokenPresent=${reply.token != null}")
            // An error code takes precedence over every other field and surfaces as
            // AuthorizationException for the retry check and the error mapping.
            if (reply.errorCode != null) {
                throw AuthorizationException(reply.errorCode)
            }
            // Without an error code, all three fields must be present; a missing one makes
            // checkNotNull throw IllegalStateException.
            val token = checkNotNull(reply.token)
            val connectionType = checkNotNull(reply.connectionType)
            val port = checkNotNull(reply.port)
            protocol =
                when (connectionType) {
                    ConnectionType.PLAIN -> URLProtocol.HTTP
                    ConnectionType.TLS -> URLProtocol.HTTPS
                    ConnectionType.MTLS -> URLProtocol.HTTPS
                }
            this@RestAPIClient.port = port
            this@RestAPIClient.token = token
        }

    /**
     * Returns Err without touching the network when the server is disconnected, the configured
     * base URL is invalid or the TLS context failed, checked in that order. Otherwise it makes
     * sure a token exchange has happened, builds the URL and executes the request. HTTP error
     * statuses still come back as Ok, because expectSuccess is left at its default.
     */
    private suspend fun request(
        vararg path: String,
        method: HttpMethod,
        block: HttpRequestBuilder.() -> Unit = {},
    ): Result<HttpResponse, RestAPIError> {
        if (!server.isConnected) return Err(RestAPIError.NetworkError.ServerNotConnected)
        if (overriddenBaseUrl != null && !isValidBaseUrl(overriddenBaseUrl)) {
            return Err(RestAPIError.ConfigurationError.InvalidBaseUrl)
        }
        if (tlsContextResult.isFailure) {
            common.logException(tlsContextResult.exceptionOrNull()!!)
            return Err(RestAPIError.ConfigurationError.InvalidTlsConfiguration)
        }
        return runCatching {
            val httpClient = httpClientResult.getOrThrow()
            // The exchange runs even when a base URL is overridden, because the bearer token
            // always comes from the reply.
            if (protocol == null || port == null || token == null) {
                requestTokenRetryable()
            }
            val builder = HttpRequestBuilder().apply(block)
            builder.url {
                when (overriddenBaseUrl) {
                    null -> {
                        protocol = this@RestAPIClient.protocol!!
                        host = this@RestAPIClient.host
                        port = this@RestAPIClient.port!!.toInt()
                        appendPathSegments(*(arrayOf(PREFIX) + path))
                    }
                    else -> {
                        takeFrom(overriddenBaseUrl)
                        appendPathSegments(*path)
                    }
                }
            }
            // Set after block has run, so a caller's block cannot change the method.
            builder.method = method
            HttpStatement(builder, httpClient).execute()
        }.mapError { cause ->
            common.logException(cause)
            // TimeoutCancellationException is a CancellationException, so it must be matched
            // before the branch that rethrows cancellation. Any exception not listed is thrown as
            // IllegalStateException instead of becoming an Err.
            when (cause) {
                is AuthorizationException -> cause.toAuthorizationError()
                is TimeoutCancellationException -> RestAPIError.NetworkError.AuthorizationTimeout
                is ConnectTimeoutException -> RestAPIError.NetworkError.ConnectTimeout
                is SocketTimeoutException -> RestAPIError.NetworkError.SocketTimeout
                is HttpRequestTimeoutException -> RestAPIError.NetworkError.RequestTimeout
                is SSLException -> RestAPIError.NetworkError.SslError
                is CancellationException -> throw cause
                else -> error("unknown exception: ${cause.localizedMessage}")
            }
        }
    }

    /**
     * Spreads the array into request's vararg path; put, post, patch and delete below follow the
     * same pattern.
     */
    suspend fun get(path: Array<String>, block: HttpRequestBuilder.() -> Unit = {}) =
        request(*path, method = HttpMethod.Get, block = block)

    @JvmOverloads
    fun futureGet(path: String, request: RestAPIRequest = RestAPIRequest.builder().build()) =
        GlobalScope.future {
            get(arrayOf(path)) {
                setParameters(request.parameters)
                request.jsonBody?.let {
                    contentType(ContentType.Application.Json)
                    setBody(it)
                }
            }
                .map { RestAPIResponse.toRestAPIResponse(it) }
                .getOrElse { throw RestAPIException.toRestAPIException(it) }
        }

    suspend fun post(path: Array<String>, block: HttpRequestBuilder.() -> Unit = {}) =
        request(*path, method = HttpMethod.Post, block = block)

    /**
     * Has the same shape as futureGet but sends POST.
     */
    @JvmOverloads
    fun futurePost(path: String, request: RestAPIRequest = RestAPIRequest.builder().build()) =
        GlobalScope.future {
            post(arrayOf(path)) {
                setParameters(request.parameters)
                request.jsonBody?.let {
                    contentType(ContentType.Application.Json)
                    setBody(it)
                }
            }
                .map { RestAPIResponse.toRestAPIResponse(it) }
                .getOrElse { throw RestAPIException.toRestAPIException(it) }
        }

    suspend fun put(path: Array<String>, block: HttpRequestBuilder.() -> Unit = {}) =
        request(*path, method = HttpMethod.Put, block = block)

    /**
     * Has the same shape as futureGet but sends PUT.
     */
    @JvmOverloads
    fun futurePut(path: String, request: RestAPIRequest = RestAPIRequest.builder().build()) =
        GlobalScope.future {
            put(arrayOf(path)) {
                setParameters(request.parameters)
                request.jsonBody?.let {
                    contentType(ContentType.Application.Json)
                    setBody(it)
                }
            }
                .map { RestAPIResponse.toRestAPIResponse(it) }
                .getOrElse { throw RestAPIException.toRestAPIException(it) }
        }

    suspend fun patch(path: Array<String>, block: HttpRequestBuilder.() -> Unit = {}) =
        request(*path, method = HttpMethod.Patch, block = block)

    /**
     * Has the same shape as futureGet but sends PATCH.
     */
    @JvmOverloads
    fun futurePatch(path: String, request: RestAPIRequest = RestAPIRequest.builder().build()) =
        GlobalScope.future {
            patch(arrayOf(path)) {
                setParameters(request.parameters)
                request.jsonBody?.let {
                    contentType(ContentType.Application.Json)
                    setBody(it)
                }
            }
                .map { RestAPIResponse.toRestAPIResponse(it) }
                .getOrElse { throw RestAPIException.toRestAPIException(it) }
        }

    suspend fun delete(path: Array<String>, block: HttpRequestBuilder.() -> Unit = {}) =
        request(*path, method = HttpMethod.Delete, block = block)

    /**
     * Has the same shape as futureGet but sends DELETE.
     */
    @JvmOverloads
    fun futureDelete(path: String, request: RestAPIRequest = RestAPIRequest.builder().build()) =
        GlobalScope.future {
            delete(arrayOf(path)) {
                setParameters(request.parameters)
                request.jsonBody?.let {
                    contentType(ContentType.Application.Json)
                    setBody(it)
                }
            }
                .map { RestAPIResponse.toRestAPIResponse(it) }
                .getOrElse { throw RestAPIException.toRestAPIException(it) }
        }

    companion object {
        /**
         * The upper bound compared with the zero-based attempt index in requestTokenRetryable.
         */
        private const val RETRIES_COUNT = 3L

        /**
         * Prepended to every path only when the URL is built from the token reply.
         */
        private const val PREFIX = "api"
    }
}
