// Stand-in for the host: service containers, services and persisted state.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.UserDataHolderBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

open class ComponentManagerEx : UserDataHolderBase() {
  val coroutineScope = CoroutineScope(SupervisorJob())
  private val services = HashMap<Class<*>, Any>()

  /** One instance per class; its constructor gets this container and/or its coroutine scope. */
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services.getOrPut(serviceClass) {
      val constructor = serviceClass.declaredConstructors.single().apply { isAccessible = true }
      constructor.newInstance(*constructor.parameterTypes.map { if (it == CoroutineScope::class.java) coroutineScope else this }.toTypedArray())
    })
  }

  suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T = getService(serviceClass)
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManagerEx.service(): T = getService(T::class.java)

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

annotation class State(val name: String, val storages: Array<Storage>)

annotation class Storage(val value: String)

/** The state is kept in memory. */
interface PersistentStateComponent<T> {
  fun getState(): T?
  fun loadState(state: T)
}
