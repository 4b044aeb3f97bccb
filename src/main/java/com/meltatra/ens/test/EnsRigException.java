/*
 * Signals a rejected command line or an invalid session request.
 */
package com.meltatra.ens.test;

public class EnsRigException extends Exception {

    public EnsRigException() {
        super();
    }


    public EnsRigException(String s) {
        super(s);
    }
}
