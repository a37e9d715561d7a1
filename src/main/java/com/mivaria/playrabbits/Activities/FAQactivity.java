/*
 * Downloads a list of questions and answers and shows them in a vertical RecyclerView. onCreate
 * registers a connectivity receiver, creates the progress dialog and configures the list. It then
 * calls faq(), which posts a fixed page value and parses the reply's Data array into faQmodelList
 * on an OkHttp worker thread. Only after parsing finishes is an FAQadapter built over that list
 * and attached on the main thread; failures dismiss the dialog and show a toast. The receiver is
 * unregistered in onDestroy.
 */
package com.mivaria.playrabbits.Activities;

import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.mivaria.playrabbits.Adapters.FAQadapter;
import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.NetworkChangeReceiver;
import com.mivaria.playrabbits.Comman.ProgressBarUtils;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Models.FAQmodel;
import com.mivaria.playrabbits.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class FAQactivity extends AppCompatActivity {
    private FAQadapter faQadapter;
    private RecyclerView mFAQrecyclervw;
    private ImageView mBackImgvw;
    private SharedPrefrenceHelper sharedPrefrenceHelper;
    private ProgressDialog mProgressBar;
    /**
     * Filled on the worker thread and handed to the adapter on the main thread only after the loop
     * ends; faq() is called once per onCreate, so it holds one reply's entries.
     */
    private List<FAQmodel> faQmodelList=new ArrayList<>();
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");
    /**
     * Stays null until netAvailability registers it, which lets onDestroy skip unregistering when
     * it was never set.
     */
    private NetworkChangeReceiver networkChangeReceiver = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqactivity);
        getSupportActionBar().hide();
        netAvailability();
        sharedPrefrenceHelper=new SharedPrefrenceHelper(FAQactivity.this);
        // Created before faq(), which shows it at once.
        mProgressBar= ProgressBarUtils.showProgressDialog(FAQactivity.this, "Please wait...");
        mFAQrecyclervw=findViewById(R.id.faq_recyclervw);
        mBackImgvw=findViewById(R.id.back_imgvw);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(FAQactivity.this, RecyclerView.VERTICAL,false);
        mFAQrecyclervw.setLayoutManager(linearLayoutManager);
        // Tells the RecyclerView its own size does not depend on the adapter's items, so item
        // changes need no full relayout.
        mFAQrecyclervw.setHasFixedSize(true);
        faq();
        mBackImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                finish();
                // Applied after finish() so closing uses the slide animations.
                overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
            }
        });
    }
    private void faq() {
        mProgressBar.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject object=new JSONObject();
        try {
            // The page is sent as the string "1", giving the body {"Page":"1"}.
            object.put("Page","1");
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
        // Callbacks run on an OkHttp worker thread, hence runOnUiThread for each view change.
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
                final String myResponse = response.body().string();
                if (response.isSuccessful())
                {
                    try {
                        JSONObject jsonObject=new JSONObject(myResponse);
                       // The reply must be an object with a Data array of Question/Answer objects;
                       // {"Data":[{"Question":"q","Answer":"a"}]} yields one row, and a missing
                       // Data throws into the catch.
                       JSONArray jsonArray=jsonObject.getJSONArray("Data");
                        // An empty array still attaches an adapter, with zero rows and no toast.
                        for (int i=0;i<jsonArray.length();i++)
                        {
                            FAQmodel faQmodel=new FAQmodel();
                            JSONObject faqObject=jsonArray.getJSONObject(i);
                            // A missing Question or Answer in any element throws; earlier elements
                            // remain in the list but no adapter is attached.
                            faQmodel.setQustn(faqObject.getString("Question"));
                            faQmodel.setAnswer(faqObject.getString("Answer"));
                            faQmodelList.add(faQmodel);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                // The adapter receives the application context, not the activity.
                                faQadapter=new FAQadapter(getApplicationContext(),faQmodelList);
                                mFAQrecyclervw.setAdapter(faQadapter);
                                faQadapter.notifyDataSetChanged();

                            }
                        });

                    } catch (Exception e) {
                        // Any exception during parsing, not only JSONException, ends in the toast.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                Toast.makeText(getApplicationContext(),"An error has occurred! Please try again",Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }
                else
                {
                    // Non-2xx status: the body read above is ignored.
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
        // Priority only affects ordering among receivers of ordered broadcasts.
        intentFilter.setPriority(100);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkChangeReceiver != null) {
            // Pairs with registerReceiver in netAvailability; leaving it registered past
            // destruction is reported as a leaked receiver.
            unregisterReceiver(networkChangeReceiver);
        }
    }
}
