/*
 * Checks the WiOffer side of the offer wall under Robolectric: coin calls, the wall activity's
 * page and link handling, host and proxy setup, request signing, parsing of replies, and settings
 * that change requests. Outcomes are observed at two levels. The Recorder client sees
 * WiOfferClient callbacks, and listeners added through listen see the raw ApiResult objects that
 * EventDispatcher hands out, filtered by type code. Requests are answered on other threads, so
 * checks wait with OfferTestSupport.await or idle the main looper. The tests that change static
 * host or extra-info settings restore them at the end.
 */
package com.wiyun.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.wiyun.offer.data.Offer;
import com.wiyun.offer.data.OfferDatabase;
import com.wiyun.offer.net.ApiResult;
import com.wiyun.offer.net.EventDispatcher;
import com.wiyun.offer.net.EventListener;
import com.wiyun.offer.net.ResponseParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The offer wall: its settings, its offers, coins, and what it sends, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
    /** Every call a WiOfferClient hears, as "name value". */
    static class Recorder extends WiOfferClient {
        /**
         * Entries are kept in call order, so a test can read the newest entry or count repeats.
         */
        final List<String> heard = new ArrayList<String>();

        @Override public void wyCoinsGot(int count) { heard.add("got " + count); }
        @Override public void wyCoinsAdded(int count) { heard.add("added " + count); }
        @Override public void wyCoinsUsed(int count) { heard.add("used " + count); }
        @Override public void wyGetCoinsFailed(String msg) { heard.add("get failed " + msg); }
        @Override public void wyAddCoinsFailed(String msg) { heard.add("add failed " + msg); }
        @Override public void wyUseCoinsFailed(String msg) { heard.add("use failed " + msg); }
        /**
         * Only the id and bonus are recorded; the name is dropped.
         */
        @Override public void wyOfferCompleted(String id, String name, int bonus) { heard.add("completed " + id + " " + bonus); }
    }

    private Application app;
    private final Recorder client = new Recorder();

    @Before
    public void setUp() throws Exception {
        app = OfferTestSupport.initWiOffer(client);
    }

    /**
     * Returns the first callback heard after this call. It notes the current size, waits for the
     * list to grow, then reads the entry at the old size. For example, with 2 entries already
     * heard, it waits for a third and returns heard.get(2).
     */
    private String last() throws InterruptedException {
        int n = client.heard.size();
        OfferTestSupport.await(() -> client.heard.size() > n);
        return client.heard.get(n);
    }

    /** The results of one type that the dispatcher hands to its listeners. */
    private List<ApiResult> listen(final int type) {
        // The list fills later, from whatever thread dispatches, so callers await it becoming
        // non-empty. The type codes used below are 1 for the offers reply, 2 for event reports, 3
        // for balances and 4 for spends.
        final List<ApiResult> results = new ArrayList<ApiResult>();
        EventDispatcher.getInstance().addListener(new EventListener() {
            public void onWYEvent(ApiResult result) {
                if (result.type == type) {
                    results.add(result);
                }
            }
        });
        return results;
    }

    @Test
    public void coinsReachTheClientWithTheServersNumbersOrItsRefusal() throws Exception {
        // The balance is kept per device and starts at 0. Each callback carries the count after
        // that call: 0, then plus 40, then minus 15, which gives 25.
        WiOffer.getCoins();
        assertEquals("got 0", last());
        WiOffer.addCoins(40);
        assertEquals("added 40", last());
        WiOffer.useCoins(15);
        assertEquals("used 15", last());
        WiOffer.getCoins();
        assertEquals("got 25", last());
        // Spending 100 from 25 would go negative, so the call is refused. The refusal's message
        // reaches wyUseCoinsFailed word for word.
        WiOffer.useCoins(100);
        assertEquals("use failed Not enough coins: the balance is 25", last());
    }

    @Test
    public void theWallsPageListsTheServersOffersAndPassesOnACompletionToEveryClient() throws Exception {
        // Saves market-1 locally with status 5, which the assertion below reads as completed in
        // the database, before the wall is opened.
        Offer done = new Offer();
        done.setUuid("market-1");
        done.setName("Market Game");
        done.setUrl("market://details?id=com.example.marketgame");
        done.setPackageName("com.example.marketgame");
        OfferDatabase.saveOffer(done);
        OfferDatabase.updateOfferStatus("market-1", 5);

        OfferList wall = OfferTestSupport.openWall(app);
        assertEquals("Earn Gold", wall.titleView.getText().toString());
        // offers() is what the page's script calls. The answer comes back to the WebView as a
        // javascript: URL calling wioffer_response('offers', 200, list), so the test reads the
        // last loaded URL.
        wall.offers();
        OfferTestSupport.await(() -> shadowOf(wall.webView).getLastLoadedUrl().startsWith("javascript:wioffer_response('offers',200,"));
        String page = shadowOf(wall.webView).getLastLoadedUrl();
        // own-1 is in the server's list but must not reach the page.
        assertFalse(page.contains("\"own-1\""));
        assertTrue(page.contains("\"download-1\"") && page.contains("/offer/file/register-1.apk"));
        // Takes market-1's entry up to its first closing brace; that entry must be marked complete
        // from the database status.
        assertTrue("completed in the database", page.substring(page.indexOf("\"market-1\"")).split("}")[0].contains("complete : true"));
        // No incomplete entry may follow the first complete one, which holds only if completed
        // offers are sorted last.
        assertFalse("completed offers come last", page.substring(page.indexOf("complete : true")).contains("complete : false"));

        Recorder other = new Recorder();
        // A client added after init; offer_complete must reach it as well as the original client.
        WiOffer.addWiOfferClient(other);
        wall.offer_complete("download-1", "Download Game", 50);
        // Runs the callbacks posted to the main looper before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("completed download-1 50"), other.heard);
        assertTrue(client.heard.contains("completed download-1 50"));
    }

    @Test
    public void aLinkOffTheServerOpensInTheBrowserAndNotInTheWall() {
        OfferList wall = OfferTestSupport.openWall(app);
        // A page under httpsBaseUrl returns false and stays in the WebView. Any other URL returns
        // true and is handed on as a started activity carrying that URL.
        WebViewClient pages = shadowOf(wall.webView).getWebViewClient();
        assertFalse(pages.shouldOverrideUrlLoading(wall.webView, OfferHttpClient.httpsBaseUrl + "/offer/page?app_key=test-key"));
        assertTrue(pages.shouldOverrideUrlLoading(wall.webView, "http://elsewhere.example/"));
        assertEquals("http://elsewhere.example/", shadowOf(wall).getNextStartedActivity().getDataString());
    }

    @Test
    public void offWifiThroughAProxyTheServerIsStillAskedOverHttps() throws Exception {
        // Both the domain and the proxy property are static settings. The finally block restores
        // them and rebuilds the hosts, so the change cannot carry into other tests.
        OfferHttpClient.domain = "offer-api.example";
        System.setProperty("http.proxyHost", "127.0.0.1");
        try {
            OfferHttpClient.configureHosts(false);
            assertFalse(NetworkInfo2.isWifi());
            // Even off Wi-Fi and behind a proxy, signed URLs and the wall's page use https on port
            // 443.
            assertTrue(OfferHttpClient.buildSignedUrl("/offer/coins", "GET").startsWith("https://d.offer-api.example:443/offer/coins?"));
            OfferList wall = OfferTestSupport.openWall(app);
            assertTrue(shadowOf(wall.webView).getLastLoadedUrl().startsWith("https://d.offer-api.example:443/offer/page?"));
        } finally {
            System.clearProperty("http.proxyHost");
            OfferHttpClient.domain = System.getProperty("wioffer.domain");
            OfferHttpClient.configureHosts(false);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anOffersReplySkipsEntriesThatAreNotValidOffers() {
        // Only entries whose type and complete_event the parser accepts are kept. Here the game
        // type and the watch event are dropped, and the app/install entry survives.
        ApiResult reply = new ApiResult();
        reply.type = 1;
        reply.statusCode = 200;
        String entry = "{\"uuid\":\"%s\",\"name\":\"N\",\"type\":\"%s\",\"complete_event\":\"%s\",\"url\":\"u\",\"package_name\":\"p\"}";
        ResponseParser.parseResponse("[" + String.format(entry, "good", "app", "install") + ","
                + String.format(entry, "bad-type", "game", "install") + ","
                + String.format(entry, "bad-event", "web", "watch") + "]", reply);
        List<Offer> offers = (List<Offer>) reply.result;
        assertEquals(1, offers.size());
        assertEquals("good", offers.get(0).getUuid());
    }

    @Test
    public void settingsChangeWhatTheWallShowsAndSends() throws Exception {
        assertEquals("Gold", WiOffer.getCoinName());
        WiOffer.setTitle("Free gold");
        assertEquals("Free gold", OfferTestSupport.openWall(app).titleView.getText().toString());

        // Extra info travels with each event report under an ex_ prefix, so channel=shop arrives
        // as ex_channel. It is cleared at the end so it does not reach later tests.
        List<ApiResult> checks = listen(2);
        WiOffer.setExtraInfo("channel", "shop");
        OfferHttpClient.reportOfferEvent("market-1", "download");
        OfferTestSupport.await(() -> !checks.isEmpty());
        assertEquals("shop", checks.get(0).findParam("ex_channel"));
        assertEquals("download", checks.get(0).findParam("event"));
        WiOffer.clearExtraInfos();
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes. %032x pads with leading zeros, which BigInteger would
     * otherwise drop.
     */
    private static String md5Hex(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    @Test
    public void theSignatureIsTheHexDigestOfMethodPathSortedParamsAndSecret() throws Exception {
        // The signature is the digest of the method, the path, the parameters sorted by name as
        // key=value, and the secret, all joined. Here App_key sorts before count, and Channel
        // before tag.
        List<NameValuePair> body = new ArrayList<NameValuePair>();
        body.add(new BasicNameValuePair("count", "-5"));
        body.add(new BasicNameValuePair("App_key", "test-key"));
        OfferHttpClient.signParams(body, "POST", "/offer/coins");
        // signParams appends the signature as a new third pair, hence get(2).
        assertEquals(md5Hex("POST/offer/coinsApp_key=test-keycount=-5test-secret"), body.get(2).getValue());

        Map<String, String> query = new HashMap<String, String>();
        query.put("tag", "offers");
        query.put("Channel", "x");
        // signMap stores the signature in the same map under the key sig.
        OfferHttpClient.signMap(query, "GET", "/offer/offers");
        assertEquals(md5Hex("GET/offer/offersChannel=xtag=offerstest-secret"), query.get("sig"));
    }

    @Test
    public void failedRepliesCarryTheServersMessageOrTheNetworkError() throws Exception {
        // Spending 1 from a zero balance is refused, and the failed result carries the server's
        // message as its result.
        List<ApiResult> spends = listen(4);
        OfferHttpClient.spendCoins(1);
        OfferTestSupport.await(() -> !spends.isEmpty());
        assertTrue(spends.get(0).failed);
        assertEquals("Not enough coins: the balance is 0", spends.get(0).result);

        ApiResult badBody = new ApiResult();
        badBody.type = 3;
        badBody.statusCode = 200;
        // A 200 reply whose body is not JSON still fails, and it carries the network_error text
        // rather than the body.
        ResponseParser.parseResponse("<html>", badBody);
        assertTrue(badBody.failed);
        assertEquals(SdkStrings.getString("network_error"), badBody.result);

        List<ApiResult> balances = listen(3);
        // Points the base URL at a local port so both requests fail. configureHosts in the finally
        // block restores the URL for later tests.
        OfferHttpClient.httpsBaseUrl = "http://127.0.0.1:1";
        try {
            OfferHttpClient.fetchCoins();
            OfferHttpClient.fetchOfferInfo("test-key");
            OfferTestSupport.await(() -> !balances.isEmpty()
                    && ShadowToast.showedToast(SdkStrings.getString("network_error")));
        } finally {
            OfferHttpClient.configureHosts(false);
        }
        assertTrue(balances.get(0).failed);
        // A failed connection is reported as status 500 with the network_error text.
        assertEquals(500, balances.get(0).statusCode);
        assertEquals(SdkStrings.getString("network_error"), balances.get(0).result);
    }
}
