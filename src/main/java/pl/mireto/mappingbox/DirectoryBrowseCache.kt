/*
 * Caches values for ttlMs in a size-bounded least-recently-used map, all access locked on the
 * instance.
 */
package pl.mireto.mappingbox

class DirectoryBrowseCache<K, V>(
    private val ttlMs: Long = 60_000L,
    private val maxEntries: Int = 64,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private data class CachedItem<V>(val value: V, val storedAtMs: Long)
    /**
     * Access order makes each get move its entry to the end, so the first entry is the least
     * recently used.
     */
    private val entries = LinkedHashMap<K, CachedItem<V>>(16, 0.75f, true)

    @Synchronized fun get(key: K): V? {
        val item = entries[key] ?: return null
        /**
         * Expired entries are dropped only when read, so size() may still count them.
         */
        if (clock() - item.storedAtMs > ttlMs) { entries.remove(key); return null }
        return item.value
    }

    @Synchronized fun put(key: K, value: V) {
        // Eviction happens only for a new key; replacing a key refreshes its timestamp.
        if (entries.size >= maxEntries && !entries.containsKey(key)) entries.remove(entries.entries.first().key)
        entries[key] = CachedItem(value, clock())
    }

    @Synchronized fun invalidate(key: K) { entries.remove(key) }
    @Synchronized fun invalidateAll() { entries.clear() }
    @Synchronized fun size(): Int = entries.size
}
