package com.intellij.docker.composeFile

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.file.exclude.OverrideFileTypeManager
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiFile
import com.intellij.util.gist.GistManager
import com.intellij.util.gist.PsiFileGist
import com.intellij.util.io.EnumeratorStringDescriptor
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YamlRecursivePsiElementVisitor

/**
 * Caches per file a marker telling whether a YAML file looks like a Docker Compose file.
 */
@Service
class ComposeFileServicesIndex private constructor() {
  /**
   * The gist stores the marker string per file; version 3 must be raised whenever calculateIndex
   * changes its result, or stale cached values are reused.
   */
  private val GIST: PsiFileGist<String> = GistManager.getInstance().newPsiFileGist(
    "docker.compose.services",
    3,
    EnumeratorStringDescriptor.INSTANCE,
    this::calculateIndex,
  )

  /**
   * @return true if `yamlFile` is recognised as a Docker Compose file
   */
  fun isDockerComposeFile(yamlFile: YAMLFile?): Boolean {
    if (yamlFile == null) return false
    val file = yamlFile.originalFile.virtualFile ?: return false
    if (file.fileType is DockerComposeFileType) return true
    // A user-chosen file type override wins over content detection, so any override other than
    // Compose means not Compose.
    if (OverrideFileTypeManager.getInstance().getFileValue(file) != null) return false

    // in tests, a top-level `x-testing-root` key marks the file as Docker Compose
    if (ApplicationManager.getApplication().isUnitTestMode) {
      val topLevel: YAMLMapping? = getTopLevelValue(yamlFile)
      if (topLevel != null && contains(topLevel, "x-testing-root")) return true
    }
    // Files with no document, or one that fails the checks, cache null, which never equals the
    // marker.
    return "type: docker-compose:" == GIST.getFileData(yamlFile)
  }

  /**
   * Returns the marker for a well-known Compose file name, or for a top-level mapping whose
   * `services` is a mapping and whose keys are all in ALL_TOP_LEVEL_KEYS; otherwise null.
   */
  internal fun calculateIndex(file: PsiFile): String? {
    val result: Ref<String?> = Ref.create()
    file.accept(object : YamlRecursivePsiElementVisitor() {
      override fun visitDocument(document: YAMLDocument) {
        val fileName = document.containingFile.name
        if (ComposeFileUtil.isDockerComposeYamlFileName(fileName)) {
          // A matching file name is enough; the content is not inspected.
          result.set("type: docker-compose:")
        }
        else {
          val topLevelValue = document.topLevelValue as? YAMLMapping ?: return
          val services = topLevelValue.getKeyValueByKey("services") ?: return // ignore files without `services`

          if (services.value !is YAMLMapping) return                  // ignore files with invalid `services` structure

          val hasAliens =
            topLevelValue.keyValues
              .mapNotNull { it.keyText }
              .any { it !in ALL_TOP_LEVEL_KEYS }
          if (hasAliens) return                          // if there is an unknown top-level key -> ignore the file

          result.set("type: docker-compose:")                                    // there are no unknown keys & `services` exists & has valid value -> index
        }
      }
    })
    return result.get()
  }

  companion object {
    @JvmStatic
    fun getInstance(): ComposeFileServicesIndex = service<ComposeFileServicesIndex>()
  }
}
