package com.intellij.docker.ijent

import com.github.dockerjava.api.exception.NotFoundException
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.cli.execUsingCli
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.impl.inspect
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.utils.DockerUtils
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.EelUnavailableException
import com.intellij.platform.eel.channels.EelDelicateApi
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.ijent.IjentLogger
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.tcp.TcpIjentDeploymentAndConnectionSpec
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.util.containers.ContainerUtil
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

/**
 * Abstract base class for docker eel machine implementations.
 * This class contains all the common logic shared across implementations.
 *
 * Implementations must provide:
 * - The descriptor
 * - Container resolution logic
 * - IJent session creation logic
 */
@ApiStatus.Internal
abstract class DockerEelMachine @VisibleForTesting constructor(private val scope: ParentOfIjentScopes) : EelMachine {

  @Volatile
  private var container: DockerAgentContainer? = null
  private val mutex = Mutex()
  private val sessionMutex = Mutex()

  /** A hint for resolving containers with obsolete format (without endpoint in descriptor) */
  private var serverHintForObsolete: RemoteServer<DockerCloudConfiguration>? = null

  private var lastConnectionAttempt: Long? = null
  private var cannotFindContainerException: EelUnavailableException? = null

  @Volatile
  private var cachedIjentSession: IjentSession.Posix? = null

  /** Returns the descriptor for this machine. */
  abstract fun getDescriptor(): DockerEelDescriptor

  /** Returns a cached container if available, without resolving. */
  val cachedContainer: DockerAgentContainer?
    get() = container

  /**
   * Resolves the container for this machine from the given server.
   *
   * @param server The Docker server to search in
   * @return DockerAgentContainer if found and valid, null otherwise
   */
  protected abstract suspend fun resolveContainer(server: RemoteServer<DockerCloudConfiguration>): DockerAgentContainer?

  /**
   * Creates an IJent session for the given container in the provided scope.
   *
   * @param container The docker container
   * @param scope The coroutine scope for the session
   * @return The created IJent session
   */
  @Throws(EelUnavailableException::class)
  protected abstract suspend fun createIjentSession(container: DockerAgentContainer, scope: ParentOfIjentScopes): IjentSession.Posix

  /** Checks that the descriptor type matches the expected platform for the machine. */
  protected abstract fun checkDescriptor(descriptor: EelDescriptor)

  /** Validates that this container can be used as the container for the machine. */
  protected abstract fun checkContainerForSetup(container: DockerAgentContainer)

  /** Returns the exception thrown when the container cannot be found. */
  protected abstract fun getUnavailableException(): EelUnavailableException


  /**
   * Gets or resolves the container for this machine.
   */
  suspend fun computeContainer(): DockerAgentContainer {
    // The mutex serializes resolution so concurrent callers do not search servers or write the
    // cached container and hint at the same time.
    return mutex.withLock {
      resolveServerAndContainer().second
    }
  }

  /**
   * Gets or creates the IJent session for this container.
   *
   * A cached session is reused while it is still running.
   */
  @VisibleForTesting
  suspend fun getIjentSession(sessionScope: ParentOfIjentScopes): IjentSession.Posix {
    // Fast path: return cached session if it's still running
    cachedIjentSession?.takeIf { it.isRunning }?.let { return it }

    // Session creation is serialized; a second caller waiting here reuses the session the first
    // one stored.
    return sessionMutex.withLock {
      // Double-check after acquiring lock
      cachedIjentSession?.takeIf { it.isRunning }?.let { return@withLock it }

      // This takes the container mutex while holding the session mutex; the container path never
      // takes the session mutex, so the two locks are always acquired in this order.
      val (_, container) = getRunningServerAndContainer()

      val session = createIjentSession(container,
                                       sessionScope)
      cachedIjentSession = session

      // The session is cached before transports are set up, so a failure or cancellation in
      // transport setup still leaves this running session reused by later calls.
      val ijentApi = session.getIjentInstance(getDescriptor())
      ensureDockerTransports(session, ijentApi)
      session
    }
  }

  /**
   * Returns the EEL API for this machine.
   */
  @Throws(EelUnavailableException::class)
  override suspend fun toEelApi(descriptor: EelDescriptor): EelApi {
    // The descriptor is checked before any session is created, so a wrong platform fails without
    // starting a container session.
    checkDescriptor(descriptor)
    return getIjentSession(scope).getIjentInstance(descriptor)
  }

