/*
 * Keeps one process-wide map from a requested type to a component instance, and every static
 * method and the single instance from getInstance share it. initDefault fills the map once,
 * building each object before the objects that take it as a constructor argument. register, clear
 * and get then change or read that same map. get returns null and logs a warning for any type
 * nothing was registered under, so callers need initDefault or register to run first. After clear,
 * the next initDefault builds a fresh set, because it skips only when the map is non-empty.
 */
package com.mitetix.admixerssp.di;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.core.ResourceProvider;
import com.mitetix.admixerssp.support.ConfigRequestPair;
import com.mitetix.admixerssp.support.ReportCapture;
import com.mitetix.admixerssp.support.AdSelector;
import com.mitetix.admixerssp.support.AdUnitListener;
import com.mitetix.admixerssp.support.AdSelectionStrategy;
import com.mitetix.admixerssp.support.ConfigCallback;
import com.mitetix.admixerssp.support.TrackingRepo;
import com.mitetix.admixerssp.support.ImpressionReporter;
import com.mitetix.admixerssp.support.AdUnitRegistry;
import com.mitetix.admixerssp.support.ConfigRepositoryImpl;
import com.mitetix.admixerssp.support.AdUnitPortionChecker;
import com.mitetix.admixerssp.support.DefaultResourceProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A static registry for Dependency Injection components.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ComponentRegistry implements ComponentProvider {
    /**
     * Keys are the type passed to register, not the instance's runtime class, so
     * get(AdUnitListener.class) finds the TrackingRepo while get(TrackingRepo.class) returns null.
     */
    private static final Map<Class<?>, Object> components = new ConcurrentHashMap<>();
    /**
     * Created eagerly and holds no state of its own; all state lives in the static map.
     */
    private static final ComponentRegistry INSTANCE = new ComponentRegistry();

    private ComponentRegistry() {
    }

    @NonNull
    public static ComponentProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a component for a given class type.
     *
     * @param type      The class type of the component's interface or base class.
     * @param component The component instance.
     * @param <T>       The type of the component.
     */
    public static <T> void register(@NonNull Class<T> type, @NonNull T component) {
        AdMixerLog.d("ComponentRegistry", "[STEP-TRACE: DI] Registering component: " + type.getSimpleName());
        // Replaces any earlier component for the same type, so a later call overrides a default.
        components.put(type, component);
    }

    /**
     * Clears all registered components.
     */
    public static void clear() {
        AdMixerLog.d("ComponentRegistry", "[STEP-TRACE: DI] Clearing all components.");
        components.clear();
    }

    /**
     * Initializes the default components, unless components are already registered.
     *
     * @param context The context.
     */
    public static synchronized void initDefault(Context context) {
        // Even one hand-registered component makes this return, so none of the defaults are added
        // and get returns null for the other types.
        if (!components.isEmpty()) {
            AdMixerLog.d("ComponentRegistry", "[STEP-TRACE: DI] Components already initialized. Skipping.");
            return;
        }

        AdMixerLog.d("ComponentRegistry", "[STEP-TRACE: DI] Initializing default components.");

        // 1. AdUnitRegistry (No Dependencies)
        AdUnitRegistry adUnitRegistry = new AdUnitRegistry();
        register(AdUnitRegistry.class, adUnitRegistry);

        // 2. ResourceProvider (No Dependencies)
        ResourceProvider resourceProvider = new DefaultResourceProvider();
        register(ResourceProvider.class, resourceProvider);

        // 3. TrackingRepo (Dependencies: Context)
        TrackingRepo trackingRepo = new TrackingRepo(context);

        // 4. ConfigRepositoryImpl (Dependencies: Context, AdUnitRegistry)
        ConfigRepositoryImpl configRepo = new ConfigRepositoryImpl(context, adUnitRegistry);

        // Both repositories are stored only under interface types, so lookups must use
        // AdUnitListener.class and ConfigCallback.class.
        register(AdUnitListener.class, trackingRepo);
        register(ConfigCallback.class, configRepo);

        // 5. AdSelector (No Dependencies)
        AdSelector adSelector = new AdSelector();
        // Stored under its strategy interface; the same instance is also passed to
        // ConfigRequestPair below.
        register(AdSelectionStrategy.class, adSelector);

        // 6. ReportCapture (No Dependencies)
        ReportCapture reportCapture = new ReportCapture();
        register(ReportCapture.class, reportCapture);

        // 7. ImpressionReporter (Dependencies: TrackingRepo)
        ImpressionReporter impressionReporter = new ImpressionReporter(trackingRepo);
        register(ImpressionReporter.class, impressionReporter);

        // 8. ConfigRequestPair (Dependencies: ConfigRepositoryImpl, AdSelector)
        ConfigRequestPair configRequestPair = new ConfigRequestPair(configRepo, adSelector);
        register(ConfigRequestPair.class, configRequestPair);

        // 9. AdUnitPortionChecker (Dependencies: ConfigRepositoryImpl)
        AdUnitPortionChecker adUnitPortionChecker = new AdUnitPortionChecker(configRepo);
        register(AdUnitPortionChecker.class, adUnitPortionChecker);
    }

    /**
     * The cast holds because register's signature ties each key type T to a component of type T.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(@NonNull Class<T> type) {
        T component = (T) components.get(type);
        // A missing type yields null rather than an exception, so callers must handle null.
        if (component == null) {
            AdMixerLog.w("ComponentRegistry", "[CHECK] Component NOT FOUND for type: " + type.getSimpleName());
        }
        return component;
    }
}
