/*
 * Pure helpers for a playlist of (name, item) pairs: choosing the source list, sorting, locating a
 * selection, dropping an entry and advancing.
 */
package pl.mireto.mappingbox

import java.util.Locale

object PlaylistPolicy {
    fun <T> preferExternal(external: List<T>, local: List<T>) = external.ifEmpty { local }

    /**
     * Sorts by lowercase name, then by exact name, then by the item's text, so ties still get a
     * fixed order.
     */
    fun <T> alphabetical(items: List<Pair<String, T>>) =
        items.sortedWith(compareBy({ it.first.lowercase(Locale.ROOT) }, { it.first }, { it.second.toString() }))

    fun <T> selectFromLibrary(items: List<Pair<String, T>>, selected: T): Pair<List<Pair<String, T>>, Int> {
        val sorted = alphabetical(items)
        val index = sorted.indexOfFirst { it.second == selected }
        // An item not found in the library yields an empty list with index 0.
        return if (index >= 0) sorted to index
        else emptyList<Pair<String, T>>() to 0
    }

    fun <T> withoutUri(
        items: List<Pair<String, T>>,
        index: Int,
        removed: T
    ): Pair<List<Pair<String, T>>, Int> {
        val updated = items.filter { it.second != removed }
        val selectedUri = items.getOrNull(index)?.second
        // Selection falls back to 0 when the removed item was selected, when the old index was out
        // of range, or when the selection is otherwise not found.
        val selectedIndex = if (selectedUri == removed) 0 else {
            updated.indexOfFirst { it.second == selectedUri }
        }
        return updated to selectedIndex.coerceAtLeast(0)
    }

    fun next(size: Int, index: Int, repeat: Boolean): Int? = when {
        // Advancing past the last item wraps to 0 only with repeat.
        size <= 0 || index !in 0 until size -> null
        index + 1 < size -> index + 1
        repeat -> 0
        else -> null
    }
}
