/*
 * Requests a native ad and hands the raw adm string to listeners instead of rendering it. start
 * builds the URL from config, adRect and device info, then runs an HttpCommand tagged 4 with this
 * loader as completion listener. onComplete stores the body, and handleResponse dispatches event 1
 * with code 0 and the adm on success, or code 1 with the error message otherwise. stop cancels the
 * request and drops the listener.
 */
package com.mitetix.admixerssp.common.core;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.command.Command;
import com.mitetix.admixerssp.common.command.HttpCommand;
import com.mitetix.admixerssp.support.CommonUtils;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.support.ErrorReporter;
import com.mitetix.admixerssp.support.NetworkUtils;

import org.json.JSONObject;

public class NativeAdLoader extends EventDispatcher implements Command.OnCommandCompletedListener {
    private boolean started = false;
    private Rect adRect;
    private HttpCommand requestTask = null;
    private JSONObject response;

    private final Context context;
    private final AdConfig config;

    public NativeAdLoader(Context context, AdConfig config) {
        this.config = config;
        this.context = context;
    }

    /**
     * A missing adm throws from getString; that failure is sent to ErrorReporter with the whole
     * body and dispatched as a failed load.
     */
    private void handleResponse() {
        if (((AdResponse) requestTask.getData()).getStatusCode() == 0) {
            try {
                dispatchEvent(1, 0, 0, getResponse().getString("adm"));
                AdMixerLog.d("Initial NativeAd Loading");
            } catch (Throwable e) {
                ErrorReporter.report(context, config, e.getMessage(), getResponse().toString());
                e.printStackTrace();
                dispatchEvent(1, 1, 0, e.getMessage());
            }
        } else {
            dispatchEvent(1, 1, 0, ((AdResponse) requestTask.getData()).getErrorMsg());
        }
    }

    /**
     * Unlike the web loader, the minimum configured size is always enforced, whatever the fullscreen flag.
     * For example, a height of 250 at density 2 raises a 300 px-tall rect to top+500.
     */
    public void setAdRect(Rect rc) {
        if (rc == null) {
            adRect = null;
            return;
        }
        adRect = new Rect(rc);
        int adWidth = DisplayUtil.dpToPx(context, config.getWidth());
        int adHeight = DisplayUtil.dpToPx(context, config.getHeight());
        if (adRect.width() < adWidth)
            adRect.set(adRect.left, adRect.top, adRect.left + adWidth, adRect.bottom);
        if (adRect.height() < adHeight)
            adRect.set(adRect.left, adRect.top, adRect.right, adRect.top + adHeight);
    }

    /**
     * started is set before the adaptor check, so a non-AdMixer adaptor leaves the loader started
     * with no request. Later calls then return at once until stop. Only ADS_URL is used here.
     */
    public void start() {
        if (started)
            return;

        String adaptor = AdMixer.getInstance().getAdapterName();
        started = true;

        if (!TextUtils.isEmpty(adaptor) && !adaptor.equals("AdMixer"))
            return;

        AdRequestUrl.Builder builder = new AdRequestUrl.Builder(Constants.adsUrl, config.getMediaKey(), config.getAdUnitId());

        //params
        builder.setAdFormat(config.getFormat())
                .setFullscreen(config.getFullscreen())
                .setNetwork(NetworkUtils.getNetworkType(context));

        if (adRect != null)
            builder.setWidth((int)DisplayUtil.pxToDp(context, adRect.width()))
                    .setHeight((int)DisplayUtil.pxToDp(context, adRect.height()));

        //device_info
        builder.setCarrier(CommonUtils.getOperatorName(context));
        builder.setBundle(CommonUtils.getBundle(context));

        requestTask = new HttpCommand(context, this);
        requestTask.setUrl(builder.build().toUrl());
        requestTask.setTag(4);
        requestTask.execute();
    }

    public void stop() {
        if (!started)
            return;
        AdMixerLog.d("AdMixer Stop Request");
        started = false;

        if (requestTask!=null) {
            requestTask.cancel();
            requestTask = null;
        }

        AdMixerLog.d("Request Stopped");
        this.listener = null;
    }

    public JSONObject getResponse() {
        return response;
    }


    /**
     * Filters on tag 4 and reads the result from requestTask rather than cmd.
     */
    @Override
    public void onComplete(Command cmd) {
        if (cmd.getTag() == 4) {
            this.response = ((AdResponse) requestTask.getData()).getBody();
            handleResponse();
        }
    }

}
