// Stand-in for the host's gists: data computed from a file whenever it is asked for, so nothing stale is kept.
package com.intellij.util.gist

import com.intellij.openapi.components.service
import com.intellij.psi.PsiFile
import com.intellij.util.io.DataExternalizer

class PsiFileGist<T>(private val calculator: (PsiFile) -> T?) {
  fun getFileData(file: PsiFile): T? = calculator(file)
}

@Suppress("UNUSED_PARAMETER")
class GistManager {
  fun <T> newPsiFileGist(id: String, version: Int, externalizer: DataExternalizer<T>, calculator: (PsiFile) -> T?) = PsiFileGist(calculator)

  companion object {
    @JvmStatic
    fun getInstance(): GistManager = service()
  }
}
