/*
 * Hosts a banner ad that comes either from an AXAdView child driven by sendCommand or from
 * mediation adapters rendered into the same centered RelativeLayout. Loading starts when the view
 * is attached, becomes visible or resumes, and stops when it is detached, hidden or paused;
 * preStartLoad blocks loads while neither attached nor visible. A received ad is shown at once
 * unless the view is load-only, in which case the caller later calls showAd. Handler message 3
 * drives periodic reloads and message 4 moves stopLoad onto the handler's thread. The flags hasAd,
 * fireAd and checkHouseAd carry state between the receive, show, impression and failure paths.
 */
package com.mitetix.admixerssp.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.core.AXAdView;
import com.mitetix.admixerssp.common.error.ErrorCode;
import com.mitetix.admixerssp.common.util.AdIdStore;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.common.util.ViewUtil;
import com.mitetix.admixerssp.common.util.NetworkUtils;
import com.mitetix.admixerssp.common.util.Rotate3dAnimation;
import com.mitetix.admixerssp.mediation.AdAdapter;

import org.json.JSONObject;

public class AdView extends BaseAdView implements Animation.AnimationListener {
	/**
	 * Maximum pointer travel, in the pixel units of MotionEvent coordinates, between down and up
	 * for a touch on an adapter view to still count as a click.
	 */
	private static final int SWIPE_THRESHOLD = 20;

	public enum AdAnimation {
		None, LeftSlide, RightSlide, TopSlide, BottomSlide, FadeIn, Circle
	}

	private AdListener listener;

	private RelativeLayout contentView;

	private AdAnimation adAnimation = AdAnimation.None;

	/**
	 * Overlay that holds a bitmap snapshot of the outgoing ad, so the out animation plays on the
	 * old image while the new ad animates in underneath.
	 */
	private ImageView adImageCacheView;

	private boolean isVisible;

	private boolean isTouchDown;

	private float touchStartX;
	private float touchStartY;

	/**
	 * Invisible 50dp-high placeholder that keeps space reserved in the layout even when no ad is
	 * shown.
	 */
	private View hiddenView = null;

	/**
	 * True once an impression has been logged for the current ad; onAdReceived clears it in
	 * mediation mode so that showAd logs exactly one impression per received ad.
	 */
	private boolean fireAd = false;

	private View adView;

	private boolean checkReceive = false;

	/**
	 * Reload period in seconds used for testing; any positive value overrides the configured
	 * interval.
	 */
	public long testReloadAdInterval = 0;
	public boolean hasAd = false;

