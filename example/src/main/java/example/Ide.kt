/*
 * Runs a console driver for the plugin. Each line from standard input is split into words and
 * dispatched by Ide.run. After each command that completes, show prints only the banner and
 * notification lines that changed since they were last printed. The Ide keeps state between
 * commands. connect fills connection, which docker needs and docker-path uses. openDevcontainer
 * sets devcontainer, which close reports on. check fills fixes, whose labels click can use. So
 * connect must come before docker, and check before clicking a fix.
 */
package example

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.docker.DockerBinaryPathsProvider
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.impl.inspect
import com.intellij.docker.composeFile.DockerComposeOverrideService
import com.intellij.docker.composeFile.model.ComposeStrictStringType
import com.intellij.docker.connection.DockerConnectionConfigurator.ConfiguratorContext
import com.intellij.docker.ijent.DockerDevcontainerEelDescriptor
import com.intellij.docker.ijent.DockerDevcontainerEelMachine
import com.intellij.docker.ijent.DockerEelPathFormat
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.ssh.DockerSshConnectionConfigurator
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ToolWindow
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.file.exclude.OverrideFileTypeManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.eel.provider.EelEnvironmentInitializer
import com.intellij.platform.eel.provider.eelMachines
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.ssh.ui.unified.SshConfigComboBox
import com.intellij.ui.EditorNotifications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.jetbrains.yaml.YAMLFileType
import org.jetbrains.yaml.psi.YAMLScalar
import java.nio.file.Files
import java.nio.file.Path

/**
 * Printed for an unknown command and for a command missing arguments.
 */
private const val USAGE = "usage: open FILE | click LABEL | override FILE TYPE|- | rename FILE NAME | move FILE DIR | delete FILE | check FILE | " +
                          "action ID [TOOLWINDOW] | ssh ID | connect SSH_ID [docker|podman] | docker ARGS... | docker-path | devcontainer ID [ENDPOINT] | close"

/**
 * The IDE stand-in: the host loads the plug-in from plugin.xml, opens the project folder given as the argument, and takes
 * the user's actions as lines on standard input, printing what the IDE would show.
 */
fun main(args: Array<String>) = runBlocking {
  val ide = Ide(Path.of(args[0]).toAbsolutePath())
  // The sequence ends when readlnOrNull returns null at the end of input.
  for (line in generateSequence(::readlnOrNull)) {
    try {
      // Splits on single spaces, so "open  a" gives the words ["open", "", "a"].
      ide.run(line.trim().split(' '))
    }
    catch (_: IndexOutOfBoundsException) {
      println(USAGE)
    }
    catch (e: Exception) {
      // Any other failure is printed and the loop goes on to the next line.
      println("error: ${e.message}")
    }
  }
}

private class Ide(private val base: Path) {
  private val app = ApplicationManager.getApplication()
  private val scope = CoroutineScope(SupervisorJob())
  private val projects = ProjectManager.getInstance()
  private val project = projects.openProject(base)
  private val editors = EditorNotifications.getInstance(project)
  private val configurator = DockerSshConnectionConfigurator(scope)
  /**
   * Null until a connect succeeds. Each later connect replaces it.
   */
  private var connection: Pair<DockerCloudConfiguration, DockerAgentConfig.WithConnectionViaSocket>? = null
  private var devcontainer: DockerDevcontainerEelMachine? = null
  /**
   * Maps fix labels to their actions. check refills it, and click removes an entry when it runs
   * it.
   */
  private val fixes = mutableMapOf<String, () -> Unit>()
  /**
   * Holds the last line printed for each file or notification, so unchanged lines are not printed
   * again.
   */
  private val shown = mutableMapOf<Any, String>()

  /**
   * Names resolve against the project folder. A missing file ends the command with "error: no file
   * NAME".
   */
  private fun file(name: String) = VirtualFileManager.getInstance().findFileByNioPath(base.resolve(name)) ?: error("no file $name")
  private fun name(file: VirtualFile) = base.relativize(file.toNioPath())
  private fun kept(file: VirtualFile) = println("${name(file)}: ${if (DockerComposeOverrideService.getInstance().isKept(file)) "kept" else "not kept"}")

