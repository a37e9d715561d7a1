/*
 * Lets a logged-in user unsubscribe by POSTing JSON {"Txn_ID", "Action"} to
 * Constants.UNSUBSCRIBE_URL. onCreate sends Action "0" at once, and the button sends "1". OkHttp
 * replies on a worker thread, so every UI change is posted with runOnUiThread. Only a "success"
 * reply to "1" opens a dialog; confirming it clears preferences, stores a fresh Firebase token and
 * returns to LoginActivity. A connectivity receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.mivaria.playrabbits.Activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.NetworkChangeReceiver;
import com.mivaria.playrabbits.Comman.ProgressBarUtils;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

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

public class UnsubscribeActivity extends AppCompatActivity {

	/**
	 * Content type used for every request body built in unsubscribe.
	 */
	public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");

	private Button mUnsubcrbeBtn;
	private SharedPrefrenceHelper sharedPrefrenceHelper;
	private ProgressDialog mProgressBar;
	/**
	 * Written on the OkHttp callback thread and read in the Runnable posted to the UI thread. It
	 * holds the server's "Desc" text for the toast or the dialog.
	 */
	private String responseMsg="";

	private NetworkChangeReceiver networkChangeReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unsubscribe);
		getSupportActionBar().hide();
		netAvailability();
		sharedPrefrenceHelper = new SharedPrefrenceHelper(UnsubscribeActivity.this);

		// Created once and reused: each unsubscribe call shows it, and every outcome path
		// dismisses it.
		mProgressBar = ProgressBarUtils.showProgressDialog(UnsubscribeActivity.this, "Please wait...");
		mUnsubcrbeBtn = findViewById(R.id.unsubscribe_btn);
		mUnsubcrbeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				unsubscribe("1");
			}
		});

		unsubscribe("0");
	}


	/**
	 * Builds {"Txn_ID": stored "txnId", "Action": value} and enqueues the POST. The reply must
	 * hold an "unregister" object with "Status" and "Desc". A missing key or bad JSON only
	 * dismisses the progress dialog, and a non-2xx reply or a network failure shows a generic
	 * toast.
	 */
	private void unsubscribe(String value) {
		mProgressBar.show();
		OkHttpClient client = new OkHttpClient();
		JSONObject unregister = new JSONObject();
		try {
			unregister.put("Txn_ID", SharedPrefrenceHelper.getStr("txnId"));
			unregister.put("Action", value);
		} catch (JSONException e) {
			e.printStackTrace();
					runOnUiThread(new Runnable() { @Override public void run() {
						mProgressBar.dismiss();
						UnsubscribeActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					} });
		}
		// Built even after a JSONException, from whatever keys were put before the failure.
		final RequestBody body = RequestBody.create(MEDIA_TYPE, unregister.toString());

		final Request request = new Request.Builder()
				.url(Constants.UNSUBSCRIBE_URL)
				.post(body)
				.build();

		// enqueue returns at once; the callbacks below run on an OkHttp background thread, not the
		// UI thread.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() { @Override public void run() {
					mProgressBar.dismiss();
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					Toast.makeText(getApplicationContext(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
				} });

			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read once, before the status check. It can be consumed only once,
				// and the parsing below uses this copy.
				String myResponse = response.body().string();
				if (response.isSuccessful()) {
					try {
						JSONObject json = new JSONObject(myResponse);
						JSONObject res = json.getJSONObject("unregister");
						responseMsg = res.getString("Desc");
						String status = res.getString("Status");
						// Exact, case-sensitive match: only "success" counts. Any other status
						// shows "Desc" as a toast.
						if (TextUtils.equals("success",status)) {
							runOnUiThread(new Runnable() { @Override public void run() {
								mProgressBar.dismiss();
								// The captured action decides the follow-up: "1" opens the
								// confirmation dialog, while "0" on success only dismisses the
								// progress dialog.
								if (TextUtils.equals("1",value)){
									showLoginDialog(responseMsg);
								}
							} });
						}else {
							runOnUiThread(new Runnable() { @Override public void run() {
								mProgressBar.dismiss();
								Toast.makeText(getApplicationContext(),responseMsg , Toast.LENGTH_SHORT).show();
							} });
						}


					} catch (Exception e) {
						e.printStackTrace();
							runOnUiThread(new Runnable() { @Override public void run() {
								mProgressBar.dismiss();
							} });
					}

				}else {
					runOnUiThread(new Runnable() { @Override public void run() {
						mProgressBar.dismiss();
						Toast.makeText(getApplicationContext(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
					} });
				}
			}
		});

	}

	public void showLoginDialog(String msg) {

		final Dialog popupDialog = new Dialog(this);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so it closes only through one of its two buttons.
		popupDialog.setCancelable(false);
		popupDialog.setContentView(R.layout.unsubscribe_dialog);

		TextView dilog_tv = (TextView) popupDialog.findViewById(R.id.dilog_cntnt_txtvw);
		dilog_tv.setText(msg);
		Button popupCancel_btn = (Button) popupDialog.findViewById(R.id.dialog_cancel_btn);
		Button popupInstall_btn = (Button) popupDialog.findViewById(R.id.dialog_ok_btn);

		popupCancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				popupDialog.dismiss();
			}
		});
		popupInstall_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popupDialog.dismiss();

				// Preferences are cleared first, then a new token is fetched. Its callback stores
				// it under "firebse_tkn" asynchronously, possibly after this activity has
				// finished. A failed task stores nothing.
				sharedPrefrenceHelper.clearPreferences();
				FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							return;
						}
						// Get new Instance ID token
						String token = task.getResult().getToken();
						sharedPrefrenceHelper.setStr("firebse_tkn",token);
					}
				});

				Intent movetoLoginScreen = new Intent(getApplicationContext(), LoginActivity.class);
				// NEW_TASK together with CLEAR_TOP, so LoginActivity is reached without the
				// screens above it in the task.
				movetoLoginScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(movetoLoginScreen);
				overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
				finish();

			}
		});
		popupDialog.show();

	}
	private void netAvailability() {
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.setPriority(100);

		networkChangeReceiver = new NetworkChangeReceiver();
		// Registered here and paired with unregisterReceiver in onDestroy; the null check there
		// covers a receiver that was never created.
		registerReceiver(networkChangeReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (networkChangeReceiver != null) {
			unregisterReceiver(networkChangeReceiver);
		}
	}
}
