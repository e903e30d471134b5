// Stand-in for the host's eel API: descriptors, machines, their APIs and errors.
package com.intellij.platform.eel

import java.io.IOException
import java.nio.file.Path

interface EelDescriptor {
  val osFamily: EelOsFamily
}

interface EelPathBoundDescriptor : EelDescriptor {
  val rootPath: Path
}

interface EelDescriptorWithoutNativeFileChooserSupport : EelDescriptor

/**
 * Only Posix is defined in this stub; the host's family also has Windows.
 */
enum class EelOsFamily { Posix }

interface EelMachine {
  suspend fun toEelApi(descriptor: EelDescriptor): EelApi
}

interface EelApi

class EelUserPosixInfo(val uid: Int, val gid: Int)

class EelUnavailableException(message: String, cause: Throwable? = null) : IOException(message, cause)