  suspend fun run(words: List<String>) {
    // The words from the third on, joined again so that a file type name can contain spaces.
    val rest = words.drop(2).joinToString(" ")
    when (words[0]) {
      "open" -> editors.openFile(file(words[1]))
      "click" -> click(words.drop(1).joinToString(" "))
      "override" -> file(words[1]).let { file ->
        val types = app.extensions<FileType>("fileType") + YAMLFileType.YML
        // "-" removes the override instead of setting a type. An unknown type name fails and lists
        // the known names.
        if (rest == "-") OverrideFileTypeManager.getInstance().removeFile(file)
        else OverrideFileTypeManager.getInstance().addFile(file, types.find { it.getName() == rest } ?: error("file types: ${types.map { it.getName() }}"))
        // Refreshes the banners so they reflect the new file type before show runs.
        editors.updateNotifications(file)
        println("${words[1]}: file type ${file.fileType.getName()}")
      }
      "rename" -> file(words[1]).run { rename(null, words[2]); kept(this) }
      "move" -> file(words[1]).run { move(null, file(words[2])); kept(this) }
      "delete" -> file(words[1]).run { delete(null); editors.banners.remove(this); kept(this) }
      "check" -> check(file(words[1]))
      "action" -> {
        // Pairs the registration elements with the action instances by position. An id that
        // matches none makes first throw, and the loop reports the error.
        val action = app.registrations("action").zip(app.extensions<AnAction>("action")).first { it.first.getAttribute("id") == words[1] }.second
        val event = AnActionEvent(project, *listOfNotNull(words.getOrNull(2)?.let { PlatformDataKeys.TOOL_WINDOW to ToolWindow(it) }).toTypedArray())
        action.update(event)
        // The action is performed only if update left it enabled and visible.
        if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
        println("${words[1]}: ${if (event.presentation.isEnabledAndVisible) "shown, performed" else "hidden"}")
      }
      "ssh" -> SshConfigManager.getInstance(null).configs += SshConfig(words[1]).also { println("SSH configuration ${it.id}: this machine") }
      "connect" -> connect(words[1], words.getOrNull(2))
      "docker" -> docker(words.drop(1))
      "docker-path" -> {
        println("local docker: ${DockerBinaryPathsProvider.getInstanceAsync().getLocalDockerPath()} (computed: ${DockerBinaryPathsProvider.computeDockerPath()})")
        // Printed only once a connection exists.
        connection?.let { println("connection's docker: ${DockerBinaryPathsProvider.getInstanceAsync().getDockerPathWithAutodetection(it.first)}") }
      }
      "devcontainer" -> openDevcontainer(words[1], words.getOrNull(2))
      "close" -> close()
      else -> println(USAGE)
    }
    // This is not reached when the command throws, so the changes from a failed command appear
    // after the next command that completes.
    show()
  }

  /** Prints the banners of the open files and the notifications shown, where they changed. */
  private fun show() {
    for ((file, banners) in editors.banners) {
      // A file whose banner list is empty prints "no banner". Each banner shows its text followed
      // by its labels in brackets.
      print(file, "${name(file)}: " + banners.joinToString { b -> "banner \"${b.text}\" " + b.labels.keys.joinToString(" ") { "[$it]" } }.ifEmpty { "no banner" })
    }
    for (notification in NotificationGroupManager.getInstance().shown) {
      print(notification, "notification (${notification.groupId}): ${notification.content} " + notification.actions.joinToString(" ") { "[${it.text}]" })
    }
  }

  private fun print(key: Any, line: String) {
    // put returns the previous line, so a line is printed when its key is new or its text has
    // changed. The same text twice prints once.
    if (shown.put(key, line) != line) println(line)
  }

  private fun click(label: String) {
    // Searches banner labels first, then the actions of notifications shown, then fixes from the
    // last check. The first match runs and nothing further is tried.
    editors.banners.values.flatten().firstNotNullOfOrNull { it.labels[label] }?.invoke()
    ?: NotificationGroupManager.getInstance().shown.firstNotNullOfOrNull { n -> n.actions.find { it.text == label }?.let { { it.actionPerformed(AnActionEvent(project), n) } } }?.invoke()
    ?: fixes.remove(label)?.invoke()
    ?: println("nothing to click: $label")
  }

