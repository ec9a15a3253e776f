/*
 * Defines a closed set of REST client failures in three groups: configuration, network and
 * authorization, with authorization split again into ServerError and AuthServiceError. Every leaf
 * is a data object, so each case is a single shared instance and callers can match them
 * exhaustively with when.
 */
package com.dralevel.client.modern.data.rest

sealed interface RestAPIError {

    sealed interface ConfigurationError: RestAPIError {
        data object InvalidBaseUrl: ConfigurationError
        data object InvalidTlsConfiguration: ConfigurationError
    }

    sealed interface NetworkError: RestAPIError {
        data object AuthorizationTimeout: NetworkError
        data object ConnectTimeout: NetworkError
        data object SocketTimeout: NetworkError
        data object RequestTimeout: NetworkError
        data object SslError: NetworkError
        data object ServerNotConnected: NetworkError
    }

    /**
     * The two nested sealed branches let a when match either a whole group or one single leaf.
     */
    sealed interface AuthorizationError: RestAPIError {

        sealed interface ServerError: AuthorizationError {
            data object SendingError: ServerError
            data object InvalidResponse: ServerError
            data object InvalidPortCfg: ServerError
            data object UnknownError: ServerError
        }

        sealed interface AuthServiceError: AuthorizationError {
            data object MalformedRequest: AuthServiceError
            data object UserNotFound: AuthServiceError
            data object ServiceUnavailable: AuthServiceError
            data object InternalError: AuthServiceError
        }
    }
}
