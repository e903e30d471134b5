// Stand-in for the host's routing file system: installed as the default provider, it routes every path to the JDK's.
package com.intellij.platform.core.nio.fs

import java.net.URI
import java.nio.file.AccessMode
import java.nio.file.CopyOption
import java.nio.file.DirectoryStream
import java.nio.file.FileSystem
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileAttributeView
import java.nio.file.spi.FileSystemProvider

class MultiRoutingFileSystemProvider(private val local: FileSystemProvider) : FileSystemProvider() {
  val theOnlyFileSystem = MultiRoutingFileSystem(this, local.getFileSystem(URI("file:///")))
  override fun getScheme() = local.scheme
  override fun newFileSystem(uri: URI, env: Map<String, *>) = local.newFileSystem(uri, env)
  override fun getFileSystem(uri: URI) = theOnlyFileSystem
  override fun getPath(uri: URI) = local.getPath(uri)
  override fun newByteChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>) = local.newByteChannel(path, options, *attrs)
  override fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path>) = local.newDirectoryStream(dir, filter)
  override fun createDirectory(dir: Path, vararg attrs: FileAttribute<*>) = local.createDirectory(dir, *attrs)
  override fun delete(path: Path) = local.delete(path)
  override fun copy(source: Path, target: Path, vararg options: CopyOption) = local.copy(source, target, *options)
  override fun move(source: Path, target: Path, vararg options: CopyOption) = local.move(source, target, *options)
  override fun isSameFile(path: Path, path2: Path) = local.isSameFile(path, path2)
  override fun isHidden(path: Path) = local.isHidden(path)
  override fun getFileStore(path: Path) = local.getFileStore(path)
  override fun checkAccess(path: Path, vararg modes: AccessMode) = local.checkAccess(path, *modes)
  override fun <V : FileAttributeView> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption) = local.getFileAttributeView(path, type, *options)
  override fun <A : BasicFileAttributes> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption) = local.readAttributes(path, type, *options)
  override fun readAttributes(path: Path, attributes: String, vararg options: LinkOption) = local.readAttributes(path, attributes, *options)
  override fun setAttribute(path: Path, attribute: String, value: Any?, vararg options: LinkOption) = local.setAttribute(path, attribute, value, *options)
}

/** Wraps the JDK's file system; its paths stay the JDK's, so `Path.toFile()` refuses them. */
class MultiRoutingFileSystem(private val provider: MultiRoutingFileSystemProvider, private val local: FileSystem) : FileSystem() {
  /** The file system that serves [path]: here always the local one. */
  fun getBackend(path: String): FileSystem = local
  override fun provider() = provider
  override fun close() = local.close()
  override fun isOpen() = local.isOpen
  override fun isReadOnly() = local.isReadOnly
  override fun getSeparator() = local.separator
  override fun getRootDirectories() = local.rootDirectories
  override fun getFileStores() = local.fileStores
  override fun supportedFileAttributeViews() = local.supportedFileAttributeViews()
  /**
   * Paths stay the JDK's, so Files calls on them go straight to the JDK's provider, not through
   * this one.
   */
  override fun getPath(first: String, vararg more: String) = local.getPath(first, *more)
  override fun getPathMatcher(syntaxAndPattern: String) = local.getPathMatcher(syntaxAndPattern)
  override fun getUserPrincipalLookupService() = local.userPrincipalLookupService
  override fun newWatchService() = local.newWatchService()
}
