// Stand-in for the host's YAML PSI: a quoted scalar.
package org.jetbrains.yaml.psi.impl

import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLQuotedText
import org.jetbrains.yaml.psi.YAMLScalar
import org.yaml.snakeyaml.nodes.ScalarNode

class YAMLQuotedTextImpl(file: YAMLFile, node: ScalarNode) : YAMLScalar(file, node), YAMLQuotedText
