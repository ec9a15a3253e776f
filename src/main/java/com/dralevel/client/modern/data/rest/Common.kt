/*
 * A logging sink that callers supply; RestAPIClient and CommonLogger write their output through
 * it.
 */
package com.dralevel.client.modern.data.rest

interface Common {
  fun log(message: String)

  fun logException(exception: Throwable)

  fun logException(message: String, exception: Throwable)
}
