/*
 * Holds the Docker Compose file icon, loaded once from the resources.
 */
package com.intellij.docker

import javax.swing.Icon
import javax.swing.ImageIcon

object DockerIcons {
  @JvmField
  val DockerComposeFile: Icon = ImageIcon(DockerIcons::class.java.getResource("/icons/dockerCompose.png"))
}
