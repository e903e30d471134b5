/*
 * Formats localized Docker messages from the messages.DockerBundle resource bundle.
 */
package com.intellij.docker.i18n

import java.text.MessageFormat
import java.util.ResourceBundle

object DockerBundle {
  private val bundle = ResourceBundle.getBundle("messages.DockerBundle")

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
