// Stand-in for the host: the application, its services and message bus, and the plug-in registrations from plugin.xml.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.util.messages.MessageBus
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object ApplicationManager {
  private val instance by lazy { Application() }

  @JvmStatic
  fun getApplication(): Application = instance
}

class Application internal constructor() : ComponentManagerEx() {
  var isUnitTestMode = false
  /**
   * Fixed false in this stub.
   */
  val isExitInProgress = false
  val messageBus = MessageBus()
  private val registrations: List<Element> = javaClass.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
    val elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString()).getElementsByTagName("*")
    (0 until elements.length).map { elements.item(it) as Element }
  }

  /** The elements that plugin.xml files register under [tag]. */
  fun registrations(tag: String): List<Element> = registrations.filter { it.tagName == tag }

  /** Instances of the classes registered under [tag]: an object's INSTANCE, else a new instance. */
  @Suppress("UNCHECKED_CAST")
  fun <T> extensions(tag: String): List<T> = registrations(tag).map { element ->
    val type = Class.forName(listOf("implementation", "implementationClass", "class").map(element::getAttribute).first(String::isNotEmpty))
    // A new instance on each call here; the platform keeps one.
    runCatching { type.getField("INSTANCE").get(null) }.getOrElse { type.getDeclaredConstructor().apply { isAccessible = true }.newInstance() } as T
  }
}
