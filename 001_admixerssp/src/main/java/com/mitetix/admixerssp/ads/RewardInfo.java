package com.mitetix.admixerssp.ads;

import androidx.annotation.NonNull;

/**
 * 보상형 광고 보상 결과를 나타내는 데이터.
 */
public final class RewardInfo {

    /**
     * grantReward fills this with a random UUID string; the constructor does not check for null.
     */
    public final String transactionId;

    public RewardInfo( String transactionId ) {
        this.transactionId = transactionId;
    }

    /**
     * 보상 지급 시 발급된 고유 거래 ID입니다.
     */
    @NonNull
    public String getTransactionId() {
        return transactionId;
    }

    @NonNull
    @Override
    public String toString() {
        return "RewardInfo{transactionId='" + transactionId + "'}";
    }
}
