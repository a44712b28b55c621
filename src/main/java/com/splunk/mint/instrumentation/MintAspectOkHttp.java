/*
 * Wraps synchronous OkHttp Call.execute() runs outside com.splunk.mint code and hands each one to
 * MintAspectOkHttpProcess.
 */
package com.splunk.mint.instrumentation;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class MintAspectOkHttp {

     /**
      * Pointcut for listening okhttp requests.
      */
    @Around("!within(com.splunk.mint..*) && execution(* okhttp3.Call.execute())")
    public Object aroundOkHttp(ProceedingJoinPoint thisJoinPoint) throws Throwable {
        // This method never calls proceed itself, so running the real call and choosing the result
        // are left to the processor.
        return MintAspectOkHttpProcess.aroundOkHttp(thisJoinPoint);
    }
}
