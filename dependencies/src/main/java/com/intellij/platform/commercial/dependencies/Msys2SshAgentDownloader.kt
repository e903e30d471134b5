/*
 * Downloads a fixed set of MSYS2 ssh-agent executables and DLLs into a target directory, using one
 * concurrent coroutine per file. Both public download overloads go through downloadImpl, whose
 * coroutineScope returns only after every launched copy has finished.
 */
package com.intellij.platform.commercial.dependencies

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.intellij.build.downloadFileToCacheLocation
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.intellij.build.dependencies.BuildDependenciesCommunityRoot
import org.jetbrains.intellij.build.dependencies.DependenciesProperties

@ApiStatus.Internal
object Msys2SshAgentDownloader {
  const val TARGET_DIR_NAME = "msys-ssh-agent"
  const val URL: String = "https://packages.example/files/build-dependencies/$TARGET_DIR_NAME"

  /**
   * linkedSetOf keeps this order, so the launches start in the listed order, but the copies may
   * finish in any order.
   */
  val FILE_LIST: Set<String> = linkedSetOf(
    "id.exe",
    "ssh-agent.exe",
    "ssh-add.exe",
    "msys-2.0.dll",
    "msys-intl-8.dll",
    "msys-iconv-2.dll",
    "msys-gcc_s-seh-1.dll",
    "msys-z.dll",
    "msys-crypto-3.dll",
  )

  suspend fun download(targetDirectory: Path, communityRoot: BuildDependenciesCommunityRoot) {
    downloadImpl(targetDirectory, communityRoot, null)
  }

  suspend fun download(targetDirectory: Path, communityRoot: BuildDependenciesCommunityRoot, dependenciesProperties: DependenciesProperties) {
    downloadImpl(targetDirectory, communityRoot, dependenciesProperties)
  }

  private suspend fun downloadImpl(targetDirectory: Path, communityRoot: BuildDependenciesCommunityRoot, dependenciesProperties: DependenciesProperties?) {
    // If one download or copy throws, coroutineScope cancels the remaining children and rethrows
    // that failure to the caller.
    coroutineScope {
      downloadFiles(targetDirectory, dependenciesProperties, communityRoot)
    }
  }

  @Suppress("UNUSED_PARAMETER")
  private fun CoroutineScope.downloadFiles(targetDirectory: Path, dependenciesProperties: DependenciesProperties?, communityRoot: BuildDependenciesCommunityRoot) {
    // Runs synchronously before any launch, so every concurrent copy finds the directory already
    // present.
    Files.createDirectories(targetDirectory)
    for (name in FILE_LIST) {
      launch {
        val file = downloadFileToCacheLocation("$URL/$name", communityRoot)
        // Only REPLACE_EXISTING is given, so existing files are overwritten and the cached file's
        // attributes are not requested.
        Files.copy(file, targetDirectory.resolve(name), REPLACE_EXISTING)
      }
    }
  }
}
