/*
 * Fetches the prebuilt ijent binaries archive for the version set in the build's dependency
 * properties, then copies a chosen subset of its files into a target directory. downloadIjent runs
 * three steps in order: download the tar.gz into the build cache, extract it into a cache
 * directory, then copy the requested names out of that directory on the IO dispatcher. The static
 * map gives callers ready-made name lists, keyed by plugin resource name, to pass as filenames.
 */
package com.intellij.platform.commercial.dependencies

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.COPY_ATTRIBUTES
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.intellij.build.downloadFileToCacheLocation
import org.jetbrains.intellij.build.dependencies.BuildDependenciesCommunityRoot
import org.jetbrains.intellij.build.dependencies.BuildDependenciesDownloader
import org.jetbrains.intellij.build.dependencies.extractFileToCacheLocation

/**
 * Holds no mutable state; each downloadIjent call resolves the version, the archive and the
 * extracted directory again.
 */
object IjentDownloader {
  /**
   * For each of the five platform and architecture suffixes, the bundledBinaries list and the
   * binariesPlugin list split the same seven binaries with no overlap. For example, windows-x86_64
   * bundles both Linux musl builds plus the x86_64 Windows .exe and leaves the other four to the
   * plugin; both Linux keys share one split.
   */
  val binaryFilePluginResources: Map<String, List<String>> = mapOf(
    "intellij.platform.ijent.bundledBinaries-linux-x86_64" to listOf(
      "ijent-x86_64-unknown-linux-musl-release",
      "ijent-aarch64-unknown-linux-musl-release",
    ),
    "ijent.binariesPlugin-linux-x86_64" to listOf(
      "ijent-x86_64-pc-windows-gnullvm-release.exe",
      "ijent-aarch64-pc-windows-gnullvm-release.exe",
      "ijent-x86_64-apple-darwin-release",
      "ijent-aarch64-apple-darwin-release",
      "ijent-armv7-unknown-linux-musleabihf-release",
    ),
    "intellij.platform.ijent.bundledBinaries-linux-arm64" to listOf(
      "ijent-x86_64-unknown-linux-musl-release",
      "ijent-aarch64-unknown-linux-musl-release",
    ),
    "ijent.binariesPlugin-linux-arm64" to listOf(
      "ijent-x86_64-pc-windows-gnullvm-release.exe",
      "ijent-aarch64-pc-windows-gnullvm-release.exe",
      "ijent-x86_64-apple-darwin-release",
      "ijent-aarch64-apple-darwin-release",
      "ijent-armv7-unknown-linux-musleabihf-release",
    ),
    "intellij.platform.ijent.bundledBinaries-windows-x86_64" to listOf(
      "ijent-x86_64-unknown-linux-musl-release",
      "ijent-aarch64-unknown-linux-musl-release",
      "ijent-x86_64-pc-windows-gnullvm-release.exe",
    ),
    "ijent.binariesPlugin-windows-x86_64" to listOf(
      "ijent-aarch64-pc-windows-gnullvm-release.exe",
      "ijent-x86_64-apple-darwin-release",
      "ijent-aarch64-apple-darwin-release",
      "ijent-armv7-unknown-linux-musleabihf-release",
    ),
    "intellij.platform.ijent.bundledBinaries-windows-arm64" to listOf(
      "ijent-x86_64-unknown-linux-musl-release",
      "ijent-aarch64-unknown-linux-musl-release",
      "ijent-aarch64-pc-windows-gnullvm-release.exe",
    ),
    "ijent.binariesPlugin-windows-arm64" to listOf(
      "ijent-x86_64-pc-windows-gnullvm-release.exe",
      "ijent-x86_64-apple-darwin-release",
      "ijent-aarch64-apple-darwin-release",
      "ijent-armv7-unknown-linux-musleabihf-release",
    ),
    "intellij.platform.ijent.bundledBinaries-mac-x86_64" to listOf(
      "ijent-x86_64-unknown-linux-musl-release",
      "ijent-aarch64-unknown-linux-musl-release",
      "ijent-x86_64-apple-darwin-release",
    ),
    "ijent.binariesPlugin-mac-x86_64" to listOf(
      "ijent-x86_64-pc-windows-gnullvm-release.exe",
      "ijent-aarch64-pc-windows-gnullvm-release.exe",
      "ijent-aarch64-apple-darwin-release",
      "ijent-armv7-unknown-linux-musleabihf-release",
    ),
    "intellij.platform.ijent.bundledBinaries-mac-arm64" to listOf(
      "ijent-x86_64-unknown-linux-musl-release",
      "ijent-aarch64-unknown-linux-musl-release",
      "ijent-aarch64-apple-darwin-release",
    ),
    "ijent.binariesPlugin-mac-arm64" to listOf(
      "ijent-x86_64-pc-windows-gnullvm-release.exe",
      "ijent-aarch64-pc-windows-gnullvm-release.exe",
      "ijent-x86_64-apple-darwin-release",
      "ijent-armv7-unknown-linux-musleabihf-release",
    ),
  )

  /**
   * @param filenames The list of binary filenames to download.
   */
  suspend fun downloadIjent(
    communityRoot: BuildDependenciesCommunityRoot,
    targetDir: Path,
    filenames: List<String>,
  ) {
    // This property becomes the Maven version of the artifact, so changing it switches which
    // archive is fetched.
    val ijentVersion = BuildDependenciesDownloader.getDependencyProperties(communityRoot)["ijentVersion"]

    // The Maven coordinates and the tar.gz packaging form the artifact URI; the result is the path
    // of the cached archive.
    val binariesTarGz = downloadFileToCacheLocation(
      url = BuildDependenciesDownloader.getUriForMavenArtifact(
        mavenRepository = "https://maven-cache.example/build-dependencies",
        groupId = "com.intellij.platform.ijent",
        artifactId = "ijent",
        version = ijentVersion,
        packaging = "tar.gz",
      ).toString(),
      communityRoot = communityRoot,
    )

    // Needs the archive path from the previous step; the returned directory is the root that
    // copyBinaries resolves each name against.
    val binariesRoot = extractFileToCacheLocation(
      archiveFile = binariesTarGz,
      communityRoot = communityRoot,
    )

    // Directory creation and file copying block, so they run on Dispatchers.IO; the call returns
    // only after every copy has finished.
    withContext(Dispatchers.IO) {
      copyBinaries(
        filenames = filenames,
        sourceDir = binariesRoot,
        targetDir = targetDir,
      )
    }
  }

  /**
   * A name missing from [sourceDir] fails with NoSuchFileException naming it.
   */
  private fun copyBinaries(filenames: List<String>, sourceDir: Path, targetDir: Path) {
    // Makes a fresh target work and leaves an existing directory as it is.
    Files.createDirectories(targetDir)
    for (name in filenames) {
      // REPLACE_EXISTING overwrites files from an earlier run, and COPY_ATTRIBUTES carries at
      // least the last-modified time, with other attributes depending on the file system. Copying
      // stops at the first failure and leaves earlier files in place.
      Files.copy(sourceDir.resolve(name), targetDir.resolve(name), REPLACE_EXISTING, COPY_ATTRIBUTES)
    }
  }
}
