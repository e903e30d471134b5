// Stand-in for the host's logger: writes to standard error.
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
  fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)
  fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)
  private fun log(level: String, message: String, t: Throwable?) = System.err.println("$level [$name] $message${t?.let { ": $it" } ?: ""}")

  companion object {
    @JvmStatic
    fun getInstance(type: Class<*>) = Logger(type.name)
  }
}

inline fun <reified T : Any> logger() = Logger.getInstance(T::class.java)
