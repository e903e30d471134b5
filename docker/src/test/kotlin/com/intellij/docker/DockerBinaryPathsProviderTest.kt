/*
 * Checks docker path detection in an environment whose PATH holds a docker under stubs/bin.
 */
package com.intellij.docker

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DockerBinaryPathsProviderTest {
  @Test
  fun `docker is found on PATH locally and by the remote autodetection`() = runBlocking<Unit> {
    val provider = DockerBinaryPathsProvider.getInstanceAsync()
    val local = provider.getLocalDockerPath()!!
    assertTrue(local.endsWith("/stubs/bin/docker"))
    assertEquals(local, DockerBinaryPathsProvider.computeDockerPath())
    // For a default configuration, autodetection returns the same path as the local lookup.
    assertEquals(local, provider.getDockerPathWithAutodetection(DockerCloudConfiguration()))

    val remote = DockerCloudConfiguration().apply {
      contributedData = mutableMapOf("DockerSshConnectionConfigurator.SshConfigId" to "ssh")
      autoDetectExePaths = false
      dockerExePath = "/opt/docker"
    }
    // autoDetectExePaths set to false makes updateBinaryPaths return before detecting, so the path
    // set by hand stays.
    remote.updateBinaryPaths()
    assertEquals("/opt/docker", remote.dockerExePath)
    remote.autoDetectExePaths = null
    // Once autodetection is no longer false, the remote configuration gets the bare name docker.
    remote.updateBinaryPaths()
    assertEquals("docker", remote.dockerExePath)
  }
}
