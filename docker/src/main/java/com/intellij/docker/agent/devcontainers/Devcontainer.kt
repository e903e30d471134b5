package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgentContainer

/** A container that the devcontainer tooling made: it carries the `devcontainer.local_folder` label. */
class Devcontainer private constructor(val agentContainer: DockerAgentContainer) {
  companion object {
    /**
     * Returns null when the container was never inspected (info is null) or when it lacks the
     * label.
     */
    fun asDevcontainer(container: DockerAgentContainer): Devcontainer? =
      if ("devcontainer.local_folder" in container.info?.labels.orEmpty()) Devcontainer(container) else null
  }
}

/** Stops the devcontainer's container. */
suspend fun performShutdownAction(devcontainer: Devcontainer) {
  // A non-zero exit from docker stop surfaces as an IOException from run.
  devcontainer.agentContainer.run { agent.cli.run("stop", containerId) }
}
