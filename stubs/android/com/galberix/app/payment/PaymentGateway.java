// Stands in for the payment gateway (an outside billing service this build does not have):
// it takes no money and always answers unpaid, so the booking stays pending payment.
package com.galberix.app.payment;

import android.app.Activity;

public class PaymentGateway {

    public interface PaymentCallback {
        void onPaymentResult(boolean paid, String message);
    }

    public static void pay(Activity activity, String bookingId, String amount, String currency, PaymentCallback callback) {
        callback.onPaymentResult(false, "Payment not completed");
    }
}
