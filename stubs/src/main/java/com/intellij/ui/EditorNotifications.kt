// Stand-in for the host's editor banners: the providers from plugin.xml are asked again for an open file on each update.
package com.intellij.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function
import javax.swing.JComponent

interface EditorNotificationProvider {
  fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?
}

@Suppress("UNUSED_PARAMETER")
class EditorNotificationPanel(fileEditor: FileEditor, status: Status) : JComponent() {
  enum class Status { Info }

  var text = ""
  val labels = LinkedHashMap<String, () -> Unit>()

  fun createActionLabel(text: String, action: () -> Unit) {
    labels[text] = action
  }
}

class EditorNotifications(private val project: Project) {
  private val editor = object : FileEditor {}

  /** The banners of the open files. */
  val banners = ConcurrentHashMap<VirtualFile, List<EditorNotificationPanel>>()

  fun openFile(file: VirtualFile) {
    banners[file] = emptyList()
    updateNotifications(file)
  }

  /**
   * The providers run at once on the calling thread, while the platform's update is queued and
   * runs later.
   */
  fun updateNotifications(file: VirtualFile) {
    if (!banners.containsKey(file)) return
    banners[file] = ApplicationManager.getApplication().extensions<EditorNotificationProvider>("editorNotificationProvider")
      .mapNotNull { it.collectNotificationData(project, file)?.apply(editor) as? EditorNotificationPanel }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): EditorNotifications = project.service()
  }
}
