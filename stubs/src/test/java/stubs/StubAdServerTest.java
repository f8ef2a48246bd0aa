package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class StubAdServerTest {

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A known unit gets its ad in the success envelope, an unknown one the failure, and both are logged. */
    @Test
    public void adsAnswersKnownUnitAndFailsUnknownOne() throws Exception {
        StubAdServer server = StubAdServer.start(0);
        try {
            String ads = server.baseUrl() + "/api/v1/mad/ads?media_key=stub-media-key&adunit_id=";
            String ok = get(ads + "banner-1");
            assertTrue(ok, ok.startsWith("{\"success\":true") && ok.contains("\"ads\":{\"adm\":"));
            assertTrue(ok, ok.contains("\"imp_url\":\"" + server.baseUrl() + "/track/imp?u=banner-1\""));
            String bad = get(ads + "no-such-unit");
            assertTrue(bad, bad.startsWith("{\"success\":false") && !bad.contains("adm"));
            assertEquals(Arrays.asList("/api/v1/mad/ads?media_key=stub-media-key&adunit_id=banner-1",
                    "/api/v1/mad/ads?media_key=stub-media-key&adunit_id=no-such-unit"), server.hits("/api/v1/mad/"));
        } finally {
            server.stop();
        }
    }
}