	/**
	 * Holds the non-empty param given to createAdView; the value "houseAd" suppresses reload
	 * timers in mediation mode and replaces the adapter name in failure callbacks.
	 */
	private String checkHouseAd = "";

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);

		AdMixerLog.d("AdView created : " + getClass().getSimpleName());

		this.adFormat = "banner";
		this.isInterstitial = 0;
	}

	/**
	 * Returns milliseconds: a test value of 30 gives 30 * 1000 = 30000. Without a test value it
	 * falls back to the per-ad-unit configured interval, or to Constants.MEDIA_TIMEOUT before
	 * adInfo exists.
	 */
	private long getRollingInterval() {
		if( testReloadAdInterval > 0 ) {
			return testReloadAdInterval * 1000;
		}

		if (adInfo == null) {
			return Constants.MEDIA_TIMEOUT;
		} else {
			return AdMixer.getInstance().getReloadAdInterval(adInfo.getAdUnitId());
		}
	}

	private void startReloadTimer(long interval) {
		// Clearing first guarantees at most one pending reload message, so restarting never stacks
		// timers. An interval of 0 leaves reloading switched off.
		stopReloadTimer();
		if( adInfo.getIsUseMediation() && checkHouseAd.equals("houseAd") ) {
			return;
		}
		if (interval == 0) {
			return;
		}
		// message 3: reload
		Message msg = handler.obtainMessage(MSG_TYPE_ADVIEW_RELOAD);
		handler.sendMessageDelayed(msg, interval);
	}

	private void stopReloadTimer() {
		handler.removeMessages(MSG_TYPE_ADVIEW_RELOAD);
	}

	private boolean isValidTouch(MotionEvent event) {
		if (adView == null) {
			return false;
		}

		int x = (int) event.getX();
		int y = (int) event.getY();

		// The Rect is the child's bounds, tested against the touch coordinates relative to this
		// view.
		Rect r = new Rect(adView.getLeft(), adView.getTop(), adView.getRight(), adView.getBottom());
		return r.contains(x, y);
	}

	/**
	 * Only the in animation registers this as its listener, so onAnimationEnd, which hides the
	 * snapshot overlay, fires when the new ad finishes entering (1000 ms for Circle, 500 ms
	 * otherwise).
	 */
	private void processInAnimation() {
		if (adAnimation == AdAnimation.None) {
			return;
		}
		Animation in = getInAnimation();
		if (in != null && adView != null) {
			if (adAnimation == AdAnimation.Circle) {
				in.setDuration(1000);
			} else {
				in.setDuration(500);
			}
			in.setAnimationListener(this);
			adView.startAnimation(in);
		}
	}

	/**
	 * A snapshot is taken only for a laid-out view with a non-zero size and a non-null out
	 * animation; Circle and None have no out animation, so no overlay is shown for them.
	 */
	private void processOutAnimation() {
		if (adAnimation == AdAnimation.None) {
			return;
		}

		if (adImageCacheView == null) {
			adImageCacheView = new ImageView(getContext());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adImageCacheView.setLayoutParams(lp);
			adImageCacheView.setScaleType(ImageView.ScaleType.FIT_XY);
			contentView.addView(adImageCacheView);
		}

		if (adView != null) {
			Animation out = getOutAnimation();

			if( (out != null) && adView.getWidth() > 0 && adView.getHeight() > 0 ) {
				Bitmap bitmap = ViewUtil.getBitmapFromView(adView);
				adImageCacheView.setImageBitmap(bitmap);
				adImageCacheView.setVisibility(View.VISIBLE);
				adImageCacheView.bringToFront();

				// The 5000 ms out animation keeps its final transform, but the overlay is set to
				// GONE when the shorter in animation ends.
				out.setFillAfter(true);
				out.setDuration(5000);

				adImageCacheView.startAnimation(out);
			}
		}
	}

	/**
	 * Offsets are relative to the ad's resting position. With LeftSlide and a width of 320 px, the
	 * ad starts 320 px to the right and translates to 0; Circle returns early with its own fixed
	 * duration applied by the caller.
	 */
	private Animation getInAnimation() {
		int width = getWidth();

		Animation in = null;
		switch (adAnimation) {
			case LeftSlide:
				in = new TranslateAnimation(width, 0, 0, 0);
				break;
			case RightSlide:
				in = new TranslateAnimation(-width, 0, 0, 0);
				break;
			case TopSlide:
				in = new TranslateAnimation(0, 0, getHeight(), 0);
				break;
			case BottomSlide:
				in = new TranslateAnimation(0, 0, -getHeight(), 0);
				break;
			case FadeIn:
				in = new AlphaAnimation(0.0f, 1.0f);
				break;
			case Circle:
				return new Rotate3dAnimation(0, 359.9f, width / 2, 0, 0, false);
			case None:
				break;
		}
		return in;
	}

	/**
	 * Uses the full screen width rather than this view's width, so horizontal exits move the
	 * snapshot completely off screen.
	 */
	private Animation getOutAnimation() {
		int fullWidth = DisplayUtil.getScreenWidth(getContext());

		Animation out = null;
		switch (adAnimation) {
			case LeftSlide:
				out = new TranslateAnimation(0, -fullWidth, 0, 0);
				break;
			case RightSlide:
				out = new TranslateAnimation(0, fullWidth, 0, 0);
				break;
			case TopSlide:
				out = new TranslateAnimation(0, 0, 0, -getHeight());
				break;
			case BottomSlide:
				out = new TranslateAnimation(0, 0, 0, getHeight());
				break;
			case FadeIn:
				out = new AlphaAnimation(1.0f, 0.0f);
				break;
		}
		return out;
	}


	@Override
	protected boolean loadAdapter(AdAdapter adapter, Context context) {
		// Adapters render inside contentView once it exists, which keeps them in the same
		// container as the AXAdView and the snapshot overlay.
		if (contentView != null) {
			return adapter.loadAd(context, contentView);
		} else {
			return adapter.loadAd(context, this);
		}
	}

	protected void fireOnAdFailedToReceive(int errorCode, String errorMessage) {
		if (listener != null) {
			listener.onFailedToReceiveAd(this, null, errorCode, errorMessage);
		}
	}

	protected void fireOnAdapterFailed(String adapter, int errorcode, String errorMessage) {
		if(listener != null) {
			listener.onFailedToReceiveAd(this, adapter, errorcode, errorMessage);
		}
	}

	@Override
	protected void fireOnAdReceived(String adapter) {
		if (listener != null) {
			// A receive reported under the name onAdReceived uses in mediation mode is ignored.
			// Any other adapter marks the cycle finished, so the next reload message does not
			// report a timeout failure.
			if(!adapter.equals("AdMixer")) {
				hasAd = true;
				fireAd = true;
				listener.onReceivedAd(adapter, this);
				checkReceive = true;
				isProcessFinished = true;
			}
		}
	}

	protected void fireOnAdClicked(String adapter) {
		if (listener != null) {
			listener.onEventAd(this, AdEvent.CLICK);
		}
	}

	/**
	 * Precondition: adView must already exist, because it is made visible only when contentView is
	 * created here.
	 */
	protected void initAdControl() {
		if (contentView == null) {
			contentView = new RelativeLayout(getContext());
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.CENTER_IN_PARENT);
			contentView.setLayoutParams(rp);
			addView(contentView);

			adView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void closeLastAdapter() {
		// An adapter that is also the one still loading is left open, but currentAdapter is
		// cleared in either case.
		if (this.loadingAdapter != currentAdapter) {
			closeAdapter(currentAdapter, contentView);
		}

		currentAdapter = null;
	}


	public void setAdViewListener(Object listener) {
		this.listener = (AdListener) listener;
	}

	public void setAdAnimation(AdAnimation ani) {
		adAnimation = ani;
	}

	/**
	 * Has no effect for load-only views. Calling it with true creates a new placeholder each time.
	 */
	public void setAlwaysShowAdView(boolean alwaysShow) {
		if (isLoadOnly()) {
			return;
		}

		if (alwaysShow) {
			hiddenView = new View(getContext());
			int height = DisplayUtil.dpToPx(getContext(), 50.0f);

			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
			hiddenView.setLayoutParams(rp);
			hiddenView.setVisibility(View.INVISIBLE);
			addView(hiddenView);
		} else {
			if (hiddenView != null) {
				removeView(hiddenView);
				hiddenView = null;
			}
		}
	}

	public void loadAd() {
		// Clearing isAttached makes preStartLoad rely on isVisible or load-only mode for this
		// explicit load.
		isAttached = false;
		startLoad(true);
	}

	/**
	 * Does nothing unless an ad is pending, and consumes it by clearing hasAd. The out snapshot is
	 * taken before the new view is raised, and the in animation then runs on that view.
	 */
	public void showAd() {
		if (hasAd) {
			processOutAnimation();

			if (adView != null) {
				adView.setVisibility(View.VISIBLE);
				adView.bringToFront();
			}

			processInAnimation();

			hasAd = false;
			isVisible = true;

			// In mediation mode every show restarts the reload countdown. In direct mode, a
			// non-retry ad stops loading for good, while a retry ad schedules the next reload.
			if (adInfo.getIsUseMediation()) {
				stopReloadTimer();
				startReloadTimer(getRollingInterval());

				if (!fireAd) {
					fireAd = true;
					sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
				}

			} else {
				if (!adInfo.isRetry()) {
					stopLoad();
				} else {
					stopReloadTimer();
					startReloadTimer(getRollingInterval());
				}
			}

			if (listener != null) {
				listener.onEventAd(this, AdEvent.DISPLAYED);
			}
		}
	}

	@Override
	protected boolean preStartLoad() {
		// Loading is refused only for a normal view that is neither visible nor attached;
		// load-only views always pass.
		if (!isLoadOnly() && !isVisible && !isAttached) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void createAdView(String param) {
		AdMixerLog.d("[AdMixer] start banner");

		setClickable(true);

		// A null param means a normal request, which arms the reload timer here. A house-ad
		// request passes a non-null param and gets no timer from this call.
		if( param == null ) {
			startReloadTimer(getRollingInterval());
		}


		if (contentView == null) {
			// contentView is added to this view before its parent is read below, so getParent is
			// never null on this path.
			contentView = new RelativeLayout(getContext());
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.CENTER_IN_PARENT);
			contentView.setLayoutParams(rp);
			addView(contentView);
		}

		adView = new AXAdView(mContext);

		JSONObject params = new JSONObject();

		try {
			params.put("media_key", AdMixer.getInstance().getMediaKey());
			params.put("adunit_id", adInfo.getAdUnitId());

			params.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
			params.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));

			// A failure in put is swallowed, so the payload may be sent with only the fields added
			// before the failure.
			if( !TextUtils.isEmpty( param ) ) {
				params.put("houseAd", param);
				checkHouseAd = param;
			}

		} catch (Exception ex) {

		}

		RelativeLayout.LayoutParams adRp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adRp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// The AXAdView stays GONE until showAd makes it visible.
		adView.setVisibility(View.GONE);


		Rect rc = new Rect();
		View parentView = (View) contentView.getParent();
		parentView.getGlobalVisibleRect(rc);

		// commands: 2 = parent rect, 1 = bind view, 3 = payload
		sendCommand(adView, 2, rc, null);

		contentView.addView(adView, adRp);

		sendCommand(adView, 1, this, null);
		sendCommand(adView, 3, params, null);
	}

	@Override
	protected void processHandlerMessage(@NonNull Message msg) {
		switch (msg.what) {
			case MSG_TYPE_ADVIEW_RELOAD:
				// If the previous cycle never finished when the timer fires, it is reported as
				// failed and an impression log is sent with no ad unit before the reload proceeds.
				if( !isProcessFinished ) {
					AdMixerLog.d("Reload timeout(all tried)");
					onAdReceiveAdFailed(ErrorCode.TIMEOUT.getCode(), "Reload failed");
					sendImpressionLog(null);
				}
				// When reloads are blocked, no new timer is armed, so reloading stays off until
				// another call starts a load.
				if (AdIdStore.isReloadBlocked(getContext())) {
					return;
				}
				// Offline, the reload is postponed by Constants.MEDIA_TIMEOUT and tried again
				// instead of loading now.
				if (!NetworkUtils.isNetworkConnected(getContext())) {
					startReloadTimer(Constants.MEDIA_TIMEOUT);
					return;
				}
				AdMixerLog.d("Reloading..." + this);
				stopLoad();
				// Mediation reloads restart from serial 1 instead of continuing from the last
				// adapter tried.
				if (adInfo.getIsUseMediation()) {
					adInfo.adSerial = 1;
				}
				startLoad(isLoadOnly());
				break;
			case MSG_TYPE_DELAYED_STOP:
				stopLoad();
				break;
			default:
				super.processHandlerMessage(msg);
		}
	}

	/**
	 * Receives callbacks from the AXAdView. For failure events intParam is unboxed, so it must be
	 * non-null, and objParam is cast to String.
	 */
	public void responseAXEvent(Object source, @NonNull String eventName, Integer intParam, Object objParam) {
		AdMixerLog.d("[AdMixer] - adView , Event : " + eventName + ", intParam : " + intParam + ", objParam : " + (objParam != null ? objParam : ""));

		switch (eventName) {
			case "onReceivedAd":
				AdMixerLog.d("[AdMixer] received adView");
				hasAd = true;
				onAdReceived();
				// Load-only views keep the ad pending in hasAd until the caller invokes showAd.
				if (!isLoadOnly()) {
					AdMixerLog.d("[AdMixer] show adView called");
					if (hasAd == false) {
						AdMixerLog.d("[AdMixer] has no ad");
					}
					showAd();
				}
				break;

			case "onFailedToReceiveAd":
				int errorCode = intParam;
				String errorMessage = (String) objParam;
				AdMixerLog.d("[AdMixer] adView error : " + errorMessage + "(" + errorCode + ")");
				onAdReceiveAdFailed(ErrorCode.NO_ADS.getCode(), errorMessage);
				break;

			case "onClickedAd":
				AdMixerLog.d("[AdMixer] adView clicked");
				break;
		}
	}

	@Override
	protected void onAdReceived() {
		super.onAdReceived();
		// A preloaded ad stops the reload timer, so it is not replaced before it is shown.
		if (isLoadOnly()) {
			stopReloadTimer();
		}
		// A new ad gets its own impression, with or without a listener.
		if (adInfo.getIsUseMediation()) fireAd = false;
		if (listener != null) {
			if (adInfo.getIsUseMediation()) {
				// In mediation mode the listener sees the house-ad param as the adapter name when
				// one was set.
				if( !TextUtils.isEmpty( checkHouseAd ) ) {
					listener.onReceivedAd( checkHouseAd, this );
				} else {
					listener.onReceivedAd("AdMixer", this);
				}
				AdMixer.getInstance().getAdaptorNames();
			} else {
				listener.onReceivedAd(null, this);
			}
		}
	}

	@Override
	protected void onAdLoadFailed(int errorCode, String errorMessage) {
		if (listener != null) {
			listener.onFailedToReceiveAd(this, null, errorCode, errorMessage);
		}
	}

	@Override
	protected void onAdReceiveAdFailed(int errCode, String errMsg) {
		// In mediation mode the AXAdView is taken out of the layout and the failure goes through
		// the adapter-level path, which may fall back to house ads. In direct mode the listener is
		// notified here.
		if (adInfo.getIsUseMediation()) {
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
			if( contentView != null ) {
				contentView.removeView(adView);
			}
			AdMixerLog.d("[AdMixer] stop adView");
			onAdReceiveAdFailed("AdMixer", errCode, errMsg);
		} else {
			super.onAdReceiveAdFailed(errCode, errMsg);

			if (!adInfo.isRetry()) {
				stopLoad();
			}
			onAdLoadFailed(errCode, errMsg);
		}
	}

	protected void onAdClicked() {
		if (listener != null) {
			listener.onEventAd(this, AdEvent.CLICK);
		}
	}

	@Override
	protected void stopLoad() {
		// off the main thread, hand over to the handler (message 4)
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			handler.sendMessage(handler.obtainMessage(MSG_TYPE_DELAYED_STOP));
			return;
		}

		handler.removeMessages(MSG_TYPE_DELAYED_LOAD, this);

		// In mediation mode, and in direct mode with retry, the AXAdView is removed and released.
		// A direct non-retry ad stays on screen, because showAd calls stopLoad right after
		// displaying it.
		if (adView != null) {
			if (adInfo.getIsUseMediation()) {
				adView.setVisibility(View.GONE);
				if( contentView != null ) {
					contentView.removeView(adView);
				}
				AdMixerLog.d("[AdMixer] stop adView");
				sendCommand(adView, 4, null, null);
				adView = null;
			} else {
				if (adInfo.isRetry()) {
					adView.setVisibility(View.GONE);
					if( contentView != null ) {
						contentView.removeView(adView);
					}
					AdMixerLog.d("[AdMixer] stop adView");
					sendCommand(adView, 4, null, null);
					adView = null;
				}
			}
		}

		stopReloadTimer();
		super.stopLoad();

		// Closing the last adapter comes after super.stopLoad, so any adapter still loading is
		// left open.
		closeLastAdapter();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if (isLoadOnly()) {
			return;
		}

		// Becoming visible starts a non-forced load; any other visibility stops loading and
		// timers.
		if (visibility == View.VISIBLE) {
			isVisible = true;
			startLoad(false);
		} else {
			stopLoad();
			isVisible = false;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isLoadOnly()) {
			return;
		}

		// An attach starts a load only when no ad is already pending display.
		if (!hasAd) {
			isAttached = true;
			startLoad(false);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (isLoadOnly()) {
			return;
		}

		isAttached = false;

		if (adView != null) {
			adView.setVisibility(View.GONE);
			if( contentView != null ) {
				contentView.removeView(adView);
			}
			// The current adapter is closed here only when an AXAdView exists; otherwise
			// stopLoad's closeLastAdapter handles it.
			AdAdapter adapter = currentAdapter;
			if (adapter != null) {
				closeAdapter(adapter, contentView);
				currentAdapter = null;
			}
		}
		stopLoad();
	}


	public void onResume() {
		isPaused = false;
		startLoad(isLoadOnly());
	}

	public void onPause() {
		isPaused = true;
		stopLoad();
	}

	public void onDestroy() {
		AdMixerLog.d("AdView onDestroy");
		// Cleanup runs only while an AXAdView exists.
		if (adView != null) {
			adView.setVisibility(View.GONE);
			if( contentView != null ) {
				contentView.removeView(adView);
			}
			destroy(currentAdapter, contentView);
		}
	}

	@Override
	protected JSONObject getData() {
		// Returns whatever command 6 yields for the current AXAdView, cast to JSONObject.
		return (JSONObject) sendCommand(adView, 6, null, null);
	}

	/**
	 * Forces a fresh cycle by tearing down the current load before starting again.
	 */
	public void showNextAdView() {
		stopLoad();
		startLoad(false);
	}

	/**
	 * Same hit test as isValidTouch, but against the current mediation adapter's view; false when
	 * there is no adapter or it has no view.
	 */
	boolean isValidAdapterTouch(MotionEvent event) {
		if (currentAdapter == null) {
			return false;
		}

		View view = currentAdapter.getView();
		if (view == null) {
			return false;
		}

		int x = (int) event.getX();
		int y = (int) event.getY();

		Rect r = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		if (r.contains(x, y)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = event.getX();
				touchStartY = event.getY();

				// A press counts only if it starts inside the AXAdView or the adapter view, and
				// the release must also land inside one of them.
				if (isValidTouch(event)) {
					this.isTouchDown = true;
				} else if (isValidAdapterTouch(event)) {
					this.isTouchDown = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				float diffX = Math.abs(event.getX() - touchStartX);
				float diffY = Math.abs(event.getY() - touchStartY);

				boolean isSwipe = false;
				// With a start x of 10 and an end x of 35, diffX is 25, which is greater than 20,
				// so this is a swipe.
				if( (diffX > SWIPE_THRESHOLD) || (diffY > SWIPE_THRESHOLD) ) {
					isSwipe = true;
				}

				// Touches on the AXAdView count as clicks even when they are swipes; only
				// adapter-view touches apply the swipe test.
				if (isTouchDown && isValidTouch(event)) {
					sendClickLog();
					onAdClicked();
				} else if (isTouchDown && isValidAdapterTouch(event)) {
					if (isSwipe == false) {
						sendClickLog();
						onAdClicked();
					}
					// For this one adapter name, onAdClicked is also called without the swipe test
					// and without a click log.
					if( currentAdapter != null && currentAdapter.getAdapterName().equals("Pangle") ) {
						onAdClicked();
					}
				}
				this.isTouchDown = false;
				break;
		}
		// The event always continues to child views, so ad views still get their own touch
		// handling.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (adImageCacheView != null) {
			adImageCacheView.setVisibility(GONE);
		}
	}


	@Override
	public void onAdReceived(String adapter) {
		// Callbacks that arrive after loading has been cleared are ignored.
		if (loadingAdapter == null) {
			return;
		}

		// When the same adapter delivers again, the ad is only refreshed; otherwise the old
		// adapter is animated out and closed, and the new view is raised and animated in.
		if( currentAdapter == loadingAdapter ) {
			hasAd = true;
			super.onAdReceived(adapter);
		} else {
			processOutAnimation();

			if (currentAdapter != null) {
				closeAdapter(currentAdapter, contentView);
				currentAdapter = null;
			}

			if (loadingAdapter != null) {
				View adView = loadingAdapter.getView();
				if (adView != null) {
					adView.setVisibility(View.VISIBLE);
					adView.bringToFront();

				}
			}

			super.onAdReceived(adapter);
			processInAnimation();
		}

		// Direct mode ends loading after a successful receive. Mediation mode, or a missing
		// adInfo, schedules the next rotation.
		if( (adInfo != null) && !adInfo.getIsUseMediation() ) {
			stopReloadTimer();
			stopLoad();
		} else {
			startReloadTimer(getRollingInterval());
		}

	}

	@Override
	public void onAdReceiveAdFailed(String adapter, int errorCode, String errorMessage) {
		super.onAdReceiveAdFailed(adapter, errorCode, errorMessage);

		// The first adapter failure, unless the network request type is 1, falls back to house
		// ads. The listener hears of the failure only after a house ad has already been created,
		// and loading then stops.
		if ((AdMixer.getInstance().getNetworkReqType() != 1)) {
			if (!createHouse) {
				loadHouseAds();
			}
		}

		if (listener != null) {
			if( !TextUtils.isEmpty( checkHouseAd ) && checkHouseAd.equals("houseAd") ) {
				adapter = checkHouseAd;
			}

			if (createHouse) {
				stopLoad();
				listener.onFailedToReceiveAd(this, adapter, errorCode, errorMessage);
			}
		}
	}

	@Override
	public void onLeftClicked(String adapter) {
	}

	@Override
	public void onRightClicked(String adapter) {
	}

	@Override
	public void onAdClick(String adapter) {
	}

	@Override
	public void onInterstitialAdShown(String adapter) {
	}

	@Override
	public void onInterstitialAdClosed(String adapter) {
	}

	@Override
	public void onNativeAdShown(String adapter) {

	}

}
