// Plain stand-in for the Google Mobile Ads SDK (AdRequest), not the real library.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdRequest {
    private final List<String> testDevices;
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        testDevices = new ArrayList<>(builder.testDevices);
        networkExtras = new LinkedHashMap<>(builder.networkExtras);
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    /** Readable form for the log, e.g. "testDevices=4 AdMobAdapter{npa=1}". */
    @Override
    public String toString() {
        // The real request has no such summary. Here the count of test devices comes first, then
        // each adapter's simple name with its extras, with adapters in the order they were added.
        StringBuilder s = new StringBuilder("testDevices=" + testDevices.size());
        for (Map.Entry<Class<?>, Bundle> entry : networkExtras.entrySet()) {
            s.append(' ').append(entry.getKey().getSimpleName()).append('{');
            String sep = "";
            for (String key : entry.getValue().keySet()) {
                s.append(sep).append(key).append('=').append(entry.getValue().get(key));
                sep = ", ";
            }
            s.append('}');
        }
        return s.toString();
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new LinkedHashMap<>();

        /** Adds a test device id. */
        public Builder b(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
