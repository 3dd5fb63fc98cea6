// Stand-in for the Redsys in-app payment SDK's ErrorResponse: why a payment was not made.
package com.redsys.tpvvinapplibrary;

public class ErrorResponse {

    public final String code;
    public final String description;

    public ErrorResponse(String code, String description) {
        this.code = code;
        this.description = description;
    }
}
