// Stand-in for the host's actions: an event carries the project, data such as the tool window, and the presentation.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

enum class ActionUpdateThread { BGT }

abstract class AnAction {
  open fun getActionUpdateThread() = ActionUpdateThread.BGT
  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
}

class Presentation {
  var isEnabledAndVisible = true
}

@Suppress("UNUSED_PARAMETER")
class DataKey<T>(name: String)

class ToolWindow(val id: String)

object PlatformDataKeys {
  @JvmField
  val TOOL_WINDOW = DataKey<ToolWindow>("TOOL_WINDOW")
}

class AnActionEvent(val project: Project?, vararg data: Pair<DataKey<*>, Any>) {
  private val data = data.toMap()
  val presentation = Presentation()

  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = data[key] as T?
}
