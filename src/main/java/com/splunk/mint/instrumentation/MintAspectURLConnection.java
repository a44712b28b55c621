/*
 * Intercepts calls to HttpURLConnection methods and passes each one to a static helper that times
 * it and logs it.
 */
package com.splunk.mint.instrumentation;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class MintAspectURLConnection {

    /**
     * The !within clause leaves out calls made from code inside the com.splunk.mint packages.
     */
    @Around( "!within(com.splunk.mint..*) " +
            "&& call(* java.net.HttpURLConnection.*(..))")
    public Object aroundAllMethods(ProceedingJoinPoint thisJoinPoint) throws Throwable {
        return MintAspectURLConnectionProcess.aroundAllMethods(thisJoinPoint);
    }
}
