/*
 * Builds a short text report, in English or Polish, on this process's CPU use, system and Java
 * heap memory, load average, logical core count and CPU/SoC temperature. Each snapshot call
 * measures CPU use over the interval since the previous call, or since construction for the first
 * call, and then stores the new readings as the next baseline. The load average comes from
 * /proc/loadavg and the temperature from the first fitting zone under /sys/class/thermal. Read
 * failures become a fallback text instead of an exception.
 */
package pl.mireto.mappingbox

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.os.SystemClock
import java.io.File
import java.util.Locale

class SystemHealth(private val context: Context) {
    /**
     * These two fields form the baseline for the next snapshot, so each snapshot reports an
     * average over the gap since the call before it.
     */
    private var previousCpu = Process.getElapsedCpuTime()
    private var previousTime = SystemClock.elapsedRealtime()

    fun snapshot(lang: String = "pl"): String {
        val isEn = I18n.normalize(lang) == "en"
        val now = SystemClock.elapsedRealtime()
        val cpu = Process.getElapsedCpuTime()
        // CPU milliseconds over wall milliseconds: 250 ms of CPU in 1000 ms gives 25.0. The floor
        // of 1 prevents division by zero when two calls fall in the same millisecond.
        val cpuPercent = (cpu - previousCpu).coerceAtLeast(0) * 100.0 / (now - previousTime).coerceAtLeast(1)
        previousCpu = cpu
        previousTime = now

        val memory = ActivityManager.MemoryInfo().also {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
        }
        val runtime = Runtime.getRuntime()
        // Integer division by 1_048_576 turns bytes into whole MiB: 52_428_800 bytes gives 50.
        val javaUsed = (runtime.totalMemory() - runtime.freeMemory()) / 1_048_576

        // Both branches compute the same values and differ only in wording.
        return if (isEn) {
            val cpuNote = "%.1f".format(Locale.US, cpuPercent)
            val sysFree = memory.availMem / 1_048_576
            val sysTotal = memory.totalMem / 1_048_576
            val load = loadAverage(lang)
            val cores = runtime.availableProcessors()
            val temp = readTemperature() ?: "no sensor available"
            buildString {
                appendLine("App CPU: $cpuNote% of 1 core (not entire system)")
                appendLine("System RAM free: $sysFree / $sysTotal MB")
                appendLine("App RAM (Java): $javaUsed MB")
                appendLine("System load avg (1/5/15 min): $load")
                appendLine("Logical CPU cores: $cores")
                append("CPU/SoC temperature: $temp")
            }
        } else {
            val cpuNote = "%.1f".format(Locale.US, cpuPercent)
            val sysFree = memory.availMem / 1_048_576
            val sysTotal = memory.totalMem / 1_048_576
            val load = loadAverage(lang)
            val cores = runtime.availableProcessors()
            val temp = readTemperature() ?: "brak dostępnego czujnika"
            buildString {
                appendLine("CPU aplikacji: $cpuNote% jednego rdzenia (nie całego systemu)")
                appendLine("RAM systemu wolne: $sysFree / $sysTotal MB")
                appendLine("RAM aplikacji (Java): $javaUsed MB")
                appendLine("Obciążenie systemu (load avg 1/5/15 min): $load")
                appendLine("Rdzenie logiczne: $cores")
                append("Temperatura CPU/SoC: $temp")
            }
        }
    }

    private fun loadAverage(lang: String = "pl") = runCatching {
        // A line such as "0.52 1.10 1.35 2/512 1234" becomes "0.52 / 1.10 / 1.35". Any read
        // failure gives the localized "unavailable" text.
        File("/proc/loadavg").readText().trim().split(Regex("\\s+")).take(3).joinToString(" / ")
    }.getOrElse { if (I18n.normalize(lang) == "en") "unavailable" else "niedostępne" }

    /**
     * This reparses the text built by readTemperature: "42.5°C (cpu-thermal)" yields 42.5, and no
     * matching zone yields null.
     */
    fun temperatureCelsius(): Double? {
        val t = readTemperature() ?: return null
        return t.substringBefore("°C").toDoubleOrNull()
    }

    /**
     * If listFiles returns null, orEmpty turns it into an empty list, so a missing or unreadable
     * thermal directory gives null.
     */
    private fun readTemperature(): String? = File("/sys/class/thermal").listFiles().orEmpty()
        .filter { it.name.startsWith("thermal_zone") }
        .firstNotNullOfOrNull { zone ->
            val type = runCatching { File(zone, "type").readText().trim() }.getOrNull() ?: return@firstNotNullOfOrNull null
            // Only zones whose type contains cpu, soc or package, ignoring case, are used. Others
            // are skipped, and the search moves to the next zone.
            if (listOf("cpu", "soc", "package").none { type.contains(it, true) }) return@firstNotNullOfOrNull null
            val raw = runCatching { File(zone, "temp").readText().trim().toDouble() }.getOrNull() ?: return@firstNotNullOfOrNull null
            // Readings above 1000 are taken as millidegrees, so 45000 becomes 45.0. Smaller
            // readings are already in degrees.
            val celsius = if (raw > 1000.0) raw / 1000.0 else raw
            // A value outside -10..150 discards this zone, and the search moves on.
            if (celsius !in -10.0..150.0) null else "%.1f°C (%s)".format(Locale.US, celsius, type)
        }
}
