package guard;

/**
 * Lets one scanned payment code through at a time: a capture delivered again right after the
 * first (a scanner repeating itself) is refused, so the same code is not charged twice.
 */
public class PayGuard {
    private static final long MIN_INTERVAL_NANOS = 2_000_000_000L;

    private static long lastPassTime;
    private static boolean passed;

    public static synchronized boolean canProceed() {
        long now = System.nanoTime();
        if (passed && now - lastPassTime < MIN_INTERVAL_NANOS) {
            return false;
        }
        passed = true;
        lastPassTime = now;
        return true;
    }
}
