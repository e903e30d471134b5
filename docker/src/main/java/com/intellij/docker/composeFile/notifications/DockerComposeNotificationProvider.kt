/*
 * Shows an editor banner on YAML files whose content the index recognises as Docker Compose but
 * whose name does not, and lets the user either reclassify the file as plain YAML or keep it as
 * Compose. collectNotificationData runs the checks and returns a panel factory. The "not compose"
 * action records a file type override, refreshes the banners and posts a balloon whose action
 * removes the override again. Each state change calls updateNotifications so the provider is
 * queried again and the banner matches the new state.
 */
package com.intellij.docker.composeFile.notifications

import com.intellij.docker.composeFile.ComposeFileServicesIndex
import com.intellij.docker.composeFile.ComposeFileUtil.isDockerComposeYamlFileName
import com.intellij.docker.composeFile.DockerComposeOverrideService
import com.intellij.docker.composeFile.i18n.DockerComposeBundle.message
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.file.exclude.OverrideFileTypeManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import com.intellij.ui.EditorNotifications
import java.util.function.Function
import javax.swing.JComponent
import org.jetbrains.yaml.YAMLFileType
import org.jetbrains.yaml.psi.YAMLFile

class DockerComposeNotificationProvider : EditorNotificationProvider {

  override fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>? {
    // The file-type check comes first, so non-YAML files never reach PSI or the index.
    if (file.fileType !is YAMLFileType) return null

    // This runs before the remaining early returns, so the updater service is created as soon as
    // any YAML file is checked.
    ensureNotificationUpdaterServiceInitialized(project)

    val psiFile = PsiManager.getInstance(project).findFile(file)
    // A missing PSI file, or one the index does not report as Compose, gets no banner.
    if (psiFile !is YAMLFile || !ComposeFileServicesIndex.getInstance().isDockerComposeFile(psiFile)) return null

    // Files whose name already marks them as Compose need no confirmation, so only
    // content-detected files get the banner.
    if (isDockerComposeYamlFileName(file.name)) return null

    if (DockerComposeOverrideService.getInstance().isKept(file)) return null

    // The lambda captures file and project, and each action label uses them when it is clicked
    // rather than when the panel is built.
    return Function { fileEditor ->
      EditorNotificationPanel(fileEditor, EditorNotificationPanel.Status.Info).apply {
        text = message("docker.compose.notification.auto.detected")

        createActionLabel(message("docker.compose.notification.not.compose")) {
          markAsNotCompose(file, project)
        }

        createActionLabel(message("docker.compose.notification.keep")) {
          // Once the file is recorded as kept, the isKept check above returns true, so the refresh
          // below removes the banner.
          DockerComposeOverrideService.getInstance().addKept(file)
          EditorNotifications.getInstance(project).updateNotifications(file)
        }
      }
    }
  }

  private fun ensureNotificationUpdaterServiceInitialized(project: Project) {
    project.service<DockerComposeEditorNotificationUpdater>()
  }

  /**
   * Order matters: the override is stored before the refresh, so the Compose checks see the new
   * state, and only then is the undo balloon offered.
   */
  private fun markAsNotCompose(virtualFile: VirtualFile, project: Project) {
    // Add file to OverrideFileTypeManager as a plain YAML file
    OverrideFileTypeManager.getInstance().addFile(virtualFile, YAMLFileType.YML)

    // Update notifications to hide this one
    EditorNotifications.getInstance(project).updateNotifications(virtualFile)

    showUndoNotification(virtualFile, project)
  }

  private fun showUndoNotification(virtualFile: VirtualFile, project: Project) {
    // If no group with this id is registered, no undo balloon appears and the override stays in
    // place.
    val notificationGroup = NotificationGroupManager.getInstance().getNotificationGroup("Docker Compose") ?: return
    val notificationMessage = message("docker.compose.notification.excluded.message")
    val notification: Notification = notificationGroup.createNotification(
      notificationMessage,
      NotificationType.INFORMATION
    )

    val actionText = message("docker.compose.notification.mark.as.compose")
    notification.addAction(object : NotificationAction(actionText) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        // Undo the plain YAML override so the file is treated as Compose again
        OverrideFileTypeManager.getInstance().removeFile(virtualFile)
        EditorNotifications.getInstance(project).updateNotifications(virtualFile)
        // Expires the balloon once the override is removed, so the undo action is not offered
        // again.
        notification.expire()
      }
    }).notify(project)
  }
}
