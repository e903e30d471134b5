// Stand-in for the host's plugin installer: marks the plugins installed and enabled, then calls back; nothing is downloaded.
package com.intellij.openapi.updateSettings.impl.pluginsAdvertisement

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project

@Suppress("UNUSED_PARAMETER")
fun installAndEnable(project: Project?, pluginIds: Set<PluginId>, showDialog: Boolean, onSuccess: () -> Unit) {
  PluginManagerCore.installed += pluginIds
  onSuccess()
}
