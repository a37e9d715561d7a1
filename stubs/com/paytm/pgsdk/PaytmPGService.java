// Stand-in for the Paytm PG SDK (com.paytm.pgsdk), a billing SDK that is not served. No payment can
// be made here: every transaction answers unpaid, as a failed transaction for the order it was given.
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class PaytmPGService {

    private PaytmOrder order;

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    public void initialize(PaytmOrder order, Object clientCertificate) {
        this.order = order;
    }

    public void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParamsToPG,
                                        final PaytmPaymentTransactionCallback callback) {
        Map<String, String> params = order.getRequestParamMap();
        final Bundle response = new Bundle();
        response.putString("MID", params.get("MID"));
        response.putString("ORDERID", params.get("ORDER_ID"));
        response.putString("TXNAMOUNT", params.get("TXN_AMOUNT"));
        response.putString("CURRENCY", "INR");
        response.putString("STATUS", "TXN_FAILURE");
        response.putString("RESPCODE", "141");
        response.putString("RESPMSG", "User has not completed transaction.");
        response.putString("CHECKSUMHASH", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onTransactionResponse(response);
            }
        });
    }
}