  /** The strict-string check on the file's scalar values; each problem's quick fix can be clicked. */
  private fun check(file: VirtualFile) {
    val holder = ProblemsHolder()
    // Validates every YAML scalar in the file. The !! fails if the file has no PSI.
    PsiTreeUtil.collectElementsOfType(PsiManager.getInstance(project).findFile(file)!!, YAMLScalar::class.java).forEach { ComposeStrictStringType().validateScalarValue(it, holder) }
    // Labels from an earlier check stop being clickable.
    fixes.clear()
    holder.results.forEachIndexed { i, problem ->
      val fix = problem.fixes.single()
      // The label is the fix text plus the problem's 1-based position: fix text T on the second
      // problem gives "T 2". Applying the fix prints the file's new text.
      fixes["${fix.getText()} ${i + 1}"] = { fix.applyFix(project); print(Files.readString(file.toNioPath())) }
      println("${name(file)}: ${problem.psiElement.text}: ${problem.descriptionTemplate} [${fix.getText()} ${i + 1}]")
    }
    if (holder.results.isEmpty()) println("${name(file)}: no problems")
  }

  /** Sets up a Docker server over SSH as the Docker settings would, and adds it to the servers. */
  private suspend fun connect(sshId: String, tool: String?) {
    // An unknown tool id passes a null tool. The !! fails when the configurator gives no editors.
    val editor = configurator.createEditors(ConfiguratorContext(tool?.let { ContainerManagementTool.findByIdOrNull(it) }))!!.editor
    (editor.createEditor() as SshConfigComboBox).select(SshConfigManager.getInstance(null).findConfigById(sshId) ?: error("no SSH configuration $sshId"))
    // The configuration is filled the way the settings editor's apply would fill it.
    val config = DockerCloudConfiguration().also(editor::applyEditorTo)
    connection = config to configurator.configureConnection(config) as DockerAgentConfig.WithConnectionViaSocket
    // Each connect adds another server named by the SSH id.
    RemoteServersManager.getInstance().servers += RemoteServer(sshId, config)
    println("server $sshId: docker ${config.dockerExePath}, ${configurator.getContainerManagementTool(config)?.id}")
  }

  private suspend fun docker(args: List<String>) {
    val (config, agentConfig) = connection ?: error("connect first")
    // Runs the arguments through the CLI, then sends the same arguments as one line to the
    // connection's socket, so the two outputs can be compared.
    println("cli: " + configurator.dockerCliCreator(config).run(*args.toTypedArray()).trim())
    agentConfig.socketFactory().use { socket ->
      socket.getOutputStream().run { write((args.joinToString(" ") + "\n").toByteArray()); flush() }
      // Multi-line socket output is joined with " | " onto one line.
      println("socket: " + socket.getInputStream().reader().readText().trim().replace("\n", " | "))
    }
  }

  /** Opens the devcontainer's folder as the IDE does: its machine is set up, then the project opens there. */
  private suspend fun openDevcontainer(id: String, endpoint: String?) {
    // The machine's root path is "/docker-" followed by the container id.
    val descriptor = DockerDevcontainerEelDescriptor(DockerEelPathFormat.ContainerIdentifier(id), endpoint, "/docker-$id")
    val machine = DockerDevcontainerEelMachine(ParentOfIjentScopes(scope), descriptor)
    // The machine is registered before the initializers are asked. The project opens only after
    // one initializer accepts the root path, and if none does the command fails.
    eelMachines[descriptor] = machine
    app.extensions<EelEnvironmentInitializer>("eelEnvironmentInitializer").firstNotNullOfOrNull { it.tryInitialize(descriptor.rootPathString) }
    ?: error("no machine for ${descriptor.rootPathString}")
    projects.openProject(descriptor.rootPath)
    devcontainer = machine
    // The cast throws ClassCastException if the machine's API is not IjentPosixApi.
    val user = (machine.toEelApi(descriptor) as IjentPosixApi).userInfo
    println("devcontainer $id: ${state(machine)}, IDE user uid=${user.uid} gid=${user.gid}")
  }

  /**
   * Inspects the container afresh on each call.
   */
  private suspend fun state(machine: DockerDevcontainerEelMachine) = if (machine.computeContainer().inspect().isRunning) "running" else "stopped"

  /** Closes the project opened last. */
  private suspend fun close() {
    // last throws when no project is open. The most recent project may be the devcontainer's,
    // since openDevcontainer opens one too.
    val last = projects.openProjects.last()
    projects.closeProject(last)
    println("closed ${last.basePath}")
    // The container state is printed only when the closed project is the devcontainer's root.
    devcontainer?.takeIf { last.basePath == it.getDescriptor().rootPathString }?.let { println("devcontainer ${it.getDescriptor().containerIdentifier.containerId}: ${state(it)}") }
  }
}
