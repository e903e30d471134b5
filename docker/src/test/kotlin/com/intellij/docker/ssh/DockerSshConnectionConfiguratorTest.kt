/*
 * Tests DockerSshConnectionConfigurator with this machine as the SSH target. Its editors store the
 * chosen SSH configuration id and the tool in contributedData. configureConnection and the CLI
 * creators read that entry back, and getContainerManagementTool picks docker or podman. Every test
 * instance clears the global SSH configuration list and adds "my-ssh", so each test sees only that
 * entry.
 */
package com.intellij.docker.ssh

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.connection.DockerConnectionConfigurator.ConfiguratorContext
import com.intellij.docker.connection.DockerConnectionConfigurator.ContributedEditor
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.settings.dockerTool
import com.intellij.docker.settings.podmanTool
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.ssh.ui.unified.SshConfigComboBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException
import java.net.Socket
import javax.swing.JPanel

class DockerSshConnectionConfiguratorTest {
  /**
   * The SupervisorJob keeps one failed child coroutine from cancelling the others in the
   * configurator's scope.
   */
  private val configurator = DockerSshConnectionConfigurator(CoroutineScope(SupervisorJob()))
  private val ssh = SshConfig("my-ssh").also { SshConfigManager.getInstance(null).configs.apply { clear(); add(it) } }
  /**
   * The contributedData entry under which the editor stores the selected SSH configuration's id.
   */
  private val sshData = "DockerSshConnectionConfigurator.SshConfigId" to "my-ssh"

  /**
   * With no pairs, contributedData is an empty map.
   */
  private fun config(vararg data: Pair<String, String>) = DockerCloudConfiguration().apply { contributedData = mutableMapOf(*data) }

  @Test
  fun `editors for docker, podman or any tool store the chosen SSH configuration and the tool`() = runBlocking<Unit> {
    // A tool other than docker or podman gets no editors. A null tool gets them.
    assertNull(configurator.createEditors(ConfiguratorContext(ContainerManagementTool("lima"))))
    assertNotNull(configurator.createEditors(ConfiguratorContext(null)))
    val editor = configurator.createEditors(ConfiguratorContext(podmanTool))!!.editor
    val comboBox = editor.createEditor() as SshConfigComboBox
    assertEquals(listOf(ssh), comboBox.items)
    val config = DockerCloudConfiguration()
    comboBox.select(ssh)
    // The empty configuration lacks the selection, so the editor counts as modified.
    assertTrue(configurator.isEditorModified(editor, config))
    editor.applyEditorTo(config)
    // Applying writes two entries: the SSH id and the tool id "podman".
    assertEquals(mapOf(sshData, "ContainerManagementTool" to "podman"), config.contributedData)
    assertFalse(configurator.isEditorModified(editor, config))
    comboBox.select(null)
    // Resetting selects the stored configuration again. The check below expects the very same
    // instance, not an equal copy.
    editor.resetEditorFrom(config)
    assertSame(ssh, comboBox.selectedPresentableId)
    comboBox.select(null)
    // Applying with nothing selected drops the SSH entry but keeps the tool entry.
    editor.applyEditorTo(config)
    assertEquals(mapOf("ContainerManagementTool" to "podman"), config.contributedData)
    val other = object : ContributedEditor() {
      override fun createEditor() = JPanel()
      override fun resetEditorFrom(model: DockerCloudConfiguration) {}
      override fun applyEditorTo(model: DockerCloudConfiguration) {}
    }
    // An editor that the configurator did not create is always reported as modified.
    assertTrue(configurator.isEditorModified(other, config))
  }

  @Test
  fun `the stored tool wins, else the docker path tells podman when autodetection is off`() {
    // A stored known tool id wins. An unknown id such as "lima" falls back to docker.
    assertSame(podmanTool, configurator.getContainerManagementTool(config("ContainerManagementTool" to "podman")))
    assertSame(dockerTool, configurator.getContainerManagementTool(config("ContainerManagementTool" to "lima")))
    val byPath = config().apply { dockerExePath = "/usr/bin/podman" }
    // With autodetection on, the path "/usr/bin/podman" is ignored and docker is chosen. With it
    // off, the path decides: "/usr/bin/podman" gives podman and "/usr/bin/docker" gives docker.
    assertSame(dockerTool, configurator.getContainerManagementTool(byPath))
    byPath.autoDetectExePaths = false
    assertSame(podmanTool, configurator.getContainerManagementTool(byPath))
    byPath.dockerExePath = "/usr/bin/docker"
    assertSame(dockerTool, configurator.getContainerManagementTool(byPath))
  }

  @Test
  fun `the connection detects docker and its socket reaches the engine over SSH`() = runBlocking<Unit> {
    val config = config(sshData)
    val agentConfig = configurator.configureConnection(config) as DockerAgentConfig.WithConnectionViaSocket
    // configureConnection writes "docker" into dockerExePath.
    assertEquals("docker", config.dockerExePath)
    agentConfig.socketFactory().use { socket ->
      socket.getOutputStream().run { write("--version\n".toByteArray()); flush() }
      assertTrue(socket.getInputStream().reader().readText().startsWith("Docker version"))
    }
  }

  @Test
  fun `docker commands run here through a forwarded socket, other commands over SSH`() = runBlocking<Unit> {
    val config = config(sshData)
    val docker = GeneralCommandLine(listOf("docker", "--version"))
    assertTrue(configurator.cliProcessCreator(config, docker).inputReader().readText().startsWith("Docker version"))
    // DOCKER_HOST is added to the command line's environment, and the text after its last ':' is
    // read as the forwarded port.
    val port = docker.environment.getValue("DOCKER_HOST").substringAfterLast(':').toInt()
    // Polls every 50 ms until the forwarded port refuses connections, which means the forward has
    // closed. If it is still open after 5 s, withTimeout throws.
    withTimeout(5000) {
      while (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) delay(50)
    }
    val env = GeneralCommandLine(listOf("/usr/bin/env")).withEnvironment(mapOf("LOCAL_ONLY" to "1"))
    // The local-only variable is absent from the output, and exePath becomes the bare name "env".
    // Both show that the command ran over SSH.
    assertFalse("LOCAL_ONLY" in configurator.cliProcessCreator(config, env).inputReader().readText())
    assertEquals("env", env.exePath)
    val login = GeneralCommandLine(listOf("/usr/local/bin/docker", "login"))
    configurator.cliProcessCreator(config, login).waitFor()
    // A docker command given by full path also has its exePath cut to "docker".
    assertEquals("docker", login.exePath)
  }

  @Test
  fun `the CLI and the compose executor run through the connection`() = runBlocking<Unit> {
    val config = config(sshData)
    assertTrue(configurator.dockerCliCreator(config).run("--version").startsWith("Docker version"))
    // The compose executor is expected to fail with an IOException whose message names
    // docker-compose.
    assertTrue("docker-compose" in assertThrows<IOException> { configurator.dockerComposeCliCreator(config).run("version") }.message!!)
  }

  @Test
  fun `an SSH configuration is required and must exist`() = runBlocking<Unit> {
    // A missing SSH id and an id matching no configuration fail with different exception types and
    // messages.
    assertEquals("SSH machine required", assertThrows<IllegalStateException> { configurator.configureConnection(config()) }.message)
    assertTrue("'gone'" in assertThrows<IllegalArgumentException> { configurator.configureConnection(config("DockerSshConnectionConfigurator.SshConfigId" to "gone")) }.message!!)
  }
}
