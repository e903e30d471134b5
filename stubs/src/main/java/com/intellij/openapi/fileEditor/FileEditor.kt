// Stand-in for the host: an open editor.
package com.intellij.openapi.fileEditor

interface FileEditor
