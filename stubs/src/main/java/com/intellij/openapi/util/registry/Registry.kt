// Stand-in for the host's registry: a key is set as a system property.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic
  fun `is`(key: String): Boolean = java.lang.Boolean.getBoolean(key)
}
