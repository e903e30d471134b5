// Stand-in for the host: application-wide values, kept in memory.
package com.intellij.ide.util

import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent {
  private val values = ConcurrentHashMap<String, String>()

  fun getBoolean(name: String) = values[name].toBoolean()

  fun setValue(name: String, value: Boolean) {
    values[name] = value.toString()
  }

  companion object {
    @JvmStatic
    fun getInstance(): PropertiesComponent = service()
  }
}
