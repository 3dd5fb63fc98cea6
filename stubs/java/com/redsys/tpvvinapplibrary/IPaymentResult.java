// Stand-in for the Redsys in-app payment SDK's IPaymentResult: the outcome of a payment.
package com.redsys.tpvvinapplibrary;

public interface IPaymentResult {

    void paymentResultOK(ResultResponse resultResponse);

    void paymentResultKO(ErrorResponse errorResponse);
}
