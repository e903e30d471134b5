// Stand-in for the host: tells whether the routing file system is installed.
package com.intellij.execution.eel

import com.intellij.platform.core.nio.fs.MultiRoutingFileSystemProvider
import java.nio.file.FileSystems

object MultiRoutingFileSystemUtils {
  @JvmStatic
  fun isMultiRoutingFsEnabled() = FileSystems.getDefault().provider() is MultiRoutingFileSystemProvider
}
