// Stand-in for the host's languages and file types.
package com.intellij.openapi.fileTypes

import javax.swing.Icon

/**
 * The id is dropped here, while the platform's Language keeps it as its ID.
 */
@Suppress("UNUSED_PARAMETER")
open class Language(id: String)

interface FileType {
  fun getName(): String
  fun getDescription(): String = getName()
  fun getDisplayName(): String = getName()
  fun getDefaultExtension(): String = ""
  fun getIcon(): Icon? = null
}

@Suppress("UNUSED_PARAMETER")
abstract class LanguageFileType(val language: Language, isSecondary: Boolean = false) : FileType

object UnknownFileType : FileType {
  override fun getName() = "UNKNOWN"
}
