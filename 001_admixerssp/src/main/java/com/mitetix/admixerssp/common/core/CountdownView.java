/*
 * Draws a close countdown, either as a circular progress arc with the seconds left (mode 0) or as
 * a rounded "N초 후 닫기" label box, and swallows touches until it reaches zero. Time is measured with
 * SystemClock.elapsedRealtime from startTimeMillis. A self-reposting runnable invalidates the
 * view, and onDraw recomputes currentSecond and calls finish once the duration is used up. Losing
 * window focus pauses and stores the remaining time in SharedPreferences, and regaining focus
 * reads it back and restarts from it. finish notifies the listener with the mode and clears the
 * stored values.
 */
package com.mitetix.admixerssp.common.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public class CountdownView extends View {

    private static final String PREF_NAME = "countdown_pref";
    private static final String KEY_REMAINING = "remaining_millis";
    private static final String KEY_PAUSED_AT = "paused_at";

    private Paint arcPaint;
    private Paint backgroundPaint;
    private Paint textPaint;
    private RectF arcBounds;
    /**
     * Seconds currently shown; onDraw overwrites it from the elapsed time, so the initial 5 only
     * lasts until the first draw.
     */
    private int currentSecond = 5;
    private int totalSeconds = 5;
    /**
     * 0 selects the circular arc and 1 the text box; the same value is handed to the finish
     * listener.
     */
    private int mode = 0;

    private long durationMillis = -1; // 총 카운트다운 시간
    private long remainingMillis = -1; // 남은 시간이 0보다 크면 남은 시간부터 다시 카운트다운
    private long startTimeMillis = -1; // 시작 시각
    private long pausedAtMillis = -1; // paused 되었을 때 시간 적어두기 위함 카운트 다운에서는 사용하지 않음
    private boolean paused = false; // paused 되서 이전 값부터 적용이 되어야 한다!.
    private boolean finished = false;

    public interface OnCountdownFinishListener {
        void onCountdownFinished(int mode);
    }

    private OnCountdownFinishListener finishListener;

    /**
     * Each run only triggers a redraw so that onDraw recomputes the time. The chain stops
     * reposting itself once paused or finished, so any restart must post it again through
     * scheduleTick.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (paused || finished) return;
            invalidate();
            if (currentSecond > 0)
                postDelayed(this, 300); // 300ms마다 체크
            else
                postDelayed(this, 100); // 100ms로 조금 더 빠르게 종료 감지
        }
    };

    /**
     * One second is added to the given duration: videoDuration 5 gives totalSeconds 6 and
     * durationMillis 6000. initPaints also starts the clock, so counting begins at construction.
     */
    public CountdownView(Context context, int mode, int videoDuration) {
        super(context);
        this.mode = mode;
        totalSeconds = videoDuration + 1;
        initPaints();
    }

    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#80000000"));
        backgroundPaint.setAntiAlias(true);

        arcPaint = new Paint();
        arcPaint.setColor(Color.WHITE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(10f);
        arcPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(30f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));

        arcBounds = new RectF();

        // 카운트다운 시작 시각을 기록
        durationMillis = totalSeconds * 1000L;
        // Recording the start here is what later lets onDraw's startTimeMillis > 0 check pass.
        startTimeMillis = SystemClock.elapsedRealtime();

        scheduleTick();
    }


    private void drawCountdown(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        if (this.mode == 0) {
            float baseRadius = Math.min(cx, cy) - 5f;
            float radius = baseRadius * 0.7f;
            // 배경 원
            canvas.drawCircle(cx, cy, radius, backgroundPaint);
            // 원형 호 진행 표시
            arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // Fraction of the ring to fill. With totalSeconds 6 and currentSecond 6 it is 1/6, a
            // 60° sweep; at currentSecond 1 it is 6/6, a full circle. The sweep starts at the top
            // (-90°) and is negative, so it grows counterclockwise.
            float percent = (float) (totalSeconds - currentSecond + 1) / totalSeconds;
            float angle = percent * 360f;
            canvas.drawArc(arcBounds, -90f, -angle, false, arcPaint);
            String label = String.valueOf(currentSecond);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // ascent is negative, so subtracting the mean of ascent and descent lowers the
            // baseline until the glyphs are centred on cy.
            float textOffset = (fontMetrics.ascent + fontMetrics.descent) / 2f;
            canvas.drawText(label, cx, cy - textOffset, textPaint);
        } else {
            // 텍스트 배경 그리기
            String text = currentSecond + "초 후 닫기";

            // The box uses 20 dp side padding while onMeasure reserves 24 dp, so the drawn box is
            // 4 dp narrower than the view on each side.
            float paddingHorizontal = dpToPx(20f);
            float paddingVertical = dpToPx(10f);

            float textWidth = textPaint.measureText(text);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float textHeight = fm.bottom - fm.top;

            float boxWidth = textWidth + paddingHorizontal * 2;
            float boxHeight = textHeight + paddingVertical * 2;

            RectF bgRect = new RectF(
                    cx - boxWidth / 2,
                    cy - boxHeight / 2,
                    cx + boxWidth / 2,
                    cy + boxHeight / 2
            );

            float cornerRadius = dpToPx(12f);
            canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, backgroundPaint);

            canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
        }

    }

    /**
     * remainingMillis is the duration minus the elapsed time: with 6000 ms total and a pause 2500
     * ms after the start, 3500 is stored. The preference file name is fixed, so every instance
     * reads and writes the same stored values.
     */
    private void pause() {
        paused = true;
        pausedAtMillis = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime() - startTimeMillis;
        remainingMillis = durationMillis - elapsed;

        getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_REMAINING, remainingMillis)
                .putLong(KEY_PAUSED_AT, pausedAtMillis)
                .apply();
    }

    /**
     * Acts only on a paused, unfinished view. A positive remainder restarts a fresh countdown of
     * that length; anything else finishes at once.
     */
    public void resume() {
        if (!paused || finished) return;

        if (remainingMillis > 0) {
            restartWithDuration(remainingMillis);
        } else {
            finish();
        }
    }

    /**
     * The remainder becomes the new full duration, while totalSeconds is kept so the arc still
     * measures against the original total.
     */
    private void restartWithDuration(long newDurationMillis) {
        durationMillis = newDurationMillis;
        startTimeMillis = SystemClock.elapsedRealtime();
        paused = false;
        pausedAtMillis = -1;
        // Rounds up so a partial second still shows: 3500 ms gives 4.
        currentSecond = (int) Math.ceil(durationMillis / 1000f); // 올림 처리
        scheduleTick();
        invalidate();
    }

    /**
     * The finished flag makes this run once, so the listener fires a single time even though later
     * onDraw calls still see remaining <= 0.
     */
    private void finish() {
        if (!finished) {
            finished = true;
            currentSecond = 0;
            paused = false;
            remainingMillis = 0; // 종료 후 음수 방지
            if (finishListener != null)
                finishListener.onCountdownFinished(this.mode);
            // Clearing the stored values keeps a later focus gain from resuming a stale remainder.
            getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply();
            invalidate();
        }
    }

    private void scheduleTick() {
        // Removing first keeps at most one tick chain pending.
        removeCallbacks(tickRunnable);
        postDelayed(tickRunnable, 300);
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    public void setOnCountdownFinishListener(OnCountdownFinishListener listener) {
        this.finishListener = listener;
    }

    public int getCurrentSecond() {
        return currentSecond;
    }


    /**
     * Unlike the constructor, no extra second is added: 5 gives 5000 ms. All pause and finish
     * state is reset, so the listener can fire again.
     */
    public void resetCountdown(int newDurationSeconds) {
        // 총 시간 재설정
        totalSeconds = newDurationSeconds;
        currentSecond = newDurationSeconds;
        durationMillis = newDurationSeconds * 1000L;

        // 시작 시간 초기화
        startTimeMillis = SystemClock.elapsedRealtime();

        // 상태 초기화
        remainingMillis = -1;
        pausedAtMillis = -1;
        paused = false;
        finished = false;

        // SharedPreferences 클리어
        getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply();

        // Tick Runnable 재등록
        removeCallbacks(tickRunnable);
        scheduleTick();

        invalidate(); // UI 업데이트
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while paused or before a start time exists.
        if (startTimeMillis <= 0 || paused) return;

        long now = SystemClock.elapsedRealtime();
        long elapsed = now - startTimeMillis;
        long remaining = durationMillis - elapsed;

        if (remaining <= 0) {
            currentSecond = 0;
            finish();
        } else {
            // Rounds up, so 4001 ms left shows 5, 4000 ms shows 4, and "1" stays until the final
            // millisecond.
            int remainingSec = (int) Math.ceil(remaining / 1000f);
            if (remainingSec != currentSecond) {
                currentSecond = remainingSec;
            }
        }

        drawCountdown(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored and the size follows the label at measure time. Ticks only
        // invalidate, so the view is not re-measured as the number changes.
        if (mode == 1) {
            String text = currentSecond + "초 후 닫기";
            float paddingHorizontal = dpToPx(24f); // 좌우 여백
            float paddingVertical = dpToPx(10f);   // 상하 여백

            float textWidth = textPaint.measureText(text);
            float textHeight = textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top;

            int width = (int)(textWidth + 2 * paddingHorizontal);
            int height = (int)(textHeight + 2 * paddingVertical);

            setMeasuredDimension(width, height);
        } else {
            // A 50 dp square; drawCountdown then uses 70% of (half the side minus 5 px) as the
            // ring radius.
            int size = (int) dpToPx(50); // 기존 원형 크기
            setMeasuredDimension(size, size);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While time remains, every touch is consumed here and never reaches the default click
        // handling; at zero, touches fall through to super.
        if(currentSecond > 0){
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 포커스를 잃으면 남은 시간을 저장하고, 다시 얻으면 저장된 시간부터 이어서 카운트다운합니다.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // On focus gain, a stored positive remainder means a pause happened, so the countdown
        // resumes from it; a pause of this view with no time left finishes it. Otherwise the clock
        // is started only if it was never started.
        if (hasWindowFocus) {
            SharedPreferences pref = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            remainingMillis = pref.getLong(KEY_REMAINING, -1);
            pausedAtMillis = pref.getLong(KEY_PAUSED_AT, -1);

            if (remainingMillis > 0 || paused) {
                // Forced to true so that resume's guard passes even when this instance did not
                // record the pause itself.
                paused = true;
                resume();
            }else if (startTimeMillis <= 0) {
                durationMillis = totalSeconds * 1000L;
                startTimeMillis = SystemClock.elapsedRealtime();
                scheduleTick();
            }
        } else if (!finished) {
            // Any focus loss before the countdown finished pauses and saves the remainder.
            pause();
        }
    }
}
