package com.intellij.docker.cli

import com.intellij.execution.configurations.GeneralCommandLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Runs [command] with arguments, here or through [processCreator], such as a connection's cliProcessCreator.
 */
open class CliExecutor(
  private val command: String,
  private val processCreator: suspend (GeneralCommandLine) -> Process = { it.createProcess() },
) {
  // Nothing is awaited here. The caller owns the returned process and its streams.
  suspend fun start(vararg args: String): Process = processCreator(GeneralCommandLine(listOf(command, *args)))

  /** Returns the output; a non-zero exit fails with the tool's error text. */
  suspend fun run(vararg args: String): String = withContext(Dispatchers.IO) {
    val process = start(*args)
    // Closing stdin first means a tool that reads input sees end of input instead of waiting
    // forever.
    process.outputStream.close()
    // stderr is drained at the same time as stdout, so a full pipe on either side cannot stall the
    // process.
    val error = async { process.errorStream.readAllBytes().decodeToString().trim() }
    val output = process.inputStream.readAllBytes().decodeToString()
    // If stderr is empty, the message falls back to, for example, "docker exited with 1".
    if (process.waitFor() != 0) throw IOException(error.await().ifEmpty { "$command exited with ${process.exitValue()}" })
    output
  }
}
