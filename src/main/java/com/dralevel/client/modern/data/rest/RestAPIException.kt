/*
 * Wraps a RestAPIError in a throwable exception that can only be created through
 * toRestAPIException.
 */
package com.dralevel.client.modern.data.rest

class RestAPIException private constructor(
    val error: RestAPIError
): Exception() {

    companion object {
        fun toRestAPIException(error: RestAPIError): RestAPIException = RestAPIException(error = error)
    }
}
