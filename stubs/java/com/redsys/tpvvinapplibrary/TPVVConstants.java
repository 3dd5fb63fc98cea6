// Stand-in for the Redsys in-app payment SDK's TPVVConstants: the payment method code that the app names.
package com.redsys.tpvvinapplibrary;

public final class TPVVConstants {

    // Payment by card ("T")
    public static final String PAYMENT_METHOD_T = "T";

    private TPVVConstants() {
    }
}
