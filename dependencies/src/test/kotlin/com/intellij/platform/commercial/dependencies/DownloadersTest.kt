/*
 * Tests the ijent and msys2 ssh-agent downloaders against a mirror held in a JUnit temporary
 * folder. Each test calls root, which points the build.dependencies.mirror system property at that
 * folder, writes the ijent version into dependencies.properties, packs a gzip tar of ijent
 * binaries under the path for that version, and returns the folder as the community root. The
 * downloaders then write into a target subfolder, whose listing is checked. Each packed file's
 * content is its own name, so a file's text shows which entry it came from.
 */
package com.intellij.platform.commercial.dependencies

import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.jetbrains.intellij.build.dependencies.BuildDependenciesCommunityRoot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText

class DownloadersTest {
  @TempDir
  lateinit var mirror: Path

  /** A mirror folder that is also the community root, with an ijent archive holding [binaries]. */
  private fun root(binaries: Collection<String>): BuildDependenciesCommunityRoot {
    // Set before any downloader runs, so the downloaders fetch from the temporary folder.
    System.setProperty("build.dependencies.mirror", mirror.toUri().toString())
    Files.writeString(mirror.resolve("dependencies.properties"), "ijentVersion=1.2")
    // The folder and file names must match the ijentVersion written above: version 1.2 gives
    // .../ijent/1.2/ijent-1.2.tar.gz.
    val dir = Files.createDirectories(mirror.resolve("build-dependencies/com/intellij/platform/ijent/ijent/1.2"))
    TarArchiveOutputStream(GzipCompressorOutputStream(Files.newOutputStream(dir.resolve("ijent-1.2.tar.gz")))).use { tar ->
      for (name in binaries) {
        // Mode 0755 marks each entry executable, which the first test checks after extraction. The
        // size is the name's length, which equals its byte count for these ASCII names.
        tar.putArchiveEntry(TarArchiveEntry(name).apply { size = name.length.toLong(); mode = "755".toInt(8) })
        tar.write(name.toByteArray())
        tar.closeArchiveEntry()
      }
    }
    return BuildDependenciesCommunityRoot(mirror)
  }

  @Test
  fun `ijent download copies exactly the requested binaries`() = runBlocking<Unit> {
    // Every binary that any plugin resource lists, so the archive holds more than is asked for.
    val all = IjentDownloader.binaryFilePluginResources.values.flatten().toSet()
    val wanted = IjentDownloader.binaryFilePluginResources.getValue("intellij.platform.ijent.bundledBinaries-mac-arm64")
    val target = mirror.resolve("target")
    IjentDownloader.downloadIjent(root(all), target, wanted)
    // Extra archive entries must not be copied.
    assertEquals(wanted.sorted(), target.listDirectoryEntries().map { it.name }.sorted())
    assertTrue(target.listDirectoryEntries().all { Files.isExecutable(it) && it.readText() == it.name })
  }

  @Test
  fun `a binary missing from the archive fails naming it`() {
    val root = root(listOf("ijent-x86_64-unknown-linux-musl-release"))
    val e = assertThrows<NoSuchFileException> {
      // The archive holds only the linux binary, and the darwin one is requested.
      runBlocking { IjentDownloader.downloadIjent(root, mirror.resolve("target"), listOf("ijent-x86_64-apple-darwin-release")) }
    }
    assertTrue("ijent-x86_64-apple-darwin-release" in e.message!!)
  }

  @Test
  fun `msys2 ssh agent download places every file`() = runBlocking<Unit> {
    // The msys files sit loose under files/build-dependencies/msys-ssh-agent of the mirror, not
    // inside an archive.
    val files = Files.createDirectories(mirror.resolve("files/build-dependencies/msys-ssh-agent"))
    Msys2SshAgentDownloader.FILE_LIST.forEach { Files.writeString(files.resolve(it), it) }
    val target = mirror.resolve("target")
    // root(emptyList()) is still needed to set the mirror property and to supply the community
    // root.
    Msys2SshAgentDownloader.download(target, root(emptyList()))
    assertEquals(Msys2SshAgentDownloader.FILE_LIST.sorted(), target.listDirectoryEntries().map { it.name }.sorted())
    assertTrue(target.listDirectoryEntries().all { it.readText() == it.name })
  }
}
