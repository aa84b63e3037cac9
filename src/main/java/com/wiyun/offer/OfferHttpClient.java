/*
 * Builds, signs and sends requests to the offer API on background threads, then passes each
 * outcome to the response parser and event dispatcher. Each helper near the end calls sendAsync
 * with an event type, a path, a method and flat name/value varargs, and the new thread runs
 * execute. execute makes a fresh client, builds the request with createRequest and reads the whole
 * body. For GET and DELETE the caller's values, device fields and signature travel in the query
 * string built by buildSignedUrl; for POST and PUT they travel in a form body signed by
 * signParams. Static host fields, set by configureHosts when the class loads, supply the base URL
 * of every request.
 */
package com.wiyun.offer;

import android.os.Build;
import android.text.TextUtils;

import com.wiyun.offer.codec.ByteEncoder;
import com.wiyun.offer.net.ApiResult;
import com.wiyun.offer.net.EventDispatcher;
import com.wiyun.offer.net.ResponseParser;


import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public class OfferHttpClient {

    /**
     * Read from the "wioffer.domain" system property. configureHosts compares it against two
     * literal domains to pick host, scheme and port.
     */
    static String domain = System.getProperty("wioffer.domain", "offer-api.example");

    /**
     * All five are assigned together by configureHosts. httpsBaseUrl is the prefix buildUrl puts
     * in front of every request path.
     */
    static String httpPort, httpsPort, host, httpsBaseUrl, httpBaseUrl;

    static {
        // Static initializers run in textual order, so domain is already set here and the host
        // fields are non-null before any method can be called.
        configureHosts(false);
    }

    /**
     * One interceptor instance is shared and added to every client that createHttpClient makes.
     */
    private static HttpResponseInterceptor responseInterceptor =
        new ContentDecodingInterceptor();

    /**
     * True for the default domain after configureHosts(true), or for any custom domain whose text
     * contains "sandbox".
     */
    public static boolean isSandbox() {
        return host.indexOf("sandbox") != -1;
    }

    private static String buildUrl(String path) {
        StringBuilder buf = new StringBuilder();
        buf.append(httpsBaseUrl);
        buf.append(path);
        return buf.toString();
    }

    /**
     * params alternate name and value, so an odd count throws at params[i + 1]. Pairs whose value
     * is null or empty are dropped. Only GET, DELETE, POST and PUT, in any case, produce a
     * request. For GET and DELETE the returned URL already carries every parameter; for other
     * methods it is the bare base URL plus path.
     */
    private static HttpUriRequest createRequest(String path, String httpMethod,
        String... params) throws UnsupportedEncodingException {
        HttpUriRequest req = null;
        String countryCode = Locale.getDefault().getCountry();
        String url = buildSignedUrl(path, httpMethod, params);
        if (!("GET".equalsIgnoreCase(httpMethod) || "DELETE".equalsIgnoreCase(httpMethod))) {
            List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
            int len = params.length;
            for (int i = 0; i < len; i += 2) {
                if (!TextUtils.isEmpty(params[i + 1])) {
                    bodyParams.add(new BasicNameValuePair(params[i], params[i + 1]));
                }
            }
            // The list keeps duplicates, so a caller pair with one of these names is sent
            // alongside the device value, not replaced by it.
            bodyParams.add(new BasicNameValuePair("app_key", ConfigStore.getAppKey()));
            bodyParams.add(new BasicNameValuePair("device_id", ConfigStore.getDeviceId()));
            bodyParams.add(new BasicNameValuePair("device_uuid", ConfigStore.getDeviceUuid()));
            if (!TextUtils.isEmpty(countryCode)) {
                bodyParams.add(new BasicNameValuePair("country", countryCode));
            }
            bodyParams.add(new BasicNameValuePair("o",
                ConfigStore.isEmulator() ? "Android Emulator" : "Android"));
            bodyParams.add(new BasicNameValuePair("v", Build.VERSION.RELEASE));
            bodyParams.add(new BasicNameValuePair("b", ConfigStore.getBrand()));
            bodyParams.add(new BasicNameValuePair("m", ConfigStore.getModel()));
            bodyParams.add(new BasicNameValuePair("c", ConfigStore.getCarrier()));
            bodyParams.add(new BasicNameValuePair("cn", ConfigStore.getCarrierName()));
            bodyParams.add(new BasicNameValuePair("mn", ConfigStore.getMobileNetwork()));
            bodyParams.add(new BasicNameValuePair("cv", "1.1"));
            bodyParams.add(new BasicNameValuePair("lat", String.valueOf(ConfigStore.getLatitude())));
            bodyParams.add(new BasicNameValuePair("lon", String.valueOf(ConfigStore.getLongitude())));

            // Signing must come after every pair is added. It also sorts bodyParams in place, so
            // the form body goes out in name order with "sig" last and not itself signed.
            signParams(bodyParams, httpMethod, path);
            if ("POST".equalsIgnoreCase(httpMethod)) {
                req = new HttpPost(url);
                ((HttpPost)req).setEntity(new UrlEncodedFormEntity(bodyParams, "utf-8"));
            } else if ("PUT".equalsIgnoreCase(httpMethod)) {
                req = new HttpPut(url);
                ((HttpPut)req).setEntity(new UrlEncodedFormEntity(bodyParams, "utf-8"));
            }
        } else {
            if ("GET".equalsIgnoreCase(httpMethod)) {
                req = new HttpGet(url);
            } else if ("DELETE".equalsIgnoreCase(httpMethod)) {
                req = new HttpDelete(url);
            }
        }
        applyHeaders(req);
        return req;
    }

    // Adds a "sig" parameter: hex of the encoded method, path, sorted params and app secret
    static void signParams(List<NameValuePair> params, String method, String url) {
        // For example, POST to "/offer/coins" with pairs count=-5 and app_key=k signs
        // "POST/offer/coinsapp_key=kcount=-5" followed by the other fields and the secret.
        StringBuilder buf = new StringBuilder();
        buf.append(method).append(url);
        // The comparison ignores case, and Collections.sort is stable, so pairs whose names differ
        // only in case keep their insertion order.
        Collections.sort(params, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair p1, NameValuePair p2) {
                return p1.getName().compareToIgnoreCase(p2.getName());
            }
        });
        for (NameValuePair p : params) {
            buf.append(p.getName()).append('=').append(p.getValue());
        }
        buf.append(ConfigStore.getSecretKey());
        byte[] sig = ByteEncoder.encode(ByteUtils.toBytes(buf.toString()));
        buf.setLength(0);
        for (int i = 0; i < sig.length; ++i) {
            // Masking with 0xff turns a negative byte into 0..255, so each byte yields exactly two
            // digits; a byte of -1 gives "ff".
            buf.append(String.format("%02x", sig[i] & 0xff));
        }
        params.add(new BasicNameValuePair("sig", buf.toString()));
    }

    /**
     * Uses the same scheme as signParams over a map, except Collections.sort on Strings is
     * case-sensitive, so upper-case names sort before lower-case ones. The "sig" entry is added
     * after signing and so is not part of the signed text.
     */
    static void signMap(Map<String, String> params, String method, String url) {
        StringBuilder buf = new StringBuilder();
        buf.append(method).append(url);
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            buf.append(key).append('=').append(params.get(key));
        }
        buf.append(ConfigStore.getSecretKey());
        byte[] sig = ByteEncoder.encode(ByteUtils.toBytes(buf.toString()));
        buf.setLength(0);
        for (int i = 0; i < sig.length; ++i) {
            buf.append(String.format("%02x", sig[i] & 0xff));
        }
        params.put("sig", buf.toString());
    }

    static String buildSignedUrl(String path, String httpMethod,
        String... params) throws UnsupportedEncodingException {
        // Methods other than GET and DELETE skip the block below and get the base URL plus path
        // unchanged.
        StringBuilder url = new StringBuilder(buildUrl(path));
        String countryCode = Locale.getDefault().getCountry();
        if ("GET".equalsIgnoreCase(httpMethod) || "DELETE".equalsIgnoreCase(httpMethod)) {
            Map<String, String> queryParams = new HashMap<String, String>();
            int len = params.length;
            for (int i = 0; i < len; i += 2) {
                if (!TextUtils.isEmpty(params[i + 1])) {
                    queryParams.put(params[i], params[i + 1]);
                }
            }
            // A map holds one value per key, so a caller value under any of these names is
            // overwritten. The "app_key" that fetchOfferInfo and fetchCoins pass is replaced by
            // ConfigStore.getAppKey().
            queryParams.put("app_key", ConfigStore.getAppKey());
            queryParams.put("device_id", ConfigStore.getDeviceId());
            queryParams.put("device_uuid", ConfigStore.getDeviceUuid());
            if (!TextUtils.isEmpty(countryCode)) {
                queryParams.put("country", countryCode);
            }
            queryParams.put("o", ConfigStore.isEmulator() ? "Android Emulator" : "Android");
            queryParams.put("v", Build.VERSION.RELEASE);
            queryParams.put("b", Build.BRAND);
            queryParams.put("m", Build.MODEL);
            queryParams.put("c", ConfigStore.getCarrier());
            queryParams.put("cn", ConfigStore.getCarrierName());
            queryParams.put("mn", ConfigStore.getMobileNetwork());
            queryParams.put("cv", "1.1");
            queryParams.put("lat", String.valueOf(ConfigStore.getLatitude()));
            queryParams.put("lon", String.valueOf(ConfigStore.getLongitude()));
            // Signing happens before the query is written, so "sig" is included in the URL.
            signMap(queryParams, httpMethod, path);
            boolean isFirst = true;
            // HashMap iteration order is unspecified, so query order is arbitrary. The signed text
            // was built from sorted keys and does not depend on this order.
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                if (isFirst) {
                    appendFirstParam(url, entry.getKey(), entry.getValue());
                    isFirst = false;
                } else {
                    appendParam(url, entry.getKey(), entry.getValue());
                }
            }
        }
        return url.toString();
    }

    static void applyHeaders(HttpUriRequest req) {
        // The header is omitted when the default locale has an empty language.
        String lang = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(lang)) {
            req.setHeader("Accept-Language", lang);
        }
        req.setHeader("Accept-Encoding", "gzip,deflate");
    }

    static void appendFirstParam(StringBuilder buf, String key, String value)
        throws UnsupportedEncodingException {
        // Device fields can be null or empty even though empty caller values were filtered out.
        // They still appear, as "key=". Only the value is URL-encoded; the key is appended raw.
        if (TextUtils.isEmpty(value)) {
            value = "";
        }
        buf.append('?');
        buf.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
    }

    static void appendParam(StringBuilder buf, String key, String value)
        throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(value)) {
            value = "";
        }
        buf.append('&');
        buf.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
    }

    /**
     * Each call makes a new client with its own connection manager, which execute shuts down
     * afterwards.
     */
    static DefaultHttpClient createHttpClient() {
        boolean wifi = NetworkInfo2.isWifi();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http",
            PlainSocketFactory.getSocketFactory(), 80));
        try {
            // If the https scheme cannot be registered, the failure is swallowed and only plain
            // http remains usable.
            schemeRegistry.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));
        } catch (Exception ignored) {
        }

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, org.apache.http.HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);

        // On Wi-Fi, both connect and read timeouts are 30 seconds; otherwise both are 90 seconds.
        HttpConnectionParams.setConnectionTimeout(params,
            wifi ? 30000 : 90000);
        HttpConnectionParams.setSoTimeout(params,
            !wifi ? 90000 : 30000);

        ClientConnectionManager ccm =
            new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(ccm, params);
        client.addResponseInterceptor(responseInterceptor);
        // A proxy is set only when not on Wi-Fi, NetworkInfo2 reports one, and getProxy returns
        // non-null.
        if (!wifi) {
            if (NetworkInfo2.hasProxy()) {
                HttpHost proxy = NetworkInfo2.getProxy();
                if (proxy != null) {
                    client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                        proxy);
                }
            }
        }
        return client;
    }

    /**
     * Reads the stream to its end in 2 KB chunks before converting. body is assigned only after a
     * full read, so any failure, including a null entity, returns "".
     */
    static String readEntity(HttpEntity entity) {
        String body = "";
        try {
            InputStream inputStream = entity.getContent();
            ByteArrayOutputStream content = new ByteArrayOutputStream();

            byte[] sBuffer = new byte[2048];
            int readBytes = 0;
            while((readBytes = inputStream.read(sBuffer)) != -1) {
                content.write(sBuffer, 0, readBytes);
            }
            body = ByteUtils.toText(content.toByteArray());
        } catch (Exception ignored) {
        }
        return body;
    }

    static void configureHosts(boolean sandbox) {
        if (domain.equals("offer-api.example")) {

        	if (sandbox) {
        		httpPort = "80";
        		httpsPort = "443";
        		host = "d.sandbox." + domain;
        		httpsBaseUrl = "https://" + host + ":" + httpsPort;
        		httpBaseUrl = "http://" + host + ":" + httpPort;
        	}
        	else {
        		httpPort = "80";
        		httpsPort = "443";

        		host = "d." + domain;
        		httpsBaseUrl = "https://" + host + ":" + httpsPort;
        		httpBaseUrl = "http://" + host + ":" + httpPort;
        	}

        } else if (domain.equals("offer-api-test.example")) {
            httpPort = "80";
            httpsPort = "80";

            host = "d." + domain;
            // httpsBaseUrl uses the http scheme here, so every request in this mode goes
            // unencrypted.
            httpsBaseUrl = "http://" + host + ":" + httpsPort;
            httpBaseUrl = "http://" + host + ":" + httpPort;
        } else {
            httpPort = "8081";
            httpsPort = "8081";

            host = domain;
            httpsBaseUrl = "http://" + host + ":" + httpsPort;
            httpBaseUrl = "http://" + host + ":" + httpPort;
        }
    }

    /**
     * One new thread per call, and nothing is returned. The caller learns the outcome only through
     * what execute enqueues on EventDispatcher.
     */
    static void sendAsync(final int eventType, final String path, final String httpMethod,
            final String... params) {
        Thread t = new Thread() {
            @Override
            public void run() {
                execute(path, httpMethod, eventType, params);
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.setName("WiOffer HTTP thread");
        t.start();
    }

    /**
     * Always produces an ApiResult carrying eventType and params. A response with any status is
     * not marked failed, and its code is copied as is. Any exception sets statusCode 500 and
     * failed, and leaves body null.
     */
    static void execute(String path, String httpMethod, int eventType, String... params) {
        DefaultHttpClient httpClient = null;
        ApiResult result = null;
        String body = null;
        try {
            httpClient = OfferHttpClient.createHttpClient();
            HttpResponse resp = httpClient.execute(createRequest(path, httpMethod, params));
            int statusCode = resp.getStatusLine().getStatusCode();
            body = OfferHttpClient.readEntity(resp.getEntity());
            result = new ApiResult();
            result.statusCode = statusCode;
            result.type = eventType;
            result.params = params;
        } catch (SocketException e) {
            result = new ApiResult();
            result.type = eventType;
            result.statusCode = 500;
            result.failed = true;
            result.params = params;
        } catch (SocketTimeoutException e) {
            result = new ApiResult();
            result.type = eventType;
            result.statusCode = 500;
            result.failed = true;
            result.params = params;
        } catch (UnknownHostException e) {
            result = new ApiResult();
            result.type = eventType;
            result.statusCode = 500;
            result.failed = true;
            result.params = params;
        } catch (Exception e) {
            result = new ApiResult();
            result.type = eventType;
            result.statusCode = 500;
            result.failed = true;
            result.params = params;
        } finally {
            if (httpClient != null) {
                // Runs on success and failure alike, releasing this client's connections because
                // no client is reused.
                httpClient.getConnectionManager().shutdown();
            }
        }
        // Parsing and enqueueing happen on the background thread, after the connection manager is
        // closed; on failure the parser receives a null body.
        ResponseParser.parseResponse(body, result);

        EventDispatcher.getInstance().enqueue(result);
    }

    static void fetchOffers(String tag, String channel) {
        // The first argument is stored in ApiResult.type, which is how queued results tell
        // responses apart.
        sendAsync(1, "/offer/offers", "GET",
                "tag", tag, "channel", channel);
    }

    static void fetchOfferInfo(String tag) {
        sendAsync(6, "/offer/info", "GET",
                "app_key", tag);
    }

    static void reportOfferEvent(String offerId, String data) {
        // The empty id used when not logged in is dropped by createRequest, so "wg_user_id" is
        // then sent only as a signed field absent from the body.
        String wiGameUserId = WiOffer.isWiGameLoggedIn() ? WiOffer.getWiGameUserId() : "";
        Map<String, String> extras = WiOffer.getExtraInfos();
        // Six fixed slots plus two per extra entry; for example, two extras give length 10.
        String[] params = new String[(extras == null ? 0 : extras.size()) * 2 + 6];
        params[0] = "offer_id";
        params[1] = offerId;
        params[2] = "event";
        params[3] = data;
        params[4] = "wg_user_id";
        params[5] = wiGameUserId;
        if (extras != null) {
            int i = 6;
            // The loop header's ++i and the ++i inside the body advance i by two per entry,
            // filling slots 6 and 7, then 8 and 9. Extra names get the prefix "ex_".
            for (Iterator<Map.Entry<String, String>> j = extras.entrySet().iterator();
                j.hasNext(); ++i) {
                Map.Entry<String, String> e = j.next();
                params[i] = "ex_" + e.getKey();
                params[++i] = e.getValue();
            }
        }
        sendAsync(2, "/offer/check", "POST", params);
    }

    static void fetchCoins() {
        sendAsync(3, "/offer/coins", "GET",
            "app_key", ConfigStore.getAppKey());
    }

    /**
     * Sends the negated amount to the same path that addCoins uses; spendCoins(5) posts count=-5.
     * Negating Integer.MIN_VALUE overflows back to itself, so that input is sent unchanged.
     */
    static void spendCoins(int amount) {
        sendAsync(4, "/offer/coins", "POST",
            "count", String.valueOf(-amount));
    }

    static void addCoins(int amount) {
        sendAsync(5, "/offer/coins", "POST",
            "count", String.valueOf(amount));
    }

}
