/*
 * Keeps a project's devcontainer ports as user data under one key.
 */
package com.intellij.docker.ijent

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

data class DevcontainerPortModel(
  var ports: MutableList<DevcontainerPort> = mutableListOf(),
) {
  companion object {
    val projectKey: Key<DevcontainerPortModel> = Key.create("devcontainer.port.model")
    /**
     * If none is stored, a new empty model is returned but not stored.
     */
    fun getFrom(project: Project): DevcontainerPortModel = project.getUserData(projectKey) ?: DevcontainerPortModel()
  }
}

data class DevcontainerPort(val port: Int)
