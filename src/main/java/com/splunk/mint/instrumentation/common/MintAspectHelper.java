package com.splunk.mint.instrumentation.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MintAspectHelper {

    /**
     * Returns the stack trace text that is logged with a failed request.
     */
    public static String getMessageFromException(Throwable e) {
        StringWriter stacktrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stacktrace));
        return stacktrace.toString();
    }
}
