// Stand-in for the host's PSI: elements with their text and children, files, and the manager that parses YAML files.
package com.intellij.psi

import com.intellij.openapi.components.service
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.psi.YAMLFile

abstract class PsiElement {
  abstract val text: String
  abstract val containingFile: PsiFile
  open val children: List<PsiElement> get() = emptyList()
  open fun replace(newElement: PsiElement): Unit = throw UnsupportedOperationException()
}

abstract class PsiFile : PsiElement() {
  abstract val name: String
  abstract val virtualFile: VirtualFile?
  val originalFile: PsiFile get() = this
  override val containingFile: PsiFile get() = this
  abstract fun accept(visitor: PsiElementVisitor)
}

open class PsiElementVisitor

class PsiManager {
  /** A YAML file's PSI, read from the file now; null for other files. */
  fun findFile(file: VirtualFile): PsiFile? =
    if ((file.fileType as? LanguageFileType)?.language == YAMLLanguage.INSTANCE) YAMLFile(file, file.contentsToByteArray().decodeToString()) else null

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.service()
  }
}
