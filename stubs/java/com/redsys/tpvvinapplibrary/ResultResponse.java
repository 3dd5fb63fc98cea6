// Stand-in for the Redsys in-app payment SDK's ResultResponse: a paid answer; the stand-in TPVV never gives one, so it carries nothing.
package com.redsys.tpvvinapplibrary;

public class ResultResponse {
}
