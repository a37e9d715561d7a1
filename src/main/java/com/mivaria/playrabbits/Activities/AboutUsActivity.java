/*
 * Fetches one of three text pages from the server, picked by the "tag" intent extra, and shows it
 * with the action bar hidden. onCreate registers a connectivity receiver, creates the progress
 * dialog, binds the views and then calls aboutUs(), which sends the tag and receives the reply on
 * an OkHttp worker thread. Each result is handed to the main thread with runOnUiThread. There the
 * dialog is dismissed and either the about layout (About_us or TnC text) or the contact layout
 * (Contact_us fields) is made visible. The receiver registered in onCreate is unregistered in
 * onDestroy.
 */
package com.mivaria.playrabbits.Activities;

import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.NetworkChangeReceiver;
import com.mivaria.playrabbits.Comman.ProgressBarUtils;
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

public class AboutUsActivity extends AppCompatActivity {
    private TextView mAboutUsTxtvw,mNameTxtvw,mAddressTxtvw,mEmailTxtvw,mPhoneTxtvw;
    private LinearLayout mAboutLayout,mContactLayout;
    private ImageView mBackImgvw;
    private ProgressDialog mProgressBar;
    /**
     * Content type of the JSON request body, parsed once when the class loads.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");
    /**
     * Stays null until netAvailability registers it, so onDestroy only unregisters a receiver that
     * was actually registered.
     */
    private NetworkChangeReceiver networkChangeReceiver = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        getSupportActionBar().hide();
        netAvailability();
        // The dialog must exist before aboutUs() runs, because aboutUs() shows it and every reply
        // path dismisses it.
        mProgressBar= ProgressBarUtils.showProgressDialog(AboutUsActivity.this, "Please wait...");
        mAboutUsTxtvw=findViewById(R.id.about_us_txtvw);
        mBackImgvw=findViewById(R.id.back_imgvw);
        mAboutLayout=findViewById(R.id.about_layout);
        mContactLayout=findViewById(R.id.contact_layout);
        mNameTxtvw=findViewById(R.id.cntct_name_txtvw);
        mAddressTxtvw=findViewById(R.id.cntct_address_txtvw);
        mEmailTxtvw=findViewById(R.id.cntct_email_txtvw);
        mPhoneTxtvw=findViewById(R.id.cntct_phone_txtvw);
        // All view fields are bound above before the request starts; the reply callbacks write to
        // them later on the main thread.
        aboutUs();
        mBackImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Called right after finish() so this close uses the slide animations instead of
                // the default transition.
                overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
            }
        });

    }
    /**
     * Posts {"Page": tag} to FAQ_URL and fills one of two layouts from the reply. A successful
     * reply with none of the expected keys shows the error toast.
     */
    private void aboutUs() {
        mProgressBar.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject object=new JSONObject();
        try {
            // A missing "tag" extra yields null, and JSONObject.put with a null value removes the
            // key, so the body becomes {}; a tag of "x" gives {"Page":"x"}.
            object.put("Page",getIntent().getStringExtra("tag"));
        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.dismiss();
                }
            });
        }
        RequestBody body = RequestBody.create(MEDIA_TYPE, object.toString());
        Request request = new Request.Builder()
                .url(Constants.FAQ_URL)
                .post(body)
                .build();
        // enqueue returns at once and runs the call on an OkHttp worker thread; both callbacks run
        // there too, so every view change is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.dismiss();
                        Toast.makeText(getApplicationContext(),"An error has occurred! Please try again",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() consumes the body, so it is read exactly once here and the text reused
                // for parsing.
                final String myResponse = response.body().string();
                if (response.isSuccessful())
                {
                    try {
                        JSONObject jsonObject=new JSONObject(myResponse);
                        // Branch order sets priority: About_us wins over any other key, and
                        // Contact_us is used only without TnC, so a reply holding both Contact_us
                        // and TnC shows the terms.
                        if (jsonObject.has("About_us"))
                        {
                            JSONObject aboutUsObject=jsonObject.getJSONObject("About_us");
                            // getString throws when Data is missing, which lands in the catch
                            // below and leaves the layout hidden.
                            final String aboutUs=aboutUsObject.getString("Data");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.dismiss();
                                    mAboutLayout.setVisibility(View.VISIBLE);
                                    // FROM_HTML_MODE_LEGACY exists from API 24 (N); older devices
                                    // use the one-argument fromHtml.
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        mAboutUsTxtvw.setText(Html.fromHtml(aboutUs,Html.FROM_HTML_MODE_LEGACY));
                                    } else {
                                        mAboutUsTxtvw.setText(Html.fromHtml(aboutUs));
                                    }

                                }
                            });
                        }else if (jsonObject.has("Contact_us") && !jsonObject.has("TnC"))
                        {
                            JSONObject contactObject = jsonObject.getJSONObject("Contact_us");
                            // All four keys are read before posting to the UI, so one missing key
                            // throws into the catch and no field is shown.
                            final String name = contactObject.getString("Name");
                            final String address = contactObject.getString("Address");
                            final String email = contactObject.getString("EmailID");
                            final String phone = contactObject.getString("ContactNumber");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.dismiss();
                                    mContactLayout.setVisibility(View.VISIBLE);
                                    mNameTxtvw.setText(name);
                                    mAddressTxtvw.setText(address);
                                    mEmailTxtvw.setText(email);
                                    mPhoneTxtvw.setText(phone);
                                }
                            });
                        }else if (jsonObject.has("TnC"))
                        {
                            JSONObject tncObject=jsonObject.getJSONObject("TnC");
                            final String tnc=tncObject.getString("Data");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.dismiss();
                                    mAboutLayout.setVisibility(View.VISIBLE);
                                    // The terms reuse the about layout but are set as plain text,
                                    // without Html.fromHtml.
                                    mAboutUsTxtvw.setText(tnc);
                                }
                            });
                        }else
                        {
                            // The catch below dismisses the dialog and shows the error toast.
                            throw new JSONException("No page in the reply");
                        }

                    } catch (Exception e) {
                        // Catching Exception rather than only JSONException sends any parsing
                        // failure to the same toast.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                Toast.makeText(getApplicationContext(),"An error has occurred! Please try again",Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }else
                {
                    // A non-2xx status is handled like a network failure; the body read above is
                    // discarded.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.dismiss();
                            Toast.makeText(getApplicationContext(),"An error has occurred! Please try again",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
    private void netAvailability() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Priority only orders this receiver among receivers of ordered broadcasts.
        intentFilter.setPriority(100);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkChangeReceiver != null) {
            // Pairs with registerReceiver in netAvailability; a receiver still registered when the
            // activity is destroyed is reported as leaked.
            unregisterReceiver(networkChangeReceiver);
        }
    }

}
