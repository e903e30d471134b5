/*
 * Exercises Compose file support in a project opened on a temporary folder. It covers detection by
 * type, name and content; the registered file type; the editor banner with its Keep and Not
 * Compose actions; the kept-files service; and the quoted-string check. Files are written to disk
 * and found through the virtual file system. Banners are read from EditorNotifications after a
 * file is opened.
 */
package com.intellij.docker.composeFile

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.docker.composeFile.model.ComposeStrictStringType
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.file.exclude.OverrideFileTypeManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.ui.EditorNotifications
import org.jetbrains.yaml.YAMLFileType
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLScalar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ComposeFileTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Lazy, so the project opens only after JUnit has injected dir.
   */
  private val project by lazy { ProjectManager.getInstance().openProject(dir) }
  private val notifications by lazy { EditorNotifications.getInstance(project) }
  /**
   * A minimal Compose document whose only top-level key, services, holds a mapping.
   */
  private val compose = "services:\n  web:\n    image: nginx\n"

  /**
   * Writes the text first, then looks up the file, so the virtual file system sees that content.
   */
  private fun file(name: String, text: String = compose) = VirtualFileManager.getInstance().findFileByNioPath(Files.writeString(dir.resolve(name), text))!!
  private fun yaml(file: VirtualFile) = PsiManager.getInstance(project).findFile(file) as YAMLFile
  /**
   * Opens the file and returns the banners shown for it.
   */
  private fun open(file: VirtualFile) = notifications.run { openFile(file); banners.getValue(file) }
  private fun isCompose(file: VirtualFile) = ComposeFileServicesIndex.getInstance().isDockerComposeFile(yaml(file))

  @Test
  fun `a file is Compose by its type, its name or its top-level keys`() {
    // Detected by content: services holding a mapping.
    assertTrue(isCompose(file("a.yaml")))
    // A Compose file name is enough even though the content has no Compose key.
    assertTrue(isCompose(file("docker-compose.override.yml", "x: 1")))
    // An unknown top-level key rules the file out.
    assertFalse(isCompose(file("b.yaml", compose + "other: 1\n")))
    // services must hold a mapping, not a scalar.
    assertFalse(isCompose(file("c.yaml", "services: web\n")))
    // A known key other than services is not enough on its own here.
    assertFalse(isCompose(file("d.yaml", "networks: {}\n")))
    val overridden = file("e.yaml")
    // Overriding the type to YAML turns detection off, and overriding it to the Compose type
    // forces detection on.
    OverrideFileTypeManager.getInstance().addFile(overridden, YAMLFileType.YML)
    assertFalse(isCompose(overridden))
    OverrideFileTypeManager.getInstance().addFile(overridden, DockerComposeFileType)
    assertTrue(isCompose(overridden))
    val testing = file("f.yaml", "x-testing-root: 1\n")
    assertFalse(isCompose(testing))
    // The x-testing-root key counts only in unit-test mode. The flag is reset so later tests are
    // unaffected.
    ApplicationManager.getApplication().isUnitTestMode = true
    assertTrue(isCompose(testing))
    ApplicationManager.getApplication().isUnitTestMode = false
  }

  @Test
  fun `the Compose file type is registered with its texts and icon`() {
    assertTrue(DockerComposeFileType in ApplicationManager.getApplication().extensions<FileType>("fileType"))
    assertEquals("Docker Compose Configuration", DockerComposeFileType.getName())
    assertEquals("Docker Compose", DockerComposeFileType.getDisplayName())
    assertEquals("Docker Compose configuration file", DockerComposeFileType.getDescription())
    assertEquals(16, DockerComposeFileType.getIcon().iconWidth)
  }

  @Test
  fun `only a file detected by its content gets the banner, until it is kept`() {
    val file = file("stack.yaml")
    // The file is detected by content, so exactly one banner is shown.
    val banner = open(file).single()
    assertEquals(listOf("Not Compose", "Keep"), banner.labels.keys.toList())
    // Files named as Compose and plain YAML get no banner.
    assertTrue(open(file("compose.yaml")).isEmpty())
    assertTrue(open(file("plain.yaml", "a: 1\n")).isEmpty())
    // Invoking Keep records the file as kept and removes the banner.
    banner.labels.getValue("Keep")()
    assertTrue(DockerComposeOverrideService.getInstance().isKept(file))
    assertTrue(notifications.banners.getValue(file).isEmpty())
  }

  @Test
  fun `Not Compose makes the file plain YAML until the notification's action undoes it`() {
    val file = file("stack.yaml")
    // Not Compose overrides the type to YAML and shows a notification in the Docker Compose group
    // with a single undo action.
    open(file).single().labels.getValue("Not Compose")()
    assertEquals("YAML", OverrideFileTypeManager.getInstance().getFileValue(file))
    assertTrue(notifications.banners.getValue(file).isEmpty())
    val undo = NotificationGroupManager.getInstance().shown.single { it.groupId == "Docker Compose" }
    undo.actions.single().actionPerformed(AnActionEvent(project), undo)
    // Undo removes the override, brings the banner back and expires the notification.
    assertNull(OverrideFileTypeManager.getInstance().getFileValue(file))
    assertEquals(1, notifications.banners.getValue(file).size)
    assertFalse(undo in NotificationGroupManager.getInstance().shown)
  }

  @Test
  fun `the banner follows content changes`() {
    val file = file("later.yaml", "a: 1\n")
    assertTrue(open(file).isEmpty())
    // Content changes reach the banner through DockerComposeEditorNotificationUpdater, without
    // reopening the file.
    file.setBinaryContent(compose.toByteArray())
    assertEquals(1, notifications.banners.getValue(file).size)
    file.setBinaryContent("a: 1\n".toByteArray())
    assertTrue(notifications.banners.getValue(file).isEmpty())
  }

  @Test
  fun `a kept file stays kept after rename and move, and is dropped when deleted`() {
    val service = DockerComposeOverrideService.getInstance()
    val file = file("kept.yaml")
    service.addKept(file)
    // The service keeps tracking the same VirtualFile across rename and move.
    file.rename(null, "renamed.yaml")
    assertTrue(service.isKept(file))
    file.move(null, VirtualFileManager.getInstance().findFileByNioPath(Files.createDirectories(dir.resolve("sub")))!!)
    assertTrue(service.isKept(file))
    // Deletion drops it.
    file.delete(null)
    assertFalse(service.isKept(file))
  }

  @Test
  fun `an unquoted value is reported and its fix quotes it in the file`() {
    // The image value is unquoted and holds quotes and a backslash. tag is already quoted, so only
    // one problem is expected.
    val file = file("strict.yaml", "image: nginx \"1\" C:\\tmp\ntag: \"1.0\"\n")
    val holder = ProblemsHolder()
    PsiTreeUtil.collectElementsOfType(yaml(file), YAMLScalar::class.java).forEach { ComposeStrictStringType().validateScalarValue(it, holder) }
    val problem = holder.results.single()
    assertEquals("nginx \"1\" C:\\tmp", problem.psiElement.text)
    assertEquals("The value must be a quoted string", problem.descriptionTemplate)
    assertEquals("Wrap in double quotes", problem.fixes.single().getText())
    problem.fixes.single().applyFix(project)
    // The fix escapes each quote and backslash inside the new double quotes.
    assertEquals("image: \"nginx \\\"1\\\" C:\\\\tmp\"\ntag: \"1.0\"\n", Files.readString(dir.resolve("strict.yaml")))
  }
}
