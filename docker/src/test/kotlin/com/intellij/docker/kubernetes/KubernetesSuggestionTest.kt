/*
 * Tests the two actions registered under "action" through their update and actionPerformed calls.
 * Each should show only for a project event whose tool window is "Services". Performing the second
 * should hide both. Performing the first should install the Kubernetes plugin, which hides both
 * too. The methods run in @Order. The second sets "docker.kubernetes.suggestion.suppressed" back
 * to false before the third runs, so the third starts with both actions visible.
 */
package com.intellij.docker.kubernetes

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ToolWindow
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** Installing the plugin is for the application's life, so that test runs last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class KubernetesSuggestionTest {
  private val project = Project("/k")
  private val actions = ApplicationManager.getApplication().extensions<AnAction>("action")

  /**
   * A null tool window gives an event carrying only the project. Otherwise the event also carries
   * a TOOL_WINDOW entry with that id.
   */
  private fun event(toolWindow: String?) = AnActionEvent(project, *listOfNotNull(toolWindow?.let { PlatformDataKeys.TOOL_WINDOW to ToolWindow(it) }).toTypedArray())
  /**
   * Runs update on the event, then reads the presentation that update left. The default event is
   * in the "Services" tool window.
   */
  private fun visible(action: AnAction, e: AnActionEvent = event("Services")) = e.also(action::update).presentation.isEnabledAndVisible

  @Test
  @Order(1)
  fun `the actions show only with a project, in the suggestion contributor's tool window`() {
    for (action in actions) {
      assertTrue(visible(action))
      // An event with no project at all.
      assertFalse(visible(action, AnActionEvent(null)))
      assertFalse(visible(action, event(null)))
      assertFalse(visible(action, event("Project")))
    }
  }

  @Test
  @Order(2)
  fun `suppressing hides both actions`() {
    // The index follows the order in which the actions are registered, so reordering them breaks
    // these tests.
    actions[1].actionPerformed(event("Services"))
    assertFalse(actions.any { visible(it) })
    PropertiesComponent.getInstance().setValue("docker.kubernetes.suggestion.suppressed", false)
  }

  @Test
  @Order(3)
  fun `suggesting installs the Kubernetes plugin, which hides both actions`() {
    actions[0].actionPerformed(event("Services"))
    assertTrue(PluginManagerCore.isPluginInstalled(PluginId.getId("com.intellij.kubernetes")))
    assertFalse(actions.any { visible(it) })
  }
}
