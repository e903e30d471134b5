// Stand-in for the host's SSH configurations: the remote host is this machine.
package com.intellij.ssh.config.unified

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class SshConfig(val id: String) {
  fun waitForConnected() {}
  fun startProcess(commandLine: GeneralCommandLine): Process = commandLine.createProcess()
  fun toConnectionBuilder() = ConnectionBuilder()
}

class ConnectionBuilder {
  fun execBuilder(command: String) = ExecBuilder(command)
}

class ExecBuilder(private val command: String) {
  fun execute(): Process = ProcessBuilder("sh", "-c", command).start()
}

class SshConfigManager {
  /** The SSH configurations the user added. */
  val configs = CopyOnWriteArrayList<SshConfig>()

  fun findConfigById(id: String?) = configs.find { it.id == id }

  companion object {
    @JvmStatic
    fun getInstance(project: Project?): SshConfigManager = service()
  }
}
