// Stand-in for the host's settings editors.
package com.intellij.openapi.options

import com.intellij.openapi.Disposable
import javax.swing.JComponent

abstract class SettingsEditor<T> : Disposable {
  abstract fun createEditor(): JComponent
  abstract fun resetEditorFrom(model: T)
  abstract fun applyEditorTo(model: T)
  override fun dispose() {}
}
