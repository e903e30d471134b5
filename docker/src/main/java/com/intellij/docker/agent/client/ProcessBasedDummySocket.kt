package com.intellij.docker.agent.client

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

/** A socket whose streams are those of the process that [processFactory] starts. */
class ProcessBasedDummySocket(processFactory: () -> Process) : Socket() {
  /**
   * The process starts as soon as the socket is constructed.
   */
  private val process = processFactory()
  override fun getInputStream(): InputStream = process.inputStream
  override fun getOutputStream(): OutputStream = process.outputStream
  /**
   * Closing destroys the process. The socket itself is never connected.
   */
  override fun close() = process.destroy()
}
