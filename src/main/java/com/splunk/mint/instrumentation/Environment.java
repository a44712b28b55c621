/*
 * Lazily creates one shared environment object that reports build-time instrumentation and holds a
 * flag for turning network monitoring off.
 */
package com.splunk.mint.instrumentation;

import com.splunk.mint.InstrumentationEnvironment;

public class Environment implements InstrumentationEnvironment {
    private static InstrumentationEnvironment instance = null;
    boolean networkMonitoringDisabled = false;

    protected Environment() {

    }

    public static InstrumentationEnvironment getInstance() {
        // The first call creates the instance and later calls return that same object, so the flag
        // set through it is seen by every caller.
        if (instance == null) {
            instance = new Environment();
        }
        return instance;
    }

    public boolean isAppliedAtBuildtime() {
        // Always true here.
        return true;
    }

    /**
     * Nothing clears this flag, so disabling network monitoring is one-way.
     */
    public void disableNetworkMonitoring() {
        this.networkMonitoringDisabled = true;
    }

    public boolean isNetworkMonitoringDisabled() {
        return this.networkMonitoringDisabled;
    }
}
