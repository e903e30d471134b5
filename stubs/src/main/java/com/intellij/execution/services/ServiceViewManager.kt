// Stand-in for the host's Services view.
package com.intellij.execution.services

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class ServiceViewManager {
  /** The Services tool window for a contributor registered in plugin.xml, else null. */
  fun getToolWindowId(contributorClass: Class<*>): String? =
    if (ApplicationManager.getApplication().registrations("serviceViewContributor").any { it.getAttribute("implementation") == contributorClass.name }) "Services" else null

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ServiceViewManager = project.service()
  }
}
