/*
 * Offers to install and enable the Kubernetes plugin from a menu that shows only in the tool
 * window hosting the Kubernetes suggestion contributor. update hides the action unless a project
 * is present, the tool window matches, and shouldSuggestKubernetesInMenu allows it.
 * actionPerformed then requests the installation.
 */
package com.intellij.docker.kubernetes

import com.intellij.execution.services.ServiceViewManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.updateSettings.impl.pluginsAdvertisement.installAndEnable

class SuggestKubernetesInstallation : AnAction() {
  /**
   * Declares that update may run on a background thread.
   */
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

    // The id is looked up from the contributor class, so the check follows whichever tool window
    // hosts that contributor instead of relying on a fixed id.
    val servicesToolWindowId = ServiceViewManager.getInstance(project).getToolWindowId(KubernetesSuggestionServiceViewContributor::class.java)
    e.presentation.isEnabledAndVisible = toolWindow.id == servicesToolWindowId && shouldSuggestKubernetesInMenu()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // The trailing lambda is empty, so nothing extra runs once the install request completes.
    installAndEnable(project, setOf(PluginId.getId("com.intellij.kubernetes")), true) { }
  }
}
