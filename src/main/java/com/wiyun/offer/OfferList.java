/*
 * Shows an offer wall as a web page in a WebView and lets that page drive native actions through a
 * JavaScript bridge named wioffer. onCreate builds the layout first, then startOffers reads the
 * app and secret keys from the launching intent, registers a broadcast receiver and a dispatcher
 * listener, and loads the offer page. The page calls public methods such as offers, click_offer
 * and show_dialog, and answers go back to it as wioffer_response calls built by sendResponse. A
 * bottom bar follows a single download at a time through currentOffer, and onDestroy undoes the
 * registrations and releases the WebView.
 */
package com.wiyun.offer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.offer.data.DatabaseSchema;
import com.wiyun.offer.data.Offer;
import com.wiyun.offer.data.OfferDatabase;
import com.wiyun.offer.net.ApiResult;
import com.wiyun.offer.net.EventDispatcher;
import com.wiyun.offer.net.EventListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OfferList extends Activity implements View.OnClickListener, EventListener {
  WebView webView;
  /**
   * Offer whose download is in progress, or null; while it is non-null click_offer refuses to
   * start another non-market download and only shows the bar.
   */
  Offer currentOffer;
  LinearLayout headerBar;
  LinearLayout downloadBar;
  SeekBar downloadSeekBar;
  TextView titleView;
  private ProgressBar loadingSpinner;
  private TextView downloadLabel;
  /**
   * Built with this activity; registered in startOffers and unregistered in onDestroy.
   */
  private BroadcastReceiver receiver = new OfferActionReceiver(this);
  private String appKey;
  private String secretKey;
  /**
   * Set only at the end of startOffers; offers() does nothing until it is true.
   */
  private boolean started;

  private final class PageClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Hides the header spinner that onPageStarted showed, so the spinner is visible only while a
      // page is loading.
      loadingSpinner.setVisibility(ProgressBar.INVISIBLE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      loadingSpinner.setVisibility(ProgressBar.VISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Stops whatever is loading before deciding where the new URL goes.
      stopPageLoad();
      // only the offer server's pages get the wioffer bridge; other links open in the browser
      Uri uri = Uri.parse(url);
      if (!OfferHttpClient.host.equals(uri.getHost())) {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return true;
      }
      // For the offer host the default handling is kept, so the WebView loads the page itself and
      // the bridge stays available to it.
      return super.shouldOverrideUrlLoading(view, url);
    }
  }

  private void startOffers() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_START");
    filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_PROGRESS");
    filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_FAILED");
    filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS");
    filter.addAction("com.wiyun.offer.ACTION_RELOAD");
    filter.addAction("com.wiyun.offer.ACTION_SETTINGS_GOT");
    // Registered before the key check, so even an activity that finishes right away has a receiver
    // for onDestroy to unregister.
    registerReceiver(receiver, filter);

    final Intent intent = getIntent();
    appKey = intent.getStringExtra("app_key");
    secretKey = intent.getStringExtra("secret_key");
    // Both keys are required; with either one missing or empty the activity closes without loading
    // a page or adding the event listener.
    if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secretKey)) {
      finish();
      return;
    }
    EventDispatcher.getInstance().addListener(this);
    loadPage(OfferHttpClient.httpsBaseUrl + "/offer/page?app_key=" + appKey);
    currentOffer = DownloadManager.getCurrentOffer();
    // Initializes the SDK only when no app key is stored yet, so an earlier init is not repeated.
    if (TextUtils.isEmpty(ConfigStore.getAppKey())) {
      WiOffer.init(getApplicationContext(), appKey, secretKey);
    }

    // calls with null do nothing; they keep the methods used by the web page referenced
    show_dialog(null, null, null, null);
    show_dialog(null, null, null, null, null);
    show_info(null);

    click_offer(null, null, null, null, null, 0, null);
    offer_complete(null, null, 0);

    // started is still false at this point, so this call returns without fetching; real fetches
    // come from later calls, such as the page calling offers through the bridge.
    offers();
    started = true;
  }

  private void loadPage(String url) {
    webView.loadUrl(url);
  }

  /**
   * Builds a javascript: URL that calls wioffer_response in the page, quoting arg unless it is
   * JSON. For example ("offers", 200, "[...]", true) gives
   * javascript:wioffer_response('offers',200,[...]), and ("show_dialog", 200, "", false) gives
   * javascript:wioffer_response('show_dialog',200,'').
   */
  private void sendResponse(final String func, final int sc, final String arg, final boolean isJsonObj) {
    final StringBuilder sb = new StringBuilder();
    sb.append("javascript:wioffer_response('").append(func).append("',").append(sc).append(",").append(isJsonObj ? ""
                                                                                                                : "'")
        .append(arg)
        .append(isJsonObj ? "" : "'").append(")");
    // The URL is loaded on the UI thread so callers on any thread, such as dialog callbacks and
    // event handlers, can use this method.
    runOnUiThread(new Runnable() {
      public void run() {
        webView.loadUrl(sb.toString());
      }
    });
  }

  private void buildLayout() {
    LinearLayout mainLayout = new LinearLayout(this);
    mainLayout.setOrientation(LinearLayout.VERTICAL);
    // Children stack vertically in the order they are added: header bar, web view, then download
    // bar.
    setContentView(mainLayout);

    headerBar = new LinearLayout(this);
    headerBar.setBackgroundColor(0xFF345579);
    headerBar.setOrientation(LinearLayout.HORIZONTAL);
    headerBar.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                      LinearLayout.LayoutParams.WRAP_CONTENT);
    headerBar.setPadding(5, 5, 5, 2);
    mainLayout.addView(headerBar, headerParams);

    Button backBtn = new Button(this);
    backBtn.setText(SdkStrings.getString("back"));
    backBtn.setOnClickListener(this);
    // The ids 1000 and 1001 are the values onClick switches on; they must stay in step with it.
    backBtn.setId(1000);
    LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                      LinearLayout.LayoutParams.WRAP_CONTENT);
    headerBar.addView(backBtn, backParams);

    titleView = new TextView(this);
    titleView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
    titleView.setText(WiOffer.getTitle());
    titleView.setGravity(Gravity.CENTER);
    titleView.setSingleLine(true);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                      LinearLayout.LayoutParams.WRAP_CONTENT);
    // Weight 1 lets the title take the header width left over between the back button and the
    // spinner.
    titleParams.weight = 1.0f;
    titleParams.leftMargin = (int)ByteUtils.toPixels(5.0f);
    headerBar.addView(titleView, titleParams);

    loadingSpinner = new ProgressBar(this);
    loadingSpinner.setIndeterminate(true);
    LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                      LinearLayout.LayoutParams.WRAP_CONTENT);
    spinnerParams.leftMargin = (int)ByteUtils.toPixels(17.0f);
    headerBar.addView(loadingSpinner, spinnerParams);
    loadingSpinner.setVisibility(ProgressBar.INVISIBLE);

    webView = new WebView(this);
    LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                      LinearLayout.LayoutParams.MATCH_PARENT);
    // Weight 1 gives the web view all the height not used by the header and the download bar.
    webParams.weight = 1.0f;
    mainLayout.addView(webView, webParams);
    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    webView.setMapTrackballToArrowKeys(false); // use trackball directly
    // Enable JavaScript
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setBuiltInZoomControls(false);
    webView.setWebViewClient(new PageClient());
    // Add a javascript interface so the web contents
    // can access the offer list
    webView.addJavascriptInterface(this, "wioffer");

    downloadBar = new LinearLayout(this);
    downloadBar.setOrientation(LinearLayout.HORIZONTAL);
    downloadBar.setGravity(Gravity.CENTER_VERTICAL);
    downloadBar.setBackgroundResource(android.R.drawable.bottom_bar);
    LinearLayout.LayoutParams downloadBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                      LinearLayout.LayoutParams.WRAP_CONTENT);
    mainLayout.addView(downloadBar, downloadBarParams);

    LinearLayout downloadInfoBar = new LinearLayout(this);
    downloadInfoBar.setOrientation(LinearLayout.VERTICAL);
    downloadInfoBar.setGravity(Gravity.CENTER_VERTICAL);
    downloadInfoBar.setPadding(10, 3, 10, 3);
    LinearLayout.LayoutParams infoBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                      LinearLayout.LayoutParams.WRAP_CONTENT);
    infoBarParams.weight = 1.0f;
    downloadBar.addView(downloadInfoBar, infoBarParams);

    Button cancelButton = new Button(this);
    cancelButton.setText(SdkStrings.getString("cancel"));
    cancelButton.setMinWidth(80);
    cancelButton.setId(1001);
    cancelButton.setOnClickListener(this);
    LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                      LinearLayout.LayoutParams.WRAP_CONTENT);
    downloadBar.addView(cancelButton, cancelParams);

    downloadLabel = new TextView(this);
    downloadLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
    downloadLabel.setGravity(Gravity.LEFT);
    downloadLabel.setSingleLine(false);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                      LinearLayout.LayoutParams.WRAP_CONTENT);
    downloadInfoBar.addView(downloadLabel, labelParams);

    downloadSeekBar = new SeekBar(this);
    // Progress runs from 0 to 100 here; when an existing download is shown the maximum is replaced
    // by DownloadManager.getProgressMax().
    downloadSeekBar.setMax(100);
    // Any exception from removing the thumb is ignored, so the bar still builds with the default
    // thumb.
    try {
      downloadSeekBar.setThumb(null);
    } catch (Exception e) {
    }
    downloadSeekBar.setClickable(false);
    LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                       LinearLayout.LayoutParams.WRAP_CONTENT);
    downloadInfoBar.addView(downloadSeekBar, seekBarParams);

    // Hidden until a download starts or an ongoing one is found.
    downloadBar.setVisibility(LinearLayout.GONE);
  }

  private void stopPageLoad() {
    webView.stopLoading();
  }

  public void click_offer(final String offerId, final String offerName, final String offerUrl, String offerType,
      final String objective, final int bonus, final String packageName) {
    // A null id does nothing, which keeps the placeholder call in startOffers harmless.
    if (offerId != null) {
      int dayLimit = WiOffer.getDayLimit();
      // A limit of zero or less means no limit; with a limit of 3 and 3 offers already counted for
      // the day, a toast is shown and nothing else happens.
      if (dayLimit > 0 && OfferDatabase.getDailyCount() >= dayLimit) {
        Toast.makeText(OfferList.this, SdkStrings.getString("exceed_limit"), Toast.LENGTH_SHORT).show();
        return;
      }
      final Offer o = new Offer();
      o.setUuid(offerId);
      o.setName(offerName);
      o.setPackageName(packageName);
      o.setUrl(offerUrl);
      o.setType(DatabaseSchema.OfferTable.parseType(offerType));
      o.setObjective(DatabaseSchema.OfferTable.parseObjective(objective));
      o.setBonus(bonus);
      // market URLs are opened in the store instead of being downloaded here
      if (offerUrl.startsWith("market")) {
        // A market offer is acted on only when its parsed objective is above zero; otherwise the
        // click is ignored. When it is acted on, the store opens, the offer is saved in two
        // places, marked pending with 1 and reported as a download event.
        if (DatabaseSchema.OfferTable.parseObjective(objective) > 0) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(offerUrl));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
          WiOffer.saveOffer(o);
          OfferDatabase.saveOffer(o);
          OfferDatabase.markOfferPending(offerId, 1);
          OfferHttpClient.reportOfferEvent(offerId, "download");
        }
      } else {
        // A non-market offer is not started while another download is active; the bar is shown
        // with the current progress instead.
        if (currentOffer != null) {
          runOnUiThread(new Runnable() {
            public void run() {
              Toast.makeText(OfferList.this, SdkStrings.getString("already_downloading_one"), Toast.LENGTH_SHORT)
                  .show();
              if (downloadBar.getVisibility() == LinearLayout.GONE) {
                downloadSeekBar.setMax(DownloadManager.getProgressMax());
                downloadSeekBar.setProgress(DownloadManager.getProgress());
                downloadLabel.setText(String.format(SdkStrings.getString("downloading_x"), currentOffer.getName()));
                downloadBar.setVisibility(LinearLayout.VISIBLE);
              }
            }
          });
        } else {
          runOnUiThread(new Runnable() {
            public void run() {
              // The offer is saved and currentOffer set only if the download manager agrees to
              // start, and the bar is reset to zero for the new offer.
              if (DownloadManager.canStartDownload()) {
                OfferDatabase.saveOffer(o);
                DownloadManager.startDownload(o);
                currentOffer = o;
                downloadSeekBar.setProgress(0);
                downloadLabel.setText(String.format(SdkStrings.getString("downloading_x"), o.getName()));
                downloadBar.setVisibility(LinearLayout.VISIBLE);
              }
            }
          });
        }
      }
    }
  }

  public void offer_complete(final String offerId, final String offerName, final int bonus) {
    // Null ids are ignored; completion listeners are notified on the UI thread.
    if (offerId == null) {
      return;
    }
    runOnUiThread(new Runnable() {
      public void run() {
        WiOffer.notifyOfferCompletedListeners(offerId, offerName, bonus);
      }
    });
  }

  public void show_dialog(final String title, final String body, final String btnOk, final String btnCancel,
      final String cb) {
    // A null title shows nothing. The negative button has no listener, so it only closes the
    // dialog.
    if (title == null) {
      return;
    }
    runOnUiThread(new Runnable() {
      public void run() {
        AlertDialog.Builder b = new AlertDialog.Builder(OfferList.this);
        b.setTitle(title)
            .setMessage(body)
            .setNegativeButton(btnCancel, null);
        // The OK button is added only when its label is non-empty; pressing it sends status 200
        // with an empty argument to the callback named by cb.
        if (!TextUtils.isEmpty(btnOk)) {
          b.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              sendResponse(cb, 200, "", false);
            }
          });
        }
        b.show();
      }
    });
  }

  public void show_dialog(String title, String body, String btnOk, String btnCancel) {
    // Uses show_dialog as the callback name when the page gives none.
    show_dialog(title, body, btnOk, btnCancel, "show_dialog");
  }

  public void show_info(final String t) {
    if (t == null) {
      return;
    }
    runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(OfferList.this, t, Toast.LENGTH_SHORT).show();
      }
    });
  }

  public void offers() {
    // Reads the channel from the app's manifest meta-data; if the meta-data is absent, the
    // exception is swallowed and the fetch goes ahead with a null channel.
    if (started) {
      String channel = null;
      try {
        PackageManager pm = getPackageManager();
        ApplicationInfo app = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        channel = (String)app.metaData.get("com.wiyun.sdk.channel");
      } catch (Exception e) {
        // ignore
      }
      OfferHttpClient.fetchOffers("offers", channel);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The layout must exist before startOffers, because startOffers loads the page into webView.
    buildLayout();
    startOffers();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (OfferHttpClient.isSandbox()) {
      Toast.makeText(this, "Currently running in sandbox mode", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Picks up a download already running, for example after the activity comes back to the front,
    // and shows the bar with its progress if the bar is hidden.
    Offer offer = DownloadManager.getCurrentOffer();
    if (offer != null) {
      currentOffer = offer;
      if (downloadBar.getVisibility() == LinearLayout.GONE) {
        downloadSeekBar.setMax(DownloadManager.getProgressMax());
        downloadSeekBar.setProgress(DownloadManager.getProgress());
        downloadLabel.setText(String.format(SdkStrings.getString("downloading_x"), currentOffer.getName()));
        downloadBar.setVisibility(LinearLayout.VISIBLE);
      }
    }
  }

  @Override
  protected void onDestroy() {
    // The receiver and listener are removed before the WebView is destroyed and nulled, so later
    // callbacks cannot reach it.
    unregisterReceiver(receiver);
    EventDispatcher.getInstance().removeListener(this);
    webView.stopLoading();
    webView.setWebViewClient(null);
    webView.setWebChromeClient(null);
    webView.destroy();
    webView = null;
    super.onDestroy();
  }

  @SuppressWarnings("unchecked")
  public void onWYEvent(ApiResult result) {
    // Type 1 is the only result type handled; its result is used as a list of Offer, and a failure
    // closes the activity after a toast.
    switch (result.type) {
      case 1:
        if (result.failed) {
          runOnUiThread(new Runnable() {
            public void run() {
              Toast.makeText(OfferList.this, SdkStrings.getString("failed_get_offers"), Toast.LENGTH_SHORT).show();
              finish();
            }
          });
        } else {
          final String myPkgName = getPackageName();
          List<Offer> offers = (List<Offer>)result.result;
          // 过滤掉自己的推广
          int count = offers.size();
          // Walks backwards so removing an entry does not shift the entries still to be visited.
          for (int i = count - 1; i >= 0; i--) {
            Offer offer = offers.get(i);
            if (myPkgName.equals(offer.getPackageName())) {
              // 不显示自己的推广
              offers.remove(i); // remove the host app from the offer list
            } else if (OfferDatabase.hasCompletedOffer(offer.getUuid())) {
              offer.setCompleted(true);
            } else if (offer.getObjective() <= 2 && WiOffer.isPackageInstalled(offer.getPackageName())) {
              // 已安装的应用视为已完成
              offer.setCompleted(true);
            }
          }

          Collections.sort(offers, new Comparator<Offer>() {
            public int compare(Offer a, Offer b) {
              // Puts offers that are not completed before completed ones. Collections.sort is
              // stable, so for [A done, B open, C open] the result is [B, C, A] with the server
              // order kept inside each group.
              return a.isCompleted() == b.isCompleted() ? 0 : b.isCompleted() ? -1 : 1;
            }
          });

          String json = Offer.toJsonList(offers);
          // Sent as JSON without quotes, so the page receives the list as an object.
          sendResponse("offers", 200, json, true);
        }
        break;
    }
  }

  public void onClick(View view) {
    switch (view.getId()) {
      case 1000: // Back (navigation)
        // Back moves through the web view's history first and closes the activity only when there
        // is none left.
        if (webView.canGoBack()) {
          webView.goBack();
        } else {
          finish();
        }
        break;
      case 1001: // Cancel download
        DownloadManager.cancelDownload();
        break;
    }
  }
}
