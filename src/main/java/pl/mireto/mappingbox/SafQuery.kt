/*
 * Runs a content-provider query through an unstable provider client and ties that client's
 * lifetime to the returned cursor. The client is released exactly once on every path: when the
 * cursor is null, when the query throws, or when the wrapping cursor is first closed.
 */
package pl.mireto.mappingbox

import android.content.Context
import android.database.Cursor
import android.database.CursorWrapper
import android.net.Uri
import android.os.CancellationSignal

object SafQuery {
    fun query(
        context: Context,
        uri: Uri,
        projection: Array<String>?,
        signal: CancellationSignal?
    ): Cursor? {
        val client = context.contentResolver.acquireUnstableContentProviderClient(uri) ?: return null
        return try {
            // If the signal is cancelled, the query throws, and the catch below releases the
            // client before rethrowing.
            val cursor = client.query(uri, projection, null, null, null, signal)
            if (cursor == null) {
                client.release()
                null
            } else {
                // Releases the provider client once, when the cursor is closed.
                object : CursorWrapper(cursor) {
                    private var released = false

                    override fun close() {
                        // Repeated close calls stop here, so the client is never released twice.
                        if (released) return
                        released = true
                        try {
                            super.close()
                        } finally {
                            client.release()
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            client.release()
            throw error
        }
    }
}
