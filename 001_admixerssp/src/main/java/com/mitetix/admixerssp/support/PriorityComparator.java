/*
 * Orders ad networks by ascending priority, so priority 1 sorts before 999. Both arguments are
 * cast, and anything other than AdNetworkInfo throws ClassCastException.
 */
package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.domain.model.AdNetworkInfo;

import java.util.Comparator;

public final class PriorityComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        AdNetworkInfo firstAd = (AdNetworkInfo) first;
        AdNetworkInfo secondAd = (AdNetworkInfo) second;
        return Integer.compare(firstAd.getPriority(), secondAd.getPriority());
    }
}
