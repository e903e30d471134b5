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
  /**
   * Built from rootPathString on each access, so implementations supply only the string.
   */
  override val rootPath: Path
    get() = Path.of(rootPathString)

  /**
   * Always Posix for every implementation.
   */
  override val osFamily: EelOsFamily
    get() = EelOsFamily.Posix
}
