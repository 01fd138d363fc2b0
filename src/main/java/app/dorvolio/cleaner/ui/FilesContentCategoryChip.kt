package app.dorvolio.cleaner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.dorvolio.cleaner.domain.FileCategory
import app.dorvolio.cleaner.presentation.FilesState

class FilesContentCategoryChip(private val items: List<FileCategory>, private val state: FilesState, private val onFilter: (FileCategory) -> Unit) :
    @Composable (LazyItemScope.(Int) -> Unit) { @Composable
    override fun invoke(scope: LazyItemScope, i: Int) { val c = items[i]
                                // No chip shows as selected while waMode is on, even when the
                                // filter matches.
                                val sel = state.filter == c && !state.waMode
                                // Keeps one click lambda per onFilter and category, rebuilt only
                                // when either changes.
                                val fz = remember(onFilter, c) { { onFilter(c) } }
                                FilterChip(selected = sel, onClick = fz, label = { FilterChipLabel(c) })
                            } }
