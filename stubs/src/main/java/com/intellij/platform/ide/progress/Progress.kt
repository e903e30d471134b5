// Stand-in for the host's modal progress: runs the task, blocking.
package com.intellij.platform.ide.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

class ModalTaskOwner private constructor() {
  companion object {
    @JvmStatic
    fun guess() = ModalTaskOwner()
  }
}

/**
 * This stub shows no dialog and ignores owner and title, unlike the host, which shows a modal
 * progress.
 */
@Suppress("UNUSED_PARAMETER")
fun <T> runWithModalProgressBlocking(owner: ModalTaskOwner, title: String, action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
