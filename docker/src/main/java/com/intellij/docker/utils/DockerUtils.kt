package com.intellij.docker.utils

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.cli.CliExecutor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

object DockerUtils {
  /**
   * The cast is unchecked, but the filter keeps only servers whose configuration is a
   * DockerCloudConfiguration, so every element matches the declared type.
   */
  @Suppress("UNCHECKED_CAST")
  @JvmStatic
  fun getDockerServers(): List<RemoteServer<DockerCloudConfiguration>> =
    RemoteServersManager.getInstance().servers.filter { it.configuration is DockerCloudConfiguration } as List<RemoteServer<DockerCloudConfiguration>>

  /**
   * Reuses the first Docker server with a local connection configuration. Otherwise it registers a
   * new one named "Docker" with the manager, so the next call finds that server instead of adding
   * another.
   */
  @JvmStatic
  fun getOrCreateDockerLocalServer(): RemoteServer<DockerCloudConfiguration> =
    getDockerServers().find { DockerCloudConfiguration.hasLocalConnectionConfig(it.configuration) }
    ?: RemoteServer("Docker", DockerCloudConfiguration()).also { RemoteServersManager.getInstance().servers += it }
}

/** The absolute path of [name] on PATH, else [name]. */
fun tryToFindInPath(name: String): String =
  System.getenv("PATH").orEmpty().split(File.pathSeparatorChar).map { Path.of(it, name) }.firstOrNull { Files.isExecutable(it) }?.toString() ?: name

/**
 * The first candidate for [name] that answers `--version`, else null. A [remote] search starts with the bare name, a
 * local one with the file on PATH; both go on with the usual unix folders.
 */
suspend fun tryFindExePath(name: String, remote: Boolean, createExecutor: (String) -> CliExecutor): String? =
  listOf(if (remote) name else tryToFindInPath(name), "/usr/local/bin/$name", "/usr/bin/$name").distinct()
    .firstOrNull { safeCatching { createExecutor(it).run("--version") }.isSuccess }

/** Runs [action] in [scope] once the process has exited. */
fun Process.asyncOnExit(scope: CoroutineScope, name: String, action: suspend () -> Unit) {
  // Cancelling the scope before the process exits drops the action.
  scope.launch(CoroutineName(name)) {
    // Suspends until the process ends without holding a thread.
    onExit().await()
    action()
  }
}

/** Logs the exit code of [command] when it is not zero. */
fun Process.logNonZeroExitCode(scope: CoroutineScope, command: String, log: Logger): Process = also {
  asyncOnExit(scope, command) {
    // exitValue throws while the process is alive; here it runs only after onExit has completed.
    if (exitValue() != 0) log.warn("'$command' exited with ${exitValue()}")
  }
}
