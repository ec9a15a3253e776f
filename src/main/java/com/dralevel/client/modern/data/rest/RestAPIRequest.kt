/*
 * Collects string parameters and an optional JSON body in a mutable Builder, then freezes them
 * into a RestAPIRequest whose constructor is private.
 */
package com.dralevel.client.modern.data.rest

import com.fasterxml.jackson.databind.ObjectMapper

import kotlin.jvm.JvmStatic

data class RestAPIRequest
private constructor(
    val parameters: Map<String, String>,
    val jsonBody: String?
) {

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }

        class Builder {
            private val mapper = ObjectMapper()
            /**
             * A repeated key overwrites the earlier entry, so the last value set wins.
             */
            private val parameters: MutableMap<String, String> = mutableMapOf<String, String>()
            private var jsonBody: String? = null

            fun parameter(key: String, value: String): Builder =
                this.apply { parameters[key] = value }

            fun <T> jsonBody(value: T): Builder =
                this.apply { jsonBody = mapper.writeValueAsString(value) }

            fun build(): RestAPIRequest {
                return RestAPIRequest(
                    parameters = parameters.toMap(),
                    jsonBody = jsonBody
                )
            }
        }
    }
}
