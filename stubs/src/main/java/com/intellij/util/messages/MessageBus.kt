// Stand-in for the host's message bus: subscribers per topic, dropped when their disposable is disposed.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

@Suppress("UNUSED_PARAMETER")
class Topic<L>(name: String)

class MessageBus {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(parentDisposable: Disposable) = MessageBusConnection(subscriptions, parentDisposable)

  /** What the host publishes to. */
  @Suppress("UNCHECKED_CAST")
  fun <L> subscribers(topic: Topic<L>): List<L> = subscriptions.filter { it.first === topic }.map { it.second as L }
}

class MessageBusConnection(private val subscriptions: MutableList<Pair<Topic<*>, Any>>, private val parentDisposable: Disposable) {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    val subscription = topic to handler
    subscriptions += subscription
    Disposer.register(parentDisposable) { subscriptions -= subscription }
  }
}
