/*
 * Checks YAML scalars that must be strings and flags any scalar not written as quoted text,
 * offering a fix that rewrites it in double quotes. validateScalarValue registers the problem
 * together with a QuickFix bound to the same scalar. When applied, the fix builds a quoted node
 * from that scalar's text and swaps it into the tree.
 */
package com.intellij.docker.composeFile.model

import com.intellij.codeInspection.LocalQuickFixOnPsiElement
import com.intellij.codeInspection.ProblemHighlightType.GENERIC_ERROR_OR_WARNING
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.docker.composeFile.i18n.DockerComposeBundle.message
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil.collectElementsOfType
import org.jetbrains.yaml.YAMLElementGenerator
import org.jetbrains.yaml.meta.model.YamlStringType
import org.jetbrains.yaml.psi.YAMLQuotedText
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.impl.YAMLQuotedTextImpl

class ComposeStrictStringType : YamlStringType() {

  override fun validateScalarValue(scalarValue: YAMLScalar, holder: ProblemsHolder) {
    // Any quoted form passes; a plain value such as 8080 is flagged even though its text is
    // unchanged by quoting.
    if (scalarValue !is YAMLQuotedText) {
      holder.registerProblem(scalarValue,
                             message("ComposeStrictStringType.validation.error"),
                             GENERIC_ERROR_OR_WARNING,
                             QuickFix(scalarValue)
      )
    }
  }

  /**
   * LocalQuickFixOnPsiElement keeps the flagged scalar and hands it back to invoke as
   * startElement.
   */
  private class QuickFix(element: PsiElement) : LocalQuickFixOnPsiElement(element) {
    override fun getFamilyName() = message("ComposeStrictStringType.quick.fix")

    override fun getText() = familyName

    override fun invoke(project: Project, psiFile: PsiFile, startElement: PsiElement, endElement: PsiElement) {
      val generator = YAMLElementGenerator.getInstance(project)
      // Wraps the raw text in double quotes, escaping backslashes and quotes, and parses it in a throwaway
      // YAML file, so the generator builds a real quoted-text node with the same value.
      val dummyElement = generator.createDummyYamlWithText("\"${startElement.text.replace("\\", "\\\\").replace("\"", "\\\"")}\"")
      // If the dummy file yields no quoted-text node, the fix returns and the scalar stays as it
      // was.
      val newValue = collectElementsOfType(dummyElement, YAMLQuotedTextImpl::class.java).firstOrNull() ?: return
      // Example: plain text a"b becomes "a\"b", so the parsed value still reads a"b after the
      // swap.
      startElement.replace(newValue)
    }
  }

}
