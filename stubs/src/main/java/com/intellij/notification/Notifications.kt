// Stand-in for the host's notifications: the groups registered in plugin.xml, and the notifications shown.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION }

@Suppress("UNUSED_PARAMETER")
class NotificationGroup(private val id: String) {
  /**
   * The type is dropped here, while the platform's notification keeps it.
   */
  fun createNotification(content: String, type: NotificationType) = Notification(id, content)
}

class NotificationGroupManager {
  /** The notifications shown and not expired. */
  val shown = CopyOnWriteArrayList<Notification>()

  fun getNotificationGroup(id: String) =
    if (ApplicationManager.getApplication().registrations("notificationGroup").any { it.getAttribute("id") == id }) NotificationGroup(id) else null

  companion object {
    @JvmStatic
    fun getInstance(): NotificationGroupManager = service()
  }
}

class Notification(val groupId: String, val content: String) {
  val actions = mutableListOf<NotificationAction>()

  fun addAction(action: NotificationAction) = apply { actions += action }

  @Suppress("UNUSED_PARAMETER")
  fun notify(project: Project?) {
    // Nothing is displayed and the project is ignored: the notification only stays in shown until
    // expire() removes it.
    NotificationGroupManager.getInstance().shown += this
  }

  fun expire() {
    NotificationGroupManager.getInstance().shown -= this
  }
}

abstract class NotificationAction(val text: String) {
  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)
}
