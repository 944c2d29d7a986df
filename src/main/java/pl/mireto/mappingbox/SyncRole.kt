package pl.mireto.mappingbox

/** Application-level sync role. */
enum class SyncRole {
    /**
     * The state when neither MASTER nor SLAVE applies.
     */
    NONE,
    MASTER,
    SLAVE,
}
