// Stand-in for the host's persistent data: how strings are stored.
package com.intellij.util.io

interface DataExternalizer<T>

class EnumeratorStringDescriptor private constructor() : DataExternalizer<String> {
  companion object {
    @JvmField
    val INSTANCE = EnumeratorStringDescriptor()
  }
}
