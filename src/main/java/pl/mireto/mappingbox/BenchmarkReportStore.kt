package pl.mireto.mappingbox

import java.io.File
import java.util.UUID

/**
 * Persistence for benchmark reports: one JSON file per report under a dedicated directory.
 */
class BenchmarkReportStore(private val filesDir: File) {

    /**
     * Reports get their own subdirectory, so listing and pruning only touch report files.
     */
    private val dir = File(filesDir, "benchmark-reports")

    /** Up to [MAX_REPORTS] saved reports, newest first. Unreadable files are skipped, not fatal. */
    fun list(): List<BenchmarkReport> =
        dir.listFiles().orEmpty()
            .filter { it.isFile && it.name.matches(Regex("[a-zA-Z0-9-]+\\.json")) && it.length() in 1..MAX_REPORT_BYTES }.sortedByDescending { it.lastModified() }
            .take(MAX_REPORTS)
            .mapNotNull { file -> runCatching { BenchmarkReport.fromJson(file.readText()) }.getOrNull() }

    fun save(report: BenchmarkReport) {
        // The directory is created on first save. If that fails, the save stops before writing.
        require(dir.isDirectory || dir.mkdirs())
        val text = report.toJson().toString()
        require(text.toByteArray().size <= MAX_REPORT_BYTES)
        val target = File(dir, "${report.id}.json")
        val temp = File(dir, "${report.id}.tmp")
        try {
            // Writing and syncing a temp file before renaming it means the target never holds a
            // partly written report.
            temp.outputStream().use { stream ->
                stream.write(text.toByteArray())
                stream.fd.sync()
            }
            require(temp.renameTo(target)) { "Nie udało się zapisać raportu" }
        } finally {
            // After a successful rename the temp file no longer exists, so this only cleans up
            // after a failure.
            temp.delete()
        }
        // Keep only the newest MAX_REPORTS report files.
        dir.listFiles()
            .orEmpty()
            .filter { it.isFile && it.name.matches(Regex("[a-zA-Z0-9-]+\\.json")) }
            .sortedByDescending { it.lastModified() }
            .drop(MAX_REPORTS)
            .forEach { it.delete() }
    }

    /** Imports a report under a fresh id, so it never overwrites an already saved one. */
    fun importJson(raw: String): BenchmarkReport {
        // fromJson validates the input before any id is assigned, so bad input throws before
        // anything is written.
        val report = BenchmarkReport.fromJson(raw).copy(
            id = UUID.randomUUID().toString(),
        )
        save(report)
        return report
    }

    private companion object {
        const val MAX_REPORTS = 20
        const val MAX_REPORT_BYTES = 64 * 1024
    }
}
