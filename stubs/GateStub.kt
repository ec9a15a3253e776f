// Stand-in for the gate: the host's server connection that answers token requests. Not the real
// gate; it serves the library's example and tests.
package com.dralevel.client.modern.data.rest.stubs

import com.dralevel.client.modern.data.rest.ErrorCode
import com.dralevel.client.modern.data.rest.Message
import com.dralevel.client.modern.data.rest.MessageFactory
import com.dralevel.client.modern.data.rest.Server
import com.dralevel.client.modern.data.rest.ServerAsyncListener
import com.dralevel.client.modern.data.rest.ServerProtocol.GATE_ASYNC_SERVICE_TOKEN_REPLY
import com.dralevel.client.modern.data.rest.ServerProtocol.GATE_ASYNC_SERVICE_TOKEN_REQUEST
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** The code in a header of Message.HEADER_SIZE bytes, UTF-8 text behind it. */
class GateMessage : Message {
  private var bytes = ByteArray(Message.HEADER_SIZE)

  val code: Int
    get() = ByteBuffer.wrap(bytes).getInt(0)

  override fun putAsyncHeader(code: Int) {
    ByteBuffer.wrap(bytes).putInt(0, code)
  }

  fun putStr(text: String) {
    bytes = bytes.copyOf(Message.HEADER_SIZE) + text.toByteArray(Charsets.UTF_8)
  }

  override fun extractStr(): String =
      String(bytes, Message.HEADER_SIZE, bytes.size - Message.HEADER_SIZE, Charsets.UTF_8)
}

class GateStub(private val rest: RestStub) : Server, MessageFactory {
  private val listeners = ConcurrentHashMap<Int, ServerAsyncListener>()
  private val replier = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

  /** Answered one each, in order, before the next token. */
  val errors = ConcurrentLinkedQueue<ErrorCode>()
  val tokenRequests = AtomicInteger()
  @Volatile var silent = false
  @Volatile override var isConnected = true

  override fun invoke(capacity: Int): Message = GateMessage()

  override fun addAsyncListener(code: Int, listener: ServerAsyncListener) {
    listeners[code] = listener
  }

  override fun sendAsync(message: Message) {
    if ((message as GateMessage).code != GATE_ASYNC_SERVICE_TOKEN_REQUEST) return
    tokenRequests.incrementAndGet()
    if (silent) return
    val json = when (val error = errors.poll()) {
      null -> {
        val token = UUID.randomUUID().toString()
        rest.token = token
        """{"token":"$token","port":${rest.port},"connectionType":"${rest.type}"}"""
      }
      else -> """{"errorCode":"$error"}"""
    }
    val reply = GateMessage().apply { putAsyncHeader(GATE_ASYNC_SERVICE_TOKEN_REPLY); putStr(json) }
    // From the gate's own thread: the client's listener blocks until the client receives.
    replier.execute { listeners[GATE_ASYNC_SERVICE_TOKEN_REPLY]?.onAsyncReceived(reply) }
  }
}
