/*
 * Runs one mediation waterfall for a single ad unit. scheduleNext posts performNext to the main
 * looper, and performNext then picks a network from the unit's configuration using a mode set by
 * the first network's request type. It builds that network's adapter by reflection and hands it to
 * the listener to load. Each step either starts one load, records a failure or privacy block and
 * schedules the next step, or ends the run. Failed and skipped IDs share one monitor and feed the
 * comma-separated strings sent to adapters and to the final impression report. The destroyed,
 * finished and performingNext flags stop or collapse further steps.
 */
package com.mitetix.admixerssp.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.common.error.ErrorCode;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;
import com.mitetix.admixerssp.mediation.AdAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class MediationController {

    /**
     * Passed to applyPrivacy and initAdapter for every adapter this controller starts.
     */
    public final android.content.Context context;
    public final AdInfo adInfo;
    /**
     * The listener is re-read from listeners.viewRef.reference before each callback, and a null
     * result means that callback is simply skipped.
     */
    public final AdViewRefHolder listeners;
    /**
     * performNext reads both the repository and the selector from this pair; if it is null, the
     * run ends with a NO_ADAPTER failure.
     */
    public final ConfigRequestPair useCase;
    /**
     * When non-null this must be a ConfigRepositoryImpl, because getAvailableNetworkIds,
     * reportImpression and performNext cast it to reach its adUnitStore.
     */
    public final ConfigCallback adUnitProvider;
    /**
     * When null, reportImpression sends nothing.
     */
    public final ImpressionReporter impressionTracker;

    /**
     * Incremented once per performNext call that gets past the destroyed, finished and retry-limit
     * checks, before any selection is made, so a step whose selection finds nothing still counts.
     */
    public int retryCount = 0;
    /**
     * Compared with retryCount at the start of each step; once they are equal, the run stops with
     * NO_ADS.
     */
    public final int maxRetries;

    /**
     * Holds networks that failed to load, could not be instantiated or were privacy-skipped, and
     * every selection mode excludes these IDs; its monitor also guards skippedNetworkIds.
     */
    public final java.util.ArrayList<Integer> failedNetworkIds = new java.util.ArrayList<>();
    /**
     * Every ID added here is also added to failedNetworkIds, so selection skips it, while the
     * reporting strings treat it differently from a real failure.
     */
    public final java.util.ArrayList<Integer> skippedNetworkIds = new java.util.ArrayList<>();

    /**
     * Set from each successful selection before the adapter is built, so failure handling and the
     * available-ID report refer to the chosen network; it starts at 0, which markNetworkFailed
     * ignores.
     */
    public volatile int currentNetworkId = 0;

    public volatile boolean destroyed = false;

    /**
     * True from a successful post in scheduleNext until performNext starts, so repeated
     * scheduleNext calls in between collapse into one pending step.
     */
    public volatile boolean performingNext = false;
    /**
     * Set once the run ends (retry limit, missing use case or nothing left to select), after which
     * scheduleNext and performNext do nothing.
     */
    public volatile boolean finished = false;

    /**
     * Bound to the main looper, so every step posted by scheduleNext runs on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MediationController(android.content.Context context, AdInfo adInfo,
                        AdViewRefHolder listeners, ConfigRequestPair useCase,
                        ConfigCallback adUnitProvider, ImpressionReporter impressionTracker) {
        this.context = context;
        this.adInfo = adInfo;
        this.listeners = listeners;
        this.useCase = useCase;
        this.adUnitProvider = adUnitProvider;
        this.impressionTracker = impressionTracker;
        // Math.max(1, 10) is always 10, so ten steps can make a selection and the eleventh call
        // ends the run: retryCount goes 0 to 10 over ten calls, and on the next call 10 >= 10
        // holds.
        this.maxRetries = Math.max(1, 10);
    }

    /**
     * Setting the flag first makes both ID getters return empty strings, and makes an already
     * posted performNext return at its first check; the lists are cleared under their shared
     * monitor.
     */
    public final void destroy() {
        destroyed = true;
        synchronized (failedNetworkIds) {
            failedNetworkIds.clear();
            skippedNetworkIds.clear();
        }
        AdMixerLog.d("MediationController", "[STEP-TRACE: Control] MediationController destroyed for unit: %s", adInfo.getAdUnitId());
    }

    /**
     * Joins the failed IDs in insertion order, leaving out privacy-skipped ones; for example,
     * failed [3, 5, 7] with skipped [5] gives "3,7", and an empty list or a destroyed controller
     * gives "".
     */
    public final String getFailedNetworkIds() {
        if (destroyed) return "";
        StringBuilder sb = new StringBuilder();
        synchronized (failedNetworkIds) {
            for (int i = 0; i < failedNetworkIds.size(); i++) {
                Integer id = failedNetworkIds.get(i);

                // PRIVACY SKIPS MUST NOT BE REPORTED.
                if (skippedNetworkIds.contains(id)) {
                    continue;
                }

                // A comma goes only before the second and later IDs, so there is never a leading
                // or trailing separator.
                if (sb.length() > 0) sb.append(",");
                sb.append(id);
            }
        }
        return sb.toString();
    }

    /**
     * Walks the configured networks in order and keeps each positive ID that is neither the
     * current network nor already failed, plus every privacy-skipped ID. For networks [1,2,3,4]
     * with current 2, failed [3,4] and skipped [4], it keeps 1 (untried) and 4 (skipped), drops 2
     * (current) and 3 (failed), and returns "1,4".
     */
    public final String getAvailableNetworkIds() {
        if (destroyed) return "";
        StringBuilder sb = new StringBuilder();
        // A null provider, a missing unit or a null network list all produce an empty string.
        AdUnit unit = adUnitProvider != null ? ((ConfigRepositoryImpl) adUnitProvider).adUnitStore.getAdUnit(adInfo.getAdUnitId()) : null;
        if (unit != null && unit.networks != null) {
            java.util.ArrayList<Integer> available = new java.util.ArrayList<>();
            // currentNetworkId is volatile, so it is read once here and the whole list is built
            // against that one value.
            int currentId = currentNetworkId;

            java.util.ArrayList<com.mitetix.admixerssp.domain.model.AdNetworkInfo> infoList = unit.networks;
            java.util.Iterator<com.mitetix.admixerssp.domain.model.AdNetworkInfo> iterator = infoList.iterator();
            while (iterator.hasNext()) {
                com.mitetix.admixerssp.domain.model.AdNetworkInfo info = iterator.next();
                int id = info.getId();
                boolean isSkipped;
                synchronized (failedNetworkIds) {
                    isSkipped = skippedNetworkIds.contains(id);
                }

                // REPORTING GUARD: नकाम और फाइनल (current) नेटवर्क रिपोर्ट नहीं होने चाहिए।
                // हालांकि, PRIVACY SKIP नेटवर्क्स को रिपोर्ट किया जाना चाहिए।
                if (id > 0 && (id != currentId || isSkipped)) {
                    synchronized (failedNetworkIds) {
                        if (!failedNetworkIds.contains(id) || isSkipped) {
                            available.add(id);
                        }
                    }
                }
            }
            // Joined with commas between entries, with none after the last.
            for (int i = 0; i < available.size(); i++) {
                sb.append(available.get(i));
                if (i < available.size() - 1) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Non-positive IDs, including the initial 0 of currentNetworkId, are ignored, and duplicate
     * IDs are added only once. The network name is looked up through the AdMixer singleton only
     * for the log line, and that lookup runs while the lock is held.
     */
    public final void markNetworkFailed(int networkId) {
        if (networkId <= 0) return;
        synchronized (failedNetworkIds) {
            if (!failedNetworkIds.contains(networkId)) {
                failedNetworkIds.add(networkId);
                String networkName = "unknown";
                AdUnit unit = com.mitetix.admixerssp.common.AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId());
                if (unit != null && unit.networks != null) {
                    for (com.mitetix.admixerssp.domain.model.AdNetworkInfo info : unit.networks) {
                        if (info.getId() == networkId) {
                            networkName = info.getName();
                            break;
                        }
                    }
                }

                AdMixerLog.d("MediationController", "[STEP-TRACE: Control] Network marked as FAILED: " + networkId + " (" + networkName + ")");
            }
        }
    }

    /**
     * Synchronized on the controller so that checking and setting performingNext is atomic across
     * threads. If Handler.post returns false, the message was not queued, so the flag is reset to
     * let a later call try again.
     */
    public final synchronized void scheduleNext() {
        if (destroyed || finished || performingNext) return;
        performingNext = true;
        boolean posted = mainHandler.post(this::performNext);
        if (!posted) {
            performingNext = false;
            AdMixerLog.e("MediationController", "[WARN] mainHandler.post() failed — Looper may be dead. Resetting isPerformingNext.");
        }
    }

    /**
     * Called when performNext ends the run because of the retry limit or because selection found
     * nothing. It sends the unit ID, format, fullscreen flag, winning network ID, the failed
     * string and the available string; if the unit is missing it sends an empty ID, an empty
     * format and zeros.
     */
    public final void reportImpression() {
        if (impressionTracker != null) {
            String failed = getFailedNetworkIds();
            String available = getAvailableNetworkIds();
            AdUnit unit = adUnitProvider != null ? ((ConfigRepositoryImpl) adUnitProvider).adUnitStore.getAdUnit(adInfo.getAdUnitId()) : null;
            String format = unit != null ? unit.format : "";
            int fullscreen = unit != null ? unit.fullscreen : 0;
            AdMixerLog.d("MediationController", "[LOG] Final Impression: Success=false, nFail=" + failed + ", nSkip=" + available);
            impressionTracker.repo.sendImpression(unit != null ? unit.getAdUnitId() : "", format, fullscreen, unit != null ? unit.winningNetworkId : 0, null, failed, available, false);
        }
    }

    /**
     * Adds the ID to both lists under the shared monitor. Selection therefore never picks it
     * again, getFailedNetworkIds leaves it out and getAvailableNetworkIds includes it. The name
     * lookup after the lock is only for the log line.
     */
    public final void markNetworkPrivacySkipped(int networkId) {
        if (networkId <= 0) return;
        synchronized (failedNetworkIds) {
            if (!skippedNetworkIds.contains(networkId)) {
                skippedNetworkIds.add(networkId);
            }
            if (!failedNetworkIds.contains(networkId)) {
                failedNetworkIds.add(networkId);
            }
        }
        String networkName = "unknown";
        AdUnit unit = com.mitetix.admixerssp.common.AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId());
        if (unit != null && unit.networks != null) {
            for (com.mitetix.admixerssp.domain.model.AdNetworkInfo info : unit.networks) {
                if (info.getId() == networkId) {
                    networkName = info.getName();
                    break;
                }
            }
        }
        AdMixerLog.d("MediationController", "[STEP-TRACE: Control] Network marked as PRIVACY-SKIPPED: " + networkId + " (" + networkName + ")");
    }

    /**
     * Runs one waterfall step, normally posted by scheduleNext. It checks the stop conditions and
     * retry limit, selects a network with logic matching the first network's request type, then
     * either ends the run and notifies the listener or builds, privacy-checks, initializes and
     * hands over an adapter. Every failure path inside the step marks the network and calls
     * scheduleNext.
     */
    public final void performNext() {
        if (destroyed || finished) {
            performingNext = false;
            return;
        }
        // Clearing the flag before any work lets the failure paths further down in this same call
        // schedule the next step.
        performingNext = false;
        if (destroyed || finished) return;

        if (retryCount >= maxRetries) {
            AdMixerLog.e("MediationController", "[CRITICAL] Max waterfall retries reached (%d). Stopping.", maxRetries);
            finished = true;
            reportImpression();
            MediationCallback currentListener = listeners.viewRef.reference.get();
            if (currentListener != null) {
                currentListener.onMediationFailed(ErrorCode.NO_ADS.getCode(), "Max mediation retries exceeded");
            }
            return;
        }
        // The attempt is counted before it is known whether a network can be selected.
        retryCount++;

        // This path ends the run without sending an impression report.
        if (useCase == null) {
            AdMixerLog.e("MediationController", "[ERROR] MediationUseCase is null. Cannot proceed.");
            finished = true;
            MediationCallback currentListener = listeners.viewRef.reference.get();
            if (currentListener != null) {
                currentListener.onMediationFailed(ErrorCode.NO_ADAPTER.getCode(), "MediationUseCase not found");
            }
            return;
        }

        String currentAdSpaceId = adInfo.getAdUnitId();
        // This aliases the live list rather than copying it, so IDs recorded while this step runs
        // are seen by the selection loops.
        java.util.ArrayList<Integer> currentFailed = failedNetworkIds;
        ParseResult result;
        // A missing unit leaves result null, which ends the run with onMediationFinished below.
        AdUnit unit = useCase.repository.adUnitStore.getAdUnit(currentAdSpaceId);
        if (unit == null) {
            AdMixerLog.d("MediationUseCase", "[STEP-TRACE: Domain] AdUnit [" + currentAdSpaceId + "] config not found.");
            result = null;
        } else {
            // Counts are stored in the "AdMixerPolicy" preferences, keyed per ad unit: the total
            // under "total_rolling_count_" plus the unit ID, and each network under its name plus
            // "_selected_count_" plus the unit ID. Missing keys read as 0.
            int totalCount = useCase.repository.appContext.getSharedPreferences("AdMixerPolicy", Context.MODE_PRIVATE)
                    .getInt("total_rolling_count_" + currentAdSpaceId, 0);
            HashMap<String, Integer> selectedCounts = new HashMap<>();
            ArrayList<AdNetworkInfo> networks = unit.networks;
            if (networks != null) {
                for (AdNetworkInfo info : networks) {
                    selectedCounts.put(info.getName(), useCase.repository.appContext.getSharedPreferences("AdMixerPolicy", Context.MODE_PRIVATE)
                            .getInt(info.getName() + "_selected_count_" + currentAdSpaceId, 0));
                }
            }
            AdMixerLog.d("MediationUseCase", "[STEP-TRACE: Domain] Mediation Context: Total=" + totalCount + ", State=" + selectedCounts);

            // Rolling counts start over once the total reaches 1000.
            if (totalCount >= 1000) {
                AdMixerLog.d("MediationUseCase", "  \u2514 [RESET] Reached 1000 rolling counts. Resetting for AdUnit: " + currentAdSpaceId);
                ConfigRepositoryImpl repository = useCase.repository;
                // The reset writes zeros to storage, clears each network's in-memory count and
                // drops the cached shuffled orders. A later random waterfall step therefore
                // reshuffles, and the share calculation in portion mode starts again from zero.
                repository.saveTotalRollingCount(0, currentAdSpaceId);
                if (networks != null) {
                    for (AdNetworkInfo info : networks) {
                        repository.saveSelectedCount(0, currentAdSpaceId, info.getName());
                        info.setSelectedCount(0);
                    }
                }
                unit.shuffledOrders.clear();
                totalCount = 0;
                selectedCounts.clear();
                if (networks != null) {
                    for (AdNetworkInfo info : networks) {
                        selectedCounts.put(info.getName(), 0);
                    }
                }
            }

            // Whichever branch wins writes selectedNetworkId here; it is read back after the
            // switch, and only a non-null selectedName makes it count.
            AdSelector selector = useCase.selector;
            String selectedName = null;
            ArrayList<AdNetworkInfo> candidates = unit.networks;
            if (candidates != null && !candidates.isEmpty()) {
                // The request type of the first network decides the selection mode.
                selection:
                switch (candidates.get(0).getNetworkReqType()) {
                    // Portion mode aims to keep each network's share of selections at its
                    // normalized rolling portion.
                    case 2: {
                        AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] Selection Mode: PORTION (AdUnit=" + unit.getAdUnitId() + ", Total=" + totalCount + ")");
                        ArrayList<AdNetworkInfo> portionNetworks = unit.networks;
                        // Only enabled, unfailed networks with a valid configuration and a
                        // positive portion add to the sum, so failed networks do not dilute the
                        // others' targets.
                        double portionSum = 0.0;
                        for (AdNetworkInfo info : portionNetworks) {
                            if (!info.isDisabled() && !currentFailed.contains(info.getId())
                                    && AdSelector.isConfigValid(info) && info.getRollingPortion() > 0.0) {
                                portionSum = info.getRollingPortion() + portionSum;
                            }
                        }
                        AdNetworkInfo underTarget = null;
                        AdNetworkInfo fallback = null;
                        // Networks are scanned in list order. The first untried one below its
                        // target wins outright; otherwise the first untried one with a positive
                        // target is kept as a fallback. For portions 60 and 40 the targets are 0.6
                        // and 0.4, and with total 10 and counts 7 and 3, A (0.7) becomes the
                        // fallback while B (0.3 < 0.4) wins.
                        for (AdNetworkInfo info : portionNetworks) {
                            if (info.isDisabled() || currentFailed.contains(info.getId()) || !AdSelector.isConfigValid(info)) {
                                continue;
                            }
                            int count = selectedCounts.containsKey(info.getName()) ? selectedCounts.get(info.getName()) : 0;
                            double target = portionSum > 0.0 ? info.getRollingPortion() / portionSum : 0.0;
                            // With a total of 0 every current share is 0, so the first eligible
                            // network with a positive target is below target and wins.
                            double current = totalCount > 0 ? count * 1.0 / totalCount : 0.0;
                            AdMixerLog.d("AdSelector", String.format("[STEP-TRACE: Strategy] [CHECK] %s: Target=%.3f(norm), Current=%.3f (Counts=%d)",
                                    info.getName(), target, current, count));
                            // The serial check comes after the share is computed, so a network
                            // already tried in this slot is logged but can neither win nor become
                            // the fallback.
                            if (info.getAdSerial() == unit.serial) {
                                AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [SKIP] Already tried: " + info.getName());
                                continue;
                            }
                            if (!(current >= target)) {
                                underTarget = info;
                                break;
                            }
                            if (fallback == null && target > 0.0) {
                                AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [CANDIDATE] Set as fallback: " + info.getName());
                                fallback = info;
                            }
                        }
                        AdNetworkInfo chosen;
                        if (underTarget == null && fallback != null) {
                            AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [FALLBACK] Re-selecting candidate: " + fallback.getName());
                            chosen = fallback;
                        } else {
                            chosen = underTarget;
                        }
                        if (chosen != null) {
                            selector.selectedNetworkId = chosen.getId();
                            // Stamping the unit's serial marks this network as tried for the
                            // current slot, so later steps with the same serial skip it in every
                            // mode that checks the serial.
                            chosen.setAdSerial(unit.serial);
                            AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [WINNER] " + chosen.getName() + " selected by Portion.");
                            selectedName = chosen.getName();
                            break;
                        }
                        AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [FAIL] No adapter met Portion criteria.");
                        break;
                    }
                    // The first step, when nothing has failed yet, uses a weighted random pick;
                    // after any failure or skip, the remaining untried networks are sorted by
                    // PriorityComparator and the first is taken.
                    case 3: {
                        AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] Selection Mode: WEIGHTED_PRIORITY_FALLBACK (AdUnit=" + unit.getAdUnitId() + ", FailedCount=" + currentFailed.size() + ")");
                        if (currentFailed.isEmpty()) {
                            AdNetworkInfo info = AdSelector.pickWeightedRandom(unit, currentFailed);
                            if (info != null) {
                                selector.selectedNetworkId = info.getId();
                                info.setAdSerial(unit.serial);
                                AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [WINNER] " + info.getName() + " selected by WeightedPriorityFallback (weighted-random phase).");
                                selectedName = info.getName();
                                break;
                            }
                            AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [FAIL] WeightedPriorityFallback: no network for weighted-random phase.");
                            break;
                        }
                        ArrayList<AdNetworkInfo> priorityCandidates = new ArrayList<>();
                        for (AdNetworkInfo info : unit.networks) {
                            if (info.isDisabled() || currentFailed.contains(info.getId())
                                    || !AdSelector.isConfigValid(info) || info.getAdSerial() == unit.serial) {
                                continue;
                            }
                            priorityCandidates.add(info);
                        }
                        if (priorityCandidates.isEmpty()) {
                            AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [FAIL] WeightedPriorityFallback: no candidates in priority-fallback phase.");
                            break;
                        }
                        Collections.sort(priorityCandidates, new PriorityComparator());
                        AdNetworkInfo info = priorityCandidates.get(0);
                        selector.selectedNetworkId = info.getId();
                        info.setAdSerial(unit.serial);
                        AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [WINNER] " + info.getName()
                                + " selected by WeightedPriorityFallback (priority-fallback phase, priority=" + info.getPriority() + ").");
                        selectedName = info.getName();
                        break;
                    }
                    // Every step calls the weighted random pick, passing the current failed list.
                    case 4: {
                        AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] Selection Mode: REWEIGHTED_RANDOM (AdUnit=" + unit.getAdUnitId() + ", FailedCount=" + currentFailed.size() + ")");
                        AdNetworkInfo info = AdSelector.pickWeightedRandom(unit, currentFailed);
                        if (info != null) {
                            selector.selectedNetworkId = info.getId();
                            info.setAdSerial(unit.serial);
                            AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [WINNER] " + info.getName() + " selected by ReweightedRandom (remaining portion recalculated).");
                            selectedName = info.getName();
                            break;
                        }
                        AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [FAIL] ReweightedRandom: no eligible network remaining.");
                        break;
                    }
                    // Only one attempt is allowed: once any network is failed or privacy-skipped,
                    // this mode selects nothing and the run ends.
                    case 5: {
                        AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] Selection Mode: WEIGHTED_SINGLE (AdUnit=" + unit.getAdUnitId() + ", FailedCount=" + currentFailed.size() + ")");
                        if (!currentFailed.isEmpty()) {
                            AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [FAIL] WeightedSingle: already attempted once, no fallback allowed.");
                            break;
                        }
                        AdNetworkInfo info = AdSelector.pickWeightedRandom(unit, currentFailed);
                        if (info != null) {
                            selector.selectedNetworkId = info.getId();
                            info.setAdSerial(unit.serial);
                            AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [WINNER] " + info.getName() + " selected by WeightedSingle (single attempt only).");
                            selectedName = info.getName();
                            break;
                        }
                        AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [FAIL] WeightedSingle: no eligible network for weighted-random.");
                        break;
                    }
                    case 6: {
                        AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] Selection Mode: RANDOM_WATERFALL (AdUnit=" + unit.getAdUnitId() + ", FailedCount=" + currentFailed.size() + ")");
                        ArrayList<AdNetworkInfo> allNetworks = unit.networks;
                        if (allNetworks == null || allNetworks.isEmpty()) {
                            AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [FAIL] RandomWaterfall: network list is empty.");
                            break;
                        }
                        int serial = unit.serial;
                        // One shuffled order per serial, reused by every retry of the same slot.
                        List<AdNetworkInfo> order = unit.shuffledOrders.get(serial);
                        if (order == null) {
                            order = new ArrayList<>(allNetworks);
                            Collections.shuffle(order);
                            // If another caller stored an order for this serial first, that order
                            // is used, so every step of the slot walks the same sequence.
                            List<AdNetworkInfo> existing = unit.shuffledOrders.putIfAbsent(serial, order);
                            if (existing != null) {
                                order = existing;
                            }
                        }
                        AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] RandomWaterfall: using shuffled order for serial=" + unit.serial);
                        // The same skip rules as plain waterfall apply here, but in the shuffled
                        // sequence instead of the configured one.
                        for (AdNetworkInfo info : order) {
                            if (info.isDisabled()) {
                                AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [SKIP] " + info.getName() + " is disabled.");
                                continue;
                            }
                            if (currentFailed.contains(info.getId())) {
                                AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [SKIP] " + info.getName() + " already failed.");
                                continue;
                            }
                            if (!AdSelector.isConfigValid(info)) {
                                AdMixerLog.w("AdSelector", "[STEP-TRACE: Strategy] [SKIP] %s configuration is invalid.", info.getName());
                                continue;
                            }
                            if (info.getAdSerial() == unit.serial) {
                                AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [SKIP] " + info.getName() + " already tried in current slot.");
                                continue;
                            }
                            selector.selectedNetworkId = info.getId();
                            info.setAdSerial(unit.serial);
                            AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [WINNER] " + info.getName() + " selected by RandomWaterfall (shuffled sequential).");
                            selectedName = info.getName();
                            break selection;
                        }
                        AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [FAIL] RandomWaterfall: no eligible adapter in shuffled list.");
                        break;
                    }
                    // Covers every request type not listed above. It walks unit.networks in stored
                    // order and takes the first network that is enabled, not failed, has a valid
                    // configuration and has not been tried under the current serial.
                    default: {
                        AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] Selection Mode: WATERFALL (AdUnit=" + unit.getAdUnitId() + ")");
                        for (AdNetworkInfo info : unit.networks) {
                            if (info.isDisabled()) {
                                AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [SKIP] " + info.getName() + " is disabled.");
                                continue;
                            }
                            if (currentFailed.contains(info.getId())) {
                                AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [SKIP] " + info.getName() + " already failed in current session.");
                                continue;
                            }
                            if (!AdSelector.isConfigValid(info)) {
                                AdMixerLog.w("AdSelector", "[STEP-TRACE: Strategy] [SKIP] %s configuration is invalid (Missing Keys).", info.getName());
                                continue;
                            }
                            if (info.getAdSerial() == unit.serial) {
                                AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [SKIP] " + info.getName() + " already tried in current slot (Serial=" + unit.serial + ")");
                                continue;
                            }
                            selector.selectedNetworkId = info.getId();
                            info.setAdSerial(unit.serial);
                            AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [WINNER] " + info.getName() + " selected by Priority.");
                            selectedName = info.getName();
                            break selection;
                        }
                        AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [FAIL] No eligible adapter in Waterfall list.");
                        break;
                    }
                }
            } else {
                AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] AdUnit has NO network configuration for ID: " + unit.getAdUnitId());
            }

            int selectedId = useCase.selector.selectedNetworkId;
            if (selectedName == null) {
                AdMixerLog.d("MediationUseCase", "[STEP-TRACE: Domain] Selection FAILED: No more eligible adapters available.");
                result = null;
            } else {
                AdMixerLog.d("MediationUseCase", "[STEP-TRACE: Domain] Selection SUCCEEDED: " + selectedName + " (ID=" + selectedId + ")");
                ConfigRepositoryImpl repository = useCase.repository;
                // The selected name is recorded on the AdMixer singleton before any adapter exists
                // for it.
                AdMixer.getInstance().setAdapterName(selectedName);
                AdUnit storedUnit = repository.adUnitStore.getAdUnit(currentAdSpaceId);
                if (storedUnit != null && storedUnit.networks != null) {
                    ArrayList<AdNetworkInfo> storedNetworks = storedUnit.networks;
                    // Only portion mode keeps per-network selection counts.
                    boolean portionMode = !storedNetworks.isEmpty() && storedNetworks.get(0).getNetworkReqType() == 2;
                    for (AdNetworkInfo info : storedNetworks) {
                        if (selectedName.equals(info.getName())) {
                            if (portionMode) {
                                // The count is re-read from preferences instead of the
                                // selectedCounts map, incremented, saved and mirrored on the first
                                // network with a matching name; for example, a stored 4 becomes 5.
                                int count = repository.appContext.getSharedPreferences("AdMixerPolicy", Context.MODE_PRIVATE)
                                        .getInt(selectedName + "_selected_count_" + currentAdSpaceId, 0) + 1;
                                repository.saveSelectedCount(count, currentAdSpaceId, selectedName);
                                info.setSelectedCount(count);
                            }
                            break;
                        }
                    }
                }
                // Recorded on the unit so that reportImpression later sends it as the winning
                // network ID.
                unit.winningNetworkId = selectedId;
                result = new ParseResult(selectedName, selectedId);
            }
        }

        // A null result ends the run: the report is sent and the listener receives
        // onMediationFinished, not a failure.
        if (result == null) {
            AdMixerLog.d("MediationController", "[STEP-TRACE: Control] Waterfall reached end. No more adapters.");
            finished = true;
            reportImpression();
            MediationCallback currentListener = listeners.viewRef.reference.get();
            if (currentListener != null) {
                currentListener.onMediationFinished();
            }
            return;
        }

        // Set before the try block so that the catch handler marks the network that was actually
        // chosen.
        currentNetworkId = result.networkId;
        try {
            // Re-checked because destroy may run from another thread while selection is in
            // progress.
            if (destroyed) return;
            AdAdapter adapter = createAdapter(result.networkName);
            // A network whose adapter cannot be built is recorded as failed, so the next step
            // selects a different one.
            if (adapter == null) {
                AdMixerLog.d("MediationController", "[STEP-TRACE: Control] [SKIP] Adapter instantiation failed for: %s", result.networkName);
                markNetworkFailed(currentNetworkId);
                scheduleNext();
                return;
            }

            com.mitetix.admixerssp.common.PrivacyConsent consent = com.mitetix.admixerssp.common.AdMixer.getPrivacyConsent();

            // A throwing isBlockedByPrivacy is logged and treated as not blocked.
            boolean blocked = false;
            try {
                blocked = adapter.isBlockedByPrivacy(consent);
            } catch (Throwable t) {
                AdMixerLog.w("MediationController", "[PRIVACY] isBlockedByPrivacy failed for %s: %s", result.networkName, t.getMessage());
            }
            if (blocked) {
                AdMixerLog.d("MediationController", "[STEP-TRACE: Control] [SKIP] %s blocked by privacy policy (%s).", result.networkName, consent);
                // Marked as privacy-skipped instead of failed, so it is left out of the failed
                // string and listed in the available string.
                markNetworkPrivacySkipped(currentNetworkId);
                scheduleNext();
                return;
            }

            AdMixerLog.d("MediationController", "[STEP-TRACE: Control] [ACTION] Initializing Adapter: %s (NetworkID=%d)", result.networkName, result.networkId);
            com.mitetix.admixerssp.common.debug.AdEventLogger.getInstance().log(adInfo.getAdUnitId(), "Mediation", result.networkName, "LOAD", 0, null);
            adapter.setNetworkId(result.networkId);
            // The adapter receives the failed string, which leaves out privacy-skipped IDs.
            adapter.setFailedNetworkIds(getFailedNetworkIds());

            MediationCallback currentListener = listeners.viewRef.reference.get();
            if (currentListener != null) {
                // The listener hears that loading is starting before privacy is applied and the
                // adapter is initialized.
                currentListener.onAdapterStartLoading(adapter, currentListener.getStateMachine());
            }

            // Every entry in the provider's unit whose name matches the winner is collected, so
            // several entries may be passed; if the provider or unit is missing, the list is
            // empty.
            AdUnit actualUnit = adUnitProvider != null ? ((ConfigRepositoryImpl) adUnitProvider).adUnitStore.getAdUnit(adInfo.getAdUnitId()) : null;
            String networkName = result.networkName;
            java.util.ArrayList<com.mitetix.admixerssp.domain.model.AdNetworkInfo> targetNetworks = new java.util.ArrayList<>();
            if (actualUnit != null && actualUnit.networks != null) {
                for (com.mitetix.admixerssp.domain.model.AdNetworkInfo info : actualUnit.networks) {
                    if (networkName.equals(info.getName())) {
                        targetNetworks.add(info);
                    }
                }
            }

            // A failing applyPrivacy is logged and the adapter is still initialized.
            try {
                adapter.applyPrivacy(context, consent);
            } catch (Throwable t) {
                AdMixerLog.e("MediationController", "applyPrivacy failed for %s: %s", result.networkName, t.getMessage());
            }

            adapter.initAdapter(context, targetNetworks, adInfo);

            MediationCallback loadListener = listeners.viewRef.reference.get();
            // A missing listener counts the same as a false return; when loadAdapter returns true,
            // this step ends and no next step is scheduled here.
            boolean loadStarted = loadListener != null && loadListener.loadAdapter(adapter);
            if (!loadStarted) {
                AdMixerLog.d("MediationController", "[STEP-TRACE: Control] [FAIL] Adapter load call returned false. Proceeding immediately.");
                markNetworkFailed(currentNetworkId);
                scheduleNext();
            }
        } catch (Throwable e) {
            AdMixerLog.e("MediationController", "[ERROR] Exception in waterfall step: %s", e.getMessage());
            markNetworkFailed(currentNetworkId);
            scheduleNext();
        }
    }

    /**
     * Resolves a class name from the adapter registry first, falling back to AdNetworkType, and
     * returns null for an empty name. It creates an instance through the no-argument constructor,
     * where setAccessible allows a non-public one; a missing class or constructor, a throwing
     * constructor or a failed cast is logged and also returns null.
     */
    public static AdAdapter createAdapter(String networkName) {

        // Registered class names take precedence over the built-in network types.
        String className = ServiceHolder.adapterRegistry.adapterClassNames.get(networkName);
        if (className == null) {
            className = AdNetworkType.fromAdapterName(networkName).getClassName();
        }

        if (className.isEmpty()) return null;

        try {

            java.lang.reflect.Constructor<?> ctor = Class.forName(className).getDeclaredConstructor();
            ctor.setAccessible(true);

            return (AdAdapter) ctor.newInstance();
        } catch (Exception e) {
            AdMixerLog.e("MediationController", "Reflection error while creating adapter: %s", e.getMessage());
            return null;
        }
    }
}
