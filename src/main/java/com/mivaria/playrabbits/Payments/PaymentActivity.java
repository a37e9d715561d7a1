/*
 * Runs a subscription payment. On creation it posts the stored transaction id and the launching
 * intent's "plan_id" to the checkout endpoint, which returns the merchant id, order id, checksum
 * and amount; these are kept in fields. Tapping the pay row builds a PaytmOrder from those fields
 * and starts the transaction on the SDK's production service, with this activity as the callback.
 * When the SDK returns a result bundle, paymentStatus forwards the gateway fields to the status
 * endpoint. The returned status and message then appear in a dialog, whose button records a
 * PENDING or SUCCESS result as subscribed and returns to MainActivity.
 */
package com.mivaria.playrabbits.Payments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivaria.playrabbits.Comman.AnalyticsTrackerApplication;
import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.ProgressBarUtils;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.MainActivity;
import com.mivaria.playrabbits.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity  implements PaytmPaymentTransactionCallback {

    /**
     * One dialog shared by both network calls; checkout and paymentStatus each show it, and their
     * callbacks dismiss it.
     */
    private ProgressDialog mProgressBar;
    private SharedPrefrenceHelper sharedPrefrenceHelper;
    /**
     * Analytics tracker from the application object, used only to report a SUCCESS payment.
     */
    private Tracker mTracker;

    /**
     * Content type of the JSON bodies posted to the checkout and status endpoints.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");
    private ImageView mBackImgvw;

    private LinearLayout mPaytmLayout;
    /**
     * Order values written by checkout's callback on OkHttp's background thread and read by the
     * pay-row click handler. Until the checkout reply is parsed they stay empty strings.
     */
    String mid="";
      String orderId="";
      String checksum="";
      String amount="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        getSupportActionBar().hide();

        sharedPrefrenceHelper = new SharedPrefrenceHelper(this);
         mProgressBar = ProgressBarUtils.showProgressDialog(this, "Please wait...");
        mTracker = ((AnalyticsTrackerApplication) getApplication()).getDefaultTracker();
        // Needs only mProgressBar and sharedPrefrenceHelper, which are both set above. Its
        // callbacks do not touch the views looked up below.
        checkout();

        mPaytmLayout = findViewById(R.id.paytm_pay_layout);
        mBackImgvw = findViewById(R.id.back_imgvw);

        mBackImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish() so this activity closes with the given exit
                // animation.
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        mPaytmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the SDK's production environment.
                PaytmPGService Service = PaytmPGService.getProductionService();
                HashMap<String, String> paramMap = new HashMap<String,String>();
                paramMap.put( "MID" , mid);
                paramMap.put( "ORDER_ID" , orderId);
                // The customer id is the same stored txnId that checkout sent as Txn_ID.
                paramMap.put( "CUST_ID" , sharedPrefrenceHelper.getStr("txnId"));
                paramMap.put( "CHANNEL_ID" , "WAP");
                paramMap.put( "TXN_AMOUNT" , amount);
                paramMap.put( "WEBSITE" , "DEFAULT");
                // The callback address carries the order id as a query parameter, so it names the
                // same order as ORDER_ID.
                paramMap.put( "CALLBACK_URL" , "https://securegw.paytm.in/theia/paytmCallback?ORDER_ID="+orderId);
                // Passes through unchanged the checksum that the checkout endpoint returned for
                // this order.
                paramMap.put( "CHECKSUMHASH" , checksum);
                paramMap.put("INDUSTRY_TYPE_ID", "Retail");
                PaytmOrder Order = new PaytmOrder(paramMap);
                Service.initialize(Order,null);
                // The SDK reports the outcome through the PaytmPaymentTransactionCallback methods
                // at the end of this class.
                Service.startPaymentTransaction(PaymentActivity.this, true, true,
                        PaymentActivity.this );
            }
        });
    }

    /**
     * Posts {"Txn_ID", "PlanID"} to Constants.CHECKOUT_URL and stores the order values from the
     * reply. The method returns as soon as the call is queued.
     */
    private void checkout() {

        mProgressBar.show();

        final OkHttpClient client = new OkHttpClient();

        final JSONObject json = new JSONObject();
        try {
            json.put("Txn_ID", sharedPrefrenceHelper.getStr("txnId"));
            // If the intent has no "plan_id" extra, getStringExtra gives null, and org.json's put
            // with a null value removes the key, so PlanID is then left out of the body.
            json.put("PlanID", getIntent().getStringExtra("plan_id"));
        } catch (JSONException e) {
            e.printStackTrace();
            PaymentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                }
            });
        }

        RequestBody body = RequestBody.create(MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(Constants.CHECKOUT_URL)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PaymentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the exception's own text, not the generic message used for non-2xx
                        // replies.
                        final String message = e.toString();
                        mProgressBar.dismiss();
                        // Clears FLAG_NOT_TOUCHABLE so the window accepts touches again; every
                        // error path here does the same.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mProgressBar.dismiss();
                final String res = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        // The reply is a JSON array. Each element overwrites all four fields, so
                        // only the last object's values remain: with two objects, the second's
                        // Order_ID is used. An empty array leaves the fields as they were.
                        final JSONArray jsnArray = new JSONArray(res);

                        for (int i=0; i<jsnArray.length(); i++){
                            JSONObject jsonObject = jsnArray.getJSONObject(i);
                            mid = jsonObject.getString("Merchant_ID");
                            orderId = jsonObject.getString("Order_ID");
                            checksum = jsonObject.getString("checksum");
                            amount = jsonObject.getString("Amount");

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        PaymentActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                            }
                        });
                    }
                } else {
                    PaymentActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.dismiss();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Toast.makeText(getApplicationContext(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();

                        }
                    });
                }
            }
        });
    }

    /**
     * Copies 14 gateway result keys from the SDK bundle into a JSON object, posts it to
     * Constants.PAYMENT_STATUS_URL and shows the server's verdict. A key absent from the bundle
     * gives null, and put with null leaves that key out.
     */
    private void paymentStatus(Bundle bundle) {

        mProgressBar.show();

        final OkHttpClient client = new OkHttpClient();

        final JSONObject json = new JSONObject();
        try {
            json.put("MID",  bundle.getString("MID"));
            json.put("ORDERID", bundle.getString("ORDERID"));
            json.put( "STATUS",bundle.getString("STATUS"));
            json.put( "CHECKSUMHASH", bundle.getString("CHECKSUMHASH"));
            json.put( "BANKNAME" ,bundle.getString("BANKNAME"));
            json.put( "TXNAMOUNT" , bundle.getString("TXNAMOUNT"));
            json.put( "TXNDATE" , bundle.getString("TXNDATE"));
            json.put( "TXNID" , bundle.getString("TXNID"));
            json.put( "RESPCODE" , bundle.getString("RESPCODE"));
            json.put("PAYMENTMODE", bundle.getString("PAYMENTMODE"));
            json.put( "BANKTXNID" , bundle.getString("BANKTXNID"));
            json.put( "CURRENCY" , bundle.getString("CURRENCY"));
            json.put( "GATEWAYNAME" , bundle.getString("GATEWAYNAME"));
            json.put( "RESPMSG" , bundle.getString("RESPMSG"));
        } catch (JSONException e) {
            e.printStackTrace();
            PaymentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                }
            });
        }

        RequestBody body = RequestBody.create(MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(Constants.PAYMENT_STATUS_URL)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PaymentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String message = e.toString();
                        mProgressBar.dismiss();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mProgressBar.dismiss();
                final String res = response.body().string();
                if (response.isSuccessful()) {
                    try {

                        // The reply must be an object with string "Status" and "Msg" fields. A
                        // missing field is caught below and closes the dialog without a message.
                        JSONObject jsonObject = new JSONObject(res);
                        final String status = jsonObject.getString("Status");
                        final String msg = jsonObject.getString("Msg");

                        // Posted to the UI thread because the dialog is built from OkHttp's worker
                        // thread callback.
                        PaymentActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPaymentStatusDialog(status, msg);

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        PaymentActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                            }
                        });
                    }
                } else {
                    PaymentActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.dismiss();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Toast.makeText(getApplicationContext(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();

                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a titleless, transparent-background dialog showing the server's status and message.
     * Its continue button decides the stored subscription state, sends the analytics event and
     * leaves for MainActivity.
     */
    public void showPaymentStatusDialog(final String status, String msg) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so back presses and outside taps cannot close it; the continue button is
        // the only way out, and the status handling always runs.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.payment_status_dialog);

        final TextView mStatusTxtvw = dialog.findViewById(R.id.status_txtvw);
        TextView mMsgTxtvw = dialog.findViewById(R.id.msg_txtvw);
        mStatusTxtvw.setText(status);
        mMsgTxtvw.setText(msg);

        Button mContitnueBtn = dialog.findViewById(R.id.play_continue_btn);

        mContitnueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Both PENDING and SUCCESS mark the user as subscribed. Any other status, for
                    // example FAILURE, leaves the stored value unchanged but still goes to
                    // MainActivity. TextUtils.equals also handles a null status without throwing.
                    if (TextUtils.equals("PENDING", status) || TextUtils.equals("SUCCESS", status)) {
                        sharedPrefrenceHelper.setStr("subscriptionStatus", "subscribed");
                    }
                    // Only SUCCESS is reported to analytics; a PENDING result is stored as
                    // subscribed but sends no event.
                    if (TextUtils.equals("SUCCESS", status)) {
                        mTracker.setScreenName("Payment Screen");
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setAction("Payment Successful")
                                .build());
                    }
                    Intent intnt = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intnt);
                    dialog.dismiss();
                    // Finishing here removes the payment screen, so pressing back from
                    // MainActivity does not return to it.
                    finish();

            }
        });
        dialog.show();
    }


    @Override
    public void onTransactionResponse(Bundle bundle) {
        bundle.getString("MID");
        bundle.getString("ORDERID");
        bundle.getString("STATUS");
        bundle.getString("CHECKSUMHASH");
        bundle.getString("BANKNAME");
        bundle.getString("TXNAMOUNT");
        bundle.getString("TXNDATE");
        bundle.getString("TXNID");
        bundle.getString("RESPCODE");
        bundle.getString("RESPMSG");
        bundle.getString("PAYMENTMODE");
        bundle.getString("BANKTXNID");
        bundle.getString("CURRENCY");
        bundle.getString("GATEWAYNAME");

        // Forwards the whole SDK result bundle; paymentStatus picks out the fields that the status
        // endpoint receives.
        paymentStatus(bundle);
        Log.e("checksum ", " respon true ");
    }

    @Override
    public void networkNotAvailable() {
        // Only a toast is shown; the activity stays open, so the user can tap the pay row again.
        Toast.makeText(getApplicationContext(), "Network Error !", Toast.LENGTH_LONG).show();
    }

    /**
     * This callback and the ones after it have empty bodies, so those SDK events show no message
     * and leave this screen open as it is.
     */
    @Override
    public void clientAuthenticationFailed(String s) {

    }

    @Override
    public void someUIErrorOccurred(String s) {

    }

    @Override
    public void onErrorLoadingWebPage(int i, String s, String s1) {

    }

    @Override
    public void onBackPressedCancelTransaction() {

    }

    @Override
    public void onTransactionCancel(String s, Bundle bundle) {

    }
}
