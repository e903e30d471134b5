// Stand-in for the host's IJent: a session runs over a shell process in the target, which tells its user (`id -u`, `id -g`).
package com.intellij.platform.ijent

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelUserPosixInfo
import com.intellij.platform.eel.path.EelPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.CoroutineContext

class ParentOfIjentScopes(val s: CoroutineScope)

class IjentSessionScope(val s: CoroutineScope)

fun defaultCoroutineDispatchingContext(): CoroutineContext = Dispatchers.Default

object IjentLogger {
  val CONN_MGR_LOG = Logger("ijent.connection")
}

class IjentPosixApi(val userInfo: EelUserPosixInfo) : EelApi {
  /** This stand-in has no Unix socket transports. */
  suspend fun requestUnixSockets(): IjentUnixSockets? = null
}

interface IjentUnixSockets {
  val grpcSocketPath: EelPath
  suspend fun initTransports(scope: CoroutineScope, api: IjentPosixApi, startProxy: suspend (EelPath) -> Pair<InputStream, OutputStream>?)
}

interface IjentSession {
  class Posix(parent: ParentOfIjentScopes, private val process: Process) : IjentSession {
    val sessionCoroutineScope = IjentSessionScope(CoroutineScope(parent.s.coroutineContext + Job(parent.s.coroutineContext.job)))
    /**
     * This path is fixed and nothing is copied there, while the platform's session deploys the
     * IJent binary to the target.
     */
    val remotePathToBinary = "/tmp/ijent"
    private val api = process.run {
      outputStream.write("id -u; id -g\n".toByteArray())
      outputStream.flush()
      val reader = inputStream.bufferedReader()
      IjentPosixApi(EelUserPosixInfo(reader.readLine().toInt(), reader.readLine().toInt()))
    }
    val isRunning get() = process.isAlive

    fun getIjentInstance(descriptor: EelDescriptor): IjentPosixApi = api

    fun close() {
      process.destroy()
      process.waitFor()
      sessionCoroutineScope.s.cancel()
    }
  }
}

abstract class IjentDeployingStrategy(private val scope: ParentOfIjentScopes) {
  /** A shell in the target, which the session runs over. */
  protected abstract suspend fun createShellProcess(): Process

  suspend fun createIjentSession() = IjentSession.Posix(scope, createShellProcess())
}
