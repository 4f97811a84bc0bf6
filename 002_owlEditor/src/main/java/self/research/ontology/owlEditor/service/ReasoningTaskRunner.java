package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.semanticweb.owlapi.reasoner.OWLReasoner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import self.research.ontology.common.admission.RefusalReason;

/**
 * Runs reasoner work on a bounded pool and stops it on timeout, interruption or cancellation.
 *
 * A running task ends one of two ways: it cooperates and stops, or it runs to completion.
 *
 *   - Stopping first signals the task's context (which interrupts every attached reasoner via
 *     {@code reasoner.interrupt()}), then cancels the future and interrupts the worker thread.
 *   - A task that does not stop within the grace period is flagged as uncooperative, its
 *     uncooperative handlers run, and it is never reported as stopped until it really ends.
 *   - Callbacks registered with {@link Execution#whenStopped} run only once the task has truly
 *     stopped.
 */
@Component
public class ReasoningTaskRunner {

    /** Message of the refusal returned when the runner is saturated. */
    public static final String BUSY_MESSAGE = "Too many reasoning requests in progress. Please try again shortly.";
    /** Suggested Retry-After for a rejected reasoning request. */
    public static final long RETRY_AFTER_MILLIS = 1_000L;

    private static final Logger log = LoggerFactory.getLogger(ReasoningTaskRunner.class);

    /**
     * Lifecycle of an execution. Only the first compareAndSet out of NEW counts: the worker moves
     * it to RUNNING, a cancel moves it straight to DONE, and the loser backs off.
     */
    private static final int NEW = 0;
    private static final int RUNNING = 1;
    private static final int DONE = 2;

    private final ThreadPoolExecutor pool;
    private final long stopGraceMs;

    /** A unit of work; it cooperates with cancellation by attaching its reasoners to the context. */
    public interface Work<T> {
        T run(Context context) throws Exception;
    }

    /**
     * Per-execution cancellation context. Attached reasoners are stopped cooperatively via
     * reasoner.interrupt() when the execution is cancelled.
     */
    public static final class Context {
        /**
         * Copy-on-write lists let cancel() and uncooperative() iterate while the work is still
         * attaching reasoners or registering handlers.
         */
        private final List<OWLReasoner> reasoners = new CopyOnWriteArrayList<>();
        private final List<Runnable> uncooperativeHandlers = new CopyOnWriteArrayList<>();
        private volatile boolean cancelled;

        /** Register a reasoner to be interrupted on cancel. Safe to register after cancel. */
        public void attach(OWLReasoner reasoner) {
            if (reasoner == null) {
                return;
            }
            // Add before reading the flag. cancel() sets the flag before iterating, so a reasoner
            // attached concurrently is interrupted at least once, possibly twice.
            reasoners.add(reasoner);
            if (cancelled) {
                interruptQuietly(reasoner);
            }
        }

        /**
         * Register what to do if this execution is deemed uncooperative (Execution#uncooperative).
         * The handler runs on the thread that requested the stop.
         */
        public void onUncooperative(Runnable handler) {
            uncooperativeHandlers.add(handler);
        }

        /** Long-running work should poll this and stop between steps. */
        public boolean cancelled() {
            return cancelled;
        }

        /**
         * The flag is set first so that any later attach() interrupts its reasoner itself.
         */
        void cancel() {
            cancelled = true;
            for (OWLReasoner reasoner : reasoners) {
                interruptQuietly(reasoner);
            }
        }

        /**
         * Each handler runs even if an earlier one throws; failures are only logged.
         */
        void uncooperative() {
            for (Runnable handler : uncooperativeHandlers) {
                try {
                    handler.run();
                } catch (RuntimeException e) {
                    log.debug("Uncooperative handler failed: {}", e.getMessage());
                }
            }
        }

        private static void interruptQuietly(OWLReasoner reasoner) {
            try {
                reasoner.interrupt();
            } catch (RuntimeException e) {
                log.debug("Reasoner interrupt failed: {}", e.getMessage());
            }
        }
    }

    /** One submitted task; its stop state is observable. */
    public final class Execution<T> {
        private final String label;
        private final Context context;
        private final AtomicInteger state = new AtomicInteger(NEW);
        private final CountDownLatch finished = new CountDownLatch(1);
        private final List<Runnable> afterStop = new CopyOnWriteArrayList<>();
        private volatile FutureTask<T> task;
        private volatile boolean uncooperative;
        /**
         * Guarded by this execution's monitor. It is set only while the work runs, so a stop never
         * interrupts a pool thread that has moved on to another task.
         */
        private Thread worker;

