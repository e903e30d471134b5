// Stand-in for the host's build library: downloads into a cache, from the local mirror that `build.dependencies.mirror` names.
package org.jetbrains.intellij.build

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.intellij.build.dependencies.BuildDependenciesCommunityRoot
import org.jetbrains.intellij.build.dependencies.cacheLocation
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.REPLACE_EXISTING

/** Downloads [url] once into the cache under [communityRoot]; the mirror replaces its scheme and host. */
suspend fun downloadFileToCacheLocation(url: String, communityRoot: BuildDependenciesCommunityRoot): Path = withContext(Dispatchers.IO) {
  val target = communityRoot.cacheLocation("${url.hashCode().toUInt().toString(16)}-${url.substringAfterLast('/')}")
  if (!Files.exists(target)) {
    val mirror = checkNotNull(System.getProperty("build.dependencies.mirror")) { "Set -Dbuild.dependencies.mirror to the local mirror" }
    val temp = Files.createTempFile(target.parent, "download", "")
    URI(mirror.trimEnd('/') + URI(url).path).toURL().openStream().use { Files.copy(it, temp, REPLACE_EXISTING) }
    Files.move(temp, target, REPLACE_EXISTING)
  }
  target
}
