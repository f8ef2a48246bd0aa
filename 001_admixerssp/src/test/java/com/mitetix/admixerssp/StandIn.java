/*
 * Runs the SDK in a Robolectric test against a local StubAdServer. server() starts the server once
 * and points the four endpoint URLs in Constants at it. hostWebViewProvider() installs a proxy
 * WebView factory that answers the service-worker controller request. init() calls both, clears
 * the ComponentRegistry and starts AdMixer. waitFor() pumps the main looper while polling a
 * condition, which is how tests wait for asynchronous loads, logs and callbacks.
 */
package com.mitetix.admixerssp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.di.ComponentRegistry;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.StubAdServer;

/** Starts the stand-in ad server once, points the SDK's URLs at it, and starts the SDK as an app does. */
public final class StandIn {
    public static final String MEDIA_KEY = "stub-media-key";
    /**
     * Created on the first call to server() and reused afterwards; the method is synchronized on
     * the class so two callers cannot each start a server.
     */
    private static StubAdServer server;

    public static synchronized StubAdServer server() {
        if (server == null) {
            try {
                // Port 0 is passed, so the address in use is read back through baseUrl() rather
                // than fixed here.
                server = StubAdServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // The URLs are rewritten on every call, not only the first, so each call points Constants
        // back at this server even if they were changed since.
        String base = server.baseUrl();
        Constants.adsUrl = base + "/api/v1/mad/ads";
        Constants.hadsUrl = base + "/api/v1/mad/hads";
        Constants.mediaConfigUrl = base + "/api/v1/mda/media-conf";
        Constants.networkLogUrl = base + "/api/v1/mda/network-log";
        return server;
    }

    /** The host's WebView provider, which Robolectric lacks: AdWebView asks it for the service-worker controller. */
    public static void hostWebViewProvider() {
        // Only the cache mode keeps state; the other getters return fixed values and their setters
        // ignore the argument.
        ServiceWorkerWebSettings settings = new ServiceWorkerWebSettings() {
            int cacheMode;
            public void setCacheMode(int mode) { cacheMode = mode; }
            public int getCacheMode() { return cacheMode; }
            public void setAllowContentAccess(boolean allow) { }
            public boolean getAllowContentAccess() { return true; }
            public void setAllowFileAccess(boolean allow) { }
            public boolean getAllowFileAccess() { return true; }
            public void setBlockNetworkLoads(boolean block) { }
            public boolean getBlockNetworkLoads() { return false; }
        };
        // Returns the same settings object each time and ignores any client it is given.
        ServiceWorkerController controller = new ServiceWorkerController() {
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
            public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };
        try {
            // The provider type is not public SDK API, so it is looked up by name and implemented
            // with a dynamic proxy.
            Class<?> type = Class.forName("android.webkit.WebViewFactoryProvider");
            // Every method but getServiceWorkerController returns null from the proxy, so only
            // that lookup gets a real answer.
            Object provider = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (p, m, a) -> m.getName().equals("getServiceWorkerController") ? controller : null);
            // Setting WebViewFactory's cached static instance makes the framework return this
            // proxy instead of loading a provider of its own.
            ReflectionHelpers.setStaticField(Class.forName("android.webkit.WebViewFactory"), "sProviderInstance", provider);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh start of the SDK, as in a new process, with the stand-in's media key; returns once every unit's config is known. */
    public static void init(String... units) {
        // Starting the server first means Constants already point at it when AdMixer.init fetches
        // its config.
        server();
        hostWebViewProvider();
        // Drops components left by an earlier init, so this start behaves like a new process.
        ComponentRegistry.clear();
        AdMixer.init(RuntimeEnvironment.getApplication(), MEDIA_KEY, new ArrayList<>(Arrays.asList(units)));
        // Returns once every named unit has a config in AdMixer. With no units, allMatch is true
        // at once. After 10 s the false result is ignored and init returns anyway.
        waitFor(() -> Arrays.stream(units).allMatch(u -> AdMixer.getInstance().getAdUnit(u) != null));
    }

    /** The host's part: a browser app is installed that opens the given URL. */
    public static void installBrowser(String url) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // The package manager now resolves an ACTION_VIEW intent for exactly this URL to the
        // browser entry above, so opening it can succeed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        // Wall-clock deadline of 10 000 ms. The looper is idled and the condition checked before
        // the deadline test, so a condition that holds on the last pass still returns true.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs the tasks due on the main looper, so posted callbacks happen before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // The short pause lets work on other threads, such as server requests, progress
                // between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false.
                return false;
            }
        }
    }
}
