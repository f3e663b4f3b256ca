/*
 * Tests NorlaniaAds and its popup against a local HttpServer that answers as the ad host. The
 * server records each request path, answers .xml paths with the current xml field and any other
 * path with a PNG from the app's drawables. Each test launches the game through GameTest, drives
 * NorlaniaAds.show or the popup, waits for the download thread, then checks started intents, the
 * SharedPreferences cache and the exact list of requested paths. Tests write cache keys first to
 * pick a case, such as a recent download time or a skip count.
 */
package com.norlania.ads;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlania.DoodleFit.DoodleFitActivity;
import com.norlania.DoodleFit.GameTest;
import com.norlania.DoodleFit.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The ad server is outside: a local server stands in, reached through the standard proxy settings. */
public class NorlaniaAdsTest extends GameTest {
    private static final String URL = "http://www.ads-host.example/ads/df-android.xml";
    private static final String LINK = "http://www.ads-host.example/doodles";
    private static final String IMAGES = "<ImageSmallPhone>http://www.ads-host.example/ads/small.png</ImageSmallPhone>"
            + "<ImagePhone>http://www.ads-host.example/ads/phone.png</ImagePhone>"
            + "<ImageTablet>http://www.ads-host.example/ads/tablet.png</ImageTablet>";

    private HttpServer server;
    /**
     * Volatile because tests rewrite it on their own thread while the server's handler thread
     * reads it.
     */
    private volatile String xml = "<Ad><Text>Fit more doodles</Text><Link>" + LINK + "</Link>" + IMAGES + "</Ad>";
    /**
     * Synchronized because the server's handler thread appends while the test thread reads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startAdServer() throws Exception {
        // Port 0 lets the system pick a free port; the proxy settings below pass on the port it
        // chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Proxied requests carry the full URL, so getPath yields only the path, for example
        // /ads/phone.png, without host or query.
        server.createContext("/ads/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = path.endsWith(".xml") ? xml.getBytes(UTF_8) : Files.readAllBytes(Paths.get("src/main/res/drawable/dialog_footer.png"));
            // The same Last-Modified on every answer is what lets the last test see the ad as
            // unmodified.
            exchange.getResponseHeaders().add("Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopAdServer() {
        // Cleared so the proxy does not outlive this test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * If the thread is still running after 10 seconds, join returns anyway and the assertions that
     * follow fail.
     */
    private static void awaitDownload() throws Exception {
        ((Thread) field(NorlaniaAds.getInstance(), "m_thread")).join(10000);
    }

    @Test
    public void showNorlaniaAdsDownloadsTheAdAndShowsThePopup() throws Exception {
        DoodleFitActivity game = launch().get();
        // the parser hands on the text around an entity in separate chunks
        xml = xml.replace("/doodles<", "/doodles?from=ad&amp;lang=en<").replace("phone.png", "phone.png?v=2&amp;s=m");
        DoodleFitActivity.showNorlaniaAds();
        // Runs main-looper tasks due within 500 ms so that work posted by showNorlaniaAds runs
        // before the download thread is joined.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        awaitDownload();

        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(NorlaniaAdsPopupActivity.class.getName(), intent.getComponent().getClassName());
        // Exactly one image of the three is fetched, and its ?v=2&s=m query does not appear in the
        // recorded path.
        assertEquals(asList("/ads/df-android.xml", "/ads/phone.png"), requests);
        assertEquals(LINK + "?from=ad&lang=en", NorlaniaAds.getInstance().getCache().getString("NorlaniaAdsLink", ""));
        NorlaniaAdsPopupActivity popup = Robolectric.buildActivity(NorlaniaAdsPopupActivity.class, intent).setup().get();
        assertEquals("Fit more doodles", ((TextView) popup.findViewById(R.id.gamelionadspopup_text)).getText().toString());
        // the served image (48 x 8) replaced the layout's placeholder
        assertEquals(8, ((ImageView) popup.findViewById(R.id.gamelionadspopup_banner)).getDrawable().getIntrinsicHeight());
    }

