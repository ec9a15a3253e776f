/*
 * A key-value lookup; RestAPIClient reads its log level and base URL from it and treats null as
 * unset.
 */
package com.dralevel.client.modern.data.rest

interface Configuration {
    fun getValue(key: String): String?
}
