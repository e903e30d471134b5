package com.intellij.docker.agent.util

import kotlin.coroutines.cancellation.CancellationException

/** Like runCatching, but rethrows cancellation. */
inline fun <T> safeCatching(block: () -> T): Result<T> = runCatching(block).onFailure { if (it is CancellationException) throw it }