    @Test
    public void getItOpensTheLinkSkipCountsAndOnlyVolumeKeysPass() {
        DoodleFitActivity game = launch().get();
        SharedPreferences cache = NorlaniaAds.getInstance().getCache();
        cache.edit().putString("NorlaniaAdsLink", LINK).commit();

        NorlaniaAdsPopupActivity popup = Robolectric.buildActivity(NorlaniaAdsPopupActivity.class).setup().get();
        // Back is consumed (true), so the popup can only be left through its buttons, while volume
        // keys go on to the system (false).
        assertTrue(popup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(popup.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        popup.findViewById(R.id.gamelionadspopup_skip).performClick();
        assertEquals(1, cache.getInt("NorlaniaAdsSkipCount", 0));
        assertTrue(popup.isFinishing());

        popup = Robolectric.buildActivity(NorlaniaAdsPopupActivity.class).setup().get();
        popup.findViewById(R.id.gamelionadspopup_getit).performClick();
        assertTrue(cache.getBoolean("NorlaniaAdsVisited", false));
        Intent browse = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse(LINK), browse.getData());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void withinTheLifetimeTheCachedAdShowsUnlessVisitedOrSkippedTooOften() {
        DoodleFitActivity game = launch().get();
        SharedPreferences cache = NorlaniaAds.getInstance().getCache();
        // A download time of now keeps the cached ad within its lifetime, so show must not fetch
        // anything.
        cache.edit().putLong("NorlaniaAdsLastDownload", System.currentTimeMillis()).commit();

        NorlaniaAds.getInstance().show(URL);
        assertEquals(NorlaniaAdsPopupActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // With a skip count of 2, or once the ad was visited, show starts no popup.
        cache.edit().putInt("NorlaniaAdsSkipCount", 2).commit();
        NorlaniaAds.getInstance().show(URL);
        assertNull(shadowOf(game).getNextStartedActivity());
        cache.edit().putInt("NorlaniaAdsSkipCount", 1).putBoolean("NorlaniaAdsVisited", true).commit();
        NorlaniaAds.getInstance().show(URL);
        assertNull(shadowOf(game).getNextStartedActivity());
        // No request at all proves that all three calls were served from the cache.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void downloadStoresOnlyACompleteAdAndKeepsItWhileUnmodified() throws Exception {
        DoodleFitActivity game = launch().get();
        SharedPreferences cache = NorlaniaAds.getInstance().getCache();
        String complete = xml;
        // Without image elements the ad counts as incomplete, so no text is stored and no popup
        // opens.
        xml = "<Ad><Text>No image</Text><Link>" + LINK + "</Link></Ad>";
        NorlaniaAds.getInstance().show(URL);
        awaitDownload();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertFalse(cache.contains("NorlaniaAdsText"));

        xml = complete;
        NorlaniaAds.getInstance().show(URL);
        awaitDownload();
        assertTrue(shadowOf(game).getNextStartedActivity() != null);
        assertEquals("Fit more doodles", cache.getString("NorlaniaAdsText", ""));

        // past the lifetime, an unchanged Last-Modified keeps the cache and the image
        long lifetimeAgo = System.currentTimeMillis() - 8 * 3600 * 1000L;
        // Eight hours back forces a new download; the skip count of 1 is set to check that it
        // survives.
        cache.edit().putLong("NorlaniaAdsLastDownload", lifetimeAgo).putInt("NorlaniaAdsSkipCount", 1).commit();
        xml = "<Ad><Text>Changed</Text><Link>" + LINK + "</Link>" + IMAGES + "</Ad>";
        NorlaniaAds.getInstance().show(URL);
        awaitDownload();
        assertTrue(shadowOf(game).getNextStartedActivity() != null);
        assertEquals("Fit more doodles", cache.getString("NorlaniaAdsText", ""));
        assertEquals(1, cache.getInt("NorlaniaAdsSkipCount", 0));
        assertTrue(cache.getLong("NorlaniaAdsLastDownload", 0) > lifetimeAgo);
        // Requests: incomplete xml (no image), complete xml plus phone.png, then the unchanged xml
        // with no image fetched again.
        assertEquals(asList("/ads/df-android.xml", "/ads/df-android.xml", "/ads/phone.png", "/ads/df-android.xml"), requests);
    }
}
