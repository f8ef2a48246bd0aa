package com.mitetix.admixerssp.ads;

import androidx.annotation.NonNull;

public interface OnUserEarnedRewardListener {
    // 보상 정보 없이 호출되는 콜백
    void onUserEarnedReward();

    // RewardInfo를 받는 콜백 — 기본 구현은 onUserEarnedReward()를 호출합니다.
    default void onUserEarnedReward( @NonNull RewardInfo rewardInfo ) {
        // Implementers that don't need the transaction id only have to write the no-arg method.
        onUserEarnedReward();
    }
}
