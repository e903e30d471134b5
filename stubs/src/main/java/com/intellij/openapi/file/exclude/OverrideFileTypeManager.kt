// Stand-in for the host: the file types that the user chose for single files.
package com.intellij.openapi.file.exclude

import com.intellij.openapi.components.service
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class OverrideFileTypeManager {
  internal val overrides = ConcurrentHashMap<VirtualFile, FileType>()

  /** The name of the file type chosen for [file], if any. */
  fun getFileValue(file: VirtualFile): String? = overrides[file]?.getName()

  fun addFile(file: VirtualFile, type: FileType) {
    overrides[file] = type
  }

  fun removeFile(file: VirtualFile) {
    overrides.remove(file)
  }

  companion object {
    @JvmStatic
    fun getInstance(): OverrideFileTypeManager = service()
  }
}
