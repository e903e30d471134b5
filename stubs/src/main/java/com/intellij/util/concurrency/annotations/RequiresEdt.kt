// Stand-in for the host: marks what runs on the UI thread.
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt
