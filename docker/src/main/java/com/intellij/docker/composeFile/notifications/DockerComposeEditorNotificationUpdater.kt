/*
 * A project service that, once created, listens to file changes across the application until the
 * project is disposed.
 */
package com.intellij.docker.composeFile.notifications

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.ui.EditorNotifications
import org.jetbrains.yaml.YAMLFileType

/**
 * Refreshes the banner of a YAML file whose content changed, as the file may start or stop looking like Compose.
 */
@Service(Service.Level.PROJECT)
class DockerComposeEditorNotificationUpdater(project: Project) {
  init {
    // Passing the project as the parent disposable ends the subscription when the project closes.
    ApplicationManager.getApplication().messageBus.connect(project).subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
      override fun after(events: MutableList<out VFileEvent>) {
        for (event in events) {
          // Only content changes to YAML-type files are passed on. Renames, moves, creations and
          // files of other types are ignored.
          if (event is VFileContentChangeEvent && event.file.fileType is YAMLFileType) {
            EditorNotifications.getInstance(project).updateNotifications(event.file)
          }
        }
      }
    })
  }
}
