package app.dorvolio.cleaner.ui

import app.dorvolio.cleaner.presentation.FilesViewModel

// Coroutine body that asks the view model to load the files
internal suspend fun loadFiles(vm: FilesViewModel) { vm.load() }
