/*
 * Runs the final step of sign-up: the user types a four-digit one-time code into four
 * single-character fields, or the fields are filled from an incoming SMS through a listener bound
 * to SmsReceiver. Submitting checks the fields and the terms checkbox, then validateOTP posts the
 * stored user id and the joined code to Constants.OTP_VALIDATE_URL; the resend link posts just the
 * user id to Constants.REGISTER_URL. Both requests are enqueued on OkHttp, so their callbacks run
 * off the main thread and hand every widget change back through runOnUiThread. Results are saved
 * through SharedPrefrenceHelper, and the "userId" key written there feeds the next request. The
 * connectivity receiver registered in onCreate and the SMS listener are released in onDestroy.
 */
package com.mivaria.playrabbits.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.NetworkChangeReceiver;
import com.mivaria.playrabbits.Comman.ProgressBarUtils;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Comman.SmsReceiver;
import com.mivaria.playrabbits.Interfaces.SmsListner;
import com.mivaria.playrabbits.MainActivity;
import com.mivaria.playrabbits.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One TextWatcher instance, the activity itself, is shared by all four code fields, so its
 * callbacks cannot tell which field changed and inspect every field instead.
 */
public class OTPactivity extends AppCompatActivity implements TextWatcher {

    /**
     * Each field holds one digit, and their order 1 to 4 is the order in which validateOTP joins
     * the code.
     */
    private EditText mOtp1Editxt, mOtp2Editxt, mOtp3Editxt, mOtp4Editxt;
    private Button mSubscribeBtn;
    /**
     * A single dialog is reused by both requests: shown when a request starts and dismissed on
     * each outcome branch in the callbacks.
     */
    private ProgressDialog mProgressBar;
    private SharedPrefrenceHelper sharedPrefrenceHelper;

    private TextView mResendOTPtxtvw;
    private RadioButton radioButton;
    private TextView mTermTxtvw;
    private CheckBox checkBox;
    /**
     * Written on the OkHttp callback thread just before a UI runnable that reads it is posted, so
     * the toast shows the "Desc" text of the response that triggered it.
     */
    private String responseMsg = "";
    private NetworkChangeReceiver networkChangeReceiver = null;
    /**
     * Content type used for both JSON request bodies.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otpactivity);
        getSupportActionBar().hide();
        // Registered first so connectivity changes are received for the whole life of the screen;
        // onDestroy unregisters it.
        netAvailability();
        sharedPrefrenceHelper = new SharedPrefrenceHelper(OTPactivity.this);
        mProgressBar = ProgressBarUtils.showProgressDialog(OTPactivity.this, "Please wait...");
        mOtp1Editxt = (EditText) findViewById(R.id.otp1_edttxt);
        mOtp2Editxt = (EditText) findViewById(R.id.otp2_edttxt);
        mOtp3Editxt = (EditText) findViewById(R.id.otp3_edttxt);
        mOtp4Editxt = (EditText) findViewById(R.id.otp4_edttxt);
        mSubscribeBtn = (Button) findViewById(R.id.subscribe_btn);
        mResendOTPtxtvw = (TextView) findViewById(R.id.resend_otp_txtvw);
        mTermTxtvw = (TextView) findViewById(R.id.terms_txtvw);
        checkBox = (CheckBox) findViewById(R.id.checkBox1);
        // Attaching the same watcher to every field makes typing a digit move focus forward from
        // whichever field was filled.
        mOtp1Editxt.addTextChangedListener(this);
        mOtp2Editxt.addTextChangedListener(this);
        mOtp3Editxt.addTextChangedListener(this);
        mOtp4Editxt.addTextChangedListener(this);

        //OTP Receive
        SmsReceiver.bindListener(new SmsListner() {
            @Override
            public void messageReceived(String messageText) {
                // Takes the first four characters of the message text as the digits, so a text
                // starting "4821" puts 4, 8, 2 and 1 into fields 1 to 4; a text shorter than four
                // characters makes charAt throw. Each setText also fires onTextChanged, which
                // moves focus along the fields.
                char first = messageText.charAt(0);
                char second = messageText.charAt(1);
                char third = messageText.charAt(2);
                char fourth = messageText.charAt(3);

                mOtp1Editxt.setText(String.valueOf(first));
                mOtp2Editxt.setText(String.valueOf(second));
                mOtp3Editxt.setText(String.valueOf(third));
                mOtp4Editxt.setText(String.valueOf(fourth));
            }
        });


        // Resend OTP
        mResendOTPtxtvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendOTP();
            }
        });

        //Terms & Condition Activity
        mTermTxtvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms screen by passing the "tag" extra to AboutUsActivity; this
                // screen stays on the back stack, so returning keeps the entered digits.
                Intent i = new Intent(getApplicationContext(), AboutUsActivity.class);
                i.putExtra("tag", "4");
                startActivity(i);
                overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
            }
        });

        //Submit Button
        mSubscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order and stop at the first failure: with fields 1 and 3
                // empty, focus goes to field 1. The checkbox is only checked once all four fields
                // hold text, and validateOTP runs only when every check passes.
                if (isEmpty(mOtp1Editxt)) {
                    mOtp1Editxt.requestFocus();
                    Toast.makeText(getApplicationContext(), "Please enter OTP.", Toast.LENGTH_SHORT).show();

                } else if (isEmpty(mOtp2Editxt)) {
                    mOtp2Editxt.requestFocus();
                    Toast.makeText(getApplicationContext(), "Please enter OTP.", Toast.LENGTH_SHORT).show();

                } else if (isEmpty(mOtp3Editxt)) {
                    mOtp3Editxt.requestFocus();
                    Toast.makeText(getApplicationContext(), "Please enter OTP.", Toast.LENGTH_SHORT).show();

                } else if (isEmpty(mOtp4Editxt)) {
                    mOtp4Editxt.requestFocus();
                    Toast.makeText(getApplicationContext(), "Please enter OTP.", Toast.LENGTH_SHORT).show();

                } else if (!checkBox.isChecked()) {
                    Toast.makeText(getApplicationContext(), "Please accept Terms and Conditions.", Toast.LENGTH_SHORT).show();

                } else {
                    validateOTP();
                }

            }
        });
    }


    /**
     * No trimming here, so a field holding only a space counts as filled even though validateOTP
     * trims it to an empty digit.
     */
    boolean isEmpty(EditText etText) {
        return TextUtils.isEmpty(etText.getText().toString());
    }

