/*
 * Tests Docker eel machines against containers represented as files in the DOCKER_STATE folder.
 * Each file's first line is the status and the remaining lines are labels, here always the
 * devcontainer label. Helpers register remote servers, whose names serve as endpoints, and build
 * machines whose descriptor holds the container id, an optional endpoint and the root path
 * /docker-<id>. The tests cover container resolution and caching, the search across servers, error
 * back-off, IJent sessions, the environment initializer, project close, and the port model.
 */
package com.intellij.docker.ijent

import com.github.dockerjava.api.exception.NotFoundException
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.ContainerInfo
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.utils.DockerUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.eel.EelUnavailableException
import com.intellij.platform.eel.provider.LocalEelDescriptor
import com.intellij.platform.eel.provider.eelMachines
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files
import java.nio.file.Path

class DockerEelMachineTest {
  /**
   * Shared by every machine and agent in a test, and cancelled after each test to stop their
   * coroutines.
   */
  private val scope = CoroutineScope(SupervisorJob())
  /**
   * DOCKER_STATE must be set, because Path.of fails on null.
   */
  private val state = Files.createDirectories(Path.of(System.getenv("DOCKER_STATE")))
  /**
   * Runs docker from PATH. Used by tests that build containers directly.
   */
  private val agent = DockerAgent(scope, DockerCli("docker"))

  /**
   * For example, container("m1") writes "exited" followed by devcontainer.local_folder=/src.
   */
  private fun container(id: String, status: String = "exited") = Files.writeString(state.resolve(id), "$status\ndevcontainer.local_folder=/src\n")
  private fun status(id: String) = Files.readAllLines(state.resolve(id))[0]
  private fun server(name: String, dockerExePath: String? = null) =
    RemoteServer(name, DockerCloudConfiguration().apply { this.dockerExePath = dockerExePath }).also { RemoteServersManager.getInstance().servers += it }
  /**
   * The endpoint defaults to "srv", which matches the server that most tests register.
   */
  private fun machine(id: String, endpoint: String? = "srv") =
    DockerDevcontainerEelMachine(ParentOfIjentScopes(scope), DockerDevcontainerEelDescriptor(DockerEelPathFormat.ContainerIdentifier(id), endpoint, "/docker-$id"))

  private fun noServers() = RemoteServersManager.getInstance().servers.clear()

  @BeforeEach
  fun clean() {
    noServers()
    // Each test starts with no servers and no containers.
    Files.list(state).use { it.forEach(Files::delete) }
  }

  @AfterEach
  fun cancel() = scope.cancel()

  @Test
  fun `the machine resolves its container through the endpoint's server and keeps it`() = runBlocking<Unit> {
    container("m1")
    server("srv")
    val machine = machine("m1")
    val container = machine.computeContainer()
    assertEquals("m1", container.containerId)
    // The second call returns the same container object.
    assertSame(container, machine.computeContainer())
    // An endpoint that names no registered server leaves the machine unavailable.
    assertThrows<EelUnavailableException> { machine("m1", "other").computeContainer() }
  }

  @Test
  fun `without an endpoint the machine searches every server, else the local one`() = runBlocking<Unit> {
    container("m2")
    // Afterwards exactly one server exists, and it is named Docker.
    assertEquals("m2", machine("m2", null).computeContainer().containerId)
    assertEquals(listOf("Docker"), DockerUtils.getDockerServers().map { it.name })
    noServers()
    server("broken", "/missing/docker")
    val good = server("good")
    // The server whose docker path is missing is passed over, and the working one is returned.
    assertSame(good, machine("m2", null).getRunningServerAndContainer().first)
  }

  @Test
  fun `a missing container is remembered until the machine is invalidated`() = runBlocking<Unit> {
    server("srv")
    val machine = machine("m3")
    assertThrows<EelUnavailableException> { machine.computeContainer() }
    container("m3")
    // The earlier miss is still remembered, so the new container stays unseen until
    // invalidateContainer is called.
    assertThrows<EelUnavailableException> { machine.computeContainer() }
    machine.invalidateContainer()
    assertEquals("m3", machine.computeContainer().containerId)
  }

  @Test
  fun `an unexpected error refuses the next attempts for a while`() = runBlocking<Unit> {
    container("m4")
    server("srv", "/missing/docker")
    val machine = machine("m4")
    // The first failure carries the unexpected error as its cause. The next attempt is refused
    // without a cause, even though a working server now exists.
    assertNotNull(assertThrows<EelUnavailableException> { machine.computeContainer() }.cause)
    noServers()
    server("srv")
    assertNull(assertThrows<EelUnavailableException> { machine.computeContainer() }.cause)
  }

