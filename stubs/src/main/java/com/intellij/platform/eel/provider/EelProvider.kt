// Stand-in for the host's eel provider: the machines the host registered, found by path, descriptor or project.
package com.intellij.platform.eel.provider

import com.intellij.openapi.project.Project
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.EelPathBoundDescriptor
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

object LocalEelDescriptor : EelDescriptor {
  override val osFamily = EelOsFamily.Posix
}

/** The machines that the host registered, by descriptor. */
val eelMachines = ConcurrentHashMap<EelDescriptor, EelMachine>()

fun Path.getEelDescriptor(): EelDescriptor =
  eelMachines.keys.firstOrNull { it is EelPathBoundDescriptor && startsWith(it.rootPath) } ?: LocalEelDescriptor

fun EelDescriptor.resolveEelMachine(): EelMachine? = eelMachines[this]

fun getEelMachine(project: Project): EelMachine? = Path.of(project.basePath).getEelDescriptor().resolveEelMachine()

interface EelEnvironmentInitializer {
  suspend fun tryInitialize(path: String): EelMachine?
}
