// Stand-in for the host: a plugin's id.
package com.intellij.openapi.extensions

data class PluginId(val idString: String) {
  companion object {
    @JvmStatic
    fun getId(idString: String) = PluginId(idString)
  }
}
