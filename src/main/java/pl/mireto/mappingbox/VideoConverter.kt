/*
 * Runs one video conversion at a time into MP4 with H.264 video and AAC audio using Media3
 * Transformer, and keeps the original file unchanged. `start` checks for an encoder and free
 * space, then stages an output file and begins the export. On completion it hands the staged file
 * to `ConversionValidation`, and the outcome is posted back to the main thread. `job`, `active`
 * and `status` are changed only on the main thread. Callbacks compare their staged run with
 * `active` by identity, so a run that was cancelled or replaced stops touching shared state. Every
 * status change is passed to `onResult`, with a file only when an output is published.
 */
package pl.mireto.mappingbox

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.effect.DefaultVideoFrameProcessor
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File

internal class VideoConverter(
    private val context: Context,
    private val beforePublish: (() -> Unit)? = null,
    private val afterExport: ((File) -> Unit)? = null,
    private val onResult: (String, File?) -> Unit
) {
    /**
     * Posts validation outcomes back to the main looper, where `job`, `active` and `status` are
     * changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while the Transformer is exporting; completion, error and cancel all set it
     * back to null.
     */
    private var job: Transformer? = null
    /**
     * The staged run in progress, from staging until it is published, discarded or cancelled;
     * `isRunning` is derived from it.
     */
    private var active: ConversionFiles? = null
    var status: String = "Wybierz film do konwersji na MP4/H.264/AAC."
        private set
    val isRunning: Boolean get() = active != null

    /**
     * With an active run but no job, the run is in output validation; with neither, the last
     * status and the audit text are shown; otherwise the job's progress is read.
     */
    fun progress(lang: String = "pl"): String {
        val english = I18n.normalize(lang) == "en"
        val currentJob = job
        if (active != null && currentJob == null) return if (english) "Validating conversion output…" else "Sprawdzam wynik konwersji…"
        if (currentJob == null) return listOf(I18n.translateState(status, lang), LegacyConversionAudit.describe(english)).filter { it.isNotBlank() }.joinToString("\n")
        return runCatching {
            val holder = ProgressHolder()
            // Only `PROGRESS_STATE_AVAILABLE` carries a percentage; any other state shows the
            // preparing/finalizing text, and a throwing call falls back to the status.
            if (currentJob.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                if (english) "Conversion: ${holder.progress}% (do not close the app)" else "Konwersja: ${holder.progress}% (nie zamykaj aplikacji)"
            } else {
                if (english) "Conversion: preparing / finalizing (do not close the app)" else "Konwersja: przygotowanie / finalizacja (nie zamykaj aplikacji)"
            }
        }.getOrDefault(I18n.translateState(status, lang))
    }

    fun start(source: Uri) {
        // Must be called on the main thread, because it changes shared state without locking.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (isRunning) {
            report("Konwersja już trwa.")
            return
        }
        var output: ConversionFiles? = null
        try {
            // Accepts any encoder that lists the AVC MIME type, ignoring case.
            val hasH264 = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any {
                it.isEncoder && it.supportedTypes.any { type -> type.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) }
            }
            if (!hasH264) {
                report("Brak kodera H.264 na tym odtwarzaczu. Konwersja wymaga komputera.")
                return
            }
            // Requires at least 128 MiB (134,217,728 bytes) usable in `filesDir` before staging.
            if (context.filesDir.usableSpace < 128L * 1024L * 1024L) {
                report("Za mało miejsca na konwersję. Zwolnij pamięć odtwarzacza.")
                return
            }
            val staged = ConversionFiles.begin(context.filesDir)
            // `output` is set before the Transformer is built, so the catch block can discard the
            // staged file.
            output = staged
            active = staged
            // Falls back to 0 when the service or its configuration is unavailable.
            val declaredGles = context.getSystemService(ActivityManager::class.java)
                ?.deviceConfigurationInfo
                ?.reqGlEsVersion
                ?: 0
            val glObjectsProvider = ConversionGlObjectsProvider(declaredGles)
            val effectFactory = DefaultVideoFrameProcessor.Factory.Builder().setGlObjectsProvider(glObjectsProvider).build()
            val transformer = Transformer.Builder(context)
                .setVideoFrameProcessorFactory(effectFactory)
                .setVideoMimeType(MediaFormat.MIMETYPE_VIDEO_AVC)
                .setAudioMimeType(MediaFormat.MIMETYPE_AUDIO_AAC)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, result: ExportResult) {
                        // Ignores completion of a run that was cancelled or replaced.
                        if (active !== staged) return
                        job = null
                        status = "Sprawdzam wynik konwersji…"
                        // `submit` returns false when the work was not queued; a queued block
                        // reports back through `handler`.
                        val queued = ConversionValidation.submit {
                            var verified: File? = null
                            // Output that was not published is always removed.
                            val reason = try {
                                try {
                                    afterExport?.invoke(staged.staged)
                                    // Validation uses the exported duration and stops early if the
                                    // run gets cancelled.
                                    val outcome = ConversionValidation.check(staged.staged, result.durationMs) { staged.isCancelled }
                                    Log.i("MappingBoxConversion", "Output validation: ${outcome.reason}")
                                    if (outcome.valid) {
                                        beforePublish?.invoke()
                                        // Cancellation is checked again after `beforePublish`, so
                                        // a cancel in between leaves the output unpublished.
                                        if (!staged.isCancelled) verified = ConversionValidation.publish(staged)
                                    }
                                    outcome.reason
                                } catch (exception: Exception) {
                                    Log.w("MappingBoxConversion", "PUBLICATION_FAILED", exception)
                                    "PUBLICATION_FAILED"
                                }
                            } finally {
                                // Runs even when validation or publishing throws, so an
                                // unpublished staged file is always removed.
                                if (!staged.isPublished) staged.discard()
                            }
                            val published = verified
                            handler.post {
                                // A cancel may have run while validation was in progress.
                                if (active !== staged) return@post
                                active = null
                                if (published == null) report("Weryfikacja konwersji nieudana ($reason). Wynik pozostaje ukryty.")
                                else {
                                    VideoRepository.invalidateBrowseCache()
                                    // Integer division gives whole MiB, e.g. 5,500,000 bytes shows
                                    // as 5 MB.
                                    status = "Utworzono ${published.name} (${published.length() / (1024L * 1024L)} MB)."
                                    onResult(status, published)
                                }
                            }
                        }
                        // A refused submission discards the output at once and frees the converter
                        // for a new run.
                        if (!queued) {
                            staged.discard()
                            active = null
                            report("Weryfikacja konwersji nieudana (QUEUE_FULL). Wynik pozostaje ukryty.")
                        } else onResult(status, null)
                    }

                    override fun onError(composition: Composition, result: ExportResult, exception: ExportException) {
                        if (active !== staged) return
                        // Clearing `active` first turns any later callback for this run into a
                        // no-op.
                        job = null; active = null; staged.discard()
                        Log.w("MappingBoxConversion", "Export failed: ${exception.errorCode}", exception)
                        // Uses the exception message, then its cause's message, then the error
                        // code name.
                        val detail = exception.localizedMessage
                            ?: exception.cause?.localizedMessage
                            ?: exception.errorCodeName
                        report(ConversionFailureMessage.format(exception.errorCode, detail))
                    }
                })
                .build()
            job = transformer
            status = "Rozpoczęto konwersję. Oryginał pozostaje bez zmian."
            onResult(status, null)
            // `onResult` above may call `cancel` synchronously, so the export starts only if this
            // run is still active and not cancelled.
            if (active === staged && !staged.isCancelled) {
                transformer.start(EditedMediaItem.Builder(MediaItem.fromUri(source)).build(), staged.staged.absolutePath)
            }
        } catch (exception: Exception) {
            // Cancels a Transformer that was already built, then clears state and removes any
            // staged file.
            job?.let { runCatching { it.cancel() } }
            job = null; active = null; output?.discard()
            report("Błąd konwersji: ${exception.localizedMessage ?: exception.javaClass.simpleName}")
        }
    }

    fun cancel() {
        check(Looper.myLooper() == Looper.getMainLooper())
        val staged = active ?: return
        // When `staged.cancel()` returns false, nothing changes.
        if (!staged.cancel()) return
        val activeJob = job
        job = null
        active = null
        // State is cleared before cleanup, so a failed cancel or discard is only logged.
        try {
            activeJob?.cancel()
            staged.discard()
        } catch (exception: Exception) {
            Log.w("MappingBoxConversion", "Cancel failed; staged output remains hidden", exception)
        }
        report("Konwersja anulowana; oryginał zachowany.")
    }

    /**
     * Every report also goes to `onResult`, without a file.
     */
    private fun report(message: String) { status = message; onResult(status, null) }
}
