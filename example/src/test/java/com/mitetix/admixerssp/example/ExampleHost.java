/*
 * Runs ExampleActivity under Robolectric with native graphics, pumping the main looper and
 * launching each activity the SDK starts, until every expected callback has been logged or 30 s
 * have passed. Progress is judged only from ShadowLog lines under ExampleActivity's tag, matched
 * by prefix against EXPECTED. Each launched screen has its video views played to their end. The
 * app's window is drawn every round, and a last drawing is written as a PNG before the final
 * assertion, so the picture is saved even when the run fails.
 */
package com.mitetix.admixerssp.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * The Android host for ExampleActivity (run by name: example/run.sh). It does only the host's part: the WebView
 * provider's service workers, each page finished, each video prepared and played to its end, and the start of the
 * activities the SDK asks for. It prints the PNG of the Activity's screen to the path it names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ExampleHost.PageLoadingWebView.class, ExampleHost.HostServiceWorkers.class})
public class ExampleHost {
    /** The callbacks the run waits for. */
    static final String[] EXPECTED = {"banner-1: onAdDisplayed", "native-1: onAdDisplayed", "interstitial-1: onAdDisplayed",
            "video-1: onAdCompleted", "reward-1: onUserEarnedReward"};

    @Test
    public void run() throws Exception {
        // setup runs onCreate through onResume, so the SDK is initialized and the loads are
        // started before the loop begins.
        Activity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        long end = System.currentTimeMillis() + 30_000;
        // The loop stops once nothing is missing or the deadline passes; the assertion below then
        // names what is still missing.
        while (!missing().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Drains every intent started so far; each one is built and set up as a real activity
            // with that intent.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // An intent with no component cannot be turned into a class, so it is skipped.
                if (started.getComponent() == null) continue;
                Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
                // Any VideoView on the new screen is played to its end at once, which drives the
                // completion and reward callbacks.
                for (VideoView video : videos(screen.getWindow().getDecorView(), new ArrayList<>())) play(video);
            }
            draw(app);
            // The short sleep lets work off the main thread, such as network loads, move on before
            // the next idle.
            Thread.sleep(20);
        }

        // The path comes from the example.png property and defaults to target/example.png; it is
        // made absolute so the printed path is exact.
        File png = new File(System.getProperty("example.png", "target/example.png")).getAbsoluteFile();
        // Creates the folder so the stream can open the file.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            draw(app).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
        assertTrue("callbacks not heard: " + missing(), missing().isEmpty());
    }

    // Collects every message logged under the example's tag and returns the EXPECTED entries that
    // no message starts with. Prefix matching lets lines carry detail, so "reward-1:
    // onUserEarnedReward " followed by the info still matches.
    private static List<String> missing() {
        List<String> heard = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) heard.add(item.msg);
        List<String> missing = new ArrayList<>();
        for (String e : EXPECTED) if (heard.stream().noneMatch(h -> h.startsWith(e))) missing.add(e);
        return missing;
    }

    /** The host's part: a frame of the window is drawn. */
    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
        // height, which the root has before its first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Collects VideoViews depth first into found and returns that same list, so a call can start
    // from an empty one.
    private static List<VideoView> videos(View view, List<VideoView> found) {
        if (view instanceof VideoView) found.add((VideoView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) videos(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** The host's part: the platform player prepares the media file and plays it to its end. */
    private static void play(VideoView video) throws Exception {
        ShadowVideoView shadow = Shadow.extract(video);
        String path = shadow.getVideoPath();
        // Registers 15 000 ms of media for the view's own path, so the player prepares that source
        // with that length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(15_000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // The prepared and completion events go to the listeners the SDK set on the VideoView,
        // with an idle in between so work posted on prepare runs first.
        shadow.getOnPreparedListener().onPrepared(player);
        shadowOf(Looper.getMainLooper()).idle();
        // Seeking to the full 15 000 ms puts the position at the end before completion is
        // reported.
        video.seekTo(15_000);
        shadow.getOnCompletionListener().onCompletion(player);
    }

    /** The host's part of a WebView: the page it is given finishes loading. */
    @Implements(WebView.class)
    public static class PageLoadingWebView extends ShadowWebView {
        @RealObject WebView real;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            WebViewClient client = getWebViewClient();
            // The finish is posted, so it arrives after loadDataWithBaseURL has returned, and only
            // if a client was set when the page was loaded.
            if (client != null) new Handler(Looper.getMainLooper()).post(() -> client.onPageFinished(real, baseUrl));
        }
    }

    /** The service-worker part of the WebView provider, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class HostServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            // A new controller on every call; its settings report fixed values (LOAD_DEFAULT cache
            // mode, content and file access allowed, network loads not blocked), and the setters
            // change nothing.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return new ServiceWorkerWebSettings() {
                        @Override public void setCacheMode(int mode) { }
                        @Override public int getCacheMode() { return WebSettings.LOAD_DEFAULT; }
                        @Override public void setAllowContentAccess(boolean allow) { }
                        @Override public boolean getAllowContentAccess() { return true; }
                        @Override public void setAllowFileAccess(boolean allow) { }
                        @Override public boolean getAllowFileAccess() { return true; }
                        @Override public void setBlockNetworkLoads(boolean flag) { }
                        @Override public boolean getBlockNetworkLoads() { return false; }
                    };
                }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }
}
