// Stand-in for the host's projects: a base path, user data and services; closing tells the listeners from plugin.xml.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.cancel
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class Project(val basePath: String) : ComponentManagerEx(), Disposable {
  override fun dispose() = coroutineScope.cancel()
}

interface ProjectCloseListener {
  fun projectClosed(project: Project) {}
}

class ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()
  val openProjects: Array<Project> get() = projects.toTypedArray()

  fun openProject(path: Path) = Project(path.toString()).also { projects += it }

  /** Tells the listeners registered in plugin.xml, then disposes the project. */
  fun closeProject(project: Project) {
    ApplicationManager.getApplication().extensions<ProjectCloseListener>("listener").forEach { it.projectClosed(project) }
    projects -= project
    Disposer.dispose(project)
  }

  companion object {
    @JvmStatic
    fun getInstance(): ProjectManager = service()
  }
}
