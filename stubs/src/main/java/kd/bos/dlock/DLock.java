// Stand-in for the host platform's distributed lock: an in-process lock per key, which a second
// holder can't take until the first lets go.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock {

    private static final Set<String> HELD = new HashSet<>();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    /** Takes the lock, waiting up to the given milliseconds for its holder to let go. */
    public boolean tryLock(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (HELD) {
            while (HELD.contains(key)) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) {
                    return false;
                }
                try {
                    HELD.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            HELD.add(key);
            locked = true;
            return true;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
                locked = false;
                HELD.notifyAll();
            }
        }
    }
}
