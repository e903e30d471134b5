/*
 * Describes docker containers as eel environments. The sealed descriptor exposes the container id,
 * an optional endpoint and a root path string, and derives the Path and a Posix OS family from
 * them. The devcontainer descriptor is a data class whose identity key joins endpoint and
 * container id.
 */
package com.intellij.docker.ijent

import com.intellij.platform.eel.EelDescriptorWithoutNativeFileChooserSupport
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.EelPathBoundDescriptor
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

@ApiStatus.Internal
sealed interface DockerEelDescriptor : EelDescriptorWithoutNativeFileChooserSupport, EelPathBoundDescriptor {
  val containerIdentifier: DockerEelPathFormat.ContainerIdentifier
  val endpoint: String?
  val rootPathString: String
  val identityKey: String
  override val rootPath: Path
    get() = Path.of(rootPathString)

  override val osFamily: EelOsFamily
    get() = EelOsFamily.Posix
}

/** How docker eel paths name their container. */
object DockerEelPathFormat {
  data class ContainerIdentifier(val containerId: String)
}

/** The descriptor of a devcontainer, whose root path the host routes into the container. */
data class DockerDevcontainerEelDescriptor(
  override val containerIdentifier: DockerEelPathFormat.ContainerIdentifier,
  override val endpoint: String?,
  override val rootPathString: String,
) : DockerEelDescriptor {
  /**
   * A null endpoint is written as "null", so endpoint null and id abc give null/abc.
   */
  override val identityKey: String get() = "$endpoint/${containerIdentifier.containerId}"
}
