/*
 * An application-level store of file URLs marked as kept, persisted to docker.compose.xml through
 * getState and loadState. addKept appends a URL and isKept tests membership. A file-system
 * listener, subscribed when the service is constructed, rewrites stored URLs after renames and
 * moves and drops them after deletions, so entries keep matching the moved file.
 */
package com.intellij.docker.composeFile

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.util.concurrency.annotations.RequiresEdt

/**
 * Remembers URLs of files marked as kept, following renames, moves and deletions.
 */
@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "DockerComposeOverrideService", storages = [Storage("docker.compose.xml")])
class DockerComposeOverrideService : PersistentStateComponent<DockerComposeOverrideService.State>, Disposable {

  companion object {
    @JvmStatic
    fun getInstance(): DockerComposeOverrideService = service<DockerComposeOverrideService>()
  }

  class State {
    @JvmField
    var keptUrls: MutableList<String> = mutableListOf()
  }

  /**
   * Replaced wholesale by loadState, so accessors and the listener always read the current object.
   */
  private var myState: State = State()

  init {
    // Connecting with this ties the subscription to the service's disposal, which is why dispose
    // has nothing to release.
    ApplicationManager.getApplication().messageBus.connect(this).subscribe(
      VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
        override fun after(events: MutableList<out VFileEvent>) {
          for (event in events) {
            if (event is VFilePropertyChangeEvent) {
              if (VirtualFile.PROP_NAME == event.propertyName) {
                event.file.parent?.url?.let { parentUrl -> updateUrl("$parentUrl/${event.oldValue}", event.file.url) }
              }
            }
            else if (event is VFileMoveEvent) {
              // A move keeps the name, so the old URL is the old parent's URL plus the current
              // name.
              updateUrl("${event.oldParent.url}/${event.file.name}", event.file.url)
            }
            else if (event is VFileDeleteEvent) {
              // MutableList.remove drops only the first equal entry.
              myState.keptUrls.remove(event.file.url)
            }
          }
        }
      })
  }
  override fun dispose() {}
  fun isKept(file: VirtualFile): Boolean = myState.keptUrls.contains(file.url)

  @RequiresEdt
  fun addKept(file: VirtualFile) {
    myState.keptUrls.add(file.url)
  }

  override fun getState(): State = myState
  override fun loadState(state: State) {
    myState = state
  }

  private fun updateUrl(oldUrl: String, newUrl: String) {
    // Every entry equal to oldUrl is rewritten in place. If none matches, the list is unchanged.
    myState.keptUrls.replaceAll { curr ->
      if (curr == oldUrl) newUrl
      else curr
    }
  }
}
