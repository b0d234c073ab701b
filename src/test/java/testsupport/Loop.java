/*
 * Polls a condition while draining the main looper, so that callbacks posted by background HTTP
 * threads run; it throws after 20 seconds.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, as the device does, while background work (HTTP) finishes. */
public final class Loop {
    private Loop() {}

    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets background threads progress between drains instead of
                // spinning.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final drain runs work posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