    //Requests a new OTP for the stored user
    private void resendOTP() {
        // Shown before the request is built, so every path below has to dismiss it.
        mProgressBar.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject requestJSONobj = new JSONObject();
        try {

            // If put throws, the catch dismisses the dialog, but execution still falls through and
            // the request is sent with whatever the object holds.
            requestJSONobj.put("User_ID", sharedPrefrenceHelper.getStr("userId"));

        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });
        }

        // The body is the JSON text, for example {"User_ID":"…"} with the stored id.
        RequestBody body = RequestBody.create(MEDIA_TYPE, requestJSONobj.toString());
        Request request = new Request.Builder()
                .url(Constants.REGISTER_URL)
                .post(body)
                .build();
        // enqueue returns at once; onFailure covers transport errors such as no connection, and
        // onResponse covers any HTTP reply.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.dismiss();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        Toast.makeText(getApplicationContext(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read into a string once, before the status check, because an OkHttp
                // response body can be consumed only one time.
                final String myResponse = response.body().string();

                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(myResponse);
                        // Expects an object under "register" carrying "Desc" and "Mvalidate"; a
                        // missing key throws JSONException, which the catch below handles by
                        // dismissing the dialog without a toast.
                        JSONObject registerResponse = jsonObject.getJSONObject("register");

                        responseMsg = registerResponse.getString("Desc");

                        // Resend succeeds only when "Mvalidate" equals "success"; TextUtils.equals
                        // returns false rather than throwing when either side is null.
                        if (TextUtils.equals("success", registerResponse.getString("Mvalidate"))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //Clear Text field & Request Focus on First Text Field
                                    mOtp1Editxt.setText("");
                                    mOtp2Editxt.setText("");
                                    mOtp3Editxt.setText("");
                                    mOtp4Editxt.setText("");
                                    mProgressBar.dismiss();
                                    mOtp1Editxt.requestFocus();
                                    Toast.makeText(getApplicationContext(), responseMsg, Toast.LENGTH_SHORT).show();
                                }
                            });
                            mProgressBar.dismiss();
                            // The returned User_ID replaces the stored id, so the next validateOTP
                            // call sends it. If any of these reads throws, the success runnable
                            // has already been posted, and the catch then posts a second
                            // dismissal.
                            sharedPrefrenceHelper.setStr("userId", registerResponse.getString("User_ID"));
                            sharedPrefrenceHelper.setStr("mValidate", registerResponse.getString("Mvalidate"));
                            sharedPrefrenceHelper.setStr("desc", registerResponse.getString("Desc"));

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.dismiss();
                                    Toast.makeText(getApplicationContext(), responseMsg, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        });

                    }
                } else {
                    runOnUiThread(new Runnable() {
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
     * Sends the code for the stored user id and, on anything other than a "fail" status, saves the
     * returned fields and opens MainActivity.
     */
    private void validateOTP() {
        mProgressBar.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject requestJSONobj = new JSONObject();
        try {
            String digit1 = mOtp1Editxt.getText().toString().trim();
            String digit2 = mOtp2Editxt.getText().toString().trim();
            String digit3 = mOtp3Editxt.getText().toString().trim();
            String digit4 = mOtp4Editxt.getText().toString().trim();
            // Joins the trimmed digits in field order, so fields "4", "8", "2", "1" give "4821"; a
            // field holding only a space adds nothing and shortens the code.
            String otp = digit1 + digit2 + digit3 + digit4;
            requestJSONobj.put("User_ID", sharedPrefrenceHelper.getStr("userId"));
            requestJSONobj.put("OTP", otp);

        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });
        }

        RequestBody body = RequestBody.create(MEDIA_TYPE, requestJSONobj.toString());
        Request request = new Request.Builder()
                .url(Constants.OTP_VALIDATE_URL)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.dismiss();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        Toast.makeText(getApplicationContext(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read before the status check for the same single-read reason as in resendOTP.
                String myResponse = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(myResponse);
                        JSONObject registerResponse = jsonObject.getJSONObject("register");

                        responseMsg = registerResponse.getString("Desc");

                        // Only a "Status" of "fail" counts as rejection; any other value is
                        // treated as success, and a missing "Status" throws into the catch below.
                        if (TextUtils.equals("fail", registerResponse.getString("Status"))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.dismiss();
                                    Toast.makeText(getApplicationContext(), responseMsg, Toast.LENGTH_SHORT).show();
                                }
                            });


                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.dismiss();
                                    Toast.makeText(getApplicationContext(), responseMsg, Toast.LENGTH_SHORT).show();
                                }
                            });
                            // Each key is stored only when present in the reply, so a value saved
                            // earlier under that preference key is kept when the server omits it.
                            if (registerResponse.has("Status")) {
                                sharedPrefrenceHelper.setStr("subscriptionStatus", registerResponse.getString("Status"));
                            }

                            if (registerResponse.has("User_ID")) {
                                sharedPrefrenceHelper.setStr("userId", registerResponse.getString("User_ID"));
                            }

                            if (registerResponse.has("Txn_ID")) {
                                sharedPrefrenceHelper.setStr("txnId", registerResponse.getString("Txn_ID"));
                            }

                            if (registerResponse.has("FreeGames")) {
                                sharedPrefrenceHelper.setStr("freeGames", registerResponse.getString("FreeGames"));
                            }

                            if (registerResponse.has("Country")) {
                                sharedPrefrenceHelper.setStr("cntry", registerResponse.getString("Country"));
                            }

                            if (registerResponse.has("Desc")) {
                                sharedPrefrenceHelper.setStr("desc", registerResponse.getString("Desc"));
                            }

                            if (registerResponse.has("Mvalidate")) {
                                sharedPrefrenceHelper.setStr("mValidate", registerResponse.getString("Mvalidate"));
                            }

                            //Open MainActivity, passing the server message when there is one
                            if (registerResponse.has("Message")) {
                                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                i.putExtra("freeMsg", registerResponse.getString("Message"));
                                startActivity(i);
                                overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
                                // finish closes this screen, so pressing back from MainActivity
                                // does not return to code entry; both branches differ only in the
                                // "freeMsg" extra.
                                finish();

                            } else {
                                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(i);
                                overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
                                finish();
                            }

                        }

                    } catch (Exception e) {
                        // A parse error leaves the user on this screen with the dialog dismissed
                        // and no message shown.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        });

                    }
                } else {
                    // A non-2xx validation reply shows the generic error and keeps the entered
                    // digits for another attempt.
                    runOnUiThread(new Runnable() {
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

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * All three checks run on every change, and the last one to match wins: with fields 1 to 3
     * each holding a digit, focus ends on field 4. Clearing a field never moves focus backward,
     * because only length 1 triggers a move.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mOtp1Editxt.getText().toString().trim().length() == 1) {
            mOtp2Editxt.requestFocus();
        }
        if (mOtp2Editxt.getText().toString().trim().length() == 1) {
            mOtp3Editxt.requestFocus();
        }
        if (mOtp3Editxt.getText().toString().trim().length() == 1) {
            mOtp4Editxt.requestFocus();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Registered at runtime for CONNECTIVITY_ACTION; how the receiver reacts to a change is up to
     * NetworkChangeReceiver.
     */
    private void netAvailability() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(100);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check guards the case where onCreate did not reach netAvailability, since the
        // field starts as null.
        if (networkChangeReceiver != null)
            unregisterReceiver(networkChangeReceiver);
        // Detaches the SMS listener so later messages no longer write into this screen's fields.
        SmsReceiver.unbindListener();
    }

}
