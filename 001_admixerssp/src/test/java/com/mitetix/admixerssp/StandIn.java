package com.mitetix.admixerssp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.di.ComponentRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.StubAdServer;

/** Starts the stand-in ad server once, points the SDK's URLs at it, and starts the SDK as an app does. */
public final class StandIn {
    public static final String MEDIA_KEY = "stub-media-key";
    private static StubAdServer server;

    public static synchronized StubAdServer server() {
        if (server == null) {
            try {
                server = StubAdServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        String base = server.baseUrl();
        Constants.adsUrl = base + "/api/v1/mad/ads";
        Constants.hadsUrl = base + "/api/v1/mad/hads";
        Constants.mediaConfigUrl = base + "/api/v1/mda/media-conf";
        Constants.networkLogUrl = base + "/api/v1/mda/network-log";
        return server;
    }

    /** A fresh start of the SDK, as in a new process, with the stand-in's media key; returns once every unit's config is known. */
    public static void init(String... units) {
        server();
        ComponentRegistry.clear();
        AdMixer.init(RuntimeEnvironment.getApplication(), MEDIA_KEY, new ArrayList<>(Arrays.asList(units)));
        waitFor(() -> Arrays.stream(units).allMatch(u -> AdMixer.getInstance().getAdUnit(u) != null));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
