// Stand-in for the host: keys and user data, refs, disposal and the operating system.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

@Suppress("UNUSED_PARAMETER")
class Key<T>(name: String) {
  companion object {
    @JvmStatic
    fun <T> create(name: String) = Key<T>(name)
  }
}

@Suppress("UNCHECKED_CAST")
open class UserDataHolderBase {
  private val data = ConcurrentHashMap<Key<*>, Any>()
  fun <T> getUserData(key: Key<T>): T? = data[key] as T?
  fun <T : Any> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
  fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T = data.putIfAbsent(key, value) as T? ?: value
}

class Ref<T> {
  private var value: T? = null
  fun get() = value
  fun set(value: T?) {
    this.value = value
  }

  companion object {
    @JvmStatic
    fun <T> create() = Ref<T>()
  }
}

object Disposer {
  private val children = WeakHashMap<Disposable, MutableList<Disposable>>()

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    // No check is made here: the platform's Disposer refuses a parent that was already disposed,
    // while this one starts a new list for it.
    synchronized(children) { children.getOrPut(parent) { mutableListOf() } += child }
  }

  /** Disposes what is registered under [disposable], the last registered first, then [disposable] itself. */
  @JvmStatic
  fun dispose(disposable: Disposable) {
    synchronized(children) { children.remove(disposable) }?.asReversed()?.forEach { dispose(it) }
    disposable.dispose()
  }
}

object SystemInfo {
  private val os = System.getProperty("os.name").lowercase()
  @JvmField
  val isMac = os.startsWith("mac")
  @JvmField
  val isWindows = os.startsWith("windows")
}
