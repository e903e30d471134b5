/*
 * A single YAML-language file type for Compose configurations, with default extension "yaml" and
 * bundle-localized description and display name. ComposeFileServicesIndex accepts any file of this
 * type as Compose without checking its contents.
 */
package com.intellij.docker.composeFile

import com.intellij.docker.DockerIcons
import com.intellij.docker.composeFile.i18n.DockerComposeBundle
import com.intellij.openapi.fileTypes.LanguageFileType
import org.jetbrains.yaml.YAMLLanguage
import javax.swing.Icon

object DockerComposeFileType : LanguageFileType(YAMLLanguage.INSTANCE, true) {
  override fun getDefaultExtension(): String = "yaml"
  /**
   * Fixed identifying name, unlike the localized display name.
   */
  override fun getName(): String = "Docker Compose Configuration"
  override fun getDescription(): String = DockerComposeBundle.message("docker.compose.file.type.description")
  override fun getDisplayName(): String = DockerComposeBundle.message("docker.compose.file.type.display.name")
  override fun getIcon(): Icon = DockerIcons.DockerComposeFile
}
