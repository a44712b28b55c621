package com.splunk.mint;

/**
 * The shared instrumentation settings, as Environment.getInstance() hands them out.
 */
public interface InstrumentationEnvironment {

    boolean isAppliedAtBuildtime();

    void disableNetworkMonitoring();

    boolean isNetworkMonitoringDisabled();
}
