// Stand-in for the Redsys in-app payment SDK's TPVV: payments are not available here, so every payment answers KO.
package com.redsys.tpvvinapplibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TPVV {

    private TPVV() {
    }

    public static void doWebViewPayment(Context context, String order, double amount, String transactionType,
                                        String identifier, String description, String extraParams, IPaymentResult result) {
        answerUnpaid(result);
    }

    public static void doDirectPayment(Context context, String order, double amount, String transactionType,
                                       String identifier, String description, String extraParams, IPaymentResult result) {
        answerUnpaid(result);
    }

    /** The answer comes later from the main looper, as the SDK's would. */
    private static void answerUnpaid(IPaymentResult result) {
        new Handler(Looper.getMainLooper()).post(() ->
                result.paymentResultKO(new ErrorResponse("-1", "Payments are not available")));
    }
}
