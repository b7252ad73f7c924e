package com.normeria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until background work (HTTP, AsyncTask) has posted what the test waits for. */
public final class Wait {
    public static <T> T until(Callable<T> result) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        T value;
        while ((value = result.call()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value;
    }
}
