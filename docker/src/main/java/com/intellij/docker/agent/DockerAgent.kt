package com.intellij.docker.agent

import com.intellij.docker.DockerBinaryPathsProvider
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/** Talks to one Docker server through its CLI. */
class DockerAgent(val scope: CoroutineScope, val cli: DockerCli)

/** What `inspect` told of a container. */
class ContainerInfo(val isRunning: Boolean, val labels: Map<String, String>)

/** A container on an agent's server, with its state when it was found. */
class DockerAgentContainer(val containerId: String, val agent: DockerAgent, val info: ContainerInfo?)

/**
 * One agent per configuration. Its CLI path is fixed when the agent is first created, so a later
 * change to dockerExePath does not reach it.
 */
private val AGENT_KEY = Key<DockerAgent>("com.intellij.docker.agent")

/** The server's agent, kept in the configuration's cache; its CLI runs dockerExePath, else the local docker. */
suspend fun DockerCloudConfiguration.getAgent(): DockerAgent = cache.getUserData(AGENT_KEY) ?: cache.putUserDataIfAbsent(
  AGENT_KEY, DockerAgent(CoroutineScope(SupervisorJob()), DockerCli(dockerExePath ?: DockerBinaryPathsProvider.getInstanceAsync().getLocalDockerPath() ?: "docker")))

sealed interface DockerAgentConfig {
  /** The agent reaches the engine through the sockets that [socketFactory] opens. */
  class WithConnectionViaSocket(val socketFactory: () -> Socket) : DockerAgentConfig
}

class DockerSocketConnectionInfo(val port: Int)

fun DockerSocketConnectionInfo.createEnvVars(): Map<String, String> = mapOf("DOCKER_HOST" to "tcp://127.0.0.1:$port")

/**
 * Listens on a loopback port: each accepted connection runs `docker system dial-stdio` through [startProcess], piped both
 * ways. Closing the returned Closeable stops listening.
 */
fun startDockerSocketForwarder(scope: CoroutineScope, startProcess: (List<String>) -> Process): Pair<DockerSocketConnectionInfo, Closeable> {
  /**
   * Port 0 lets the system pick a free port. Binding to loopback keeps remote hosts from
   * connecting.
   */
  val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  scope.launch(Dispatchers.IO) {
    while (true) {
      val socket = try {
        server.accept()
      }
      catch (_: IOException) {
        // accept() throws once the server socket is closed, and that ends the loop.
        break
      }
      launch {
        // A failing connection is contained here, so it never cancels the accept loop.
        runCatching {
          socket.use {
            val process = startProcess(listOf("docker", "system", "dial-stdio"))
            // Client-to-process bytes flow in a child coroutine, while the enclosing one copies
            // process output back to the client.
            launch {
              runCatching {
                // Flushed on each read: the engine answers a request before the client closes its side.
                val buffer = ByteArray(8192)
                while (true) {
                  val count = socket.getInputStream().read(buffer)
                  if (count < 0) break
                  process.outputStream.run { write(buffer, 0, count); flush() }
                }
                // Closing stdin tells dial-stdio that the client has finished sending.
                process.outputStream.close()
              }
            }
            // This returns when the process output ends. The socket is then closed by use.
            process.inputStream.copyTo(socket.getOutputStream())
          }
        }
      }
    }
  }
  /**
   * Closing the returned server socket stops new connections. Connections already accepted run
   * until their streams end.
   */
  return DockerSocketConnectionInfo(server.localPort) to server
}
