package com.intellij.docker.composeFile

import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLMapping

/** The top-level keys of the Compose file format. */
val ALL_TOP_LEVEL_KEYS: Set<String> = setOf("version", "name", "include", "services", "networks", "volumes", "configs", "secrets")

/** The top-level mapping of the file's first document. */
fun getTopLevelValue(yamlFile: YAMLFile): YAMLMapping? = yamlFile.documents.firstOrNull()?.topLevelValue as? YAMLMapping

/**
 * True when the mapping has the key, even if its value is empty.
 */
fun contains(mapping: YAMLMapping, key: String): Boolean = mapping.getKeyValueByKey(key) != null

object ComposeFileUtil {
  /**
   * The whole name must match: compose.yml and docker-compose.override.yaml do, my-compose.yml
   * does not.
   */
  private val COMPOSE_FILE_NAME = Regex("(docker-)?compose(\\.override)?\\.ya?ml")

  /** The names under which Docker Compose finds its files. */
  fun isDockerComposeYamlFileName(name: String): Boolean = COMPOSE_FILE_NAME.matches(name)
}
