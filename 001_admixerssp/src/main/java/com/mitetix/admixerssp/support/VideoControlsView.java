/*
 * Draws a control overlay over a video: a segmented progress bar, a centre play/pause button,
 * mute, click-through, skip and close buttons, and routes taps to a VideoEventListener. bind must
 * run first, because it resolves the display type, skip offset and mute state and then rebuilds
 * every child view. After that, the owner drives the overlay with onPlaybackStarted, then
 * onPlaybackProgress in whole seconds, then onPlaybackEnded. reset and setSegmentPosition prepare
 * the next segment. The methods share segmentProgress, indexed by currentSegment minus one, and
 * the closeButtonRaised latch, which makes the skip-reached reveal run once per segment.
 */
package com.mitetix.admixerssp.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitetix.admixerssp.common.core.AXAdInfo;
import com.mitetix.admixerssp.common.core.AdDisplayType;
import com.mitetix.admixerssp.common.core.ResourceProvider;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.common.videoads.VideoAdAsset;
import com.mitetix.admixerssp.di.ComponentRegistry;

import java.util.ArrayList;

/**
 * 비디오 재생창 위에 컨트롤 UI(재생/일시정지, 음소거, 더보기, 스킵, 닫기, 진행바)를 제공합니다.
 */
public final class VideoControlsView extends RelativeLayout {

    /**
     * Looked up once at construction and may be null, so every place that sets an image checks it
     * first.
     */
    public final ResourceProvider resources;
    /**
     * Kept from bind so that reset can resolve the skip offset again against the same ad info.
     */
    public AXAdInfo adInfo;

    // 버튼들
    public ImageView playPauseButton;
    public ImageView muteButton;
    public TextView  skipButton;
    public ImageView closeButton;

    // 진행바(Progress Bar)
    public LinearLayout progressBar;
    /**
     * Parallel to segmentFills: index i holds the track container of segment i and segmentFills
     * index i holds its white fill; createSegments rebuilds both together.
     */
    public final ArrayList<FrameLayout> segmentLayers = new ArrayList<>();
    public final ArrayList<View> segmentFills = new ArrayList<>();
    /**
     * Fill fraction per segment, clamped to 0..1 when it is applied; createSegments replaces it
     * with an array whose length equals the segment count.
     */
    public float[] segmentProgress = {0f};
    /**
     * One-based position of the playing segment, so its progress slot is currentSegment - 1.
     */
    public int currentSegment = 1;
    public int totalSegments = 1;
    /**
     * Starts muted, but bind overwrites it from the ad info before the mute icon is chosen.
     */
    public boolean muted = true;
    public boolean playing = true;
    /** The pending hide of the play/pause button, if any. */
    private Runnable hidePlayPause;

    /**
     * In whole seconds, compared against elapsed. A negative value hides the skip button for good;
     * zero shows no countdown at start and reveals skip on the first progress tick.
     */
    public int skipOffset = 0;
    /**
     * Latch that the skip-reached branch has already run for this segment; onPlaybackStarted,
     * reset and the countdown branch clear it.
     */
    public boolean closeButtonRaised = false;
    /**
     * Whole seconds from onPlaybackStarted; while it is zero, progress ticks leave the bar
     * untouched.
     */
    public int durationSeconds = 0;
    /**
     * adType 2 changes the control layout and shows close right away on the final segment;
     * isDefaultType drops the close button and ignores visibility toggles.
     */
    public AdDisplayType adDescriptor;
    public VideoEventListener listener;

    public TextView clickThroughButton;

    /**
     * Creates no children; the controls exist only after bind.
     */
    public VideoControlsView(Context ctx) {
        super(ctx);
        resources = ComponentRegistry.getInstance().get(ResourceProvider.class);
    }

    /**
     * parent 컨테이너 자체 (RelativeLayout 기반)에서 margin 적용.
     */
    public static void setViewMargins(View target, int left, int top, int right, int bottom) {
        // Null targets are skipped because the close button may never be created.
        if (target == null) return;
        // The cast holds because every control is added to this RelativeLayout with RelativeLayout
        // params.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) target.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        target.setLayoutParams(params);
    }

