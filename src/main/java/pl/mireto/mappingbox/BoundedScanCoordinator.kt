/*
 * Each request carries a generation number; a later nextGeneration or cancelAll makes older
 * requests return cancelledResult. A worker that times out cannot be stopped for sure, so it
 * counts as stuck until it really returns. Once maxStuckWorkers are stuck, new requests fail fast
 * with saturatedResult. Timeouts in a row raise consecutiveTimeouts, which recommendedBackoffMs
 * maps to a wait time; a successful result or resetBackoff clears it.
 */
package pl.mireto.mappingbox

import java.util.concurrent.Callable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Runs scan tasks on a bounded worker pool with per-call timeouts, generation-based cancellation and tracking of workers left running after a timeout. */
class BoundedScanCoordinator(
    maxWorkers: Int = 2,
    private val maxStuckWorkers: Int = maxWorkers.coerceAtLeast(1),
    private val defaultTimeoutMs: Long = 8_000L,
    private val workerName: String = "mapping-scan"
) {
    private val workerSeq = AtomicInteger(1)
    private val generation = AtomicLong(0)
    private val stuckWorkers = AtomicInteger(0)
    private val consecutiveTimeouts = AtomicInteger(0)
    /**
     * Up to maxWorkers run at once and up to 8 more wait in the queue; the next submit is rejected
     * and reported as saturated.
     */
    private val executor = ThreadPoolExecutor(
        maxWorkers.coerceAtLeast(1),
        maxWorkers.coerceAtLeast(1),
        30L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(8),
        ThreadFactory { Thread(it, "$workerName-${workerSeq.getAndIncrement()}").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    ).apply { allowCoreThreadTimeOut(true) }

    fun currentGeneration(): Long = generation.get()
    fun nextGeneration(): Long = generation.incrementAndGet()
    fun stuckWorkerCount(): Int = stuckWorkers.get().coerceAtLeast(0)
    fun isSaturated(): Boolean = stuckWorkers.get() >= maxStuckWorkers
    fun resetBackoff() { consecutiveTimeouts.set(0) }

    /**
     * Example: after three timeouts in a row it suggests 60 000 ms, and from the fourth on it
     * stays at 120 000 ms.
     */
    fun recommendedBackoffMs(): Long {
        return when (consecutiveTimeouts.get()) {
            0 -> 0L
            1 -> 10_000L
            2 -> 30_000L
            3 -> 60_000L
            else -> 120_000L
        }
    }

    /**
     * Bumping the generation makes shouldStop() true for every in-flight request holding an older
     * requestGeneration.
     */
    fun cancelAll() { generation.incrementAndGet() }

    /**
     * The default requestGeneration takes a fresh generation, which itself cancels earlier
     * requests; passing currentGeneration() lets calls run side by side.
     */
    fun <T> runBounded(
        requestGeneration: Long = nextGeneration(),
        timeoutMs: Long = defaultTimeoutMs,
        cancelled: () -> Boolean = { false },
        timeoutResult: () -> T,
        cancelledResult: () -> T,
        saturatedResult: () -> T = timeoutResult,
        task: (isCancelled: () -> Boolean) -> T
    ): T {
        // Also handed to task, so long work can poll it and stop early.
        fun shouldStop(): Boolean = cancelled() || generation.get() != requestGeneration
        if (shouldStop()) return cancelledResult()
        if (isSaturated()) return saturatedResult()

        // A worker abandoned after it started but before it finished counts as stuck until it returns.
        val lifecycleLock = Any()
        var started = false
        var abandoned = false
        var finished = false
        // A worker is counted as stuck only if it started and has not finished. A task still
        // queued instead sees abandoned and skips itself. Since abandoned is set once, no worker
        // is counted twice.
        fun markAbandoned() {
            synchronized(lifecycleLock) {
                if (!abandoned) {
                    abandoned = true
                    if (started && !finished) stuckWorkers.incrementAndGet()
                }
            }
        }

        val future = try {
            executor.submit(Callable<T> {
                synchronized(lifecycleLock) {
                    // A task abandoned before it began returns without running, so it never
                    // touches the stuck count.
                    if (abandoned) return@Callable cancelledResult()
                    started = true
                }
                try {
                    if (shouldStop()) cancelledResult() else task(::shouldStop)
                } finally {
                    synchronized(lifecycleLock) {
                        finished = true
                        // This undoes markAbandoned's increment. Both sides hold the lock, so the
                        // count rises and falls once per abandoned running worker.
                        if (abandoned) stuckWorkers.decrementAndGet()
                    }
                }
            })
        } catch (e: RejectedExecutionException) {
            return if (shouldStop()) cancelledResult() else saturatedResult()
        }

        return try {
            // Timeouts below 50 ms are raised to 50; for example, 0 waits 50 ms.
            val result = future.get(timeoutMs.coerceAtLeast(50), TimeUnit.MILLISECONDS)
            if (shouldStop()) cancelledResult() else {
                consecutiveTimeouts.set(0)
                result
            }
        } catch (e: TimeoutException) {
            markAbandoned()
            consecutiveTimeouts.incrementAndGet()
            // This interrupts the worker, but the stuck count stays until its finally block runs.
            future.cancel(true)
            timeoutResult()
        } catch (e: InterruptedException) {
            markAbandoned()
            future.cancel(true)
            Thread.currentThread().interrupt()
            cancelledResult()
        } catch (e: Exception) {
            // Other failures, such as a task that threw, are reported as timeouts without adding
            // to the backoff.
            if (shouldStop()) cancelledResult() else timeoutResult()
        }
    }

    fun shutdown() {
        cancelAll()
        executor.shutdownNow()
    }
}
