package com.mitetix.admixerssp.support;

public final class ImpressionReporter {
    public final TrackingRepo repo;

    public ImpressionReporter(TrackingRepo repo) {
        this.repo = repo;
    }

    /**
     * unit must be non-null. Its winningNetworkId is passed on as succValue.
     */
    public final void reportImpression(AdUnit unit, String format, int mode, String nSucc, String nFail, String nSkip) {
        String unitId = unit.getAdUnitId();

        // winningNetworkId 가 양수이거나 nSucc 가 비어 있지 않으면 성공으로 판정
        boolean success = unit.winningNetworkId > 0 || (nSucc != null && !nSucc.trim().isEmpty());

        repo.sendImpression(unitId, format, mode, unit.winningNetworkId, nSucc, nFail, nSkip, success);
    }
}
