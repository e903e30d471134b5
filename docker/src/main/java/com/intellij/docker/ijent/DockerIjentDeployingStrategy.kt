/*
 * Gives IJent deployment a shell inside a container. createShellProcess runs sh there through
 * docker exec -i, so the base strategy talks to the shell over the process's standard streams.
 * Instances come only from the companion's create functions, and the devcontainer variant unwraps
 * to its container.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.cli.execUsingCli
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.platform.ijent.IjentDeployingStrategy
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.tcp.TcpIjentDeploymentAndConnectionSpec

/** Deploys IJent into a container over a shell that `docker exec` starts there. */
class DockerIjentDeployingStrategy private constructor(scope: ParentOfIjentScopes, private val container: DockerAgentContainer) :
  IjentDeployingStrategy(scope) {
  /**
   * -i keeps stdin open, so commands can be written to the shell.
   */
  override suspend fun createShellProcess(): Process = container.execUsingCli(listOf("sh"))

  @Suppress("UNUSED_PARAMETER")
  companion object {
    fun create(scope: ParentOfIjentScopes, devcontainer: Devcontainer, tcpDeployInfo: TcpIjentDeploymentAndConnectionSpec?) =
      create(scope, devcontainer.agentContainer, tcpDeployInfo)

    fun create(scope: ParentOfIjentScopes, container: DockerAgentContainer, tcpDeployInfo: TcpIjentDeploymentAndConnectionSpec?) =
      DockerIjentDeployingStrategy(scope, container)
  }
}
