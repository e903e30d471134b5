// Stand-in for the host's SSH configuration chooser.
package com.intellij.ssh.ui.unified

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import javax.swing.JComponent

enum class SshConfigVisibility { App }

@Suppress("UNUSED_PARAMETER")
class SshConfigComboBox(private val project: Project?, parentDisposable: Disposable, visibility: SshConfigVisibility) : JComponent() {
  var items = emptyList<SshConfig>()
    private set
  var selectedPresentableId: SshConfig? = null
    private set

  fun reload() {
    items = SshConfigManager.getInstance(project).configs.toList()
  }

  fun select(config: SshConfig?) {
    selectedPresentableId = config
  }
}
