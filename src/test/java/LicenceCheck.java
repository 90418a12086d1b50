import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: what the licence check decides without the licence data. Its hidden strings are
 * not loaded, so MenuItem.checkLicense() and checkExpiry() stop the job with a NullPointerException.
 */
final class LicenceCheck {
    static void assertStopped(Throwable e) {
        for (StackTraceElement frame : e.getStackTrace()) {
            if (frame.getClassName().equals("MenuItem") && (frame.getMethodName().equals("checkLicense") || frame.getMethodName().equals("checkExpiry"))) {
                return;
            }
        }
        throw new AssertionError("not stopped by the licence check", e);
    }

    static void assertStops(Runnable job) {
        try {
            job.run();
        } catch (NullPointerException e) {
            assertStopped(e);
            return;
        }
        fail("the job passed the licence check");
    }
}
