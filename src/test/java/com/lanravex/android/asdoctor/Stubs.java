package com.lanravex.android.asdoctor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.BindException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.RelayStub;
import stubs.WebStub;

/** The stand-ins, started once for the tests of a sandbox, and waiting for the app's answers. */
public final class Stubs {
    private static boolean webStarted;
    private static RelayStub relay;

    public static synchronized void web() throws Exception {
        if (!webStarted) {
            try {
                WebStub.start(8080, Paths.get("stubs/webdata.txt"));
            } catch (BindException e) {
                // started already, by the tests of another Robolectric sandbox in this JVM
            }
            webStarted = true;
        }
    }

    public static synchronized RelayStub relay() throws Exception {
        if (relay == null) {
            relay = RelayStub.start(0, 0);
        }
        return relay;
    }

    /** Runs the main looper (its clock going on with the real one) until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
