/*
 * Holds the identity, address and last ping round-trip of one connected slave.
 */
package pl.mireto.mappingbox

data class ConnectedSlave(
    val id: String,
    val name: String,
    val ip: String,
    val rttMs: Long,
    val lastSeenAt: Long,
)
