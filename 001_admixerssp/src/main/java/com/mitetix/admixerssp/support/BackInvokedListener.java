package com.mitetix.admixerssp.support;

/** API 33+ 뒤로가기 콜백이 호출될 때 실행되는 리스너 */
public interface BackInvokedListener {
    /**
     * Invoked through the callback built in BackCallbackUtils.registerBackCallback.
     */
    void onBackInvoked();
}
