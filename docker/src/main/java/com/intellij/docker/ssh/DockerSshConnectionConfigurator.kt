/*
 * Connects a Docker or Podman client to a daemon on a remote machine reached through a saved SSH
 * configuration. The private editor writes the SSH config id and the chosen tool id into the
 * configuration's contributedData, and findSshConfig reads that id back for both CLI launching and
 * the agent connection. configureConnection waits for the SSH link and then hands the agent a
 * socket backed by a remote dial-stdio process. CLI commands either run locally against a
 * forwarded socket or run directly on the remote host.
 */
package com.intellij.docker.ssh

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.client.ProcessBasedDummySocket
import com.intellij.docker.agent.createEnvVars
import com.intellij.docker.agent.startDockerSocketForwarder
import com.intellij.docker.cli.CliExecutor
import com.intellij.docker.connection.DockerConnectionConfigurator
import com.intellij.docker.connection.DockerConnectionConfigurator.ConfiguratorContext
import com.intellij.docker.connection.DockerConnectionConfigurator.ContributedEditor
import com.intellij.docker.connection.DockerConnectionConfigurator.ContributedEditors
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.settings.dockerTool
import com.intellij.docker.settings.podmanTool
import com.intellij.docker.updateBinaryPaths
import com.intellij.docker.utils.asyncOnExit
import com.intellij.docker.utils.logNonZeroExitCode
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.SettingsEditor
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.ssh.ui.unified.SshConfigComboBox
import com.intellij.ssh.ui.unified.SshConfigVisibility
import com.intellij.util.PathUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DockerSshConnectionConfigurator(
  private val scope: CoroutineScope,
) : DockerConnectionConfigurator {
  override val id: String = "DockerSshConnectionConfigurator"
  override val label: String
    get() = DockerBundle.message("DockerSshConnectionConfigurator.label")

  override val dockerCliCreator: suspend (DockerCloudConfiguration) -> DockerCli
    get() = dockerCliCreatorFunction()
  override val dockerComposeCliCreator: suspend (DockerCloudConfiguration) -> CliExecutor
    get() = dockerComposeCliCreatorFunction()
  /**
   * Docker commands other than login or logout run locally, with environment variables pointing at
   * a local socket forwarder; every other command, including any whose path lacks "docker", runs
   * on the remote host.
   */
  override val cliProcessCreator: suspend (DockerCloudConfiguration, GeneralCommandLine) -> Process
    get() = { config, commandLine ->
      val sshConfig = findSshConfig(config)
      if (!commandLine.isDockerAuth() && commandLine.exePath.contains("docker")) {
        // The forwarder serves connections by starting processes over SSH, and the returned
        // closeable must be closed exactly once, either on process exit or on launch failure.
        val (ci, closeable) = startDockerSocketForwarder(scope) { sshConfig.startProcess(GeneralCommandLine(it)) }
        runCatching {
          commandLine
            .withEnvironment(ci.createEnvVars())
            .createProcess().also { process ->
              // close the socket forwarder once the process exits
              process.asyncOnExit(scope, commandLine.commandLineString) { closeable.close() }
            }
        }.onFailure {
          // When createProcess throws, no exit hook was registered, so the forwarder is closed
          // here; getOrThrow then rethrows the original failure.
          closeable.close()
        }.getOrThrow()
      }
      else {
        // For example, "/usr/local/bin/docker" or "docker.exe" becomes "docker", so the remote
        // host resolves the binary itself.
        commandLine.exePath = PathUtil.getFileName(commandLine.exePath.removeSuffix(".exe"))
        commandLine.environment.clear() // let the server side define the environment vars
        sshConfig.startProcess(commandLine)
      }
    }

  @Suppress("HardCodedStringLiteral")
  override suspend fun createEditors(context: ConfiguratorContext): ContributedEditors? {
    // A null tool means no restriction; any tool other than Docker or Podman gets no editor from
    // this configurator.
    if (context.containerManagementTool != null && context.containerManagementTool !in setOf(dockerTool, podmanTool)) {
      return null
    }
    return ContributedEditors(MyEditor(context.containerManagementTool))
  }

  override fun isEditorModified(editor: SettingsEditor<DockerCloudConfiguration>, baseline: DockerCloudConfiguration): Boolean {
    // An editor this class did not create is always reported as modified.
    val editorImpl = editor as? MyEditor ?: return true
    return editorImpl.isModified(baseline)
  }

  @Suppress("HardCodedStringLiteral")
  override suspend fun configureConnection(config: DockerCloudConfiguration): DockerAgentConfig {
    val sshConfig = findSshConfig(config)
    // waitForConnected blocks, so it runs on the IO dispatcher rather than the caller's context.
    withContext(Dispatchers.IO) {
      sshConfig.waitForConnected()
    }
    val connectionBuilder = sshConfig.toConnectionBuilder()
    // Called before the socket lambda below reads config.dockerExePath.
    config.updateBinaryPaths()
    return DockerAgentConfig.WithConnectionViaSocket {
      // Each socket opening runs "<dockerExePath> system dial-stdio" remotely, whose stdin and
      // stdout carry the daemon traffic; a non-zero exit is only logged.
      ProcessBasedDummySocket {
        val command = """${config.dockerExePath} system dial-stdio"""
        connectionBuilder
          .execBuilder(command)
          .execute()
          .logNonZeroExitCode(scope, command, LOG)
      }
    }
  }

  override fun getContainerManagementTool(config: DockerCloudConfiguration): ContainerManagementTool? {
    // An explicit id wins, and an unknown id falls back to Docker; otherwise auto-detection being
    // null or true gives Docker, and only an explicit path decides, e.g. "/usr/bin/podman" gives
    // Podman.
    val explicitContainerManagementToolId = config.contributedData?.get("ContainerManagementTool")
    if (explicitContainerManagementToolId != null) {
      return ContainerManagementTool.findByIdOrNull(explicitContainerManagementToolId) ?: dockerTool
    }
    if (config.autoDetectExePaths != false) return dockerTool
    val dockerExePath = config.dockerExePath ?: return dockerTool
    return when {
      dockerExePath.contains("podman") -> podmanTool
      else -> dockerTool
    }
  }

  /**
   * The tool passed at creation is written back into the model on every apply.
   */
  private class MyEditor(private val containerManagementTool: ContainerManagementTool?) : ContributedEditor() {
    private val sshConfigComboBox = SshConfigComboBox(null, this, SshConfigVisibility.App).apply {
      reload()
    }

    override fun createEditor(): SshConfigComboBox = sshConfigComboBox

    fun isModified(config: DockerCloudConfiguration): Boolean {
      val data = config.contributedData ?: mapOf()
      // A missing stored id and an empty selection are both null, so that pair counts as
      // unmodified.
      return data["DockerSshConnectionConfigurator.SshConfigId"] != sshConfigComboBox.selectedPresentableId?.id
    }

    override fun resetEditorFrom(model: DockerCloudConfiguration) {
      val contributedData = model.contributedData ?: mapOf()
      val sshConfig = SshConfigManager.getInstance(null).findConfigById(contributedData["DockerSshConnectionConfigurator.SshConfigId"])
      sshConfigComboBox.select(sshConfig)
    }

    override fun applyEditorTo(model: DockerCloudConfiguration) {
      val sshConfigId = sshConfigComboBox.selectedPresentableId?.id

      @Suppress("HardCodedStringLiteral")
      val contributedData: MutableMap<String, String> = model.contributedData ?: LinkedHashMap<String, String>().also {
        model.contributedData = it
      }
      if (sshConfigId == null) {
        contributedData.remove("DockerSshConnectionConfigurator.SshConfigId")
      }
      else {
        contributedData["DockerSshConnectionConfigurator.SshConfigId"] = sshConfigId
      }
      // Removing the key makes getContainerManagementTool fall back to path-based detection.
      if (containerManagementTool == null) {
        contributedData.remove("ContainerManagementTool")
      }
      else {
        contributedData["ContainerManagementTool"] = containerManagementTool.id
      }
    }
  }

  private fun findSshConfig(config: DockerCloudConfiguration): SshConfig {
    // A missing id fails with IllegalStateException, while an id with no matching config fails
    // with IllegalArgumentException below.
    val sshConfigId = config.contributedData?.get("DockerSshConnectionConfigurator.SshConfigId") ?: error("SSH machine required")
    val sshConfigManager = SshConfigManager.getInstance(null)
    return sshConfigManager.findConfigById(sshConfigId) ?: throw IllegalArgumentException("Failed to find SSH config with id '${sshConfigId}'")
  }

  companion object {
    private val LOG: Logger = Logger.getInstance(DockerSshConnectionConfigurator::class.java)
  }
}

/**
 * Only the first parameter is checked, so "docker login" matches but "docker --debug login" does
 * not.
 */
private fun GeneralCommandLine.isDockerAuth() = parametersList.firstOrNull() in setOf("login", "logout")
