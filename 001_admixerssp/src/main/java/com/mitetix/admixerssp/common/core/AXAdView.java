/*
 * Shows one web banner inside a transparent layout, controlled only through integer commands sent
 * to sendCommand. The listener and parent rectangle are stored first. A start command then turns
 * the ad body JSON into an AdConfig and starts a WebAdLoader, with this view as its event
 * listener. Loader events return through handleSingleEvent, which either adds the loaded web view
 * or reports a failure. Results reach the listener only by reflection, and stopping the banner
 * clears both the loader and the listener.
 */
package com.mitetix.admixerssp.common.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.support.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdView extends RelativeLayout implements
    EventListener {

  Rect parentRect;

  WebAdLoader banner = null;
  Object listener;

  public AXAdView(Context context) {
    super(context);

    // Zero is a fully transparent color, so the host shows through until a loaded ad supplies
    // ext_color.
    setBackgroundColor(0);
  }

  private void sendEvent(String sEvent, int nErrorCode, Object oArg) {
    if (listener == null) {
      return;
    }

    try {
      // The lookup needs a public method with exactly the parameter types (Object, String,
      // Integer, Object), and the int code is boxed to Integer. If the listener lacks that method,
      // only a stack trace is printed.
      listener.getClass().getMethod("responseAXEvent",
          Object.class, String.class, Integer.class, Object.class).invoke(listener, this, sEvent, nErrorCode, oArg);
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  private void stopBanner() {
    if (banner == null) {
      return;
    }

    AdMixerLog.d("AdMixer Banner Stopping");

    banner.stop();
    banner = null;
    // The listener is cleared as well, so a later start needs command 0x01 again before any event
    // is delivered.
    listener = null;

    removeAllViews();

    AdMixerLog.d("AdMixer Banner Stopped");
  }

  public Object sendCommand(int nCommand, Object oArg1, Object oArg2) {
    switch (nCommand) {
      case 0x01: // Set Listener
        setListener(oArg1);
        break;
      // Send this before 0x3, because startBanner passes parentRect to the loader only once, when
      // it starts.
      case 0x2: // Parent Rect
        setParentRect((Rect) oArg1);
        break;
      case 0x3: // Start Banner
        startBanner((JSONObject) oArg1);
        break;
      case 0x4: // Stop Banner
        stopBanner();
        break;
      case 0x6: // Get Response
        if (banner != null) {
          return banner.getResponse();
        }
        break;
    }

    return null;
  }

  void setListener(Object oListener) {
    listener = oListener;
  }

  public void setParentRect(Rect rectParent) {
    parentRect = rectParent;
  }

  void startBanner(JSONObject oAdBody) {
    // A second start while a banner exists is ignored; send 0x4 first to load a new one.
    if (banner != null) {
      AdMixerLog.d("AdMixer Banner Already Started");
      return;
    }

    try {
      String mediaKey = oAdBody.getString("media_key");
      String adUnitId = oAdBody.getString("adunit_id");

      int nWidth = oAdBody.getInt("width");
      int nHeight = oAdBody.getInt("height");

      AdConfig.AdConfigBuilder builder =
          new AdConfig.AdConfigBuilder(mediaKey, adUnitId, "banner", nWidth, nHeight).withFullscreen(0);
      // Only the presence of the key matters; its value is never read.
      if (oAdBody.has("houseAd")) { // 하우스 광고 구분 extra "houseAd"
        builder.withExtra("houseAd");
      }

      AdConfig adConfig = builder.build();

      banner = new WebAdLoader(getContext(), adConfig);
      banner.setListener(this);
      banner.setAdRect(parentRect);
      banner.start();

      AdMixerLog.d("AdMixer Banner Started");
    } catch (JSONException exception) {
      // Parsing fails before banner is assigned, so banner stays null and a later start can retry.
      int errorCode = 1;
      String errorMsg = "Error Parsing Ad Info";
      AdMixerLog.d("AdMixer Banner Load Failed : errorCode - " + errorCode + ", errorMsg : " + errorMsg);
      sendEvent("onFailedToReceiveAd", errorCode, errorMsg);
    }
  }

  @Override
  public void handleSingleEvent(int nEventId, int nCode, int nArg, Object oT) {
    switch (nEventId) {
      case 0x01: // Load result
        onLoadResult(nCode, (String) oT);
        break;
      case 0x02: // Clicked
        // The click is reported only when the URL was actually opened.
        if (UrlOpener.openUrl(getContext(), (String) oT)) {
          sendEvent("onClickedAd", 0, null);
        }
        break;
    }
  }

  void onLoadResult(int nCode, String sFailReason) {
    if (nCode == 0) {
      AdMixerLog.d("AdMixer Banner Loaded");
      try {
        String sColor = banner.getResponse().getString("ext_color");
        // Expects six hex digits: for example, "FF8000" gives rgb(255, 128, 0). A missing key, a
        // short string or a bad digit is swallowed and the background stays unchanged.
        if (sColor.length() > 0) {
          setBackgroundColor(Color.rgb(Integer.parseInt(sColor.substring(0, 2), 16),
              Integer.parseInt(sColor.substring(2, 4), 16), Integer.parseInt(sColor.substring(4, 6), 16)));
        }
      } catch (Throwable t) {
      }

      int width = banner.adRect.width();
      int height = banner.adRect.height();

      LayoutParams layoutParams = new LayoutParams(width, height);
      // With code 0 and a non-null reason, no view is added and no event is sent.
      if (sFailReason == null) {
        addView(banner.getWebView(0, true), layoutParams);

        sendEvent("onReceivedAd", 0, null);
        // The page has finished loading into this view, so the creative is displayed.
        sendEvent("onDisplayedAd", 0, null);
      }
    } else {
      AdMixerLog.d("AdMixer Banner Load Failed : errorCode - " + nCode + ", errorMsg : " + sFailReason);
      sendEvent("onFailedToReceiveAd", nCode, sFailReason);
    }
  }
}