  @Test
  fun `toEelApi checks the descriptor and reuses a running session`() = runBlocking<Unit> {
    container("m5", "running")
    server("srv")
    val machine = machine("m5")
    // A non-Docker descriptor fails checkDescriptor.
    assertThrows<IllegalArgumentException> { machine.toEelApi(LocalEelDescriptor) }
    val api = machine.toEelApi(machine.descriptor) as IjentPosixApi
    // The session must report the same uid as id -u run by the test process.
    assertEquals(ProcessBuilder("id", "-u").start().inputReader().readLine().toInt(), api.userInfo.uid)
    assertSame(api, machine.toEelApi(machine.descriptor))
    // Invalidating the session yields a new API on the next call.
    machine.invalidateSession()
    assertNotSame(api, machine.toEelApi(machine.descriptor))
  }

  @Test
  fun `a session needs a running container`() = runBlocking<Unit> {
    val parent = ParentOfIjentScopes(scope)
    container("s1")
    // An exited container fails without a cause, while an unknown id fails with docker-java's
    // NotFoundException as the cause.
    assertNull(assertThrows<EelUnavailableException> { DockerAgentContainer("s1", agent, null).createIjentSession(parent) }.cause)
    assertInstanceOf(NotFoundException::class.java, assertThrows<EelUnavailableException> { DockerAgentContainer("s0", agent, null).createIjentSession(parent) }.cause)
    container("s1", "running")
    assertTrue(DockerAgentContainer("s1", agent, null).createIjentSession(parent).isRunning)
  }

  @Test
  fun `findContainerInAnyServer takes the first container found`() = runBlocking<Unit> {
    val (slow, fast, failing) = listOf("slow", "fast", "failing").map { RemoteServer(it, DockerCloudConfiguration()) }
    val found = DockerAgentContainer("f", agent, null)
    val result = withTimeout(5000) {
      // The block is tried on all servers together. fast is returned, and withTimeout shows that
      // slow's one-minute delay is not waited for.
      findContainerInAnyServer(setOf(slow, fast, failing)) {
        when (it) {
          slow -> found.also { delay(60_000) }
          fast -> found
          else -> error("boom")
        }
      }
    }
    assertSame(fast, result?.first)
    // When no server finds a container, the result is null.
    assertNull(findContainerInAnyServer(setOf(slow, fast)) { null })
    // An error from one server is rethrown when no other server finds the container.
    assertEquals("boom", assertThrows<IllegalStateException> { findContainerInAnyServer(setOf(fast, failing)) { if (it == failing) error("boom") else null } }.message)
  }

  @Test
  fun `the initializer starts the devcontainer of a path under its root, retrying with a fresh container`() = runBlocking<Unit> {
    container("i1")
    server("srv")
    val machine = machine("i1")
    // Registered so the initializer can find the machine by its descriptor.
    eelMachines[machine.descriptor] = machine
    // The container given to setupContainer has an agent whose docker path is missing. The
    // initializer still starts the devcontainer, so it must resolve the container again after that
    // failure.
    machine.setupContainer(DockerAgentContainer("i1", DockerAgent(scope, DockerCli("/missing/docker")), ContainerInfo(false, mapOf("devcontainer.local_folder" to "/src"))))
    assertSame(machine, DockerEelEnvironmentInitializer().tryInitialize("/docker-i1/src"))
    assertEquals("running", status("i1"))
    // A path outside /docker-<id> yields null.
    assertNull(DockerEelEnvironmentInitializer().tryInitialize("/elsewhere"))
  }

  @Test
  fun `closing a devcontainer project closes its session and stops its container`() = runBlocking<Unit> {
    container("c1", "running")
    server("srv")
    val machine = machine("c1")
    eelMachines[machine.descriptor] = machine
    val session = machine.getIjentSession(ParentOfIjentScopes(scope))
    val project = ProjectManager.getInstance().openProject(machine.descriptor.rootPath)
    // The listener is invoked directly, before the project is closed.
    DevcontainerProjectCloseListener().projectClosed(project)
    ProjectManager.getInstance().closeProject(project)
    assertFalse(session.isRunning)
    // The session has stopped and the container is exited again.
    assertEquals("exited", status("c1"))
  }

  @Test
  fun `the port model is the project's, else an empty one`() {
    val project = Project("/p")
    // A project without the key gets an empty model.
    assertTrue(DevcontainerPortModel.getFrom(project).ports.isEmpty())
    val model = DevcontainerPortModel(mutableListOf(DevcontainerPort(8080)))
    project.putUserData(DevcontainerPortModel.projectKey, model)
    assertSame(model, DevcontainerPortModel.getFrom(project))
  }
}
