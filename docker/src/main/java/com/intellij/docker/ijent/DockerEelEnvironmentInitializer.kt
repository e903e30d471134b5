/*
 * Resolves a path string to a Docker-backed Eel machine, makes sure its container is running, then
 * looks up the multi-routing file system backend for that path. It returns null when multi-routing
 * is off, the path is invalid, or the path's descriptor is not Docker.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.util.safeCatching
import com.intellij.execution.eel.MultiRoutingFileSystemUtils
import com.intellij.platform.core.nio.fs.MultiRoutingFileSystemProvider
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.provider.EelEnvironmentInitializer
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.eel.provider.resolveEelMachine
import java.nio.file.FileSystems
import java.nio.file.InvalidPathException
import java.nio.file.Path

class DockerEelEnvironmentInitializer : EelEnvironmentInitializer {
  override suspend fun tryInitialize(path: String): EelMachine? {
    if (!MultiRoutingFileSystemUtils.isMultiRoutingFsEnabled()) return null

    val machine = try {
      val descriptor = Path.of(path).getEelDescriptor() as? DockerEelDescriptor ?: return null
      descriptor.resolveEelMachine() as DockerEelMachine
    }
    catch (_: InvalidPathException) {
      return null
    }

    // The first try uses the container the machine computes. On failure, the container is
    // invalidated and recomputed once, and a second failure propagates.
    safeCatching {
      val container = machine.computeContainer()
      startContainerIfNotRunning(container)
    }.getOrElse {
      // Retry once with a freshly computed container.
      machine.invalidateContainer()
      val container = machine.computeContainer()
      startContainerIfNotRunning(container)
    }

    (FileSystems.getDefault().provider() as MultiRoutingFileSystemProvider).theOnlyFileSystem.getBackend(path)
    return machine
  }
}
