// Stand-in for the host's virtual file system over the local one: each change reaches the VFS_CHANGES subscribers after it is made.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.file.exclude.OverrideFileTypeManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.util.messages.Topic
import org.jetbrains.yaml.YAMLFileType
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** A file keeps its VirtualFile across renames and moves. */
class VirtualFile internal constructor(private var path: Path) {
  val name: String get() = path.fileName.toString()
  val url: String get() = "file://$path"
  val parent: VirtualFile? get() = path.parent?.let(VirtualFileManager.getInstance()::findFileByNioPath)
  /**
   * Besides a chosen override, only names ending in .yml or .yaml get a type here, while the
   * platform asks every registered file type.
   */
  val fileType: FileType
    get() = OverrideFileTypeManager.getInstance().overrides[this] ?: if (name.endsWith(".yml") || name.endsWith(".yaml")) YAMLFileType.YML else UnknownFileType

  fun toNioPath() = path

  fun contentsToByteArray(): ByteArray = Files.readAllBytes(path)

  fun setBinaryContent(content: ByteArray) {
    Files.write(path, content)
    fire(VFileContentChangeEvent(this))
  }

  fun rename(requestor: Any?, newName: String) {
    val oldName = name
    moveTo(path.resolveSibling(newName))
    fire(VFilePropertyChangeEvent(this, PROP_NAME, oldName))
  }

  fun move(requestor: Any?, newParent: VirtualFile) {
    val oldParent = parent!!
    moveTo(newParent.path.resolve(name))
    fire(VFileMoveEvent(this, oldParent))
  }

  fun delete(requestor: Any?) {
    Files.delete(path)
    VirtualFileManager.getInstance().files.remove(path)
    fire(VFileDeleteEvent(this))
  }

  private fun moveTo(target: Path) {
    Files.move(path, target)
    VirtualFileManager.getInstance().files.remove(path)
    path = target
    VirtualFileManager.getInstance().files[target] = this
  }

  /**
   * Only after() is called, with one event per change: the platform also calls before() and may
   * batch several events.
   */
  private fun fire(event: VFileEvent) =
    ApplicationManager.getApplication().messageBus.subscribers(VirtualFileManager.VFS_CHANGES).forEach { it.after(mutableListOf(event)) }

  companion object {
    const val PROP_NAME = "name"
  }
}

class VirtualFileManager {
  internal val files = ConcurrentHashMap<Path, VirtualFile>()

  fun findFileByNioPath(path: Path): VirtualFile? =
    path.toAbsolutePath().normalize().takeIf { Files.exists(it) }?.let { files.computeIfAbsent(it, ::VirtualFile) }

  companion object {
    @JvmField
    val VFS_CHANGES = Topic<BulkFileListener>("VFS changes")

    @JvmStatic
    fun getInstance(): VirtualFileManager = service()
  }
}
