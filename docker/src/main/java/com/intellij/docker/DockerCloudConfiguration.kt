package com.intellij.docker

import com.intellij.openapi.util.UserDataHolderBase

/**
 * A Docker server's settings: what a connection configurator contributed, and the binary paths.
 */
class DockerCloudConfiguration {
  /**
   * Null and empty both count as a local connection.
   */
  var contributedData: MutableMap<String, String>? = null
  /**
   * Only an explicit false turns detection off. Null counts as on.
   */
  var autoDetectExePaths: Boolean? = null
  var dockerExePath: String? = null

  /** Values found at run time, such as the detected docker path and the server's agent. */
  val cache = UserDataHolderBase()

  companion object {
    /** Local means that no connection configurator contributed data. */
    @JvmStatic
    fun hasLocalConnectionConfig(configuration: DockerCloudConfiguration): Boolean = configuration.contributedData.isNullOrEmpty()
  }
}

/**
 * Unless autodetection is off, sets dockerExePath to the detected docker when one is found.
 */
suspend fun DockerCloudConfiguration.updateBinaryPaths() {
  if (autoDetectExePaths == false) return
  // A null detection result keeps the existing dockerExePath.
  DockerBinaryPathsProvider.getInstanceAsync().getDockerPathWithAutodetection(this)?.let { dockerExePath = it }
}