        private Execution(String label, Context context) {
            this.label = label;
            this.context = context;
        }

        /**
         * Wait for the deadline-bounded result, like Future.get(timeout).
         * On timeout or interruption the task is stopped before the exception is rethrown.
         */
        public T await(long timeoutMs) throws TimeoutException, ExecutionException, InterruptedException {
            try {
                return task.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                cancelAndWait();
                throw e;
            } catch (InterruptedException e) {
                cancelAndWait();
                throw e;
            }
        }

        /**
         * Stop the task: cooperative interrupt, a bounded grace period for a real stop, then an
         * uncooperative flag. A task that keeps running is never reported as stopped.
         */
        public void cancel() {
            cancelAndWait();
        }

        /** True once the task has truly stopped (cooperatively, by finishing, or before running). */
        public boolean stopped() {
            return finished.getCount() == 0;
        }

        /**
         * True when the task has been asked to stop but is still running.
         */
        public boolean uncooperative() {
            return uncooperative && !stopped();
        }

        /** Run after the task has truly stopped; runs immediately if it already has. */
        public void whenStopped(Runnable callback) {
            // Add before checking. If markStopped() runs concurrently, either its drain sees the
            // callback or this check sees the stop, and remove-then-run keeps it to one run.
            afterStop.add(callback);
            if (stopped()) {
                drainCallbacks();
            }
        }

        private void cancelAndWait() {
            // Reasoners are interrupted first, then the future, then the worker thread, so a task
            // blocked in a reasoner or in a plain wait both see the request.
            context.cancel();
            FutureTask<T> current = task;
            if (current != null) {
                current.cancel(true); // interrupt a Thread.sleep / wait() inside the work
            }
            synchronized (this) {
                if (worker != null) {
                    worker.interrupt();
                }
            }
            // This wins only if the worker has not started. The body then finds a state other than
            // NEW and returns without running the work.
            if (state.compareAndSet(NEW, DONE)) {
                markStopped(); // never started — there is nothing to stop
                return;
            }
            try {
                if (finished.await(stopGraceMs, TimeUnit.MILLISECONDS)) {
                    return; // observed the stop within the grace window
                }
            } catch (InterruptedException e) {
                // Restore the flag and fall through. The stop was not observed, so the task may
                // still be flagged uncooperative.
                Thread.currentThread().interrupt();
            }
            // Under the same lock as markStopped, so a task that ends meanwhile is never counted.
            synchronized (this) {
                // Checking the flag too keeps a second cancel from counting the same task twice.
                if (!stopped() && !uncooperative) {
                    uncooperative = true;
                    uncooperativeCount.incrementAndGet();
                    log.warn("Reasoning task '{}' ignored the stop request after {} ms and is still running;"
                            + " its memory stays reserved until it ends", label, stopGraceMs);
                    context.uncooperative();
                }
            }
        }

        /**
         * Called exactly once per execution: from the body's finally block, or from
         * cancelAndWait() when the task never started.
         */
        private void markStopped() {
            synchronized (this) {
                if (uncooperative) {
                    uncooperative = false;
                    uncooperativeCount.decrementAndGet();
                    log.info("Reasoning task '{}' finally stopped; its memory reservation can now be released",
                            label);
                }
                // Counting down inside the lock means cancelAndWait() either sees stopped() or has
                // already set the flag this block clears.
                finished.countDown();
            }
            // Callbacks run outside the lock, so a slow callback cannot hold up a concurrent
            // cancel.
            drainCallbacks();
        }

