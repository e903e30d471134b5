// Stand-in for the host's command line: an executable, its parameters and extra environment variables.
package com.intellij.execution.configurations

class GeneralCommandLine(command: List<String>) {
  var exePath: String = command.first()
  val parametersList: List<String> = command.drop(1)
  val environment = mutableMapOf<String, String>()
  /**
   * Joined without quoting, unlike the platform.
   */
  val commandLineString: String get() = (listOf(exePath) + parametersList).joinToString(" ")

  fun withEnvironment(environment: Map<String, String>) = apply { this.environment += environment }

  fun createProcess(): Process = ProcessBuilder(listOf(exePath) + parametersList).apply { environment() += this@GeneralCommandLine.environment }.start()
}
