// Stand-in for the host's utilities: suspending lazies and path names.
package com.intellij.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlin.coroutines.CoroutineContext

class SuspendingLazy<T>(private val deferred: Deferred<T>) {
  suspend fun getValue(): T = deferred.await()
}

fun <T> suspendingLazy(scope: CoroutineScope, context: CoroutineContext, initializer: suspend CoroutineScope.() -> T) =
  SuspendingLazy(scope.async(context, CoroutineStart.LAZY, initializer))

object PathUtil {
  @JvmStatic
  fun getFileName(path: String) = path.substringAfterLast('/').substringAfterLast('\\')
}
