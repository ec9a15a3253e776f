/*
 * Adapts Ktor's Logger to Common by collapsing each run of newlines into one space, so "a\n\nb" is
 * logged as "a b".
 */
package com.dralevel.client.modern.data.rest

import io.ktor.client.plugins.logging.Logger

internal class CommonLogger(private val common: Common) : Logger {
  override fun log(message: String) {
    common.log(message.replace("\\n+".toRegex(), " "))
  }
}