        private void drainCallbacks() {
            for (Runnable callback : afterStop) {
                // remove-then-run: each callback executes exactly once across concurrent callers
                if (afterStop.remove(callback)) {
                    try {
                        callback.run();
                    } catch (RuntimeException e) {
                        log.warn("Cleanup after reasoning task '{}' failed: {}", label, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Number of executions currently flagged uncooperative. It is raised in cancelAndWait() and
     * lowered in markStopped().
     */
    private final AtomicInteger uncooperativeCount = new AtomicInteger();

    /**
     * ontocode.reasoner.stop-grace-ms: how long cancel()/await()-timeout waits for the task to
     * observe the stop request before flagging it as uncooperative.
     */
    @Autowired
    public ReasoningTaskRunner(@Value("${ontocode.reasoner.task-threads:4}") int threads,
                        @Value("${ontocode.reasoner.task-queue:8}") int queue,
                        @Value("${ontocode.reasoner.stop-grace-ms:3000}") long stopGraceMs) {
        this(threads, queue, stopGraceMs, "reasoning-task-worker");
    }

    public ReasoningTaskRunner(int threads, int queue, long stopGraceMs, String threadName) {
        // A negative grace becomes 0, so the stop is checked once without waiting.
        this.stopGraceMs = Math.max(0, stopGraceMs);
        // Fixed-size pool. threads must be at least 1 or this constructor throws, and the queue is
        // forced to at least 1 because an ArrayBlockingQueue needs a positive capacity.
        // AbortPolicy makes execute() throw on a full queue. Daemon workers never keep the JVM
        // alive.
        this.pool = new ThreadPoolExecutor(threads, threads,
                60, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(Math.max(1, queue)),
                r -> {
                    Thread t = new Thread(r, threadName);
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.AbortPolicy());
        // an idle pool must not pin worker threads
        pool.allowCoreThreadTimeOut(true);
    }

    /**
     * A standalone runner with the default budget.
     */
    public static ReasoningTaskRunner standalone() {
        return new ReasoningTaskRunner(4, 8, 3000, "reasoning-task-worker");
    }

    /**
     * Submit work. Throws a BusyException when the runner is saturated.
     */
    public <T> Execution<T> submit(String label, Work<T> work) {
        Context context = new Context();
        Execution<T> execution = new Execution<>(label, context);
        Callable<T> body = () -> {
            // No markStopped() here: cancelAndWait() already marked this execution stopped.
            if (!execution.state.compareAndSet(NEW, RUNNING)) {
                // cancelled while queued: never start the work
                return null;
            }
            synchronized (execution) {
                execution.worker = Thread.currentThread();
            }
            try {
                return work.run(context);
            } finally {
                synchronized (execution) {
                    execution.worker = null;
                }
                // The worker is cleared and DONE is set before markStopped(), so a late cancel
                // finds no thread to interrupt.
                execution.state.set(DONE);
                execution.markStopped();
            }
        };
        FutureTask<T> task = new FutureTask<>(body);
        execution.task = task;
        try {
            // When every thread is busy and the queue is full, no execution is returned and the
            // caller gets a busy refusal.
            pool.execute(task);
        } catch (RejectedExecutionException e) {
            throw busy();
        }
        return execution;
    }

    /**
     * Run the work and wait for the result, stopping the task on timeout or interruption and
     * rethrowing the work's own exception.
     */
    public <T> T call(String label, long timeoutMs, Work<T> work) throws Exception {
        Execution<T> execution = submit(label, work);
        try {
            return execution.await(timeoutMs);
        } catch (ExecutionException e) {
            // Unwraps the work's own exception. An Error cause is wrapped in a RuntimeException.
            // Timeout and interruption from await() pass through after the task was stopped.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof Exception ex) {
                throw ex;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * Call {@code cleanup} once every given task has stopped (immediately if they all have).
     */
    public static void afterAll(List<? extends Execution<?>> executions, Runnable cleanup) {
        // Executions already stopped are left out. Cleanup runs at once for an empty list or when
        // all have stopped.
        List<Execution<?>> pending = new ArrayList<>();
        for (Execution<?> execution : executions) {
            if (!execution.stopped()) {
                pending.add(execution);
            }
        }
        if (pending.isEmpty()) {
            cleanup.run();
            return;
        }
        // Only the last stop brings this to 0, so cleanup runs once. A task that stops between the
        // check above and whenStopped() still counts, since whenStopped() then runs the callback
        // at once.
        AtomicInteger remaining = new AtomicInteger(pending.size());
        for (Execution<?> execution : pending) {
            execution.whenStopped(() -> {
                if (remaining.decrementAndGet() == 0) {
                    cleanup.run();
                }
            });
        }
    }

    /** Tasks that ignored a stop request and are still running. */
    public int uncooperativeTasks() {
        return uncooperativeCount.get();
    }

    public int activeThreads() {
        return pool.getPoolSize(); // allowCoreThreadTimeOut shrinks this to 0 when idle
    }

    public int queued() {
        return pool.getQueue().size();
    }

    public void shutdown() {
        pool.shutdownNow();
    }

    public static BusyException busy() {
        return new BusyException(RefusalReason.QUEUE_FULL, BUSY_MESSAGE, RETRY_AFTER_MILLIS);
    }
}
