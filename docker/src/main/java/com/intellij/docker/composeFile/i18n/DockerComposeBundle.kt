/*
 * Formats localized Docker Compose messages from the messages.DockerComposeBundle resource bundle.
 */
package com.intellij.docker.composeFile.i18n

import java.text.MessageFormat
import java.util.ResourceBundle

object DockerComposeBundle {
  private val bundle = ResourceBundle.getBundle("messages.DockerComposeBundle")

  /**
   * params fill MessageFormat placeholders such as {0}.
   */
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
