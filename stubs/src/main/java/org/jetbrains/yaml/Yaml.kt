// Stand-in for the host's YAML support: the language, the file type and the element generator.
package org.jetbrains.yaml

import com.intellij.openapi.fileTypes.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import org.jetbrains.yaml.psi.YAMLFile

class YAMLLanguage private constructor() : Language("yaml") {
  companion object {
    @JvmField
    val INSTANCE = YAMLLanguage()
  }
}

class YAMLFileType private constructor() : LanguageFileType(YAMLLanguage.INSTANCE) {
  override fun getName() = "YAML"

  companion object {
    @JvmField
    val YML = YAMLFileType()
  }
}

object YAMLElementGenerator {
  @JvmStatic
  fun getInstance(project: Project) = this

  fun createDummyYamlWithText(text: String) = YAMLFile(null, text)
}
