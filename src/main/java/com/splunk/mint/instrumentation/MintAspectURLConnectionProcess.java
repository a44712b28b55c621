/*
 * Times each intercepted HttpURLConnection call and reports it to NetLogManager with the URL,
 * protocol, status code, response length and a map of extra details. When monitoring is disabled,
 * the call simply proceeds. If the call throws an IOException, the helper logs it with the
 * exception message and rethrows it. If the call succeeds, status and length are read only after
 * calls that read the response, and the call is logged only if it took at least one millisecond.
 * Each invocation builds its own map, and no state is shared between invocations.
 */
package com.splunk.mint.instrumentation;

import com.splunk.mint.instrumentation.common.MintAspectHelper;
import com.splunk.mint.network.NetLogManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.aspectj.lang.ProceedingJoinPoint;

class MintAspectURLConnectionProcess {

	/**
	 * Static and not synchronized, so intercepted connection calls from several threads run side by
	 * side.
	 */
	public final static Object aroundAllMethods(ProceedingJoinPoint thisJoinPoint) throws Throwable {
		
		// Returning here skips all bookkeeping, including building the map.
		if(Environment.getInstance().isNetworkMonitoringDisabled()) {
			return thisJoinPoint.proceed();
		}
		HashMap<String, Object> extraInfo = new HashMap<String, Object>(3);
        extraInfo.put("signature", thisJoinPoint.getStaticPart().getSignature());
        // Calls with no target, such as static methods, get NA in place of a hash code.
        extraInfo.put("hashcode",
        		(thisJoinPoint.getTarget() == null) ? "NA" : String.valueOf(thisJoinPoint.getTarget().hashCode()));
        extraInfo.put("threadid", String.valueOf(Thread.currentThread().getId()));
        
		Object originalMethod = null;
		String url = "NA";
		String protocol = "NA";
        String httpMethod = "NA";
		// These defaults are logged unchanged for setup calls and early failures: status 0, both
		// lengths 0, and NA for the strings.
		int statusCode = 0;
		Long requestLength = 0L;
        Long responseLength = 0L;
		Object target = thisJoinPoint.getTarget();
		URLConnection connection = null;
		// Static calls have no target, so they are only logged when they throw.
		if(target!=null) {
            if(target instanceof HttpURLConnection) {
                connection = (HttpURLConnection) target;
                url = String.valueOf(connection.getURL());
                httpMethod = ((HttpURLConnection) connection).getRequestMethod();
            } else if(target instanceof HttpsURLConnection) {
                connection = (HttpsURLConnection) target;
                url = String.valueOf(connection.getURL());
                httpMethod = ((HttpsURLConnection) connection).getRequestMethod();
            }
		    // Chuck it into the extra data map
		    extraInfo.put("httpMethod", httpMethod);
			protocol = connection.getURL().getProtocol();
		}
		// The timing window covers only the proceed call, not the setup above it.
		long timeStarted = System.currentTimeMillis();
		try {
			originalMethod = thisJoinPoint.proceed();
		} catch(IOException e) {
			long timeStopped = System.currentTimeMillis();
			if(target!= null && target instanceof HttpURLConnection) {
				try {
					// Asking for the response code after a failure can itself throw; in that case
					// the error is printed and the status stays 0.
					statusCode = ((HttpURLConnection) connection).getResponseCode();
				} catch(IOException ee) {
				    ee.printStackTrace();
				}
			} else if(target instanceof HttpsURLConnection){
				try {
					statusCode = ((HttpsURLConnection) connection).getResponseCode();
				} catch(IOException ee) {
                    ee.printStackTrace();
				}
			}
			NetLogManager.getInstance().logNetworkRequest(
                    url, protocol,
            		timeStarted, timeStopped, statusCode,
                    requestLength, responseLength,
            		MintAspectHelper.getMessageFromException(e),
            		extraInfo);

			// Rethrowing lets the caller see the same exception it would have seen without
			// interception.
			throw e;
		}
		long timeStopped = System.currentTimeMillis();
		if(target!=null) {
			// Only after a call that read the response, as reading it after a setup call connects early.
			boolean responseRead = thisJoinPoint.getSignature().getName().matches(
					"getInputStream|getResponse.*|getHeader.*|getContent.*|getDate|getExpiration|getLastModified");
			if(responseRead && target instanceof HttpURLConnection) {
				// getContentLength gives -1 when the length is unknown, so -1 can be logged.
				responseLength = (long) connection.getContentLength();
				try {
					statusCode = ((HttpURLConnection) connection).getResponseCode();
				} catch(IOException e) {
                    e.printStackTrace();
				}
			} else if(responseRead && target instanceof HttpsURLConnection){
                responseLength = (long) connection.getContentLength();
				try {
					statusCode = ((HttpsURLConnection) connection).getResponseCode();
				} catch(IOException e) {
                    e.printStackTrace();
				}
			}
            // Calls that finish within the same millisecond are dropped; for example, a start of
            // 1000 and a stop of 1000 give 0, which is not logged.
            if((timeStopped-timeStarted)>=1) {
                NetLogManager.getInstance().logNetworkRequest(
                        url, protocol,
                        timeStarted, timeStopped, statusCode,
                        requestLength, responseLength, null,
                        extraInfo);
            }
		}
		// The result of the original call is returned unchanged.
		return originalMethod;
	}

}
