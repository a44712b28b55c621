/*
 * Times each OkHttp call passing through the interceptor chain and reports it to NetLogManager
 * with the URL, scheme, start and stop times, status code, request and response Content-Length,
 * and a map holding the HTTP method. When proceeding throws, the call is reported with status 0,
 * response length -1 and the exception's stack trace text, then the exception is rethrown
 * unchanged.
 */
package com.splunk.mint.hook;

import com.splunk.mint.network.NetLogManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpInterceptor implements Interceptor {

    static final String CONTENT_LENGTH_HEADER = "Content-Length";
    static final String HTTPMETHOD = "httpMethod";

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // Taken before proceed so the duration covers every later interceptor and the network
        // exchange.
        long timeStarted = System.currentTimeMillis();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            reportClientSideError(request, timeStarted, System.currentTimeMillis(), e);
            // Rethrown so the caller still sees the failure; reporting only observes it.
            throw e;
        }
        reportHttpRequest(request, timeStarted, System.currentTimeMillis(), response);
        return response;
    }

    void reportClientSideError(Request request, long timeStarted, long timeStopped, Exception e) {
        NetLogManager.getInstance().logNetworkRequest(request.url().toString(), request.url().scheme(), timeStarted, timeStopped, 0, getRequestContentLength(request), -1L, getMessageFromException(e), getExtraInfo(request));
    }

    void reportHttpRequest(Request request, long timeStarted, long timeStopped, Response response) {
        NetLogManager.getInstance().logNetworkRequest(request.url().toString(), request.url().scheme(), timeStarted, timeStopped, response.code(), getRequestContentLength(request), getResponseContentLength(response), null, getExtraInfo(request));
    }

    long getRequestContentLength(Request request) {
        return convertContentLength(request.header(CONTENT_LENGTH_HEADER));
    }

    long getResponseContentLength(Response response) {
        return convertContentLength(response.header(CONTENT_LENGTH_HEADER));
    }

    // A missing header is reported as -1.
    long convertContentLength(String contentLength) {
        // A header such as "Content-Length: 512" yields 512.
        return Long.valueOf(contentLength != null ? contentLength : "-1");
    }

    HashMap<String, Object> getExtraInfo(Request request) {
        // Capacity 1 because only the method entry is stored.
        HashMap<String, Object> extraInfo = new HashMap<String, Object>(1);
        extraInfo.put(HTTPMETHOD, request.method());
        return extraInfo;
    }

    /**
     * Returns the full printed stack trace, including the exception message and any cause chain,
     * rather than just the message.
     */
    static synchronized String getMessageFromException(Throwable e) {
        StringWriter stacktrace = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stacktrace);
        e.printStackTrace(printWriter);
        return stacktrace.toString();
    }
}
