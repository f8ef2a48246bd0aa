/*
 * Checks the SDK's event log from a real banner load through to a new logger instance. A load of
 * banner-nofill is expected to fail, and both its REQUEST and FAILED events must reach the
 * listener set on the logger. The restart helper clears the logger singleton by reflection, so the
 * next getInstance builds a fresh logger. That logger must still find the FAILED event after init
 * with the application, so events have to be kept somewhere outside the old instance.
 */
package com.mitetix.admixerssp.common.debug;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.mitetix.admixerssp.StandIn;
import com.mitetix.admixerssp.ads.AMMBannerView;
import com.mitetix.admixerssp.ads.AdInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdEventLoggerTest {

    /**
     * Only entries of the banner-nofill unit count, so events of any other unit cannot satisfy a
     * check.
     */
    private static boolean has(List<AdEventLog> logs, String eventType) {
        for (AdEventLog log : logs) {
            if (log.adUnitId.equals("banner-nofill") && log.eventType.equals(eventType)) return true;
        }
        return false;
    }

    /** A new process starts with a new logger. */
    private static void restart() throws Exception {
        // The private static field named instance is wiped, so getInstance creates a new logger,
        // as a new process would.
        Field instance = AdEventLogger.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aLoadIsLoggedHandedToTheListenerAndKeptAcrossARestart() throws Exception {
        restart();
        StandIn.init("banner-nofill");
        // This list accepts additions while has iterates over it, whichever thread the logger
        // calls from.
        List<AdEventLog> heard = new CopyOnWriteArrayList<>();
        AdEventLogger.getInstance().setListener(heard::add);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AMMBannerView banner = new AMMBannerView(activity);
        activity.setContentView(banner, new ViewGroup.LayoutParams(320, 50));
        banner.setAdInfo(new AdInfo.Builder("banner-nofill").build());
        banner.loadAd();

        assertTrue(StandIn.waitFor(() -> has(heard, "FAILED")));
        assertTrue(has(heard, "REQUEST"));

        // After a restart, init reads back what the old logger kept.
        restart();
        AdEventLogger.getInstance().init(RuntimeEnvironment.getApplication());
        assertTrue(has(AdEventLogger.getInstance().getLogs(), "FAILED"));
    }
}
