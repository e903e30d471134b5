package com.intellij.docker.kubernetes

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.extensions.PluginId

/**
 * Stored in PropertiesComponent at application level; once suppressSuggestKubernetesInMenu sets
 * it, shouldSuggestKubernetesInMenu always returns false.
 */
private const val SUPPRESSED_KEY = "docker.kubernetes.suggestion.suppressed"

/**
 * Registered in plugin.xml for the Services tool window, where the Kubernetes suggestion actions are shown.
 */
class KubernetesSuggestionServiceViewContributor

/** Not suppressed, and the Kubernetes plugin is not installed. */
fun shouldSuggestKubernetesInMenu(): Boolean =
  !PropertiesComponent.getInstance().getBoolean(SUPPRESSED_KEY) && !PluginManagerCore.isPluginInstalled(PluginId.getId("com.intellij.kubernetes"))

/** Remembered for the application. */
fun suppressSuggestKubernetesInMenu() = PropertiesComponent.getInstance().setValue(SUPPRESSED_KEY, true)
