// Stand-in for the host: the plugins installed.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import java.util.concurrent.ConcurrentHashMap

object PluginManagerCore {
  internal val installed: MutableSet<PluginId> = ConcurrentHashMap.newKeySet()

  @JvmStatic
  fun isPluginInstalled(id: PluginId) = id in installed
}
