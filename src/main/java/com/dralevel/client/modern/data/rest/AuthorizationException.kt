/*
 * Carries the ErrorCode from a failed token reply so callers can retry or map it.
 */
package com.dralevel.client.modern.data.rest

internal class AuthorizationException(val code: ErrorCode) : Exception()
