package com.intellij.docker.agent.cli

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.cli.CliExecutor
import com.intellij.execution.configurations.GeneralCommandLine

/** The docker CLI of an agent or of a connection. */
class DockerCli(exePath: String, processCreator: suspend (GeneralCommandLine) -> Process = { it.createProcess() }) :
  CliExecutor(exePath, processCreator)

/** Starts [command] in the container with `docker exec -i`, as [user] when one is given. */
suspend fun DockerAgentContainer.execUsingCli(command: List<String>, user: String? = null): Process =
  agent.cli.start("exec", "-i", *(if (user == null) emptyArray() else arrayOf("-u", user)), containerId, *command.toTypedArray())
