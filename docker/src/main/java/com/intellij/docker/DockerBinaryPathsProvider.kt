/*
 * Finds the docker executable and caches the lookup: a single service-wide lazy path for local
 * connections, and a separate lazy path per configuration, kept in that configuration's cache, for
 * other connections. `init` must run before `getLocalDockerPath`, and `getInstanceAsync`
 * guarantees this. `computeDockerPath` is a separate synchronous lookup that does not use these
 * caches.
 */
package com.intellij.docker

import com.intellij.docker.cli.CliExecutor
import com.intellij.docker.utils.tryFindExePath
import com.intellij.docker.utils.tryToFindInPath
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import com.intellij.platform.ijent.defaultCoroutineDispatchingContext
import com.intellij.util.SuspendingLazy
import com.intellij.util.suspendingLazy
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
@Service
class DockerBinaryPathsProvider private constructor(private val scope: CoroutineScope) {
  /**
   * Stays null until `init` runs, so calling `getLocalDockerPath` earlier throws
   * IllegalStateException.
   */
  private var dockerPath: SuspendingLazy<String?>? = null

  fun init() {
    // The lock makes concurrent `init` calls create only one lazy lookup, and later calls do
    // nothing.
    synchronized(this) {
      if (dockerPath == null) {
        dockerPath = suspendingLazy(scope, defaultCoroutineDispatchingContext()) {
          // Nothing runs here; the search starts in `scope` the first time a caller awaits the
          // value.
          tryFindExePath("docker", false) { command ->
            CliExecutor(command)
          }
        }
      }
    }
  }

  suspend fun getLocalDockerPath(): String? {
    return checkNotNull(dockerPath) { "Docker path not initialized" }.getValue()
  }

  suspend fun getDockerPathWithAutodetection(configuration: DockerCloudConfiguration): String? {
    // Local connections share the single service-wide path instead of a per-configuration one.
    return if (DockerCloudConfiguration.hasLocalConnectionConfig(configuration)) {
      getLocalDockerPath()
    }
    else {
      // The detected path is cached in the configuration's user data
      val remoteDockerPath = configuration.cache.getUserData(KEY)
                             ?: configuration.cache.putUserDataIfAbsent(KEY,
                                                                        suspendingLazy(scope, defaultCoroutineDispatchingContext()) {
                                                                          dockerPathAutodetection(configuration)
                                                                        })
      // `putUserDataIfAbsent` returns whichever lazy ended up stored, so callers racing on one
      // configuration await the same search.
      remoteDockerPath.getValue()
    }
  }

  companion object {
    private const val DEFAULT_DOCKER_EXECUTABLE_ON_MAC_OS_X = "/usr/local/bin/docker"

    /**
     * Keys the per-configuration lazy lookup in `configuration.cache`.
     */
    private val KEY = Key<SuspendingLazy<String?>>("com.intellij.docker.DockerBinaryPathsProvider.remote.path")

    @JvmStatic
    fun computeDockerPath(): String {
      // On macOS the fixed path is returned without checking that the file exists; elsewhere the
      // platform-specific name is looked up in PATH.
      return if (SystemInfo.isMac) {
        DEFAULT_DOCKER_EXECUTABLE_ON_MAC_OS_X
      }
      else tryToFindInPath(
        if (SystemInfo.isWindows) "docker.exe" else "docker"
      )
    }

    suspend fun getInstanceAsync(): DockerBinaryPathsProvider {
      val serviceAsync =
        (ApplicationManager.getApplication() as ComponentManagerEx).getServiceAsync(DockerBinaryPathsProvider::class.java)
      // `init` is idempotent, so running it on every lookup is harmless.
      serviceAsync.init()
      return serviceAsync
    }
  }
}

/**
 * The search for a remote configuration's docker tries the bare name and the usual unix folders, not the local PATH.
 */
@Suppress("UNUSED_PARAMETER")
private suspend fun dockerPathAutodetection(configuration: DockerCloudConfiguration): String? =
  tryFindExePath("docker", true) { command -> CliExecutor(command) }
