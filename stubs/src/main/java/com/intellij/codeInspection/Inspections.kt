// Stand-in for the host's inspections: problems are collected, and the host can apply a quick fix to its element.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

enum class ProblemHighlightType { GENERIC_ERROR_OR_WARNING }

class ProblemDescriptor(val psiElement: PsiElement, val descriptionTemplate: String, val fixes: List<LocalQuickFixOnPsiElement>)

class ProblemsHolder {
  val results = mutableListOf<ProblemDescriptor>()

  /**
   * The highlight type is dropped here, whereas the platform's ProblemsHolder keeps it on the
   * descriptor it creates.
   */
  @Suppress("UNUSED_PARAMETER")
  fun registerProblem(element: PsiElement, descriptionTemplate: String, highlightType: ProblemHighlightType, vararg fixes: LocalQuickFixOnPsiElement) {
    results += ProblemDescriptor(element, descriptionTemplate, fixes.toList())
  }
}

abstract class LocalQuickFixOnPsiElement(private val element: PsiElement) {
  abstract fun getFamilyName(): String
  abstract fun getText(): String

  @get:JvmName("familyName")
  val familyName: String get() = getFamilyName()

  abstract fun invoke(project: Project, psiFile: PsiFile, startElement: PsiElement, endElement: PsiElement)

  fun applyFix(project: Project) = invoke(project, element.containingFile, element, element)
}
