// Stand-in for the host's file system events.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(val file: VirtualFile)

class VFilePropertyChangeEvent(file: VirtualFile, val propertyName: String, val oldValue: Any?) : VFileEvent(file)

class VFileMoveEvent(file: VirtualFile, val oldParent: VirtualFile) : VFileEvent(file)

class VFileDeleteEvent(file: VirtualFile) : VFileEvent(file)

class VFileContentChangeEvent(file: VirtualFile) : VFileEvent(file)
