/*
 * Around advice that wraps execution of an okhttp Call and logs each attempt as a network request
 * through the NetLogManager singleton. It reads the method, URL and scheme from the target's
 * Request, then times proceed(). An IOException is logged with its message and rethrown. A normal
 * return is logged with its status code and Content-Length.
 */
package com.splunk.mint.instrumentation;

import com.splunk.mint.instrumentation.common.MintAspectHelper;
import com.splunk.mint.network.NetLogManager;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Logs okhttp call executions as network requests.
 */
class MintAspectOkHttpProcess {

    /**
     * Static and not synchronized, so instrumented execute() calls from several threads run side by
     * side.
     */
    public static final Object aroundOkHttp(
            ProceedingJoinPoint thisJoinPoint) throws Throwable {

        // When monitoring is disabled, the call runs as is and nothing is logged.
        if(Environment.getInstance().isNetworkMonitoringDisabled()) {
            return thisJoinPoint.proceed();
        }

        Object originalMethod = null;

        // Capacity 3 covers signature, hashcode and threadid; httpMethod is added only when the
        // target is a Call.
        HashMap<String, Object> extraInfo = new HashMap<String, Object>(3);
        extraInfo.put("signature", thisJoinPoint.getStaticPart().getSignature());
        // A join point with no target instance, such as a static call, records "NA".
        extraInfo.put("hashcode", thisJoinPoint.getTarget() == null ? "NA"
                : String.valueOf(thisJoinPoint.getTarget().hashCode()));
        extraInfo.put("threadid", String.valueOf(Thread.currentThread().getId()));

        String url = "NA";
        String protocol = "NA";
        String httpMethod = "NA";
        int statusCode = 0;

        // Request length is never measured; it is always logged as 0.
        Long requestLength = Long.valueOf(0);
        Long responseLength = Long.valueOf(0);
        Object target = thisJoinPoint.getTarget();
         // Targets that are not a Call keep "NA" for the URL, protocol and method, so the log
         // still records timing.
         if(target != null && target instanceof Call) {
             Call call = (Call) target;
             Request req = call.request();
             httpMethod = req.method();
             url = req.url().toString();
             protocol = req.isHttps() ? "HTTPS" : "HTTP";
             extraInfo.put("httpMethod", httpMethod);
        }

        // Timing covers only the proceed() call, not the setup above.
        long timeStarted = System.currentTimeMillis();
        try {
            originalMethod = thisJoinPoint.proceed();
        } catch (IOException exception) {
            // Only IOException is caught here, so other throwables propagate without being logged.
            long timeStopped = System.currentTimeMillis();

            NetLogManager.getInstance().logNetworkRequest(url, protocol,
                            timeStarted, timeStopped, statusCode,
                            requestLength, responseLength,
                            MintAspectHelper.getMessageFromException(exception),
                            extraInfo);
            // Rethrowing the same exception leaves the caller's error handling unchanged.
            throw exception;
        }

        long timeStopped = System.currentTimeMillis();
        // The cast relies on the join point returning an okhttp Response.
        Response response = (Response)originalMethod;
        statusCode = response.code();
        // A header of "512" yields 512, and a missing header yields -1.
        String conLength = response.header("Content-Length");
        // -1 marks a response with no Content-Length header.
        responseLength = Long.valueOf( conLength != null ? conLength : "-1");

        // A null message marks the call as completed without an exception.
        NetLogManager.getInstance().logNetworkRequest(url,
                protocol, timeStarted, timeStopped, statusCode,
                requestLength, responseLength, null, extraInfo);
        return originalMethod;
     }

}
