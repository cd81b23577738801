package com.zalvavex.casino;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds: Adjust and the push server answer from other threads. */
public final class Until {
    public static void holds(BooleanSupplier condition) throws InterruptedException {
        // This makes at most 400 rounds of 25 ms, about 10 s; idle() runs what other threads
        // posted to the main looper.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
