/*
 * Opens read-only asset file descriptors for content URIs through one shared bounded opener and
 * posts each result to the main looper. A null descriptor from the resolver is turned into a
 * thrown FileNotFoundException, so a missing descriptor never arrives as null.
 */
package pl.mireto.mappingbox

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.FileNotFoundException

object SourceOpener {
    private val pool = BoundedResourceOpener<AssetFileDescriptor>()
    private val main = Handler(Looper.getMainLooper())

    fun activeCount(): Int = pool.activeCount()

    fun open(
        context: Context,
        uri: Uri,
        complete: (BoundedResourceOpener.Result<AssetFileDescriptor>) -> Unit
    ): BoundedResourceOpener.Ticket = pool.open(
        4_000L,
        {
            context.applicationContext.contentResolver.openAssetFileDescriptor(uri, "r")
                ?: throw FileNotFoundException("No descriptor")
        },
        { result -> main.post { complete(result) } }
    )
}
