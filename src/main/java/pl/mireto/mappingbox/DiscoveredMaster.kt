/*
 * Holds one discovered master's identity, address, transport and timing.
 */
package pl.mireto.mappingbox

data class DiscoveredMaster(val id: String, val name: String, val ip: String, val transport: SyncTransport, val durationMs: Long, val lastSeenAt: Long)
