/*
 * Keeps one process-wide instance that builds analytics trackers lazily, one per target, and
 * caches them in a map. The APP target's tracker is built from the R.xml.app_tracker resource on
 * its first request, and every later request returns the cached tracker.
 */
package com.beltavio.christmassparks;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTrackers
{
    private static AnalyticsTrackers instance;

    public enum AnalyticsTarget
    {
        APP
    }

    private final Map<AnalyticsTarget, com.google.android.gms.analytics.k> trackers = new HashMap<>();

    private final Context context;

    private AnalyticsTrackers(final Context context)
    {
        // The application context is stored instead of the caller's, so the static instance never
        // holds on to an activity that passed itself in.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; after that, the
     * context argument is ignored.
     */
    public static synchronized AnalyticsTrackers getInstance(final Context context)
    {
        if (instance == null)
        {
            instance = new AnalyticsTrackers(context);
        }

        return instance;
    }

    /**
     * Synchronized so that each target's tracker is built at most once, even when threads race on
     * the first request.
     */
    public synchronized com.google.android.gms.analytics.k getTracker(final AnalyticsTarget target)
    {
        if (!trackers.containsKey(target))
        {
            switch (target)
            {
                case APP:
                    trackers.put(target, com.google.android.gms.analytics.d.a(context).a(R.xml.app_tracker));
                    break;

                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }
        }

        return trackers.get(target);
    }
}
