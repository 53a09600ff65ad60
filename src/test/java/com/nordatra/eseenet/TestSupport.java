/*
 * Polling and lookup helpers for the Robolectric tests. Code under test posts work to the main
 * looper, which Robolectric only runs when asked, so waitFor and idle repeatedly run due
 * main-looper tasks between short sleeps. find resolves a view id by name through MResource.
 */
package com.nordatra.eseenet;

import android.app.Activity;
import android.view.View;

import com.nordatra.eseeplugin.utils.MResource;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

public class TestSupport {
    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(20);
        }
    }

    public static void idle(long ms) {
        // Always makes at least one pass: each pass runs the due main-looper tasks, then sleeps 10
        // ms. So idle(5) still runs the looper once.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() <= end; ) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity a, String id) {
        // An unknown name gives id 0, and then findViewById returns null.
        return (T) a.findViewById(MResource.getIdByName(a, "id", id));
    }
}
