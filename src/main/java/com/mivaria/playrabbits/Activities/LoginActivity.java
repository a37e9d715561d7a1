/*
 * Collects a mobile number, makes sure READ_PHONE_STATE is granted, then POSTs the number as JSON
 * to the registration endpoint, together with the latitude and longitude passed in the launching
 * intent's extras. The OkHttp callback runs off the main thread, so dialog and toast updates are
 * posted back with runOnUiThread. The reply's "register" object supplies a message to show, and
 * its "Mvalidate" and "User_ID" values are saved to shared preferences. A "success" value opens
 * the OTP screen and finishes this one. A connectivity receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.mivaria.playrabbits.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.NetworkChangeReceiver;
import com.mivaria.playrabbits.Comman.ProgressBarUtils;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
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

public class LoginActivity extends AppCompatActivity {

    /**
     * Content type of the request body built in register().
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");
    private EditText mPhoneEdttxt;
    private ProgressDialog mProgressBar;
    /**
     * Written on the OkHttp callback thread and read inside the Runnable posted to the UI thread;
     * holds the server's "Desc" text.
     */
    private String responseMsg = "";
    private Button mSendOtpNextBtn;
    private SharedPrefrenceHelper sharedPrefrenceHelper;
    private NetworkChangeReceiver networkChangeReceiver = null;
    private Button mSendOtpBtn;
    private double mLat, mLong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();
        // Registers the connectivity receiver that onDestroy unregisters, so the two must stay
        // paired.
        netAvailability();
        sharedPrefrenceHelper = new SharedPrefrenceHelper(this);
        // The dialog is created once here and reused; register() calls show() on it for each
        // request.
        mProgressBar = ProgressBarUtils.showProgressDialog(this, "Please wait...");
        mSendOtpBtn = findViewById(R.id.send_login_otp);
        mPhoneEdttxt = findViewById(R.id.phone_edittxt);
        mSendOtpNextBtn = findViewById(R.id.send_otp_next_btn);

        Intent intent = getIntent();
        if (intent != null) {
            // Bundle.getDouble returns 0.0 for a missing key, so extras without "lat" or "long"
            // send 0.0 as that coordinate.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mLat = bundle.getDouble("lat");
                mLong = bundle.getDouble("long");
            }
        }

        mSendOtpNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // When permission is missing, the check starts a request and returns false.
                // register() then runs from onRequestPermissionsResult once access is granted, so
                // one tap still leads to a request.
                if (isPermissionGranted()) {
                    register();
                }
            }
        });

    }

    private boolean isValidMobile(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    boolean isEmpty(EditText etText) {
        // Text of only spaces counts as non-empty here, yet register() trims it and sends an empty
        // "User_ID".
        return TextUtils.isEmpty(etText.getText().toString());
    }

    private void register() {
        // An empty field stops here with a toast, before the dialog is shown or any request is
        // made.
        if (isEmpty(mPhoneEdttxt)) {
            Toast.makeText(LoginActivity.this, "Please enter mobile no.", Toast.LENGTH_SHORT).show();
        } else {
            mProgressBar.show();
            OkHttpClient client = new OkHttpClient();

            JSONObject json = new JSONObject();
            // JSONObject.put throws JSONException for NaN or infinite doubles. The catch hides the
            // dialog and clears FLAG_NOT_TOUCHABLE so the screen accepts touches again.
            try {
                json.put("User_ID", mPhoneEdttxt.getText().toString().trim());
                json.put("lat", mLat);
                json.put("lng", mLong);
            } catch (JSONException e) {
                e.printStackTrace();
                LoginActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressBar.dismiss();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                });
            }
            RequestBody body = RequestBody.create(MEDIA_TYPE, json.toString());
            Request request = new Request.Builder()
                    .url(Constants.REGISTER_URL)
                    .post(body)
                    .build();

            // enqueue returns at once. Exactly one of onFailure or onResponse later runs on an
            // OkHttp worker thread, not the UI thread.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, final IOException e) {
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            String toastMsg = e.toString();
                            mProgressBar.dismiss();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read once, before the status check, because string() consumes
                    // the stream.
                    String newResponse = response.body().string();
                    // isSuccessful means an HTTP 2xx code; any other status goes to the generic
                    // error branch below.
                    if (response.isSuccessful()) {
                        try {

                            JSONObject jsonResponse = new JSONObject(newResponse);
                            // getJSONObject and getString throw when the key is absent, which
                            // lands in the catch below with the generic error toast.
                            JSONObject registerResponse = jsonResponse.getJSONObject("register");
                            responseMsg = registerResponse.getString("Desc");
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.dismiss();
                                    Toast.makeText(getApplicationContext(), responseMsg, Toast.LENGTH_SHORT).show();
                                }
                            });

                            // Navigation needs "Mvalidate" present and equal to "success". For
                            // example, {"register":{"Desc":"OTP
                            // sent","Mvalidate":"success","User_ID":"42"}} stores
                            // mValidate=success and userId=42, then opens OTPactivity. Any other
                            // value leaves the user here with only the Desc toast.
                            if (registerResponse.has("Mvalidate")) {
                                sharedPrefrenceHelper.setStr("mValidate", registerResponse.getString("Mvalidate"));
                                if (registerResponse.has("User_ID")) {
                                    sharedPrefrenceHelper.setStr("userId", registerResponse.getString("User_ID"));
                                }
                                if (TextUtils.equals("success", registerResponse.getString("Mvalidate"))) {
                                    Intent i = new Intent(getApplicationContext(), OTPactivity.class);
                                    startActivity(i);
                                    overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
                                    finish();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    mProgressBar.dismiss();
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    Toast.makeText(getApplicationContext(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }


                    } else {
                        // Non-2xx replies skip the body contents and show a generic message.
                        LoginActivity.this.runOnUiThread(new Runnable() {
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
    }

    private void netAvailability() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Priority only affects the order of ordered broadcasts among receivers for the same
        // action.
        intentFilter.setPriority(100);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    public boolean isPermissionGranted() {
        // Runtime permission prompts exist from API 23 (M). Below that, install-time grants make
        // the check unnecessary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // Request code 2 is the value matched in onRequestPermissionsResult; changing one
                // requires changing the other.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 2);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 2: {

                // grantResults can be empty when the permission dialog is dismissed, which is
                // treated like a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    register();

                } else {
                    Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against unregistering when registration never took place, which would throw
        // IllegalArgumentException.
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }
}