    // ----------------------------------------------------
    // [뮤트 버튼 생성 함수]
    // ----------------------------------------------------
    public final void createMuteButton() {
        muteButton = new ImageView(getContext());
        muteButton.setId(View.generateViewId());
        muteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (muteButton != null && resources != null) {
            // bind sets muted from the ad info before calling this, so the first icon matches the
            // player's mute state.
            Bitmap img = muted ? resources.getMuteImage() : resources.getUnMuteImage();
            muteButton.setImageBitmap(img);
        }
        muteButton.setBackground(createRoundBackground());
        // Taps flip muted and report the new value through toggleMute.
        muteButton.setOnClickListener(this::toggleMute);

        int size = DisplayUtil.PixelFromDP(getContext(), 30);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(ALIGN_PARENT_LEFT);
        // 좌측 마진 12dp, 하단 마진 14dp
        lp.setMargins(DisplayUtil.PixelFromDP(getContext(), 12),
                      0,
                      0,
                      DisplayUtil.PixelFromDP(getContext(), 14));
        // 내부 패딩
        muteButton.setPadding(
                DisplayUtil.PixelFromDP(getContext(), 7),
                DisplayUtil.PixelFromDP(getContext(), 7),
                DisplayUtil.PixelFromDP(getContext(), 7),
                DisplayUtil.PixelFromDP(getContext(), 7));
        addView(muteButton, lp);
        // INVISIBLE keeps its layout slot; onPlaybackStarted makes it visible.
        muteButton.setVisibility(View.INVISIBLE);  // 처음에는 보이지 않음, playback 시작 시 보임
    }

