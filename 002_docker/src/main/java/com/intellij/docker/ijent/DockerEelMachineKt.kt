package com.intellij.docker.ijent

import com.github.dockerjava.api.exception.NotFoundException
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.impl.inspect
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.utils.DockerUtils
import com.intellij.platform.eel.EelUnavailableException
import com.intellij.platform.eel.channels.EelDelicateApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.tcp.TcpIjentDeploymentAndConnectionSpec
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.util.containers.ContainerUtil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import java.util.concurrent.atomic.AtomicInteger

/**
 * Calls [getContainerFromServer] for every server concurrently and returns the first server that gives the container,
 * together with that container. Returns `null` if [servers] is empty.
 *
 * Searches that are still running are cancelled as soon as the result is known.
 */
@VisibleForTesting
internal suspend fun findContainerInAnyServer(
  servers: Set<RemoteServer<DockerCloudConfiguration>>,
  getContainerFromServer: suspend (RemoteServer<DockerCloudConfiguration>) -> DockerAgentContainer?,
): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? = coroutineScope {
  // Without this, no search would ever complete `result` and the await below would hang forever.
  if (servers.isEmpty()) {
    return@coroutineScope null
  }

  // Descending name order only fixes the launch order; the winner is whichever search returns a
  // container first.
  val sortedServers = servers.sortedByDescending { it.name }
  val result = CompletableDeferred<Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>?>()
  val finishedCount = AtomicInteger(0)
  val exceptions = ContainerUtil.createConcurrentList<Throwable>()
  val total = sortedServers.size

  // First server that will give the container will successfully complete `result`,
  // no matter how other servers behave.
  sortedServers.forEach { server ->
    launch {
      try {
        val container = getContainerFromServer(server)
        if (container != null) {
          result.complete(server to container)
          // Returning here skips the counter, so after a success the count never reaches `total`.
          return@launch
        }
      }
      catch (e: Exception) {
        exceptions.add(e)
      }
      // The last finished search decides the outcome if no container was found
      if (finishedCount.incrementAndGet() == total) {
        // Only the first collected exception is rethrown, and only when no server gave a
        // container; the others are dropped.
        val exception = exceptions.firstOrNull()
        if (exception != null) {
          result.completeExceptionally(exception)
        }
        else {
          result.complete(null)
        }
      }
    }
  }

  try {
    result.await()
  }
  finally {
    // Once `result` is known, or the await fails or is cancelled, the searches still running are
    // cancelled so `coroutineScope` does not wait for them.
    coroutineContext.job.children.forEach { it.cancel() }
  }
}

/**
 * Ensures that container is running. If it's not - throws exception.
 */
@Throws(EelUnavailableException::class)
private suspend fun DockerAgentContainer.ensureRunning() {
  // `exception` stays null when the container exists but is stopped; other inspect failures
  // propagate unchanged.
  val exception = try {
    @Suppress("OPT_IN_USAGE_ERROR")
    if (inspect().isRunning) return
    null
  }
  catch (e: NotFoundException) {
    e
  }

  // A missing container and a stopped one both end here; only the missing case carries a cause.
  throw EelUnavailableException(DockerBundle.message("docker.container.not.running", containerId), exception)
}

/**
 * Creates ijent session for this [Devcontainer].
 * Before doing so the function ensures that a container in which an agent will be deployed is running,
 * thus, it may throw [EelUnavailableException] in case it is not.
 */
@EelDelicateApi
@VisibleForTesting
@Throws(EelUnavailableException::class)
suspend fun Devcontainer.createIjentSession(
  scope: ParentOfIjentScopes,
  tcpDeployInfo: TcpIjentDeploymentAndConnectionSpec? = null,
): IjentSession.Posix {
  // The check runs before deployment so a stopped container fails early.
  agentContainer.ensureRunning()
  return DockerIjentDeployingStrategy.create(scope, this, tcpDeployInfo).createIjentSession()
}

/**
 * Creates ijent session for this [DockerAgentContainer].
 * Before doing so the function ensures that a container in which an agent will be deployed is running,
 * thus, it may throw [EelUnavailableException] in case it is not.
 */
@EelDelicateApi
@VisibleForTesting
@Throws(EelUnavailableException::class)
suspend fun DockerAgentContainer.createIjentSession(
  scope: ParentOfIjentScopes,
  tcpDeployInfo: TcpIjentDeploymentAndConnectionSpec? = null,
): IjentSession.Posix {
  ensureRunning()
  return DockerIjentDeployingStrategy.create(scope, this, tcpDeployInfo).createIjentSession()
}

/** The server that the descriptor's endpoint names; null without an endpoint. */
internal fun tryFindDockerServer(descriptor: DockerEelDescriptor): RemoteServer<DockerCloudConfiguration>? =
  descriptor.endpoint?.let { endpoint -> DockerUtils.getDockerServers().find { it.name == endpoint } }

internal suspend fun startContainerIfNotRunning(container: DockerAgentContainer) {
  if (!container.inspect().isRunning) {
    container.agent.cli.run("start", container.containerId)
  }
}
