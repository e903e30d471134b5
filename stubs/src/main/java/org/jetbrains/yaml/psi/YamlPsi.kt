// Stand-in for the host's YAML PSI, parsed with SnakeYAML: each element keeps its text range, and replacing one splices
// the file's text and writes it to the file.
package org.jetbrains.yaml.psi

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import org.jetbrains.yaml.psi.impl.YAMLQuotedTextImpl
import org.yaml.snakeyaml.DumperOptions.ScalarStyle
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.error.Mark
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.NodeTuple
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode

/** A file that does not parse has no documents. */
class YAMLFile(override val virtualFile: VirtualFile?, override val text: String) : PsiFile() {
  /**
   * SnakeYAML errors leave no documents, while the host's parser is error-tolerant and still
   * builds a tree for broken text.
   */
  val documents: List<YAMLDocument> = runCatching { Yaml().composeAll(text.reader()).map { YAMLDocument(this, it) } }.getOrDefault(emptyList())
  override val name get() = virtualFile?.name ?: "dummy.yaml"
  override val children get() = documents

  override fun accept(visitor: PsiElementVisitor) {
    if (visitor is YamlRecursivePsiElementVisitor) documents.forEach(visitor::visitDocument)
  }

  internal fun valueOf(node: Node): YAMLValue? = when {
    node is MappingNode -> YAMLMapping(this, node)
    node is SequenceNode -> YAMLSequence(this, node)
    node !is ScalarNode -> null
    node.scalarStyle == ScalarStyle.DOUBLE_QUOTED || node.scalarStyle == ScalarStyle.SINGLE_QUOTED -> YAMLQuotedTextImpl(this, node)
    node.value.isEmpty() -> null
    else -> YAMLScalar(this, node)
  }
}

abstract class YAMLPsiElement(override val containingFile: YAMLFile, private val start: Mark, private val end: Mark) : PsiElement() {
  override val text get() = containingFile.text.substring(start.index, end.index)

  /**
   * Unlike the host, which edits the tree and returns the new element, this writes the spliced
   * text to the file, so elements already built keep their old text and offsets.
   */
  override fun replace(newElement: PsiElement) =
    containingFile.virtualFile!!.setBinaryContent(containingFile.text.replaceRange(start.index, end.index, newElement.text).toByteArray())
}

abstract class YAMLValue(file: YAMLFile, node: Node) : YAMLPsiElement(file, node.startMark, node.endMark)

class YAMLDocument(file: YAMLFile, node: Node) : YAMLPsiElement(file, node.startMark, node.endMark) {
  val topLevelValue = file.valueOf(node)
  override val children get() = listOfNotNull(topLevelValue)
}

class YAMLMapping(file: YAMLFile, node: MappingNode) : YAMLValue(file, node) {
  val keyValues = node.value.map { YAMLKeyValue(file, it) }
  override val children get() = keyValues
  fun getKeyValueByKey(keyText: String) = keyValues.find { it.keyText == keyText }
}

class YAMLSequence(file: YAMLFile, node: SequenceNode) : YAMLValue(file, node) {
  override val children = node.value.mapNotNull(file::valueOf)
}

class YAMLKeyValue(file: YAMLFile, tuple: NodeTuple) : YAMLPsiElement(file, tuple.keyNode.startMark, tuple.valueNode.endMark) {
  val keyText = (tuple.keyNode as? ScalarNode)?.value.orEmpty()
  val value = file.valueOf(tuple.valueNode)
  override val children get() = listOfNotNull(value)
}

/** An unquoted scalar. */
open class YAMLScalar(file: YAMLFile, node: ScalarNode) : YAMLValue(file, node)

interface YAMLQuotedText

open class YamlRecursivePsiElementVisitor : PsiElementVisitor() {
  open fun visitDocument(document: YAMLDocument) {}
}
