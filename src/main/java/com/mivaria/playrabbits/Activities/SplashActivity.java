/*
 * Runs the splash screen, which decides where the app goes next. When no "txnId" is stored it
 * checks location settings, then the location permission, then waits for one high-accuracy fix.
 * After that fix it opens LoginActivity with the coordinates after 5 seconds, or routes by the
 * "PageType" extra when one is present. When a "txnId" is stored it skips location: without
 * "PageType" it opens MainActivity after 5 seconds, and with it it routes at once. A refused
 * settings dialog or a denied permission loops back through onActivityResult or
 * onRequestPermissionsResult to ask again.
 */
package com.mivaria.playrabbits.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mivaria.playrabbits.Comman.AnalyticsTrackerApplication;
import com.mivaria.playrabbits.Comman.GpsStatusReciever;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.MainActivity;
import com.mivaria.playrabbits.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class SplashActivity extends AppCompatActivity {

	/**
	 * Log tag constant for this screen.
	 */
	public static final String TAG = "SplashActivity";
	private SharedPrefrenceHelper sharedPrefrenceHelper;

	/**
	 * Launch intent extras. These may be null when the activity starts with no extras, but they
	 * are only read inside branches where getIntent().hasExtra("PageType") is true, so there they
	 * are non-null.
	 */
	Bundle extras;

	// location request
	private FusedLocationProviderClient mFusedLocationClient;
	/**
	 * Coordinates of the first fix. They are set in onLocationChanged before the delayed Runnable
	 * reads them and puts them as "lat"/"long" extras for LoginActivity.
	 */
	private double mLat;
	private double mLong;

	private LocationRequest mLocationRequest;
	/**
	 * Request code passed to startResolutionForResult; onActivityResult matches on it to learn
	 * whether the user accepted the location settings dialog.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 214;
	private static final int REQUEST_ENABLE_GPS = 516;
	private SettingsClient mSettingsClient;
	private LocationSettingsRequest mLocationSettingsRequest;


	// GA
	private static final String GA_PROPERTY_ID = "UA-XXXX-Y";
	private static final String SCREEN_LABEL = "Home Screen";
	private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";

	// Gets the shared Tracker instance.
	private Tracker mTracker;

	private GpsStatusReciever gpsStatusReciever = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Report a screen view with campaign parameters when opened from a campaign link
		mTracker = ((AnalyticsTrackerApplication) getApplication()).getDefaultTracker();
		Uri uri = getIntent().getData();
		if (uri != null && uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) {
			mTracker.setScreenName("Splash Screen");

			// setCampaignParamsFromUrl parses the utm_* query parameters out of the full launch
			// URI and attaches them to this screen-view hit, so the campaign is credited to this
			// open.
			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(uri.toString());
			mTracker.send(builder.build());
		}

		extras = this.getIntent().getExtras();

		// The fused client is created before any path can call startLocationUpdates, which uses it
		// both to request and to remove updates.
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		getSupportActionBar().hide();


		// Started on every launch, independent of the login or location path taken below.
		startSMSListener();


		sharedPrefrenceHelper = new SharedPrefrenceHelper(SplashActivity.this);


		// gps
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		// The settings check asks whether the device can serve a high-accuracy request, matching
		// the priority of mLocationRequest used for the actual updates.
		builder.addLocationRequest(new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY));
		builder.setAlwaysShow(true);
		mLocationSettingsRequest = builder.build();

		mSettingsClient = LocationServices.getSettingsClient(this);

		// An empty "txnId" is treated as not logged in. That case always goes through the location
		// path, even when a "PageType" extra is present, and routing then happens in
		// onLocationChanged. For example, a stored "txnId" with no "PageType" opens MainActivity
		// after 5000 ms.
		if (TextUtils.isEmpty(SharedPrefrenceHelper.getStr("txnId"))) {
			openGpsSettingDialog();
		} else {

			if (!getIntent().hasExtra("PageType")){
				if (TextUtils.isEmpty(SharedPrefrenceHelper.getStr("txnId"))) {
					startLocationUpdates();
				} else {
					// Handler() binds to the main looper here, so the Runnable runs on the UI
					// thread after 5 * 1000 = 5000 ms and then finishes the splash.
					new Handler().postDelayed(new Runnable() {

						// Using handler with postDelayed called runnable run method

						@Override
						public void run() {
							Intent i = new Intent(SplashActivity.this, MainActivity.class);
							startActivity(i);
							overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);

							// close this activity
							finish();
						}
					}, 5 * 1000); // wait for 5 seconds
				}

			}else {
				// Extras from the launch intent, for example a notification, that say which screen
				// to open and with what data. Missing keys give null.
				String PageType = extras.getString("PageType");
				String CategoryID = extras.getString("CategoryID");
				String GameURL = extras.getString("GameURL");
				String GameID = extras.getString("GameID");
				String ORI = extras.getString("ORI");
				extras.getString("image");
				extras.getString("title");
				extras.getString("body");
				String CategoryName = extras.getString("CategoryName");

				// A "PageType" that is empty or not one of the five handled values starts nothing,
				// and the splash stays open.
				if (!TextUtils.isEmpty(PageType)){
					if (TextUtils.equals("homepage",PageType)){
						Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
						mainIntent.putExtra("flag","home");
						// CLEAR_TOP removes any activities above an existing MainActivity in the
						// task, so the "flag" extra lands on a single MainActivity.
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
						finish();

					}else if (TextUtils.equals("game",PageType)){
						// Opening a game needs a stored "txnId". Without one the user is sent to
						// LoginActivity. The toast uses the application context, so it still shows
						// after finish().
						if (TextUtils.isEmpty(SharedPrefrenceHelper.getStr("txnId"))) {
							Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
							startActivity(intent);
							finish();
							Toast.makeText(getApplicationContext(), "Please Login to Continue !", Toast.LENGTH_SHORT).show();
						}else {
							// The notification keys are renamed to the keys GameWebViewActivity
							// reads: GameID→"game_id", ORI→"ori", GameURL→"game_link",
							// CategoryName→"cat_name". A null value is passed through as is.
							Intent mainIntent = new Intent(SplashActivity.this, GameWebViewActivity.class);
							mainIntent.putExtra("game_id",GameID);
							mainIntent.putExtra("ori",ORI);
							mainIntent.putExtra("game_link",GameURL);
							mainIntent.putExtra("cat_name",CategoryName);
							mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainIntent);
							finish();
						}

					}else if (TextUtils.equals("payment",PageType)){
						Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
						mainIntent.putExtra("flag","payment");
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
						finish();
					}else if (TextUtils.equals("favorite",PageType)){
						Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
						mainIntent.putExtra("flag","fav");
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
						finish();
					}else if (TextUtils.equals("category",PageType)){
						Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
						mainIntent.putExtra("flag","cat");
						mainIntent.putExtra("cat_id", CategoryID);
						// CategoryID is compared as a string, "1" through "6", to a fixed display
						// name. For example, "4" gives "Puzzle". Any other id leaves "cat_name"
						// unset while "cat_id" is still passed.
						if (TextUtils.equals(String.valueOf(1),CategoryID)){
							mainIntent.putExtra("cat_name","Action");
						}else if (TextUtils.equals(String.valueOf(2),CategoryID)){
							mainIntent.putExtra("cat_name","Arcade");
						}else if (TextUtils.equals(String.valueOf(3),CategoryID)){
							mainIntent.putExtra("cat_name","Logic");
						}else if (TextUtils.equals(String.valueOf(4),CategoryID)){
							mainIntent.putExtra("cat_name","Puzzle");
						}else if (TextUtils.equals(String.valueOf(5),CategoryID)){
							mainIntent.putExtra("cat_name","Adventure");
						}else if (TextUtils.equals(String.valueOf(6),CategoryID)){
							mainIntent.putExtra("cat_name","Most Popular");
						}
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
						finish();
					}
				}
			}


		}
	}

	/**
	 * Asks Play services to start the SMS Retriever. Both listeners are empty, so success or
	 * failure only matters to code elsewhere that receives the retrieved message. An exception
	 * thrown while getting the client or starting the task is only printed.
	 */
	private void startSMSListener() {

		try {
			SmsRetrieverClient mClient = SmsRetriever.getClient(this);
			Task<Void> task = mClient.startSmsRetriever();
			task.addOnSuccessListener(new OnSuccessListener<Void>() {
				@Override
				public void onSuccess(Void aVoid) {
				}
			});

			task.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opening GPS Settings Dialog
	 */
	private void openGpsSettingDialog() {
		// ---------------------------------- LocationSettingsRequest ------------------------------------

		mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
				.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
					// Settings already satisfy the request. Updates start only when the permission
					// is already granted; otherwise checkPermission_location has just requested
					// it, and onRequestPermissionsResult starts the updates instead.
					@Override
					public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
						if (checkPermission_location(SplashActivity.this)) {
							try {
								startLocationUpdates();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}


					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						// RESOLUTION_REQUIRED shows the system dialog, whose answer comes back in
						// onActivityResult with code 214. SETTINGS_CHANGE_UNAVAILABLE is only
						// logged, and other status codes are not acted on.
						int statusCode = ((ApiException) e).getStatusCode();
						switch (statusCode) {
							case CommonStatusCodes.RESOLUTION_REQUIRED:
								try {
									// Show the dialog by calling startResolutionForResult(), and check the
									// result in onActivityResult().
									ResolvableApiException rae = (ResolvableApiException) e;
									rae.startResolutionForResult(SplashActivity.this, REQUEST_CHECK_SETTINGS);
								} catch (IntentSender.SendIntentException sie) {
									Log.e("GPS", "Unable to execute request.");
								}
								break;
							case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
								Log.e("GPS", "Location settings are inadequate, and cannot be " + "fixed here. Fix in Settings.");
						}
					}
				})
				.addOnCanceledListener(new OnCanceledListener() {
					@Override
					public void onCanceled() {
						Log.e("GPS", "checkLocationSettings -> onCanceled");
					}
				});
	}

	/* **************************************** fused location *************************************** */
	protected void startLocationUpdates() {

		// The callback is registered with a null looper, so it is delivered on the calling
		// thread's looper, the main thread here. That allows the activity calls in
		// onLocationChanged.
		mFusedLocationClient.requestLocationUpdates(mLocationRequest,
				new LocationCallback() {
					@Override
					public void onLocationResult(LocationResult locationResult) {
						// One fix is enough: each further one would post the next screen again.
						mFusedLocationClient.removeLocationUpdates(this);
						// getLastLocation may be null; onLocationChanged then does nothing.
						onLocationChanged(locationResult.getLastLocation());
					}
				},
				null);
	}

	/**
	 * Records the fix and then chooses the next screen. Without "PageType" it goes, after 5000 ms,
	 * to LoginActivity with lat/long when "txnId" is empty, and to MainActivity otherwise. With
	 * "PageType" it uses the same routing as onCreate. Any exception during routing is caught and
	 * printed.
	 */
	public void onLocationChanged(Location location) {

		if (location != null) {
			try{
			mLat = location.getLatitude();
			mLong = location.getLongitude();

			// The page-type routing below repeats the one in onCreate, so a change to the routing
			// has to be made in both places.
			if (!getIntent().hasExtra("PageType")){
				if (TextUtils.isEmpty(SharedPrefrenceHelper.getStr("txnId"))) {
					new Handler().postDelayed(new Runnable() {

						// Using handler with postDelayed called runnable run method

						@Override
						public void run() {
							Intent i = new Intent(SplashActivity.this, LoginActivity.class);
							Bundle bundle = new Bundle();
							bundle.putDouble("lat", mLat);
							bundle.putDouble("long", mLong);
							i.putExtras(bundle);
							startActivity(i);
							overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);

							// close this activity
							finish();
						}
					}, 5 * 1000); // wait for 5 seconds

				} else {
					new Handler().postDelayed(new Runnable() {

						// Using handler with postDelayed called runnable run method

						@Override
						public void run() {
							Intent i = new Intent(SplashActivity.this, MainActivity.class);
							startActivity(i);
							overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);

							// close this activity
							finish();
						}
					}, 5 * 1000); // wait for 5 seconds
				}
			}else {
				String PageType = extras.getString("PageType");
				String CategoryID = extras.getString("CategoryID");
				String GameURL = extras.getString("GameURL");
				String GameID = extras.getString("GameID");
				String ORI = extras.getString("ORI");
				extras.getString("image");
				extras.getString("title");
				extras.getString("body");
				String CategoryName = extras.getString("CategoryName");

				if (!TextUtils.isEmpty(PageType)){
					if (TextUtils.equals("homepage",PageType)){
						Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
						mainIntent.putExtra("flag","home");
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
						finish();

					}else if (TextUtils.equals("game",PageType)){
						if (TextUtils.isEmpty(SharedPrefrenceHelper.getStr("txnId"))) {
							Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
							startActivity(intent);
							finish();
							Toast.makeText(getApplicationContext(), "Please Login to Continue !", Toast.LENGTH_SHORT).show();
						}else {
							Intent mainIntent = new Intent(SplashActivity.this, GameWebViewActivity.class);
							mainIntent.putExtra("game_id",GameID);
							mainIntent.putExtra("ori",ORI);
							mainIntent.putExtra("game_link",GameURL);
							mainIntent.putExtra("cat_name",CategoryName);
							mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainIntent);
							finish();
						}
					}else if (TextUtils.equals("payment",PageType)){
						Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
						mainIntent.putExtra("flag","payment");
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
						finish();
					}else if (TextUtils.equals("favorite",PageType)){
						Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
						mainIntent.putExtra("flag","fav");
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
						finish();
					}else if (TextUtils.equals("category",PageType)){
						Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
						mainIntent.putExtra("flag","cat");
						mainIntent.putExtra("cat_id", CategoryID);
						if (TextUtils.equals(String.valueOf(1),CategoryID)){
							mainIntent.putExtra("cat_name","Action");
						}else if (TextUtils.equals(String.valueOf(2),CategoryID)){
							mainIntent.putExtra("cat_name","Arcade");
						}else if (TextUtils.equals(String.valueOf(3),CategoryID)){
							mainIntent.putExtra("cat_name","Logic");
						}else if (TextUtils.equals(String.valueOf(4),CategoryID)){
							mainIntent.putExtra("cat_name","Puzzle");
						}else if (TextUtils.equals(String.valueOf(5),CategoryID)){
							mainIntent.putExtra("cat_name","Adventure");
						}else if (TextUtils.equals(String.valueOf(6),CategoryID)){
							mainIntent.putExtra("cat_name","Most Popular");
						}
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
						finish();
					}
				}
			}

			}catch (Exception e){
				e.printStackTrace();
			}

		}
	}

	// ************************ Alert Dialog for enabling gps ******************************************

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the settings-dialog request code is handled; other request codes fall through with
		// no action.
		switch (requestCode) {
			case REQUEST_CHECK_SETTINGS:
				switch (resultCode) {
					// The user turned location on. As after a successful settings check, updates
					// start only if the permission is already granted.
					case Activity.RESULT_OK:
						if (checkPermission_location(SplashActivity.this)) {
							try {
								startLocationUpdates();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;
					case Activity.RESULT_CANCELED:
						Log.e("GPS", "User denied to access location");
						// Re-runs the settings check, so the resolution dialog reappears each time
						// the user cancels it, until location is enabled.
						openGpsSettingDialog();
						break;
				}
				break;
		}
	}

	/********************************* Runtime Permission *************************************/
	public boolean checkPermission_location(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {

				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
						Manifest.permission.ACCESS_FINE_LOCATION)) {


					ActivityCompat.requestPermissions((Activity) context,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							111);
				} else {

					ActivityCompat.requestPermissions((Activity) context,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							111);
				}
				return false;
			} else {

				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Explains that the named permission is needed. "Yes" requests it again under code 111, which
	 * feeds back into onRequestPermissionsResult. Because the dialog is cancelable, dismissing it
	 * requests nothing.
	 */
	public void showDialog(String msg, final Context context, final String permission) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setCancelable(true);
		alertBuilder.setTitle("Permission necessary");
		alertBuilder.setMessage(msg + " permission is necessary");
		alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ActivityCompat.requestPermissions((Activity) context,
						new String[]{permission},
						111);
			}
		});
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			// Code 111 is shared by checkPermission_location and showDialog, so a denial from
			// either leads back to the explanation dialog.
			case 111:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						startLocationUpdates();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Asks again only when the user agrees, instead of at once.
					showDialog("Location", this, Manifest.permission.ACCESS_FINE_LOCATION);
				}
				break;
			default:
				// ignore other permission request
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}


}