  /** Sets up the container for this machine. */
  internal suspend fun setupContainer(container: DockerAgentContainer) {
    mutex.withLock {
      checkContainerForSetup(container)
      // Clearing the remembered not-found exception lets a container set here replace an earlier
      // failed lookup.
      doInvalidateContainer()
      this.container = container
    }
  }

  /**
   * Gets the running container, resolving it if necessary.
   * If the container is stopped or the agent scope is cancelled, it will be re-resolved.
   *
   * @return Pair of RemoteServer and DockerAgentContainer
   */
  @VisibleForTesting
  internal suspend fun getRunningServerAndContainer(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer> {
    return mutex.withLock {
      val result = resolveServerAndContainer()

      // Check if container is still running and agent scope is active
      if (result.second.info?.isRunning != true || !result.second.agent.scope.isActive) {
        doInvalidateContainer()
        // This second resolution is not checked for running state; it is returned even if the
        // container it yields is stopped.
        resolveServerAndContainer()
      }
      else {
        result
      }
    }
  }

  internal suspend fun invalidateContainer() {
    mutex.withLock {
      doInvalidateContainer()
    }
  }

  /**
   * Invalidates the IJent session and closes it if it is still running.
   * The next call to [toEelApi] will create a new session.
   */
  suspend fun invalidateSession() {
    sessionMutex.withLock {
      cachedIjentSession?.let {
        // Only a running session is closed; the cache is cleared either way so the next call
        // creates a new one.
        if (it.isRunning) {
          it.close()
        }
      }
      cachedIjentSession = null
    }
  }

  /**
   * Sets up Docker Unix socket transports when multiple connections mode is enabled.
   *
   * The setup runs in the background in the session scope, unless the
   * `ijent.wait.for.transport.initialization` system property is `true`.
   */
  private suspend fun ensureDockerTransports(session: IjentSession.Posix, ijentApi: IjentPosixApi) {
    // Transports are set up only when the registry flag is enabled; otherwise the session is used
    // as is.
    if (Registry.`is`("ijent.multiple.connections.mode")) {
      if (System.getProperty("ijent.wait.for.transport.initialization") == "true") {
        initDockerUnixSocketTransports(session, ijentApi)
      }
      else {
        // Running in the session scope ties the background setup to the session lifetime, so it is
        // cancelled when the session ends.
        session.sessionCoroutineScope.s.launch {
          initDockerUnixSocketTransports(session, ijentApi)
        }
      }
    }
  }

  private suspend fun initDockerUnixSocketTransports(session: IjentSession.Posix, ijentApi: IjentPosixApi) {
    val unixSockets = try {
      // Any failure, including cancellation, is logged and ends setup; the session stays usable
      // without these transports.
      ijentApi.requestUnixSockets()
    }
    catch (err: Throwable) {
      IjentLogger.CONN_MGR_LOG.warn("Failed to request unix socket transports for ${getDescriptor().containerIdentifier}", err)
      return
    }

    if (unixSockets == null) {
      IjentLogger.CONN_MGR_LOG.warn("Failed to initialize unix socket transports for ${getDescriptor().containerIdentifier}")
      return
    }

    // When transports are set up in the background, this runs outside the session mutex and may
    // re-resolve the container under the container mutex if the cache was invalidated meanwhile.
    val container = cachedContainer ?: getRunningServerAndContainer().second
    // The proxy runs as the same uid:gid as the IJent user, for example "1000:1000".
    val user = "${ijentApi.userInfo.uid}:${ijentApi.userInfo.gid}"

    /**
     * Starts a proxy process in the container that connects to the IJent Unix socket at [socketPath].
     * The process is destroyed when the session scope completes.
     *
     * @return Pair of (inputStream, outputStream) or null if the process could not be started
     */
    suspend fun startProxyProcess(socketPath: EelPath): Pair<InputStream, OutputStream>? {
      val proxy = try {
        val command = listOf(session.remotePathToBinary, "unix-socket-proxy", socketPath.toString())
        container.execUsingCli(command, user = user)
      }
      catch (err: Throwable) {
        IjentLogger.CONN_MGR_LOG.warn("Failed to start unix socket proxy for ${getDescriptor().containerIdentifier}: ${unixSockets.grpcSocketPath}", err)
        return null
      }

      // Destroy the proxy process when the session scope completes.
      session.sessionCoroutineScope.s.coroutineContext.job.invokeOnCompletion {
        proxy.destroy()
      }
      return proxy.inputStream to proxy.outputStream
    }

    // The local scope makes this function suspend until every transport started by initTransports
    // has finished or failed.
    coroutineScope {
      unixSockets.initTransports(this, ijentApi) { socketPath -> startProxyProcess(socketPath) }
    }
  }

  /**
   * Resolves the server and container for this machine.
   * Handles caching and throttling.
   *
   * @return Pair of RemoteServer and DockerAgentContainer
   * @throws EelUnavailableException if resolution fails or the container is not found
   */
  @VisibleForTesting
  internal suspend fun resolveServerAndContainer(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer> {
    // Check if we already know we cannot find the container
    cannotFindContainerException?.let { throw it }

    // Throttle reconnection attempts
    checkThrottling()

    // Try to use cached container
    container?.let { cached ->
      return resolveServerForCached(cached)
             ?: resolveFresh()
    }

    return resolveFresh()
  }

  private fun checkThrottling() {
    lastConnectionAttempt?.let {
      // With a failure at t=10000 ms, any attempt up to t=13000 ms fails at once; the first retry
      // is allowed at t=13001 ms. The timestamp is never cleared here, only compared.
      if (System.currentTimeMillis() - it <= THROTTLE_DURATION_MS) {
        throw EelUnavailableException(DockerBundle.message("DockerTargetTerminalStepBase.error.cannot.connect.to.daemon"))
      }
    }
  }

  private suspend fun resolveServerForCached(cached: DockerAgentContainer): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? {
    // Find the server matching the descriptor
    tryFindDockerServer(getDescriptor())?.let { server ->
      return server to cached
    } ?: run {
      // No server matches endpoint
      if (getDescriptor().endpoint != null) {
        // A descriptor with an endpoint must resolve through that server only, so a missing server
        // is an error rather than a fallback to searching all servers.
        throw EelUnavailableException(DockerBundle.message("docker.server.not.found.for.endpoint", getDescriptor().endpoint))
      }

      // Obsolete format: search all servers
      return resolveForObsoleteFormat()
        ?.also { container = it.second }
             ?: throwCannotFindContainerException()
    }
  }

  private suspend fun resolveFresh(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer> {
    val result = try {
      if (getDescriptor().endpoint != null) {
        resolveWithEndpoint()
      }
      else {
        resolveForObsoleteFormat()
      }
    }
    catch (e: EelUnavailableException) {
      // Availability errors are rethrown without throttling
      throw e
    }
    catch (e: CancellationException) {
      // Pass `CancellationException` through unmodified.
      throw e
    }
    catch (e: Throwable) {
      // Only unexpected errors start the throttle window; a missing endpoint server or a
      // cancellation leaves lastConnectionAttempt unchanged.
      lastConnectionAttempt = System.currentTimeMillis()
      throw EelUnavailableException(DockerBundle.message("DockerTargetTerminalStepBase.error.cannot.connect.to.daemon"), e)
    }
    return result?.also {
      container = it.second
    } ?: throwCannotFindContainerException()
  }

  private suspend fun resolveWithEndpoint(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? {
    val server = tryFindDockerServer(getDescriptor())
                 ?: throw EelUnavailableException(DockerBundle.message("docker.server.not.found.for.endpoint", getDescriptor().endpoint))
    return resolveContainer(server)?.let { server to it }
  }

  private fun throwCannotFindContainerException(): Nothing {
    val exception = getUnavailableException()
    // The exception is remembered so later resolutions fail fast without searching again, until
    // doInvalidateContainer clears it.
    cannotFindContainerException = exception
    throw exception
  }

  private suspend fun resolveForObsoleteFormat(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? {
    // Try hint first
    serverHintForObsolete?.let { hint ->
      resolveContainer(hint)?.let { return hint to it }
    }

    // A set drops duplicate server entries so a container is not searched for twice on the same
    // server.
    val servers = DockerUtils.getDockerServers().toSet()

    // With no configured servers, the local server is tried, created if needed, and remembered as
    // the hint on success.
    if (servers.isEmpty()) {
      // No servers, use local
      return DockerUtils.getOrCreateDockerLocalServer().let { server ->
        resolveContainer(server)?.let {
          (server to it).also { pair -> serverHintForObsolete = pair.first }
        }
      }
    }

    // Search all servers for container matching our ID
    return findContainerInAnyServer(servers, this::resolveContainer)?.also { serverHintForObsolete = it.first }
  }

  /**
   * Callers hold the container mutex; this resets state so the next resolution searches again
   * instead of rethrowing.
   */
  private fun doInvalidateContainer() {
    container = null
    cannotFindContainerException = null
  }

  companion object {
    /** Minimum time between reconnection attempts after connection failure */
    private const val THROTTLE_DURATION_MS: Long = 3 * 1000L // 3 seconds
  }

}

/**
 * Calls [getContainerFromServer] for every server concurrently and returns the first server that gives the container,
 * together with that container. Returns `null` if [servers] is empty.
 *
 * Searches that are still running are cancelled as soon as the result is known.
 */
@VisibleForTesting
internal suspend fun findContainerInAnyServer(
  servers: Set<RemoteServer<DockerCloudConfiguration>>,
  getContainerFromServer: suspend (RemoteServer<DockerCloudConfiguration>) -> DockerAgentContainer?,
): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? = coroutineScope {
  // Without this, no search would ever complete `result` and the await below would hang forever.
  if (servers.isEmpty()) {
    return@coroutineScope null
  }

  // Descending name order only fixes the launch order; the winner is whichever search returns a
  // container first.
  val sortedServers = servers.sortedByDescending { it.name }
  val result = CompletableDeferred<Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>?>()
  val finishedCount = AtomicInteger(0)
  val exceptions = ContainerUtil.createConcurrentList<Throwable>()
  val total = sortedServers.size

  // First server that will give the container will successfully complete `result`,
  // no matter how other servers behave.
  sortedServers.forEach { server ->
    launch {
      try {
        val container = getContainerFromServer(server)
        if (container != null) {
          result.complete(server to container)
          // Returning here skips the counter, so after a success the count never reaches `total`.
          return@launch
        }
      }
      catch (e: Exception) {
        exceptions.add(e)
      }
      // The last finished search decides the outcome if no container was found
      if (finishedCount.incrementAndGet() == total) {
        // Only the first collected exception is rethrown, and only when no server gave a
        // container; the others are dropped.
        val exception = exceptions.firstOrNull()
        if (exception != null) {
          result.completeExceptionally(exception)
        }
        else {
          result.complete(null)
        }
      }
    }
  }

  try {
    result.await()
  }
  finally {
    // Once `result` is known, or the await fails or is cancelled, the searches still running are
    // cancelled so `coroutineScope` does not wait for them.
    coroutineContext.job.children.forEach { it.cancel() }
  }
}

/**
 * Ensures that container is running. If it's not - throws exception.
 */
@Throws(EelUnavailableException::class)
private suspend fun DockerAgentContainer.ensureRunning() {
  // `exception` stays null when the container exists but is stopped; other inspect failures
  // propagate unchanged.
  val exception = try {
    @Suppress("OPT_IN_USAGE_ERROR")
    if (inspect().isRunning) return
    null
  }
  catch (e: NotFoundException) {
    e
  }

  // A missing container and a stopped one both end here; only the missing case carries a cause.
  throw EelUnavailableException(DockerBundle.message("docker.container.not.running", containerId), exception)
}

/**
 * Creates ijent session for this [Devcontainer].
 * Before doing so the function ensures that a container in which an agent will be deployed is running,
 * thus, it may throw [EelUnavailableException] in case it is not.
 */
@EelDelicateApi
@VisibleForTesting
@Throws(EelUnavailableException::class)
suspend fun Devcontainer.createIjentSession(
  scope: ParentOfIjentScopes,
  tcpDeployInfo: TcpIjentDeploymentAndConnectionSpec? = null,
): IjentSession.Posix {
  // The check runs before deployment so a stopped container fails early.
  agentContainer.ensureRunning()
  return DockerIjentDeployingStrategy.create(scope, this, tcpDeployInfo).createIjentSession()
}

/**
 * Creates ijent session for this [DockerAgentContainer].
 * Before doing so the function ensures that a container in which an agent will be deployed is running,
 * thus, it may throw [EelUnavailableException] in case it is not.
 */
@EelDelicateApi
@VisibleForTesting
@Throws(EelUnavailableException::class)
suspend fun DockerAgentContainer.createIjentSession(
  scope: ParentOfIjentScopes,
  tcpDeployInfo: TcpIjentDeploymentAndConnectionSpec? = null,
): IjentSession.Posix {
  ensureRunning()
  return DockerIjentDeployingStrategy.create(scope, this, tcpDeployInfo).createIjentSession()
}

/** The server that the descriptor's endpoint names; null without an endpoint. */
internal fun tryFindDockerServer(descriptor: DockerEelDescriptor): RemoteServer<DockerCloudConfiguration>? =
  descriptor.endpoint?.let { endpoint -> DockerUtils.getDockerServers().find { it.name == endpoint } }

internal suspend fun startContainerIfNotRunning(container: DockerAgentContainer) {
  if (!container.inspect().isRunning) {
    container.agent.cli.run("start", container.containerId)
  }
}
