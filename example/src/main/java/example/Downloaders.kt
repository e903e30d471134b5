package example

import com.intellij.platform.commercial.dependencies.IjentDownloader
import com.intellij.platform.commercial.dependencies.Msys2SshAgentDownloader
import kotlinx.coroutines.runBlocking
import org.jetbrains.intellij.build.dependencies.BuildDependenciesCommunityRoot
import java.nio.file.Files
import java.nio.file.Path

/**
 * Runs both build-time downloaders against a local mirror folder, which also serves as the community root
 * (its dependencies.properties gives ijentVersion): `MIRROR IJENT_TARGET MSYS_TARGET [BINARY_LIST]`.
 */
fun main(args: Array<String>) = runBlocking {
  // Destructuring needs at least three arguments; with fewer it throws. The paths are made
  // absolute so that toUri gives a complete file URI.
  val (mirror, ijentTarget, msysTarget) = args.take(3).map { Path.of(it).toAbsolutePath() }
  // Set before either download starts, as a file URI of the mirror folder.
  System.setProperty("build.dependencies.mirror", mirror.toUri().toString())
  val root = BuildDependenciesCommunityRoot(mirror)
  val list = args.getOrElse(3) { "intellij.platform.ijent.bundledBinaries-linux-x86_64" }
  // getValue throws NoSuchElementException when the list name is not a key of
  // binaryFilePluginResources.
  IjentDownloader.downloadIjent(root, ijentTarget, IjentDownloader.binaryFilePluginResources.getValue(list))
  Msys2SshAgentDownloader.download(msysTarget, root)
  for (dir in listOf(ijentTarget, msysTarget)) {
    // Sorted so that the listing order does not depend on the file system; use closes the
    // directory stream.
    Files.list(dir).use { files -> files.sorted().forEach(::println) }
  }
}
