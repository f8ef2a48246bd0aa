/*
 * Carries one AdMixer reference, fixed at construction; null is accepted unchecked.
 */
package com.mitetix.admixerssp.common;

public final class MixerHolder {

    public final AdMixer mixer;

    public MixerHolder(AdMixer mixer) {
        this.mixer = mixer;
    }
}
