/*
 * Supplies the container lookup and checks that the DockerEelMachine base calls for, for a machine
 * bound to one devcontainer id. A container is resolved by inspecting that id through the agent
 * cached in the server configuration. It is accepted only when it carries the devcontainer label.
 * An absent container yields null rather than an error. The same label check guards session
 * creation and container setup, so a container with the right id but without the label is not
 * used.
 */
package com.intellij.docker.ijent

import com.github.dockerjava.api.exception.NotFoundException
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.getAgent
import com.intellij.docker.agent.impl.inspect
import com.intellij.docker.i18n.DockerBundle
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelUnavailableException
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.remoteServer.configuration.RemoteServer

/**
 * The eel machine of a devcontainer: it finds the container by id and runs IJent in it.
 */
class DockerDevcontainerEelMachine(scope: ParentOfIjentScopes, internal val descriptor: DockerEelDescriptor) : DockerEelMachine(scope) {
  /**
   * Read from the descriptor on each access, so it always matches getDescriptor().
   */
  private val containerId get() = descriptor.containerIdentifier.containerId

  override fun getDescriptor(): DockerEelDescriptor = descriptor

  override suspend fun resolveContainer(server: RemoteServer<DockerCloudConfiguration>): DockerAgentContainer? {
    val agent = server.configuration.getAgent()
    val container = try {
      DockerAgentContainer(containerId, agent, agent.inspect(containerId))
    }
    catch (_: NotFoundException) {
      // Null marks the container as absent. Other inspect failures propagate to the caller.
      return null
    }
    // A container with this id that lacks the devcontainer.local_folder label counts as absent.
    return container.takeIf { Devcontainer.asDevcontainer(it) != null }
  }

  /**
   * Throws IllegalStateException when the container's inspected labels lack the devcontainer
   * label.
   */
  override suspend fun createIjentSession(container: DockerAgentContainer, scope: ParentOfIjentScopes): IjentSession.Posix =
    checkNotNull(Devcontainer.asDevcontainer(container)) { "${container.containerId} is not a devcontainer" }.createIjentSession(scope)

  override fun checkDescriptor(descriptor: EelDescriptor) {
    require(descriptor is DockerEelDescriptor) { "$descriptor is not a Docker descriptor" }
  }

  override fun checkContainerForSetup(container: DockerAgentContainer) {
    // Both the id and the label must match, otherwise IllegalArgumentException is thrown.
    require(container.containerId == containerId && Devcontainer.asDevcontainer(container) != null) { "${container.containerId} is not the devcontainer $containerId" }
  }

  override fun getUnavailableException() = EelUnavailableException(DockerBundle.message("docker.container.not.found", containerId))
}
