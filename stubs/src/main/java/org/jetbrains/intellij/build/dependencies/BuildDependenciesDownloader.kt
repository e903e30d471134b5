// Stand-in for the host's build library: dependency properties, Maven artifact URIs and the extraction cache.
package org.jetbrains.intellij.build.dependencies

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

class BuildDependenciesCommunityRoot(val communityRoot: Path)

class DependenciesProperties(private val properties: Properties) {
  operator fun get(name: String): String = checkNotNull(properties.getProperty(name)) { "No '$name' in dependencies.properties" }
}

object BuildDependenciesDownloader {
  fun getDependencyProperties(communityRoot: BuildDependenciesCommunityRoot): DependenciesProperties =
    DependenciesProperties(Properties().apply { Files.newBufferedReader(communityRoot.communityRoot.resolve("dependencies.properties")).use(::load) })

  fun getUriForMavenArtifact(mavenRepository: String, groupId: String, artifactId: String, version: String, packaging: String): URI =
    URI("$mavenRepository/${groupId.replace('.', '/')}/$artifactId/$version/$artifactId-$version.$packaging")
}

internal fun BuildDependenciesCommunityRoot.cacheLocation(name: String): Path =
  Files.createDirectories(communityRoot.resolve("out/cache")).resolve(name)

/** Unpacks a `.tar.gz` once into the cache and returns the folder. */
fun extractFileToCacheLocation(archiveFile: Path, communityRoot: BuildDependenciesCommunityRoot): Path {
  val target = communityRoot.cacheLocation("${archiveFile.fileName}.d")
  if (Files.isDirectory(target)) return target
  val temp = Files.createTempDirectory(target.parent, "extract")
  // Only gzip-compressed tar archives are read here, while the host's version of this function
  // also unpacks zip archives.
  TarArchiveInputStream(GzipCompressorInputStream(Files.newInputStream(archiveFile).buffered())).use { tar ->
    generateSequence { tar.nextEntry }.forEach { entry ->
      val path = temp.resolve(entry.name)
      if (entry.isDirectory) {
        Files.createDirectories(path)
      }
      else {
        Files.createDirectories(path.parent)
        Files.copy(tar, path)
        if (entry.mode and 64 != 0) path.toFile().setExecutable(true, false)
      }
    }
  }
  Files.move(temp, target)
  return target
}
