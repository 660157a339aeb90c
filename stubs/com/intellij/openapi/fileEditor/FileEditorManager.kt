// Stand-in for the host's file editors: a plain replacement, not the real thing.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.ServiceLoader

interface FileEditor {
  val name: String
}

interface FileEditorNavigatable {
  fun navigate(requestFocus: Boolean)
}

interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean

  fun createEditor(project: Project, file: VirtualFile): FileEditor
}

class FileEditorManager(private val project: Project) {
  private val providers = ServiceLoader.load(FileEditorProvider::class.java).toList()
  private val editors = LinkedHashMap<VirtualFile, List<FileEditor>>()

  val openFiles: List<VirtualFile> get() = editors.keys.toList()

  /**
   * focusEditor is ignored here. IntelliJ's openFile focuses the opened editor when it is true.
   */
  fun openFile(file: VirtualFile, focusEditor: Boolean): List<FileEditor> =
    providers.filter { it.accept(project, file) }.map { it.createEditor(project, file) }.also { editors[file] = it }

  fun getEditors(file: VirtualFile): List<FileEditor> = editors[file].orEmpty()

  companion object {
    fun getInstance(project: Project) = project.service { FileEditorManager(project) }
  }
}