    // ----------------------------------------------------
    // [Click Through 버튼 생성 함수]
    // ----------------------------------------------------
    public final void createClickThroughButton() {
        clickThroughButton = new TextView(getContext());
        clickThroughButton.setId(View.generateViewId());
        clickThroughButton.setGravity(Gravity.CENTER);
        clickThroughButton.setTextColor(Color.WHITE);
        clickThroughButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.5f);
        clickThroughButton.setTypeface(null, Typeface.BOLD);
        clickThroughButton.setIncludeFontPadding(false);
        clickThroughButton.setBackground(createRoundBackground());
        clickThroughButton.setText("더보기");
        clickThroughButton.setPadding(DisplayUtil.PixelFromDP(getContext(), 14), 0, DisplayUtil.PixelFromDP(getContext(), 14), 0);
        // The listener is read at tap time, so one installed later through setListener still
        // receives taps.
        clickThroughButton.setOnClickListener(v -> {
            if (listener != null) listener.onClickThroughClicked();
        });
        // The 30dp height and 14dp bottom margin match the mute button, so the two line up along
        // the bottom edge.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DisplayUtil.PixelFromDP(getContext(), 30));
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(ALIGN_PARENT_RIGHT);
        // 우측 마진 12dp, 버튼 높이 30dp
        lp.setMargins(0, 0, DisplayUtil.PixelFromDP(getContext(), 12), DisplayUtil.PixelFromDP(getContext(), 14));
        addView(clickThroughButton, lp);
        clickThroughButton.setVisibility(View.INVISIBLE);  // 처음에는 보이지 않음, playback 시작 시 보임
    }

    // ----------------------------------------------------
    // [닫기 버튼 생성 함수]
    // ----------------------------------------------------
    public final void createCloseButton() {
        // With no descriptor or a default type, no close button is built; the other methods
        // null-check closeButton.
        if (adDescriptor == null || adDescriptor.isDefaultType()) {
            return;
        }
        closeButton = new ImageView(getContext());
        closeButton.setId(View.generateViewId());
        if (resources != null) {
            closeButton.setImageBitmap(resources.getCloseImage());
        }
        closeButton.setBackground(createRoundBackground());
        closeButton.setPadding(DisplayUtil.PixelFromDP(getContext(), 8), DisplayUtil.PixelFromDP(getContext(), 8), DisplayUtil.PixelFromDP(getContext(),8), DisplayUtil.PixelFromDP(getContext(),8));
        closeButton.setOnClickListener(v -> {
            if (listener != null) listener.onCloseClicked();
        });
        int size = DisplayUtil.PixelFromDP(getContext(), 30);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        // Shares the top-right corner with the skip button, and the progress logic shows only one
        // of them at a time.
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.setMargins(0, DisplayUtil.PixelFromDP(getContext(), 12), DisplayUtil.PixelFromDP(getContext(), 12), 0);
        addView(closeButton, lp);
        closeButton.setVisibility(View.INVISIBLE);  // 처음에는 보이지 않음
    }

    // ----------------------------------------------------
    // [둥근 배경 그리기 함수]
    // ----------------------------------------------------
    public final GradientDrawable createRoundBackground() {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // A 100dp radius exceeds half of the 30dp button height, which turns each end into a full
        // semicircle.
        gd.setCornerRadius(DisplayUtil.PixelFromDP(getContext(), 100));
        gd.setColor(Color.parseColor("#99000000"));  // 반투명 검정색
        return gd;
    }

    // ----------------------------------------------------
    // [진행바(Progress Bar) 생성 함수]
    // ----------------------------------------------------
    public final void createProgressBar() {
        progressBar = new LinearLayout(getContext());
        progressBar.setOrientation(LinearLayout.HORIZONTAL);

        // 비디오 & 네이티브 공통 처리 (양방향 간격 12dp)
        RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                DisplayUtil.PixelFromDP(getContext(), 3));
        lp.addRule(ALIGN_PARENT_TOP);

        int topMargin;
        // For adType 2, the bar sits below the skip/close row: 12dp + 30dp + 8dp = 50dp from the
        // top. Other types use 8dp.
        if (adDescriptor != null && adDescriptor.adType == 2) {
            // 확장형: skip 버튼(12dp+30dp) + 8dp 아래
            int skipBottom = DisplayUtil.PixelFromDP(getContext(), 12) + DisplayUtil.PixelFromDP(getContext(), 30);
            topMargin = skipBottom + DisplayUtil.PixelFromDP(getContext(), 8);
        } else {
            // 기본/동영상형: 상단에서 8dp
            topMargin = DisplayUtil.PixelFromDP(getContext(), 8);
        }
        
        lp.setMargins(DisplayUtil.PixelFromDP(getContext(), 12),
                      topMargin,
                      DisplayUtil.PixelFromDP(getContext(), 12),
                      0);

        addView(progressBar, lp);

        // 자식 세그먼트(진행바) 추가
        createSegments(1);

        // GONE until onPlaybackStarted reveals it.
        progressBar.setVisibility(View.GONE);

        // Fill widths are computed in pixels from each container's measured width, so they must be
        // recomputed after every layout pass.
        progressBar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            updateSegmentWidths();
        });
    }

    // ----------------------------------------------------
    // [진행바 개별 세그먼트 생성]
    // ----------------------------------------------------
    public final void createSegments(int count) {
        if (progressBar == null) {
            return;
        }
        // A zero or negative count still yields one segment.
        if (count <= 0) count = 1;
        progressBar.removeAllViews();
        segmentLayers.clear();
        segmentFills.clear();
        // The new array is all zeros, so any earlier progress is discarded along with the old
        // views.
        segmentProgress = new float[count];

        float cornerRadiusPx = DisplayUtil.PixelFromDP(getContext(), 1.5f);

        for (int i = 0; i < count; i++) {
            FrameLayout container = new FrameLayout(getContext());
            GradientDrawable containerBg = new GradientDrawable();
            containerBg.setShape(GradientDrawable.RECTANGLE);
            containerBg.setCornerRadius(cornerRadiusPx);
            containerBg.setColor(Color.parseColor("#4DFFFFFF"));
            container.setBackground(containerBg);
            // Clips the white fill to the container's rounded outline.
            container.setClipToOutline(true);

            View fill = new View(getContext());
            GradientDrawable fillBg = new GradientDrawable();
            fillBg.setShape(GradientDrawable.RECTANGLE);
            fillBg.setCornerRadius(cornerRadiusPx);
            fillBg.setColor(Color.WHITE);
            fill.setBackground(fillBg);

            // Width starts at 0; updateSegmentWidths turns the progress fraction into pixels.
            FrameLayout.LayoutParams fillParams =
                    new FrameLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            container.addView(fill, fillParams);

            // Zero width with weight 1 gives every segment an equal share; each segment after the
            // first gets a 4dp gap before it.
            LinearLayout.LayoutParams segParams =
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            if (i > 0) segParams.setMarginStart(DisplayUtil.PixelFromDP(getContext(), 4));

            progressBar.addView(container, segParams);
            segmentLayers.add(container);
            segmentFills.add(fill);
        }
    }

    // ----------------------------------------------------
    // [퍼센트 업데이트(레이아웃 변경시)]
    // ----------------------------------------------------
    public final void updateSegmentWidths() {
        for (int i = 0; i < segmentFills.size(); i++) {
            // Stops if the lists hold more views than the progress array has slots.
            if (i >= segmentProgress.length) break;
            View container = segmentLayers.get(i);
            View fill = segmentFills.get(i);
            int width = container.getWidth();
            // Containers are 0 wide before the first layout; the layout listener retries once they
            // have a size.
            if (width <= 0) continue;
            float percent = segmentProgress[i];
            percent = Math.max(0f, Math.min(1f, percent));
            // For a 200px container at 0.4, the fill becomes 80px.
            int targetWidth = Math.round(width * percent);
            ViewGroup.LayoutParams lp = fill.getLayoutParams();
            // Applies only changed widths; setLayoutParams triggers another layout, and the layout
            // listener would otherwise keep re-running this method.
            if (lp.width != targetWidth) {
                lp.width = targetWidth;
                fill.setLayoutParams(lp);
            }
        }
    }

    // ----------------------------------------------------
    // [Play/Pause 중앙 버튼 생성]
    // ----------------------------------------------------
    public final void createPlayPauseButton() {
        playPauseButton = new ImageView(getContext());
        // The icon reflects playing, which is true at start, so the pause image shows first.
        updatePlayPauseImage();
        playPauseButton.setBackground(createRoundBackground());
        // Local state and icon change before the listener hears which action the tap means.
        playPauseButton.setOnClickListener(v -> {
            // 0) 토글
            playing = !playing;

            // 1) 재생 상태에 맞춰 이미지 교체 (재생 중 → 일시정지, 일시정지 → 재생)
            updatePlayPauseImage();

            // 2) 리스너 콜백
            if (listener != null) {
                if (playing) {
                    listener.onPlayClicked();
                } else {
                    listener.onPauseClicked();
                }
            }

        });

        // A 56dp square centred over the whole overlay.
        int size = DisplayUtil.PixelFromDP(getContext(), 56);
        LayoutParams lp = new LayoutParams(size, size);
        lp.addRule(CENTER_IN_PARENT);

        playPauseButton.setPadding(
                DisplayUtil.PixelFromDP(getContext(), 14),
                DisplayUtil.PixelFromDP(getContext(), 14),
                DisplayUtil.PixelFromDP(getContext(), 14),
                DisplayUtil.PixelFromDP(getContext(), 14)
        );
        addView(playPauseButton, lp);

        // Shown only through toggleControlsVisibility.
        playPauseButton.setVisibility(View.GONE);  // 초기에는 보이지 않음
    }

    // ----------------------------------------------------
    // [ 스킵 버튼 표시 (스킵 가능 시)]
    // ----------------------------------------------------
    public final void showSkipButton() {
        // Callers check skipButton for null first. This replaces the countdown text and enables
        // clicks; reset undoes both.
        skipButton.setText("SKIP");
        skipButton.setClickable(true);
        skipButton.setOnClickListener(v -> {
            if (listener != null) listener.onSkipClicked();
        });
        skipButton.setVisibility(View.VISIBLE);
    }

    // ----------------------------------------------------
    // [Play/Pause 이미지 업데이트]
    // ----------------------------------------------------
    public final void updatePlayPauseImage() {
        if (playPauseButton != null && resources != null) {
            playPauseButton.setImageBitmap(
                    playing ? resources.getPauseImage() : resources.getPlayImage()
            );
        }
    }

    // ----------------------------------------------------
    // [음소거 토글 및 아이콘 변경]
    // ----------------------------------------------------
    public final void toggleMute(View v) {
        // The flipped value drives both the icon and the callback argument.
        muted = !muted;
        if (muteButton != null && resources != null) {
            muteButton.setImageBitmap(
                    muted ? resources.getMuteImage() : resources.getUnMuteImage()
            );
        }
        if (listener != null) listener.onMuteClicked(muted);
    }

    // ----------------------------------------------------
    // [외부에서 호출: 뷰 바인딩 및 리스너 설정]
    // ----------------------------------------------------
    public final void bind(AXAdInfo adInfo, VideoAdAsset ad, VideoEventListener listener) {
        this.adInfo = adInfo;
        // The descriptor decides the layout and button rules for every later call.
        this.adDescriptor = AdDisplayType.forAdInfo(adInfo);
        this.listener = listener;

        // With no asset, no declared offset is passed and the descriptor alone decides the
        // duration.
        String declaredSkipOffset = (ad != null) ? ad.getSkipOffset() : null;
        this.skipOffset = adDescriptor.resolveDisplayDuration(adInfo, declaredSkipOffset);

        if (adInfo != null) {
            this.muted = adInfo.getMuteState();
        }

        // (1) 이전 오버레이 초기화
        removeAllViews();
        segmentLayers.clear();
        segmentFills.clear();

        // (2) 적절한 순서로 뷰 생성 (bottom ↔ top)
        createProgressBar(); // 진행바 + 세그먼트
        createPlayPauseButton(); // 가운데
        createMuteButton();
        createClickThroughButton();

        // Skip 버튼 생성
        skipButton = new TextView(getContext());
        skipButton.setId(View.generateViewId());
        skipButton.setTextColor(Color.WHITE);
        skipButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.5f);
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setPadding(DisplayUtil.PixelFromDP(getContext(), 12), 0, DisplayUtil.PixelFromDP(getContext(), 12), 0);
        skipButton.setBackground(createRoundBackground());
        RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                DisplayUtil.PixelFromDP(getContext(), 30));
        skipParams.addRule(ALIGN_PARENT_TOP);
        skipParams.addRule(ALIGN_PARENT_RIGHT);
        skipParams.setMargins(0, DisplayUtil.PixelFromDP(getContext(), 12), DisplayUtil.PixelFromDP(getContext(), 12), 0);
        addView(skipButton, skipParams);
        // INVISIBLE until onPlaybackStarted or onPlaybackProgress shows it.
        skipButton.setVisibility(View.INVISIBLE);  // 처음에 안 보임, playback 시작 시 보임

        createCloseButton(); // 보통 맨 위
    }

    // ----------------------------------------------------
    // [이벤트 리스너 설정]
    // ----------------------------------------------------
    public void setListener(VideoEventListener l) {
        this.listener = l;
    }

    public int getEffectiveSkipOffset() {
        return skipOffset;
    }

    /**
     * 영상 영역의 실제 렌더링 bounds(비율 유지 시 좌우/상하 Letterbox 제외)를 받아
     * 오버레이 버튼들을 해당 bounds 기준으로 위치시킵니다.
     */
    public final void positionControls(Rect videoRect) {
        // Uses this view's measured size, so it only has effect after layout; a missing rect or
        // one with zero width changes nothing.
        if (videoRect == null || videoRect.width() <= 0) return;

        int parentW = getWidth();
        int parentH = getHeight();
        // Each pad is the gap between an edge of this view and the video rect. With a width of
        // 1080 and rect.right 1000, padRight is 80px, which is added to the 12dp margin.
        int padRight  = parentW - videoRect.right;
        int padBottom = parentH - videoRect.bottom;
        int padLeft   = videoRect.left;
        int padTop    = videoRect.top;

        // 뮤트: 하단-좌측 12dp 마진
        setViewMargins(muteButton, DisplayUtil.PixelFromDP(getContext(), 12) + padLeft, 0, 0, DisplayUtil.PixelFromDP(getContext(), 14) + padBottom);
        // 더보기(클릭스루): 하단-우측 12dp 마진
        setViewMargins(clickThroughButton, 0, 0, DisplayUtil.PixelFromDP(getContext(), 12) + padRight, DisplayUtil.PixelFromDP(getContext(), 14) + padBottom);
        // adType 2 pins skip and close 12dp from the overlay corner and ignores the rect, matching
        // the 50dp bar offset in createProgressBar; other types sit 10dp inside the video's own
        // corner.
        if (adDescriptor != null && adDescriptor.adType == 2) {
            // 확장형: 스킵/닫기 세로 12dp 아래
            setViewMargins(skipButton, 0, DisplayUtil.PixelFromDP(getContext(), 12), DisplayUtil.PixelFromDP(getContext(), 12), 0);
            setViewMargins(closeButton, 0, DisplayUtil.PixelFromDP(getContext(), 12), DisplayUtil.PixelFromDP(getContext(), 12), 0);
        } else {
            // 기본/동영상형: 영상 영역 top/right 기준 10dp
            setViewMargins(skipButton, 0, DisplayUtil.PixelFromDP(getContext(), 10) + padTop, DisplayUtil.PixelFromDP(getContext(), 10) + padRight, 0);
            setViewMargins(closeButton, 0, DisplayUtil.PixelFromDP(getContext(), 10) + padTop, DisplayUtil.PixelFromDP(getContext(), 10) + padRight, 0);
        }
    }

    // ----------------------------------------------------
    // [재생 시작 처리]
    // ----------------------------------------------------
    public final void onPlaybackStarted(int durationMs) {
        // Integer division truncates, so 15999 ms becomes 15.
        durationSeconds = durationMs / 1000;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            // Earlier segments fill completely, while the current and later segments start empty.
            setSegmentBaseline(currentSegment - 1);

        }
        if (muteButton != null) {
            muteButton.setVisibility(View.VISIBLE);
        }
        if (clickThroughButton != null) {
            clickThroughButton.setVisibility(View.VISIBLE);
        }
        closeButtonRaised = false;
        // With a zero or negative offset the countdown stays hidden; onPlaybackProgress decides
        // what to show.
        if (skipButton != null && skipOffset > 0) {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setText("Skip in " + skipOffset);
        }
    }

    // ----------------------------------------------------
    // [진행률(퍼센트) 이벤트 처리]
    // ----------------------------------------------------
    public final void onPlaybackProgress(int elapsed) {
        // elapsed is in seconds, the same unit as skipOffset and durationSeconds.
        if (adDescriptor == null) return;

        // A zero duration, from no start call or a clip shorter than one second, would divide by
        // zero, so the bar is left alone.
        if (progressBar != null && durationSeconds > 0) {
            int idx = currentSegment - 1;
            if (idx >= 0 && idx < segmentProgress.length) {
                // With elapsed 6 and durationSeconds 15 this gives 0.4; the value is clamped to
                // 0..1.
                float percent = (float) elapsed / durationSeconds;
                segmentProgress[idx] = Math.max(0f, Math.min(1f, percent));
                updateSegmentWidths();
            }
        }

        // No skip for this ad: the button stays hidden and this method never reveals the close
        // button.
        if (skipOffset < 0) {
            if (skipButton != null) skipButton.setVisibility(View.GONE);
            return;
        }
        // With skipOffset 5, elapsed 3 shows "Skip in 2"; at elapsed 5 remaining is 0 and the
        // reveal branch runs.
        int remaining = skipOffset - elapsed;
        if (remaining > 0) {
            if (skipButton != null) {
                skipButton.setVisibility(View.VISIBLE);
                skipButton.setText("Skip in " + remaining);
            }
            // 스킵 버튼 유지, 닫기 버튼 숨김
            if (closeButton != null) closeButton.setVisibility(View.INVISIBLE);
            // Clearing the latch lets the reveal run again if elapsed drops back below the offset,
            // such as after a seek.
            closeButtonRaised = false;
        } else if (!closeButtonRaised) {
            // 스킵 가능 시점 도달
            boolean isFinalSegment = (currentSegment >= totalSegments);
            if (adDescriptor.adType == 2 && isFinalSegment) {
                // 인터렉티브형 최종 회차에서는 닫기 버튼을 즉시 노출
                if (closeButton != null) {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.bringToFront();
                }
                if (skipButton != null) {
                    skipButton.setVisibility(View.GONE);
                }
            } else {
                if (skipButton != null) showSkipButton();
                if (closeButton != null) closeButton.setVisibility(View.INVISIBLE);
            }
            // Later ticks past the offset skip this branch, so showSkipButton and bringToFront run
            // once.
            closeButtonRaised = true;
        }
    }

    // ----------------------------------------------------
    // [재생 종료 이벤트 처리]
    // ----------------------------------------------------
    public final void onPlaybackEnded() {
        // The center button is hidden, skip is gone and click-through stays available after the
        // video ends.
        if (playPauseButton != null) playPauseButton.setVisibility(View.GONE);
        if (skipButton != null) {
            skipButton.setVisibility(View.GONE);
        }
        if (clickThroughButton != null) {
            clickThroughButton.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            int idx = currentSegment - 1;
            if (idx >= 0 && idx < segmentProgress.length) {
                // Marks the current segment full even if the last progress tick fell short.
                segmentProgress[idx] = 1f; // 100%로 채움
                updateSegmentWidths();
            }
        }
        // Every non-default type gets its close button at the end, whether or not the skip point
        // was reached.
        if (adDescriptor != null && !adDescriptor.isDefaultType()) {
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
                if (!closeButtonRaised) {
                    closeButton.bringToFront();
                    closeButtonRaised = true;
                }
            }
        }
    }

    // ----------------------------------------------------
    // [Reset(회차 재시작 등) 처리]
    // ----------------------------------------------------
    public final void reset(VideoAdAsset ad) {
        if (adDescriptor != null) {
            // Unlike bind, this reads ad directly, so a non-null asset is needed once bind has set
            // the descriptor.
            this.skipOffset = adDescriptor.resolveDisplayDuration(adInfo, ad.getSkipOffset());
        }
        closeButtonRaised = false;
        // Progress ticks are ignored until the next onPlaybackStarted supplies a duration.
        durationSeconds = 0;
        playing = true;

        updatePlayPauseImage();
        if (playPauseButton != null) playPauseButton.setVisibility(View.GONE);

        if (skipButton != null) {
            // Undoes showSkipButton so the next segment starts with a countdown that cannot be
            // tapped.
            skipButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.5f);
            skipButton.setClickable(false);
            skipButton.setOnClickListener(null);
            skipButton.setVisibility(View.INVISIBLE);
        }
        if (clickThroughButton != null) {
            clickThroughButton.setVisibility(View.INVISIBLE);
        }
        if (closeButton != null) {
            closeButton.setVisibility(View.INVISIBLE);
        }
    }

    // ----------------------------------------------------
    // [다음 회차 등 세그먼트 위치 변경 처리]
    // ----------------------------------------------------
    public final void setSegmentPosition(int index, int total) {
        // These are stored even without a progress bar, because onPlaybackProgress and
        // onPlaybackStarted read them.
        this.currentSegment = index;
        this.totalSegments  = total;
        // A total of zero or less still yields a single segment.
        int target = Math.max(1, total);
        if (progressBar == null) return;
        // Rebuilds views only when the count changes. For index 2 of 3, the array becomes [1, 0,
        // 0].
        if (segmentProgress.length != target) {
            createSegments(target);
        }
        setSegmentBaseline(index - 1);
    }

    /**
     * Slots before baseline are full and the rest empty; a baseline of 0 or less clears every
     * slot.
     */
    private void setSegmentBaseline(int baseline) {
        for (int i = 0; i < segmentProgress.length; i++) {
            segmentProgress[i] = i < baseline ? 1f : 0f;
        }
        updateSegmentWidths();
    }

    // ----------------------------------------------------
    // [재생/일시정지 버튼 보임 토글]
    // ----------------------------------------------------
    public final void toggleControlsVisibility() {
        // Taps are ignored before bind and for default-type ads.
        if (playPauseButton == null || adDescriptor == null || adDescriptor.isDefaultType()) return;

        // Both GONE and INVISIBLE count as hidden, so a tap shows the button in either case.
        boolean shouldShow = playPauseButton.getVisibility() != View.VISIBLE;
        playPauseButton.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);

        // A hide still pending from an earlier show is dropped, so it cannot cut this one short.
        removeCallbacks(hidePlayPause);
        // Auto-hide runs only while playing; a paused video keeps the button up. The callback
        // checks playing again when it fires.
        if (shouldShow && playing) {
            postDelayed(hidePlayPause = () -> {
                if (playing && playPauseButton != null) {
                    playPauseButton.setVisibility(View.INVISIBLE);
                }
            }, 3000);
        }
    }

    /**
     * Raising the overlay also raises play/pause above the other controls, so it stays tappable
     * even after close was raised.
     */
    @Override
    public final void bringToFront() {
        super.bringToFront();
        if (playPauseButton != null) playPauseButton.bringToFront();
    }
}
