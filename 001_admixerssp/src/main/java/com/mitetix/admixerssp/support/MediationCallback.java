package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.mediation.AdAdapter;

/**
 * Contract between a mediation run and the object hosting it. Implementers supply the
 * AdStateMachine.
 */
public interface MediationCallback {
    void onAdapterStartLoading(AdAdapter adapter, AdStateMachine stateMachine);

    void onMediationFailed(int errorCode, String message);

    void onMediationFinished();

    boolean loadAdapter(AdAdapter adapter);

    AdStateMachine getStateMachine();
}
