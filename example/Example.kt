// The library's example: starts the gate and REST stand-ins, does the host's part and makes one
// call. Usage: METHOD PATH [name=value ...] [JSON]; -Dstub.connectionType=PLAIN|TLS|MTLS and
// -Dstub.port=N choose the REST stand-in's connection type and port.
package com.dralevel.client.modern.data.rest.example

import com.dralevel.client.modern.data.rest.Common
import com.dralevel.client.modern.data.rest.Configuration
import com.dralevel.client.modern.data.rest.ConnectionType
import com.dralevel.client.modern.data.rest.ExecutorProvider
import com.dralevel.client.modern.data.rest.RestAPIClient
import com.dralevel.client.modern.data.rest.RestAPIException
import com.dralevel.client.modern.data.rest.RestAPIRequest
import com.dralevel.client.modern.data.rest.RestApiTLSContextProvider
import com.dralevel.client.modern.data.rest.ServerConnectionConfiguration
import com.dralevel.client.modern.data.rest.ServerConnectionConfigurationProvider
import com.dralevel.client.modern.data.rest.stubs.GateStub
import com.dralevel.client.modern.data.rest.stubs.RestStub
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  val rest = RestStub(
      ConnectionType.valueOf(System.getProperty("stub.connectionType", "PLAIN")),
      System.getProperty("stub.port", "0").toInt())
  try {
    call(rest, args)
  } finally {
    rest.close()
  }
  // This is reached only when call returns, so the exit status is 0 even after a failed request is
  // printed.
  exitProcess(0)
}

private fun call(rest: RestStub, args: Array<String>) {
  // Array destructuring needs at least two arguments, or it throws. The remaining arguments are
  // read below as parameters or a body.
  val (method, path) = args
  val gate = GateStub(rest)
  val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
  val client = RestAPIClient(
      object : Common {
        override fun log(message: String) = println(message)
        override fun logException(exception: Throwable) = println(exception)
        override fun logException(message: String, exception: Throwable) = println("$message: $exception")
      },
      object : Configuration {
        // Settings come from JVM system properties, so keys such as RestAPIClient.BaseUrl or
        // RestAPIClient.LogLevel are given with -D.
        override fun getValue(key: String): String? = System.getProperty(key)
      },
      gate,
      gate,
      object : ExecutorProvider {
        override fun ioBound() = pool
      },
      object : RestApiTLSContextProvider {
        override val context = rest.clientContext
      },
      object : ServerConnectionConfigurationProvider {
        override val serverConfiguration = object : ServerConnectionConfiguration {
          override val serverHost = "localhost"
        }
      })
  val request = RestAPIRequest.builder()
  for (arg in args.drop(2)) {
    // An argument opening with { or [ is parsed by Jackson into a map or list and sent as the JSON
    // body.
    if (arg.startsWith("{") || arg.startsWith("[")) {
      request.jsonBody(ObjectMapper().readValue(arg, Any::class.java))
    } else {
      // limit = 2 keeps any later '=' in the value, so q=a=b gives q and a=b. An argument without
      // '=' throws on destructuring.
      val (name, value) = arg.split("=", limit = 2)
      request.parameter(name, value)
    }
  }
  // The method name matches in any case. All five references take a path and a built request and
  // return a future.
  val call = when (method.uppercase()) {
    "GET" -> client::futureGet
    "POST" -> client::futurePost
    "PUT" -> client::futurePut
    "PATCH" -> client::futurePatch
    "DELETE" -> client::futureDelete
    else -> error("unknown method: $method")
  }
  try {
    val response = call(path, request.build()).get()
    println("${response.code} isSuccess=${response.isSuccess} ${response.body}")
  } catch (e: ExecutionException) {
    // The RestAPIError inside a RestAPIException is printed. Any other cause is printed as it is.
    println((e.cause as? RestAPIException)?.error ?: e.cause)
  }
}
