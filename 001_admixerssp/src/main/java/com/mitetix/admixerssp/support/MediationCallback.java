package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.mediation.AdAdapter;

/**
 * Contract between a mediation run and the object hosting it. Implementers supply the
 * MediationStateMachine.
 */
public interface MediationCallback {
    void onAdapterStartLoading(AdAdapter adapter, MediationStateMachine stateMachine);

    void onMediationFailed(int errorCode, String message);

    void onMediationFinished();

    boolean loadAdapter(AdAdapter adapter);

    MediationStateMachine getStateMachine();
}
