// Stand-in for the host's YAML meta model: a string value's type.
package org.jetbrains.yaml.meta.model

import com.intellij.codeInspection.ProblemsHolder
import org.jetbrains.yaml.psi.YAMLScalar

open class YamlStringType {
  open fun validateScalarValue(scalarValue: YAMLScalar, holder: ProblemsHolder) {}
}
