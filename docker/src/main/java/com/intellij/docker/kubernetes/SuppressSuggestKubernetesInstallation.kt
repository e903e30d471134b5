/*
 * Menu action shown beside the Kubernetes install suggestion that turns the suggestion off. Its
 * update applies the same conditions as SuggestKubernetesInstallation, so the two entries appear
 * and disappear together. actionPerformed simply calls suppressSuggestKubernetesInMenu.
 */
package com.intellij.docker.kubernetes

import com.intellij.execution.services.ServiceViewManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys

class SuppressSuggestKubernetesInstallation : AnAction() {

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    if (project == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    val toolWindow = e.getData(PlatformDataKeys.TOOL_WINDOW)
    if (toolWindow == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    val servicesToolWindowId = ServiceViewManager.getInstance(project).getToolWindowId(KubernetesSuggestionServiceViewContributor::class.java)
    // Because this condition matches the suggest action's check, both entries are hidden together
    // whenever shouldSuggestKubernetesInMenu returns false.
    e.presentation.isEnabledAndVisible = toolWindow.id == servicesToolWindowId && shouldSuggestKubernetesInMenu()
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Unlike the install action, this needs no project from the event.
    suppressSuggestKubernetesInMenu()
  }
}
