// Stand-in for the Redsys in-app payment SDK's TPVVConfiguration: the merchant settings, only stored.
package com.redsys.tpvvinapplibrary;

/**
 * The setters only store each value in a public static field; nothing is checked, validated or
 * sent anywhere.
 */
public final class TPVVConfiguration {

    public static String license, environment, fuc, terminal, currency, paymentMethods;

    private TPVVConfiguration() {
    }

    public static void setLicense(String license) {
        TPVVConfiguration.license = license;
    }

    public static void setEnvironment(String environment) {
        TPVVConfiguration.environment = environment;
    }

    public static void setFuc(String fuc) {
        TPVVConfiguration.fuc = fuc;
    }

    public static void setTerminal(String terminal) {
        TPVVConfiguration.terminal = terminal;
    }

    public static void setCurrency(String currency) {
        TPVVConfiguration.currency = currency;
    }

    public static void setPaymentMethods(String paymentMethods) {
        TPVVConfiguration.paymentMethods = paymentMethods;
    }
}
