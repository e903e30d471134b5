// Stand-in for the host's remote servers: the servers the user configured.
package com.intellij.remoteServer.configuration

import com.intellij.openapi.components.service
import java.util.concurrent.CopyOnWriteArrayList

class RemoteServer<C>(val name: String, val configuration: C)

class RemoteServersManager {
  val servers = CopyOnWriteArrayList<RemoteServer<*>>()

  companion object {
    @JvmStatic
    fun getInstance(): RemoteServersManager = service()
  }
}
