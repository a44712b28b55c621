package com.splunk.mint.network;

import java.util.Map;
import java.util.logging.Logger;

/**
 * The network log: one INFO record through java.util.logging for each request.
 */
public class NetLogManager {
    private static final NetLogManager instance = new NetLogManager();
    private static final Logger logger = Logger.getLogger(NetLogManager.class.getName());

    public static NetLogManager getInstance() {
        return instance;
    }

    /**
     * The exception text is the stack trace of a failed call, and null for a call that got a
     * response.
     */
    public void logNetworkRequest(String url, String protocol, long timeStarted, long timeStopped,
            int statusCode, long requestLength, long responseLength, String exception,
            Map<String, Object> extraInfo) {
        logger.info("url=" + url + " protocol=" + protocol + " statusCode=" + statusCode
                + " timeStarted=" + timeStarted + " duration=" + (timeStopped - timeStarted)
                + " requestLength=" + requestLength + " responseLength=" + responseLength
                + " extraInfo=" + extraInfo + (exception != null ? "\n" + exception : ""));
    }
}
