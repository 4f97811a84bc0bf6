/*
 * Caps the number of concurrent uploads with a fair semaphore. tryAdmit waits up to the configured
 * time for a permit and returns a lease whose close gives the permit back, or null if none frees
 * up in time.
 */
package self.research.ontology.owlEditor.upload;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SemaphoreUploadAdmission implements UploadAdmission {

    private final Semaphore permits;
    private final int max;
    private final long waitMs;

    @Autowired
    public SemaphoreUploadAdmission(UploadSettings settings) {
        this(settings.maxConcurrent(), settings.maxWaitMs());
    }

    public SemaphoreUploadAdmission(int max, long waitMs) {
        // Clamped so that at least one upload can run; a negative wait becomes an immediate try.
        this.max = Math.max(1, max);
        this.waitMs = Math.max(0, waitMs);
        this.permits = new Semaphore(this.max, true);
    }

    @Override
    public Lease tryAdmit() throws InterruptedException {
        if (!permits.tryAcquire(waitMs, TimeUnit.MILLISECONDS)) return null;
        AtomicBoolean released = new AtomicBoolean(false);
        return () -> {
            // compareAndSet lets only the first close release the permit, so closing a lease twice
            // cannot add an extra permit.
            if (released.compareAndSet(false, true)) permits.release();
        };
    }

    @Override
    public int retryAfterSeconds() {
        return 10;
    }

    public int available() {
        return permits.availablePermits();
    }

    public int max() {
        return max;
    }
}
