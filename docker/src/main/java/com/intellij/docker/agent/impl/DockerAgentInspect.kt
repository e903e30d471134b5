package com.intellij.docker.agent.impl

import com.github.dockerjava.api.exception.NotFoundException
import com.intellij.docker.agent.ContainerInfo
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import java.io.IOException

/** Whether the container runs, then one `label=value` line per label. */
private const val INSPECT_FORMAT = "{{.State.Running}}{{range \$k, \$v := .Config.Labels}}\n{{\$k}}={{\$v}}{{end}}"

/** The container's current state. */
suspend fun DockerAgentContainer.inspect(): ContainerInfo = agent.inspect(containerId)

/** The container's current state; docker-java's NotFoundException when there is no such container. */
suspend fun DockerAgent.inspect(containerId: String): ContainerInfo {
  val lines = try {
    // trim drops the trailing newline, so the last label does not produce an empty line.
    cli.run("inspect", "--format", INSPECT_FORMAT, containerId).trim().lines()
  }
  catch (e: IOException) {
    // Any other IOException is rethrown unchanged.
    throw if (e.message.orEmpty().startsWith("Error: No such object")) NotFoundException(e.message) else e
  }
  // Output "true\nenv=dev\na=b=c" gives isRunning true with labels env=dev and a="b=c", since only
  // the first '=' splits.
  return ContainerInfo(lines[0] == "true", lines.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') })
}
