/*
 * On closing a project whose machine is a devcontainer, stops the container: the machine's session
 * is invalidated, then the devcontainer's shutdown action runs. This work waits until the project
 * is disposed. It then blocks plainly on exit or for the last project, and runs under a modal
 * progress otherwise. The shutdown cannot be cancelled, runs on IO and is capped at 30 seconds,
 * and a timeout is logged as an error.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.performShutdownAction
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.platform.eel.provider.getEelMachine
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

internal class DevcontainerProjectCloseListener : ProjectCloseListener {
  override fun projectClosed(project: Project) {
    // Projects on any other machine are left alone.
    val machine = getEelMachine(project) as? DockerDevcontainerEelMachine ?: return

    // Registered with the project as parent, so the block runs when the project is disposed.
    Disposer.register(project) {
      val app = ApplicationManager.getApplication()
      val openProjects = ProjectManager.getInstance().openProjects
      // The project is the last one if no projects remain open or only the project being disposed is left.
      val isLastProject = openProjects.isEmpty() || (openProjects.size == 1 && openProjects[0] == project)
      // On exit or for the last project the container is stopped without a modal progress.
      if (app.isExitInProgress || isLastProject) {
        runBlocking {
          invalidateSessionAndPerformShutdownAction(machine)
        }
      }
      else {
        runWithModalProgressBlocking(
          owner = ModalTaskOwner.guess(),
          title = DockerBundle.message("devcontainers.modal.progress.title.stopping.containers"),
        ) {
          invalidateSessionAndPerformShutdownAction(machine)
        }
      }
    }
  }

  /**
   * NonCancellable lets the shutdown go on even if the calling coroutine is cancelled; only the
   * timeout below can stop it.
   */
  private suspend fun invalidateSessionAndPerformShutdownAction(machine: DockerDevcontainerEelMachine): Unit = withContext(NonCancellable + Dispatchers.IO) {
    try {
      withTimeout(30.seconds) {
        machine.invalidateSession()

        // Runs the configured shutdown action of the devcontainer; potentially long-running.
        val devcontainer = checkNotNull(Devcontainer.asDevcontainer(machine.computeContainer())) {
          "Expected devcontainer for ${machine.descriptor}"
        }
        performShutdownAction(devcontainer)
      }
    }
    catch (e: TimeoutCancellationException) {
      // A timeout is only logged, so disposal carries on.
      logger<DevcontainerProjectCloseListener>().error("Timeout while performing devcontainer shutdown action", e)
    }
  }
}
