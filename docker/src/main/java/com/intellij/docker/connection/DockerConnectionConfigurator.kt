/*
 * Declares what each kind of Docker connection supplies: builders for its docker and Compose
 * executors, the process creator behind them, its settings editor, its container management tool,
 * and the agent configuration used to reach the engine. The two default creator functions hand
 * every command their executors start to cliProcessCreator, together with the server's
 * configuration, rather than creating the process from the command line directly.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerBinaryPathsProvider
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.cli.CliExecutor
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.options.SettingsEditor

/**
 * Connects to Docker servers of one kind, and contributes their settings editor.
 */
interface DockerConnectionConfigurator {
  val id: String
  val label: String
  val dockerCliCreator: suspend (DockerCloudConfiguration) -> DockerCli
  val dockerComposeCliCreator: suspend (DockerCloudConfiguration) -> CliExecutor
  /**
   * Starts a command line on behalf of the given server. The default CLI creators route all their
   * processes through this.
   */
  val cliProcessCreator: suspend (DockerCloudConfiguration, GeneralCommandLine) -> Process

  suspend fun createEditors(context: ConfiguratorContext): ContributedEditors?
  fun isEditorModified(editor: SettingsEditor<DockerCloudConfiguration>, baseline: DockerCloudConfiguration): Boolean
  /**
   * Returns how the agent reaches the engine, such as through sockets from a factory.
   */
  suspend fun configureConnection(config: DockerCloudConfiguration): DockerAgentConfig
  fun getContainerManagementTool(config: DockerCloudConfiguration): ContainerManagementTool?

  /** The local docker CLI, its processes started by [cliProcessCreator]. */
  fun dockerCliCreatorFunction(): suspend (DockerCloudConfiguration) -> DockerCli = { config ->
    DockerCli(DockerBinaryPathsProvider.getInstanceAsync().getLocalDockerPath() ?: "docker") { cliProcessCreator(config, it) }
  }

  /** Docker Compose, its processes started by [cliProcessCreator]. */
  fun dockerComposeCliCreatorFunction(): suspend (DockerCloudConfiguration) -> CliExecutor = { config ->
    CliExecutor("docker-compose") { cliProcessCreator(config, it) }
  }

  /**
   * Passed to createEditors. It carries the server's container management tool, which may be null.
   */
  class ConfiguratorContext(val containerManagementTool: ContainerManagementTool?)

  class ContributedEditors(val editor: ContributedEditor)

  abstract class ContributedEditor : SettingsEditor<DockerCloudConfiguration>()
}
