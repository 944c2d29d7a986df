/*
 * Opens an AutoCloseable resource on a small pool of daemon workers while a single-thread timer
 * races the open against a deadline. The caller's callback gets at most one Result. A shared done
 * flag decides which of the worker, timer or rejection path may call complete, and the others do
 * nothing. A worker that finishes its acquire after losing that race closes what it got. Because
 * the pool has no queue, an open submitted while every worker is busy is reported as OPEN_BUSY at
 * once.
 */
package pl.mireto.mappingbox

import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class BoundedResourceOpener<T : AutoCloseable>(workers: Int = 2) {
    /**
     * reason is OPENED only for a successful open, where resource is set; the failure paths leave
     * resource null and use OPEN_TIMEOUT, OPEN_FAILED or OPEN_BUSY.
     */
    data class Result<T>(val resource: T? = null, val reason: String = "OPENED")

    /**
     * Cancelling only suppresses the callback; it does not interrupt a running acquire, and a
     * resource opened afterwards is closed by the worker.
     */
    class Ticket {
        private val cancelled = AtomicBoolean(false)
        fun cancel() { cancelled.set(true) }
        val isCancelled: Boolean get() = cancelled.get()
    }

    private val sequence = AtomicInteger()
    private val active = AtomicInteger()
    /**
     * Core and max size are both workers and a SynchronousQueue holds nothing, so with 2 workers
     * busy a third execute throws RejectedExecutionException instead of waiting.
     */
    private val executor = ThreadPoolExecutor(
        workers, workers, 30L, java.util.concurrent.TimeUnit.SECONDS,
        SynchronousQueue(),
        java.util.concurrent.ThreadFactory { Thread(it, "source-open-${sequence.incrementAndGet()}").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    ).apply { allowCoreThreadTimeOut(true) }

    private val timer = ScheduledThreadPoolExecutor(1, object : java.util.concurrent.ThreadFactory {
        override fun newThread(r: Runnable): Thread =
            Thread(r, "source-open-deadline").apply { isDaemon = true }
    }).apply { removeOnCancelPolicy = true }

    fun activeCount(): Int = active.get()

    fun open(
        timeoutMs: Long,
        acquire: () -> T,
        complete: (Result<T>) -> Unit
    ): Ticket {
        val ticket = Ticket()
        val done = AtomicBoolean(false)
        // The deadline is armed before the task is submitted, so the timeout also covers time
        // spent before a worker picks the task up.
        val deadline = timer.schedule({
            if (done.compareAndSet(false, true) && !ticket.isCancelled) {
                complete(Result(reason = "OPEN_TIMEOUT"))
            }
        }, timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        try {
            executor.execute {
                active.incrementAndGet()
                try {
                    // If the deadline already fired, acquire is skipped entirely rather than
                    // opening a resource nobody will receive.
                    if (ticket.isCancelled || done.get()) return@execute
                    val resource = acquire()
                    if (done.compareAndSet(false, true) && !ticket.isCancelled) complete(Result(resource))
                    // Opened too late (timed out or cancelled): release the resource.
                    else runCatching { resource.close() }
                } catch (e: Exception) {
                    if (done.compareAndSet(false, true) && !ticket.isCancelled)
                        complete(Result(reason = "OPEN_FAILED"))
                } finally {
                    // With removeOnCancelPolicy set, this drops the pending deadline from the
                    // timer once the worker is done.
                    deadline.cancel(false)
                    active.decrementAndGet()
                }
            }
        } catch (e: RejectedExecutionException) {
            deadline.cancel(false)
            if (done.compareAndSet(false, true) && !ticket.isCancelled)
                complete(Result(reason = "OPEN_BUSY"))
        }
        return ticket
    }

    /**
     * shutdownNow interrupts running acquires, and deadlines not yet fired are dropped, so their
     * callbacks never run.
     */
    fun shutdown() { executor.shutdownNow(); timer.shutdownNow() }
}
