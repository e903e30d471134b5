// Stand-in for the host: a listener of file system changes.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListener {
  fun after(events: MutableList<out VFileEvent>) {}
}
