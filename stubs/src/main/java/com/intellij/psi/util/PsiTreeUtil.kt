// Stand-in for the host's PSI tree utilities.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
  /** [element] and its descendants of [type]. */
  @JvmStatic
  fun <T : PsiElement> collectElementsOfType(element: PsiElement, type: Class<T>): Collection<T> =
    (listOf(element) + element.children.flatMap { collectElementsOfType(it, PsiElement::class.java) }).filterIsInstance(type)
}
