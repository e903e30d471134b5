package com.intellij.docker.settings

/** A tool that manages containers through the Docker API. */
class ContainerManagementTool(val id: String) {
  companion object {
    /**
     * Matches only the two tools below; any other id, including a different case, gives null.
     */
    fun findByIdOrNull(id: String): ContainerManagementTool? = listOf(dockerTool, podmanTool).find { it.id == id }
  }
}

val dockerTool = ContainerManagementTool("docker")
val podmanTool = ContainerManagementTool("podman")
