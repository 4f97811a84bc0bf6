package self.research.ontology.owlEditor.service;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Component;

/**
 * One write lock a project, so writes to the same project never interleave. The lock is re-entrant:
 * work holding it may call other work that takes it again. Whatever the work throws reaches the
 * caller unchanged.
 *
 * <p>Locks are held weakly: a project's lock lives while some thread holds or waits for it.
 */
@Component
public class ProjectWriteLockRegistry {

    /** Work run under the lock that throws nothing checked, or only {@code E}. */
    @FunctionalInterface
    public interface LockedWork<T, E extends Exception> {
        T run() throws E;
    }

    private final LoadingCache<String, ReentrantLock> locks =
            Caffeine.newBuilder().weakValues().build(projectId -> new ReentrantLock());

    /** Runs {@code work} under the project's lock and returns its result. */
    public <T> T runExclusive(String projectId, Callable<T> work) throws Exception {
        return exclusive(projectId, work::call);
    }

    /** Like {@link #runExclusive}, but declares only what {@code work} throws, so work that throws
     *  nothing checked needs no {@code try}. */
    public <T, E extends Exception> T exclusive(String projectId, LockedWork<T, E> work) throws E {
        ReentrantLock lock = locks.get(Objects.requireNonNull(projectId, "projectId"));
        lock.lock();
        try {
            return work.run();
        } finally {
            lock.unlock();
        }
    }
}
