/*
 * Reports a "register" event for one offer to the server's /offer/check endpoint and queues the
 * offer when the server says it is newly complete. run reads the offer's stored credentials and
 * decrypts the app key and secret. If WiOffer is not yet initialised, it sets the context and keys
 * from them. It then builds a signed form POST of device and locale fields and sends it through a
 * client from createHttpClient. Any failure ends the thread silently. The finally block shuts the
 * client down and clears the context.
 */
package com.wiyun.offer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.wiyun.offer.data.CompleteResult;
import com.wiyun.offer.data.OfferDatabase;


import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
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
import org.json.JSONException;
import org.json.JSONObject;

public class OfferRegisterThread
        extends Thread {
    /**
     * Set to null in run's finally block, so an instance does one run.
     */
    private Context context;

    private String offerId;

    /**
     * One interceptor, created when the class loads, shared by every client this class builds.
     */
    private static HttpResponseInterceptor responseInterceptor;

    static {
        responseInterceptor = new ContentDecodingInterceptor();
    }

    public OfferRegisterThread(Context c, String offerId) {
        context = c;
        this.offerId = offerId;
    }

    /**
     * Connect and read timeouts are both 10 s on Wi-Fi and 30 s on other networks.
     */
    private DefaultHttpClient createHttpClient() {
        boolean wifi = NetworkInfo2.isWifi(context);

        SchemeRegistry schemeRegistry = new SchemeRegistry();

        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        // If registering https throws, the client keeps only the http scheme.
        try {
            schemeRegistry.register(new Scheme("https",
                    SSLSocketFactory.getSocketFactory(), 443));
        } catch (Exception e) {
        }

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // Expect: 100-continue is off, so the form body goes out with the headers without waiting
        // for an interim response.
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpClientParams.setCookiePolicy(params,
                CookiePolicy.BROWSER_COMPATIBILITY);
        HttpConnectionParams.setConnectionTimeout(params,
                wifi ? 10 * 1000 : 30 * 1000);
        HttpConnectionParams.setSoTimeout(params,
                wifi ? 10 * 1000 : 30 * 1000);

        // A new connection manager per client; run shuts it down in finally.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(
                params, schemeRegistry);

        DefaultHttpClient client = new DefaultHttpClient(cm, params);
        client.addResponseInterceptor(responseInterceptor);

        // The proxy is applied only off Wi-Fi.
        if (!wifi && NetworkInfo2.hasProxy()) {
            // Checked again for null even after hasProxy, and left unset when null.
            HttpHost proxy = NetworkInfo2.getProxy();
            if (proxy != null) {
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                        proxy);
            }
        }

        return client;
    }

    /**
     * JSONObject cannot parse a top-level array, so an array is wrapped under "items". For
     * example, "[1,2]" becomes {"items":[1,2]}. Text not starting exactly with "[" goes straight
     * to JSONObject.
     */
    private JSONObject parseJson(String response) throws JSONException {
        if (response.startsWith("[")) {
            StringBuilder sb = new StringBuilder();
            sb.append("{\"").append("items").append("\":").append(response)
                    .append('}');
            return new JSONObject(sb.toString());
        } else {
            return new JSONObject(response);
        }
    }

    @Override
    public void run() {
        // Returns before touching WiOffer or the database when there is no context or offer id.
        if (context == null || TextUtils.isEmpty(offerId))
            return;

        DefaultHttpClient client = null;
        try {
            String[] offerInfo = OfferDatabase.getOfferCredentials(offerId);
            // Needs exactly three entries: the encrypted app key, the encrypted secret key, and
            // the value sent as wg_user_id. Only the first two must be non-empty.
            if (offerInfo == null || offerInfo.length != 3 ||
                    TextUtils.isEmpty(offerInfo[0]) || TextUtils.isEmpty(offerInfo[1])) {
                return;
            }

            String decryptedAppKey = ByteUtils.decrypt(null, offerInfo[0], "offer");
            String decryptedSecretKey = ByteUtils.decrypt(null, offerInfo[1], "offer");

            if (TextUtils.isEmpty(decryptedAppKey) || TextUtils.isEmpty(decryptedSecretKey)) {
                return;
            }

            // Only when WiOffer is not initialised does this thread supply the context and keys
            // and load the config. The finally block clears the context again if WiOffer is still
            // not initialised.
            if (!WiOffer.isInitialized()) {
                WiOffer.setContext(context);
                ConfigStore.setAppKey(decryptedAppKey);
                ConfigStore.setSecretKey(decryptedSecretKey);
                ConfigStore.load();
            }

            // https is used on every network, through the proxy when there is one.
            StringBuilder uri = new StringBuilder(OfferHttpClient.httpsBaseUrl).append("/offer/check");
            // The country field is omitted when the default locale has no country.
            String country = Locale.getDefault().getCountry();
            // gen params
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("app_key", ConfigStore.getAppKey()));
            params.add(new BasicNameValuePair("device_id", ConfigStore.getDeviceId()));
            params
                    .add(new BasicNameValuePair("device_uuid", ConfigStore
                            .getDeviceUuid()));
            if (!TextUtils.isEmpty(country))
                params.add(new BasicNameValuePair("country", country));
            params.add(new BasicNameValuePair("o",
                    ConfigStore.isEmulator() ? "Android Emulator"
                            : "Android"));
            params.add(new BasicNameValuePair("v", Build.VERSION.RELEASE));
            params.add(new BasicNameValuePair("b", ConfigStore.getBrand()));
            params.add(new BasicNameValuePair("m", ConfigStore.getModel()));
            params.add(new BasicNameValuePair("c", ConfigStore.getCarrier()));
            params.add(new BasicNameValuePair("cn", ConfigStore.getCarrierName()));
            params.add(new BasicNameValuePair("mn", ConfigStore.getMobileNetwork()));
            params.add(new BasicNameValuePair("cv", "1.1"));
            params.add(new BasicNameValuePair("offer_id", offerId));
            params.add(new BasicNameValuePair("event", "register"));
            params.add(new BasicNameValuePair("wg_user_id", offerInfo[2]));
            // Each extra entry is sent with an "ex_" prefix, so key "level" goes out as
            // "ex_level".
            Map<String, String> extraInfos = WiOffer.getExtraInfos();
            if (extraInfos != null) {
                for (Map.Entry<String, String> entry : extraInfos.entrySet()) {
                    params.add(new BasicNameValuePair("ex_" + entry.getKey(), entry.getValue()));
                }
            }
            // Called after every field is in the list, with the same method and path as the
            // request below.
            OfferHttpClient.signParams(params, "POST", "/offer/check");

            HttpPost post = new HttpPost(uri.toString());
            post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

            OfferHttpClient.applyHeaders(post);

            client = createHttpClient();

            HttpResponse response = client.execute(post);

            // Any status below 300 is parsed as a result; other responses are dropped without a
            // retry.
            if (response.getStatusLine().getStatusCode() < 300) {
                CompleteResult complete = CompleteResult
                        .fromJson(parseJson(OfferHttpClient.readEntity(response.getEntity())));
                // Only a completion that was not already complete is queued, so a repeat check for
                // a finished offer sends no broadcast.
                if (!complete.isAlreadyComplete() && complete.isComplete()) {
                    // mark the offer as pending and ask for a pending register check
                    OfferDatabase.addPendingId(offerId);
                    context.sendBroadcast(new Intent("com.wiyun.offer.CHECK_PENDING_REGISTER"));
                }
            }
        } catch (Exception e) {
        } finally {
            if (client != null) {
                // Releases the connections of this run's own connection manager.
                client.getConnectionManager().shutdown();
            }
            // Drops the context reference once the single run is over.
            context = null;
            if (!WiOffer.isInitialized()) {
                WiOffer.setContext(null);
            }
        }
    }
}
