package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.domain.model.AdState;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 * 광고 상태 전이 규칙을 관리합니다.
 * 스레드 안전, 불법 전이는 무시, 중복 전이 무시.
 */
public final class AdStateMachine {
    /**
     * Filled once in the static block; a state missing from the map allows no transitions.
     */
    public static final HashMap<AdState, Set<AdState>> transitions = new HashMap<>();
    public final String tag;
    public AdState state = AdState.IDLE;
    static {
        // 각 상태별 허용 가능한 전이 상태 등록
        transitions.put(AdState.IDLE,      EnumSet.of(AdState.LOADING, AdState.DESTROYED));
        transitions.put(AdState.LOADING,   EnumSet.of(AdState.READY, AdState.ERROR, AdState.DESTROYED));
        transitions.put(AdState.READY,     EnumSet.of(AdState.SHOWING, AdState.ERROR, AdState.LOADING, AdState.DESTROYED));
        transitions.put(AdState.SHOWING,   EnumSet.of(AdState.IDLE, AdState.LOADING, AdState.ERROR, AdState.DESTROYED)); // 보여주기 끝 => IDLE
        transitions.put(AdState.ERROR,     EnumSet.of(AdState.IDLE, AdState.LOADING, AdState.READY, AdState.DESTROYED));
        // DESTROYED is terminal: no transition leaves it.
        transitions.put(AdState.DESTROYED, EnumSet.noneOf(AdState.class));
    }
    public AdStateMachine(String mixerId) {
        this.tag = "AdStateMachine[" + mixerId + "]";
    }

    // 상태 전이(동기화, 불법전이 무시)
    public final synchronized void transitionTo(AdState newState) {
        // Rejected transitions only log and never throw, so callers must check getState to learn
        // the outcome.
        if (state == AdState.DESTROYED) {
            AdMixerLog.w(tag, "Illegal transition: Already DESTROYED. Ignoring -> " + newState);
            return;
        }
        // Same-state requests return before the table check, so LOADING to LOADING is accepted
        // silently even though it is not listed.
        if (state == newState) {
            return; // 중복 전이 무시
        }
        Set<AdState> allowed = transitions.get(state);
        if (allowed == null || !allowed.contains(newState)) {
            AdMixerLog.e(tag, "Illegal transition attempt: " + state + " -> " + newState);
            // 불법 전이 시 무시(상태 변경 X)
            return;
        }
        AdMixerLog.d(tag, "Transition: " + state + " -> " + newState);
        this.state = newState;
    }

    // 현재 상태 반환
    public final synchronized AdState getState() {
        return state;
    }
}
