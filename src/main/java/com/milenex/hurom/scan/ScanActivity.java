/*
 * Runs a camera scanning screen that decodes preview frames only once permissions are granted, the
 * stored agreement flag "gps_service_agreement" equals "true" and a location fix is held. onResume
 * resets per-resume flags and calls checkPermissions, which builds the layout, shows the agreement
 * popup if needed and starts one of two location paths: the fused client when Play services is
 * available, or msgLocationCheck polling through LocationHelper. The first usable fix calls
 * startDecoding, which attaches the preview callback and keeps a repeating autofocus loop on
 * autoFocusHandler. Accepted frames are decoded one at a time on a background thread, and a result
 * comes back to messageHandler on the main thread as msgScanResult. showResult then builds a
 * thumbnail, publishes the data through the static ResultState fields, starts the result screen
 * with coordinates and finishes.
 */
package com.milenex.hurom.scan;

import ScanTag.ndk.det.DetNDK;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import common.app.base.location.LocationHelper;
import app.util.CharTable;
import app.util.DeviceConfig;
import app.util.DeviceHelper;
import app.util.Logger;
import app.util.PreferenceUtils;
import app.util.SoundPlayer;

import com.milenex.hurom.R;
import com.milenex.hurom.history.HistoryActivity;
import com.milenex.hurom.popup.AgreementPopup;
import com.milenex.hurom.popup.GpsStatusPopup;
import com.milenex.hurom.popup.infoPopup;
import com.milenex.hurom.result.ResultState;
import com.milenex.hurom.result.ResultWebChromActivity;
import com.milenex.hurom.webviews.AdvertisePageActivity;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

@SuppressLint("InflateParams")
public class ScanActivity extends Activity implements Camera.AutoFocusCallback
{
	/**
	 * Holds the thread from the latest startDecodeThread call. Each accepted preview frame gets a
	 * new thread, and the frameReady gate keeps at most one decode running at a time.
	 */
	private Thread decodeThread;

	/**
	 * The full preview frame decoded back from JPEG in captureFrameJpeg. The previous bitmap is
	 * recycled before this field is overwritten.
	 */
	private Bitmap frameBitmap;
	/**
	 * The scan-box crop of frameBitmap, rotated to the back camera's orientation. It is null when
	 * cropBitmap fails to cut the rectangle or rotateBitmap runs out of memory.
	 */
	private Bitmap capturedBitmap;
	/**
	 * Thumbnail JPEG at quality 30 with its longest side at most 200 px. showResult hands it to
	 * ResultState.scanData and then clears it in its finally block.
	 */
	byte[] jpegBytes;

	private ImageButton btnFlash, btnVib, btnRing;
	/**
	 * Indexed by tip state: 0 is the look used while the tip fades in, 1 is the look set by
	 * animateTipChange before the fade-out. tipColors pairs with these entries by index.
	 */
	private int[] tipBackgrounds = { R.drawable.tip_white, R.drawable.tip_red };
	private int[] tipColors = { Color.BLACK, Color.WHITE };
	/**
	 * Cycled by tipIndex, which wraps back to 0 after the third entry.
	 */
	private int[] tipTextIds = { R.string.txt_scan_tip1, R.string.txt_scan_tip2, R.string.txt_scan_tip3 };

	private TextView tipTextView;
	/**
	 * Static fields filled on the decode thread from the three codeParts slots after a successful
	 * decode. They stay set after this activity finishes.
	 */
	public static String resultFirst;
	public static String resultSecond;

	/**
	 * The text of resultFirst and resultSecond before the first "/m". decodeFrame also saves both
	 * values under the preference keys "h_u" and "h_u2".
	 */
	public static String resultFirstKey;
	public static String resultSecondKey;

	public static String resultThird;

	private ImageButton btnNormal, btnWide;

	/**
	 * What-codes for messageHandler. They must stay distinct, because handleMessage and
	 * removeMessages pick messages by this value alone; msgAutoFocus lives on autoFocusHandler
	 * instead.
	 */
	private final int msgScanResult = 13;
	public final int msgTipChange = 7;
	public final int msgTipShown = 8;
	public final int msgLocationCheck = 10;
	private final int msgGpsTimeout = 15;
	public final int msgGpsFailed = 18;

	/**
	 * Scan modes. The mode is passed to the native decode calls and picks the scan animation, and
	 * wide mode turns result types 2 and 3 into 6 and 7.
	 */
	public final int modeNormal = 0;
	public final int modeWide = 1;
	/**
	 * Retry delay for the msgLocationCheck poll while LocationHelper is not searching.
	 */
	private final int gpsRetryDelayMs = 2000;

	/**
	 * Multiplied by 5 to give the 15000 ms msgGpsFailed timer on the fused path.
	 */
	private final int gpsTimeoutMs = 3000;
	private AnimationDrawable scanAnimation;

	/**
	 * Written by decodeFrame on the decode thread and read by showResult on the main thread. It
	 * starts at -1 and is reset to 0 after each result handoff or failed follow-up decode.
	 */
	public static int resultType = -1;
	/**
	 * Tip timing base: defaultDelayMs * 30 gives the 3000 ms gap between tips.
	 */
	private final int defaultDelayMs = 100;

	/**
	 * Gap between autofocus requests in the repeating loop driven by onAutoFocus and msgAutoFocus.
	 */
	private final int autoFocusDelayMs = 1800;
	/**
	 * Poll interval of 500 ms while searching, and the base of the 500 * 30 = 15000 ms
	 * msgGpsTimeout.
	 */
	private final int popupDelayMs = 500;

	/**
	 * Built in onCreate with the no-argument Handler constructor, so it is bound to the main
	 * thread's looper; the decode thread posts results through it.
	 */
	private Handler messageHandler;
	Handler autoFocusHandler;

	private final int msgAutoFocus = 1;
	/**
	 * Defaults to 0, which is modeNormal, until a mode button is tapped.
	 */
	private int scanMode;

	/**
	 * Last location read from LocationHelper on the poll path.
	 */
	private Location lastLocation;
	private boolean vibrateEnabled;
	private boolean ringEnabled;
	String pendingText = "";

	private boolean vibFirstRun;
	private boolean ringFirstRun;

	/**
	 * A value of 0 means "no fix yet" everywhere in this class. The report button and the poll
	 * path both test latitude alone.
	 */
	private double latitude;
	private double longitude;
	Context context;

	/**
	 * Set by the first poll that finds the helper searching. Later polls measure the 15000 ms
	 * search limit from this time.
	 */
	private long gpsTimeCheck = 0;

	/**
	 * Tears down the same resources as onPause: location tracking, pending autofocus and location
	 * polls, both popups, and the camera preview while it runs.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		stopLocationTracking();
		autoFocusHandler.removeMessages(msgAutoFocus);
		messageHandler.removeMessages(msgLocationCheck);
		if (gpsDialog != null)
		{
			if (gpsDialog.isShowing())
			{
				gpsDialog.dismiss();
			}
			gpsDialog = null;
		}
		if (agreementDialog != null)
		{
			if (agreementDialog.isShowing())
			{
				agreementDialog.dismiss();
			}
			agreementDialog = null;
		}
		if (cameraView != null && cameraView.camera != null)
		{
			if (cameraView.previewing)
			{
				// The callback is cleared before the surface is torn down, so onPreviewFrame stops
				// feeding frames to the decode path.
				cameraView.camera.setPreviewCallback(null);
				cameraView.surfaceDestroyed(cameraView.getHolder());
			}
		}
		stopLocationUpdates();
	}

	private ImageView scanImage;

	/**
	 * The camera calls this after every autoFocus request, whether or not focus succeeded. Queuing
	 * the next msgAutoFocus here keeps a focus request every 1800 ms until msgAutoFocus is
	 * removed.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		try
		{
			autoFocusHandler.sendEmptyMessageDelayed(msgAutoFocus, autoFocusDelayMs);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Request code for the location-settings resolution dialog. onActivityResult exits the process
	 * when this code comes back as RESULT_CANCELED.
	 */
	private final int requestCodeResolve = 100;

	/**
	 * Fused-location path, used when Play services is available. It checks that the device
	 * settings allow high accuracy updates every 5000 ms (fastest 2500 ms). On success it shows
	 * the MODE_GPS_LOAD popup and arms a 3000 * 5 = 15000 ms failure timer. Any non-null location
	 * cancels that timer.
	 */
	private void requestLocationSettings()
	{
		// Set before the asynchronous settings check, so a second checkPermissions during the same
		// resume does not start another request.
		locationRequested = true;
		// stopLocationUpdates nulls this client, so after each pause a fresh client is created
		// here.
		if (fusedLocationClient == null)
		{
			fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		}
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setInterval(5000);
		locationRequest.setFastestInterval(2500);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		Logger.log("setGoogleLocationSetting");
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		SettingsClient client = LocationServices.getSettingsClient(this);
		Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
		task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>()
		{
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse)
			{
				// Only one load popup exists at a time, and the 15000 ms failure timer is armed
				// only when that popup is newly shown.
				if (gpsDialog == null)
				{
					Logger.log("startLocationUpdates2 : m_gpsPopup != null");
					gpsDialog = new GpsStatusPopup(ScanActivity.this, GpsStatusPopup.MODE_GPS_LOAD);
					try
					{
						if (!gpsDialog.isShowing())
						{
							gpsDialog.show();
							messageHandler.sendEmptyMessageDelayed(msgGpsFailed, gpsTimeoutMs * 5);
							Logger.log("startLocationUpdates2 : show()");
						}
					}
					catch (Exception e)
					{
						// If show throws, the field is cleared so a later success can create the
						// popup again.
						gpsDialog = null;
						e.printStackTrace();
					}
				}
				// Runtime permission checks apply only from API 23. Below that, updates are
				// requested without a check.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				{
					if (ContextCompat.checkSelfPermission(ScanActivity.this,
							Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					{
						Logger.log("location state permission granted");
						fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,
								Looper.myLooper());
						// A cached last location can start decoding before the first periodic
						// update arrives.
						fetchLastLocation();
					}
					else
					{
						Logger.log("location state permission not granted");
					}
				}
				else
				{
					Logger.log("location state permission granted");
					fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,null);
					fetchLastLocation();
				}
			}
		});
		task.addOnFailureListener(this, new OnFailureListener()
		{
			@Override
			public void onFailure(Exception e)
			{
				// Only a resolvable failure opens the system dialog. Other failures leave no
				// popup, no timer and no updates until the next resume.
				if (e instanceof ResolvableApiException)
				{
					ResolvableApiException resolvable = (ResolvableApiException) e;
					try
					{
						resolvable.startResolutionForResult(ScanActivity.this, requestCodeResolve);
					}
					catch (IntentSender.SendIntentException ignored)
					{
					}
				}
			}

		});
	}

	/**
	 * Set once at the end of onCreate. It chooses between the fused-location path and the
	 * msgLocationCheck polling path everywhere else.
	 */
	private boolean playServicesAvailable = false;
	/**
	 * The crop rectangle in preview-frame coordinates, computed by computeCropRegion. decodeFrame
	 * passes it to the native call, and cropBitmap cuts the thumbnail with it.
	 */
	private int cropWidth, cropHeight, cropX, cropY;
	/**
	 * Preview size cached by computeCropRegion. decodeFrame sizes its copy from these fields, so
	 * they stay 0 until that method runs.
	 */
	private int previewWidth, previewHeight;
	private ScanSurfaceView cameraView;
	private LinearLayout reportButton;
	private ImageView koreaSiteButton, globalSiteButton;
	private FusedLocationProviderClient fusedLocationClient;
	private LocationCallback locationCallback;
	/**
	 * Set by startDecoding and cleared only in onResume. Every location callback checks it so
	 * decoding starts once per resume.
	 */
	private boolean decodingInProgress;
	/**
	 * True after each resume. The first frame accepted afterwards arms msgGpsTimeout and clears
	 * the flag, so that timer is armed at most once per resume.
	 */
	private boolean scanActive = true;

	/**
	 * Looks up every view and attaches listeners. It must run after setupScanLayout has set the
	 * content views, and after onCreate has set context, which the preferences and DeviceHelper
	 * calls need.
	 */
	private void initViews()
	{
		cameraView = findViewById(R.id.surfaceview);
		Logger.log("setItem surfaceView");
		reportButton = findViewById(R.id.reportBtn);
		reportButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// A report needs both a network and a fix. With latitude still 0 the tap does
				// nothing.
				if (DeviceHelper.getInstance(context).isNetworkAvailable())
				{
					if (latitude != 0)
					{
						openReportPage();
					}
				}
				else
				{
					DeviceHelper.getInstance(context).showNetworkErrorDialog(context);
				}
			}
		});

		koreaSiteButton = findViewById(R.id.hurom_kr_btn);
		koreaSiteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.brand-kr.example"));
				startActivity(intent);
			}
		});

		globalSiteButton = findViewById(R.id.hurom_global_btn);
		globalSiteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("http://www.brand-global.example/"));
				startActivity(intent);
			}
		});

		scanImage = findViewById(R.id.img_amin);
		scanImage.setBackgroundResource(R.drawable.scan_normal_ani);
		// scanAnimation must be set here, because restoreToggleStates calls updateModeButtons,
		// which calls isRunning on it.
		scanAnimation = (AnimationDrawable) scanImage.getBackground();

		qrButton = findViewById(R.id.qr_btn);
		qrButton.setOnClickListener(mainClickListener);
		historyButton = findViewById(R.id.history_btn);

		tipTextView = findViewById(R.id.txt_scan_tip);
		// Each resume rebuilds the layout; the sound player is made and loaded only once.
		if (soundPlayer == null)
		{
			soundPlayer = new SoundPlayer();
			soundPlayer.init(getBaseContext());
			soundPlayer.loadSound(1, R.raw.dingdong);
		}

		btnFlash = findViewById(R.id.btn_flash);
		btnRing = findViewById(R.id.btn_ring);
		btnVib = findViewById(R.id.btn_vib);
		btnNormal = findViewById(R.id.btn_normal);
		btnWide = findViewById(R.id.btn_wide);

		historyButton.setOnClickListener(mainClickListener);
		btnNormal.setOnClickListener(mainClickListener);
		btnWide.setOnClickListener(mainClickListener);
		btnFlash.setOnClickListener(toggleClickListener);
		btnRing.setOnClickListener(toggleClickListener);
		btnVib.setOnClickListener(toggleClickListener);
		cameraView.setBackgroundColor(Color.TRANSPARENT);
		// Runs last, since it uses the toggle and mode buttons found above.
		restoreToggleStates();
	}

	/**
	 * If the stored flag is false, ring and vibrate both start enabled and are saved. Otherwise
	 * the saved values are restored. showResult writes the flag as true, so these defaults apply
	 * until the first successful scan; both checks read the key "first_vib".
	 */
	private void restoreToggleStates()
	{
		updateModeButtons();
		ringFirstRun = PreferenceUtils.getBooleanPref(context, "first_vib");
		if (!ringFirstRun)
		{
			ringEnabled = true;
			btnRing.setSelected(true);
			PreferenceUtils.putBooleanPref(context, "set_ring", ringEnabled);
		}
		else
		{
			ringEnabled = PreferenceUtils.getBooleanPref(context, "set_ring");
			btnRing.setSelected(ringEnabled);
		}
		vibFirstRun = PreferenceUtils.getBooleanPref(context, "first_vib");
		if (!vibFirstRun)
		{
			vibrateEnabled = true;
			btnVib.setSelected(true);
			PreferenceUtils.putBooleanPref(context, "set_vib", vibrateEnabled);
		}
		else
		{
			vibrateEnabled = PreferenceUtils.getBooleanPref(context, "set_vib");
			btnVib.setSelected(vibrateEnabled);
		}
	}

	/**
	 * Rebuilds the scanned frame as a thumbnail. The frame is compressed to JPEG at quality 30 and
	 * decoded to a bitmap, then cropped and rotated by cropBitmap, scaled to a 200 px longest side
	 * and compressed again. It reads previewData, which still holds the decoded frame because
	 * msgScanResult clears the preview callback first.
	 */
	private void captureFrameJpeg()
	{
		Camera.Parameters params = cameraView.camera.getParameters();
		int imageFormat = params.getPreviewFormat();
		int previewWidth = params.getPreviewSize().width;
		int previewHeight = params.getPreviewSize().height;
		// YuvImage accepts only the NV21 and YUY2 formats, so the preview format read from the
		// parameters must be one of them.
		YuvImage image = new YuvImage(previewData, imageFormat, previewWidth, previewHeight, null);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		image.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 30, outputStream);
		if (frameBitmap != null)
		{
			// The old frame is no longer needed once it has been cropped, so its pixel memory is
			// freed before the next decode.
			frameBitmap.recycle();
		}
		frameBitmap = BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.size());
		capturedBitmap = cropBitmap(frameBitmap);
		jpegBytes = compressToJpegBytes(scaleBitmap(capturedBitmap, 200));
	}

	/**
	 * Compresses the bitmap to JPEG at quality 30 in memory and returns the whole stream as bytes.
	 */
	public byte[] compressToJpegBytes(Bitmap bitmap)
	{
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 30, boas);
		return boas.toByteArray();
	}

	/**
	 * Shrinks the longer side to maxSize and keeps the aspect ratio; images already within the
	 * limit keep their size. For example, 640x480 with maxSize 200 gives 200x150, and 480x640
	 * gives 150x200. A square image takes the else branch.
	 */
	public Bitmap scaleBitmap(Bitmap src, int maxSize)
	{
		int ow = src.getWidth(), oh = src.getHeight(), w, h;
		if (ow > oh)
		{
			if (maxSize < ow)
			{
				w = maxSize;
				h = (int) (oh * ((float) maxSize / ow));
			}
			else
			{
				w = ow;
				h = oh;
			}
		}
		else
		{
			if (maxSize < oh)
			{
				h = maxSize;
				w = (int) (ow * ((float) maxSize / oh));
			}
			else
			{
				w = ow;
				h = oh;
			}
		}
		// The last argument turns on filtering so the downscaled image is smoothed.
		return Bitmap.createScaledBitmap(src, w, h, true);
	}

	/**
	 * Sets the camera layout as the window content, overlays scan_activity1 at full size on top
	 * and keeps the screen on. It runs on every resume that passes the permission check, so views
	 * and listeners are rebuilt each time.
	 */
	private void setupScanLayout()
	{
		Window window = getWindow();
		window.setContentView(R.layout.camera);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.scan_activity1, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		window.addContentView(relativeLayout, layoutParams);
		initViews();
	}

	/**
	 * A dialog that cannot be cancelled; its only button finishes the activity. show is guarded
	 * because it can throw when the activity window is already gone.
	 */
	private void showCameraErrorDialog()
	{
		AlertDialog.Builder alertDialog;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		}
		else
		{
			alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		}
		alertDialog.setCancelable(false);
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setTitle(getString(R.string.content_description));
		alertDialog.setMessage(getString(R.string.retry));
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int arg1)
			{
				dialog.dismiss();
				finish();
				Logger.log("finish1");
			}
		});
		try
		{
			alertDialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A non-static inner dialog, so its button calls the activity's checkSelfPermission and
	 * requestPermissions and uses the activity's strings.
	 */
	class PermissionDialog extends Dialog
	{
		Context context;
		String titleText = "", contentText = "";
		Button permissionButton;
		TextView titleView, contentView;

		protected PermissionDialog(Context context)
		{
			super(context);
			this.context = context;
			initLayout();
			setCancelable(false);
		}

		void loadStrings()
		{
			titleText = getString(R.string.permission);
			contentText = getString(R.string.please_allow_permission) + " "
					+ getString(R.string.important_permission);
		}

		void initLayout()
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.permission_popup);
			titleView = findViewById(R.id.perm_popup_title);
			contentView = findViewById(R.id.perm_popup_content);

			permissionButton = findViewById(R.id.btn_hiddentag_perm_check);
			permissionButton.setOnClickListener(new View.OnClickListener()
			{
				@TargetApi(Build.VERSION_CODES.M)
				@Override
				public void onClick(View view)
				{
					// If any of the three permissions is missing, all three are requested under
					// permissionRequestCode. The dialog closes either way.
					if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
							|| checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							|| checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
					{
						// The answer is handled by onRequestPermissionsResult.
						requestPermissions(new String[] { Manifest.permission.CAMERA,
								Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE },
								permissionRequestCode);
					}
					dismiss();
				}
			});
			// The strings are loaded before they are set, because the fields start out empty.
			loadStrings();
			titleView.setText(titleText);
			contentView.setText(contentText);
		}
	}

	/**
	 * Shown by checkPermissions when the system says a permission rationale should be displayed.
	 */
	private void showPermissionDialog()
	{
		PermissionDialog dialog = new PermissionDialog(context);
		dialog.show();
	}

	/**
	 * Queues the next tip after 100 * 30 = 3000 ms.
	 */
	private void scheduleTipChange()
	{
		messageHandler.sendEmptyMessageDelayed(msgTipChange, defaultDelayMs * 30);
	}

	/**
	 * Queues one autofocus request after 1800 ms on the focus handler.
	 */
	private void scheduleAutoFocus()
	{
		autoFocusHandler.sendEmptyMessageDelayed(msgAutoFocus, autoFocusDelayMs);
	}

	/**
	 * Removes fused updates and drops the client, so requestLocationSettings builds a new client
	 * next time.
	 */
	private void stopLocationUpdates()
	{
		if (fusedLocationClient != null)
		{
			fusedLocationClient.removeLocationUpdates(locationCallback);
		}
		fusedLocationClient = null;
	}

	/**
	 * Handles both the agreement popup and the MODE_ELECTRIC popup. Agreeing stores the string
	 * "true", which every decoding path checks, and then starts the location flow that matches
	 * playServicesAvailable. Cancel exits the process.
	 */
	private View.OnClickListener agreementListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
			case R.id.btn_agree:
				// The flag is stored before the location flow starts, so any fix that arrives
				// afterwards passes the agreement check and can start decoding.
				PreferenceUtils.putStringPref(context, "gps_service_agreement", "true");
				if (agreementDialog != null)
				{
					if (agreementDialog.isShowing())
					{
						agreementDialog.dismiss();
					}
					agreementDialog = null;
				}
				if (playServicesAvailable)
				{
					requestLocationSettings();
				}
				else
				{
					messageHandler.sendEmptyMessage(msgLocationCheck);
				}
				break;
			// Cancel finishes the activity and then ends the process.
			case R.id.btn_cancel:
				finish();
				Logger.log("finish7");
				System.exit(0);
				break;
			case R.id.btn_close_popup:
				if (gpsDialog != null && gpsDialog.isShowing())
				{
					gpsDialog.dismiss();
				}
				finish();
				Logger.log("finish8");
				break;
			// The settings button opens system location settings and closes the popup. When the
			// user comes back, onResume resets locationRequested and checkPermissions starts the
			// location check again.
			case R.id.btn_setting:
				Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(myIntent);
				if (gpsDialog != null && gpsDialog.isShowing())
				{
					gpsDialog.dismiss();
				}
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Listener for the MODE_GPS_FIND popup. Its settings button also cancels the queued retry
	 * poll, leaving the restart to the next onResume.
	 */
	private View.OnClickListener gpsPopupListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
			case R.id.btn_setting:
				Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(myIntent);
				if (gpsDialog != null && gpsDialog.isShowing())
				{
					gpsDialog.dismiss();
				}
				messageHandler.removeMessages(msgLocationCheck);
				break;
			case R.id.btn_close_popup:
				if (gpsDialog != null && gpsDialog.isShowing())
				{
					gpsDialog.dismiss();
				}
				finish();
				Logger.log("finish9");
				break;
			}
		}

	};

	/**
	 * The current mode's button is selected and disabled so it cannot be tapped again, and the
	 * other button is enabled. The animation is restarted to match the mode.
	 */
	private void updateModeButtons()
	{
		if (scanMode == modeNormal)
		{
			startScanAnimation();
			btnNormal.setSelected(true);
			btnNormal.setEnabled(false);
			btnWide.setSelected(false);
			btnWide.setEnabled(true);
		}
		else if (scanMode == modeWide)
		{
			startScanAnimation();
			btnWide.setSelected(true);
			btnWide.setEnabled(false);
			btnNormal.setSelected(false);
			btnNormal.setEnabled(true);
		}
	}

	/**
	 * Routes the mode, info, history and exit buttons. The info popup receives the current
	 * coordinates, which are 0 when there is no fix yet.
	 */
	private View.OnClickListener mainClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (view.getId() == R.id.btn_normal)
			{
				scanMode = modeNormal;
				updateModeButtons();
			}
			else if (view.getId() == R.id.btn_wide)
			{
				scanMode = modeWide;
				updateModeButtons();
			}
			else if (view.getId() == R.id.qr_btn)
			{
				Intent intent = new Intent(ScanActivity.this, infoPopup.class);
				intent.putExtra("gps_lat", latitude);
				intent.putExtra("gps_lon", longitude);
				Logger.log("SHOW_POPUP  gps_lat : " + latitude);
				Logger.log("SHOW_POPUP  gps_lon : " + longitude);
				ScanActivity.this.startActivity(intent);
			}
			else if (view.getId() == R.id.history_btn)
			{
				openHistory();
			}
			else if (view.getId() == R.id.back_btn)
			{
				AlertDialog.Builder alertDialog;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						alertDialog = new AlertDialog.Builder(context,
								android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
					}
					else
					{
						alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
					}
				}
				else
				{
					alertDialog = new AlertDialog.Builder(context);
				}
				alertDialog.setCancelable(false);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialog.setMessage(R.string.scan_activity_exit);
				alertDialog.setPositiveButton(R.string.scan_activity_end, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int arg1)
					{
						finish();
						Logger.log("finish10");
						System.exit(0);
						// The exit dialog's buttons reach it through the exitDialog field, which
						// is set right after create.
						exitDialog.dismiss();
						exitDialog = null;
					}
				});
				alertDialog.setNegativeButton(R.string.scan_activity_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int arg1)
					{
						exitDialog.dismiss();
						exitDialog = null;
					}
				});
				exitDialog = alertDialog.create();
				exitDialog.setTitle(R.string.scan_activity_end);
				exitDialog.show();
			}
		}
	};
	/**
	 * Flash, ring and vibrate toggles. Ring and vibrate are saved at once so restoreToggleStates
	 * can restore them on the next resume.
	 */
	private View.OnClickListener toggleClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
			case R.id.btn_flash:
				btnFlash.setSelected(!btnFlash.isSelected());
				if (cameraView.camera != null)
				{
					// lock is called before the parameters are read and written, and unlock runs
					// in finally even when setParameters throws.
					cameraView.camera.lock();
					Camera.Parameters p = cameraView.camera.getParameters();
					try
					{
						if (btnFlash.isSelected())
						{
							p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						}
						else
						{
							p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						}
						cameraView.camera.setParameters(p);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						try
						{
							cameraView.camera.unlock();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				break;
			case R.id.btn_ring:
				btnRing.setSelected(!btnRing.isSelected());
				if (btnRing.isSelected())
				{
					ringEnabled = true;
				}
				else
				{
					ringEnabled = false;
				}
				PreferenceUtils.putBooleanPref(context, "set_ring", ringEnabled);
				break;
			case R.id.btn_vib:
				btnVib.setSelected(!btnVib.isSelected());
				if (btnVib.isSelected())
				{
					vibrateEnabled = true;
				}
				else
				{
					vibrateEnabled = false;
				}
				PreferenceUtils.putBooleanPref(context, "set_vib", vibrateEnabled);
				break;
			}
		}
	};

	/**
	 * Returning true consumes the key, so the default back handling does not run for it. Autofocus
	 * and location polling stop while the exit dialog is open, and cancel starts again those that
	 * were waiting.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// These values are read before the messages are removed, so cancel restarts only the
			// loops that were actually running.
			final boolean focusWaiting = autoFocusHandler.hasMessages(msgAutoFocus);
			final boolean locationWaiting = messageHandler.hasMessages(msgLocationCheck);
			autoFocusHandler.removeMessages(msgAutoFocus);
			messageHandler.removeMessages(msgLocationCheck);
			AlertDialog.Builder alertDialog;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					alertDialog = new AlertDialog.Builder(context,
							android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
				}
				else
				{
					alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				}
			}
			else
			{
				alertDialog = new AlertDialog.Builder(context);
			}
			alertDialog.setCancelable(false);
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setMessage(R.string.scan_activity_exit);
			alertDialog.setPositiveButton(R.string.scan_activity_end, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int arg1)
				{
					finish();
					Logger.log("finish4");
					System.exit(0);
					exitDialog.dismiss();
					exitDialog = null;
				}
			});
			alertDialog.setNegativeButton(R.string.scan_activity_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int arg1)
				{
					exitDialog.dismiss();
					exitDialog = null;
					if (focusWaiting)
					{
						scheduleAutoFocus();
					}
					// The extra hasMessages check avoids queuing a second poll if something else
					// queued one while the dialog was open.
					if (locationWaiting && !messageHandler.hasMessages(msgLocationCheck))
					{
						messageHandler.sendEmptyMessage(msgLocationCheck);
					}
				}
			});
			exitDialog = alertDialog.create();
			exitDialog.setTitle(R.string.scan_activity_end);
			exitDialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the same exit dialog as the back key in onKeyDown and pauses and resumes the same two
	 * loops.
	 */
	@Override
	public void onBackPressed()
	{
		final boolean focusWaiting = autoFocusHandler.hasMessages(msgAutoFocus);
		final boolean locationWaiting = messageHandler.hasMessages(msgLocationCheck);
		autoFocusHandler.removeMessages(msgAutoFocus);
		messageHandler.removeMessages(msgLocationCheck);
		AlertDialog.Builder alertDialog;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				alertDialog = new AlertDialog.Builder(context,
						android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
			}
			else
			{
				alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			}
		}
		else
		{
			alertDialog = new AlertDialog.Builder(context);
		}
		alertDialog.setCancelable(false);
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setMessage(R.string.scan_activity_exit);
		alertDialog.setPositiveButton(R.string.scan_activity_end, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int arg1)
			{
				finish();
				Logger.log("finish3");
				System.exit(0);
				exitDialog.dismiss();
				exitDialog = null;
			}
		});
		alertDialog.setNegativeButton(R.string.scan_activity_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int arg1)
			{
				exitDialog.dismiss();
				exitDialog = null;
				if (focusWaiting)
				{
					scheduleAutoFocus();
				}
				if (locationWaiting && !messageHandler.hasMessages(msgLocationCheck))
				{
					messageHandler.sendEmptyMessage(msgLocationCheck);
				}
			}
		});
		exitDialog = alertDialog.create();
		exitDialog.setTitle(R.string.scan_activity_end);
		exitDialog.show();
	}

	private LinearLayout historyButton;
	private LinearLayout qrButton;

	/**
	 * Shared by checkPermissions and PermissionDialog. onRequestPermissionsResult acts only on
	 * this code.
	 */
	public final int permissionRequestCode = 123456;
	/**
	 * Created once in initViews, with sound id 1 loaded for the scan chime.
	 */
	private SoundPlayer soundPlayer = null;

	/**
	 * Sets up only the handlers and the location callback; layout, permissions and location start
	 * from onResume. Both coordinates start at 0, which means no fix.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		latitude = 0;
		longitude = 0;
		context = this;

		// For each non-null location, it cancels msgGpsFailed, stores the coordinates, closes the
		// load popup and starts decoding if agreed, not already decoding and the camera is open.
		locationCallback = new LocationCallback()
		{
			@Override
			public void onLocationResult(LocationResult locationResult)
			{
				for (Location location : locationResult.getLocations())
				{
					if (location != null)
					{
						messageHandler.removeMessages(msgGpsFailed);
						latitude = location.getLatitude();
						longitude = location.getLongitude();
						Logger.log("location callback lat : " + location.getLatitude());
						Logger.log("location callback lon : " + location.getLongitude());
						if (gpsDialog != null && gpsDialog.isShowing())
						{
							gpsDialog.dismiss();
							gpsDialog = null;
						}
						if (PreferenceUtils.getStringPref(context, "gps_service_agreement").equals("true"))
						{
							if (!decodingInProgress && cameraView.camera != null)
							{
								startDecoding();
							}
						}
					}
				}

			}
		};
		// Bound to the main thread's looper, so messages posted from the decode thread and the
		// animation listeners are handled on the UI thread.
		messageHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				// The fade-in ended; arg1 selects tip state 1 for the fade-out stage.
				case msgTipShown:
					animateTipChange(msg.arg1);
					break;
				case msgTipChange:
					// Duplicate tip messages are removed so only one tip cycle runs.
					messageHandler.removeMessages(msgTipChange);
					showTipText();
					break;
				// The location poll used when Play services is unavailable. A latitude of 0 means
				// "no fix yet" throughout this class, so a real fix at exactly 0 counts as none.
				// With GPS off and no fix, it shows the MODE_ELECTRIC popup and stops polling. With
				// GPS off but a fix already held, or GPS on with a location, it marks the location
				// ready and starts decoding once the agreement is stored.
				case msgLocationCheck:
					// Marks the location flow as started, so checkPermissions does not queue the
					// poll again in this resume.
					locationRequested = true;
					if (locationHelper == null)
					{
						locationHelper = new LocationHelper(context);
					}
					// True when the helper has a current location or GPS is off. Otherwise the
					// helper is either still searching or idle.
					if (locationHelper.getCurrentLocation() != null || !locationHelper.isGpsEnabled())
					{
						if (!locationHelper.isGpsEnabled())
						{
							if (latitude == 0)
							{
								if (gpsDialog != null)
								{
									if (gpsDialog.isShowing())
									{
										gpsDialog.dismiss();
									}
									gpsDialog = null;
								}
								gpsDialog = new GpsStatusPopup(ScanActivity.this, agreementListener, GpsStatusPopup.MODE_ELECTRIC);
								if (!locationHelper.isGpsEnabled())
								{
									gpsDialog.show();
								}
							}
							else
							{
								locationReady = true;
								if (PreferenceUtils.getStringPref(context, "gps_service_agreement").equals("true"))
								{
									if (!decodingInProgress && cameraView.camera != null)
									{
										startDecoding();
									}
								}
							}
						}
						else
						{
							if (gpsDialog != null)
							{
								if (gpsDialog.isShowing())
								{
									gpsDialog.dismiss();
								}
								gpsDialog = null;
							}
							// When GPS is on, the fix is taken from getLocation and copied into
							// the shared coordinate fields that showResult and the report use.
							lastLocation = locationHelper.getLocation();
							latitude = lastLocation.getLatitude();
							longitude = lastLocation.getLongitude();
							locationReady = true;
							if (PreferenceUtils.getStringPref(context, "gps_service_agreement").equals("true"))
							{
								if (!decodingInProgress && cameraView.camera != null)
								{
									startDecoding();
								}
							}
						}
					}
					else
					{
						// While searching, the MODE_GPS_LOAD popup stays up and the check repeats
						// every 500 ms. For example, with the first searching poll at time T, a
						// poll at T + 15500 finds 15500 > 15000, shows gps_failed and queues no
						// further poll.
						if (locationHelper.isSearching())
						{
							long time = System.currentTimeMillis();
							if (gpsTimeCheck == 0)
							{
								gpsTimeCheck = time;
							}
							if (time - gpsTimeCheck > 15000)
							{
								if (gpsDialog != null && gpsDialog.isShowing())
								{
									gpsDialog.dismiss();
								}
								gpsDialog = null;
								AlertDialog.Builder alertDialog;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
								{
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
									{
										alertDialog = new AlertDialog.Builder(context,
												android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
									}
									else
									{
										alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
									}
								}
								else
								{
									alertDialog = new AlertDialog.Builder(context);
								}
								alertDialog.setCancelable(false);
								alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
								alertDialog.setPositiveButton(context.getString(R.string.ok),
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int arg1)
											{
												dialog.dismiss();
												finish();
												Logger.log("finish2");
											}
										});
								alertDialog.setMessage(context.getString(R.string.gps_failed));
								alertDialog.show();
							}
							else
							{
								// A new popup is created only when none is showing. A popup
								// already on screen, of any mode, is left in place.
								if (gpsDialog != null)
								{
									if (!gpsDialog.isShowing())
									{
										gpsDialog = new GpsStatusPopup(ScanActivity.this, GpsStatusPopup.MODE_GPS_LOAD);
										gpsDialog.show();
									}
								}
								else
								{
									gpsDialog = new GpsStatusPopup(ScanActivity.this, GpsStatusPopup.MODE_GPS_LOAD);
									gpsDialog.show();
								}
								messageHandler.sendEmptyMessageDelayed(msgLocationCheck, popupDelayMs);
							}

						}
						else
						{
							// Not searching: the MODE_GPS_FIND popup, whose settings button cancels
							// this poll, and a retry after gpsRetryDelayMs (2000 ms).
							if (gpsDialog != null)
							{
								if (!gpsDialog.isShowing())
								{
									gpsDialog = new GpsStatusPopup(ScanActivity.this, gpsPopupListener, GpsStatusPopup.MODE_GPS_FIND);
									gpsDialog.show();
								}
							}
							else
							{
								gpsDialog = new GpsStatusPopup(ScanActivity.this, gpsPopupListener, GpsStatusPopup.MODE_GPS_FIND);
								gpsDialog.show();
							}
							messageHandler.sendEmptyMessageDelayed(msgLocationCheck, gpsRetryDelayMs);
						}
					}
					break;
				// Armed for 15000 ms by requestLocationSettings and cancelled by any fix. It
				// replaces the load popup with a failure dialog whose OK finishes the activity.
				case msgGpsFailed:
					try
					{
						messageHandler.removeMessages(msgGpsFailed);
						if (gpsDialog != null)
						{
							if (gpsDialog.isShowing())
							{
								gpsDialog.dismiss();
							}
							gpsDialog = null;
						}
						AlertDialog.Builder alertDialog;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							alertDialog = new AlertDialog.Builder(context,
									android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
						}
						else
						{
							alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
						}
						alertDialog.setCancelable(false);
						alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
						alertDialog.setPositiveButton(context.getString(R.string.ok),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int arg1)
									{
										dialog.dismiss();
										finish();
									}
								});
						alertDialog.setMessage(context.getString(R.string.gps_failed));
						alertDialog.show();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				// Stops the focus loop and the no-result timer. Clearing the preview callback
				// keeps previewData as the decoded frame for captureFrameJpeg; any failure shows
				// the camera error dialog.
				case msgScanResult:
					autoFocusHandler.removeMessages(msgAutoFocus);
					messageHandler.removeMessages(msgGpsTimeout);
					try
					{
						cameraView.camera.setPreviewCallback(null);
						String result = (String) msg.obj;
						showResult(result);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						showCameraErrorDialog();
					}
					break;
				// Armed by startDecodeThread 15000 ms after the first accepted frame. If no result
				// has cancelled it by then, the info popup opens with the current coordinates.
				case msgGpsTimeout:
					messageHandler.removeMessages(msgGpsTimeout);
					try
					{
						Intent intent = new Intent(ScanActivity.this, infoPopup.class);
						intent.putExtra("gps_lat", latitude);
						intent.putExtra("gps_lon", longitude);
						Logger.log("SHOW_POPUP  gps_lat : " + latitude);
						Logger.log("SHOW_POPUP  gps_lon : " + longitude);
						ScanActivity.this.overridePendingTransition(0, 0);
						ScanActivity.this.startActivity(intent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					break;
				// Recomputes the crop region. This is the last case, so it needs no break.
				case 14:
					computeCropRegion();
				}
			}
		};
		// Drives the repeating autofocus loop. Each request's callback, onAutoFocus, queues the
		// next msgAutoFocus.
		autoFocusHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case msgAutoFocus:
					// Any other pending copy is removed so at most one request waits at a time.
					autoFocusHandler.removeMessages(msgAutoFocus);
					try
					{
						if (cameraView != null && cameraView.camera != null)
						{
							cameraView.camera.autoFocus(ScanActivity.this);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				}
			}
		};
		// Assigned last; until then the flag keeps its false default.
		playServicesAvailable = DeviceHelper.getInstance(context).isGooglePlayAvailable();
	}

	/**
	 * Runs on the main thread after a decode. It marks first run done, gives the enabled feedback,
	 * builds the thumbnail, publishes it through the static ResultState fields, starts the result
	 * screen and finishes. The finally block resets resultType and jpegBytes whether or not the
	 * handoff succeeded.
	 */
	private void showResult(String result)
	{
		ringFirstRun = true;
		PreferenceUtils.putBooleanPref(context, "first_vib", ringFirstRun);
		vibFirstRun = true;
		PreferenceUtils.putBooleanPref(context, "first_vib", vibFirstRun);
		if (vibrateEnabled)
		{
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 500 ms.
			vibrator.vibrate(500);
		}
		if (ringEnabled)
		{
			soundPlayer.playSound(1);
		}
		captureFrameJpeg();
		try
		{
			ResultState.scannedText = result;
			ResultState.scanType = resultType;
			ResultState.scanData = jpegBytes;
			Intent intent = new Intent(ScanActivity.this, ResultWebChromActivity.class);
			// The fused path sends the field coordinates. The poll path prefers the helper's
			// latitude and longitude, and falls back to the fields when the helper has no
			// location.
			if (playServicesAvailable)
			{
				intent.putExtra("LAT", latitude);
				intent.putExtra("LON", longitude);
				Logger.log("gps_lat : " + latitude);
				Logger.log("gps_long : " + longitude);
			}
			else if (locationHelper.getLocation() == null)
			{
				intent.putExtra("LAT", latitude);
				intent.putExtra("LON", longitude);
				Logger.log("gps_lat : " + latitude);
				Logger.log("gps_long : " + longitude);
			}
			else
			{
				intent.putExtra("LAT", locationHelper.getLatitude());
				intent.putExtra("LON", locationHelper.getLongitude());
				Logger.log("gps_lat : " + locationHelper.getLatitude());
				Logger.log("gps_long : " + locationHelper.getLongitude());
			}
			startActivity(intent);
			overridePendingTransition(0, 0);
			// Finishing here drops this scanner from the back stack, and onPause then releases the
			// camera preview.
			finish();
			Logger.log("finish6");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			resultType = 0;
			jpegBytes = null;
			System.gc();
		}
	}

	/**
	 * Set by the polling path once a location is in hand. computeCropRegion uses it to start
	 * decoding on that path.
	 */
	private boolean locationReady;
	/**
	 * Gate for preview frames: it is cleared when a frame is taken and set again only when that
	 * decode finds nothing, so each decode finishes before the next frame is read.
	 */
	private boolean frameReady = true;
	/**
	 * Index into tipTextIds, advanced at the end of each fade-out.
	 */
	private int tipIndex;

	/**
	 * Registers previewCallback for every preview frame. It does nothing without a camera, and
	 * registration failures are only logged.
	 */
	private void setPreviewCallbackIfReady()
	{
		if (cameraView != null && cameraView.camera != null)
		{
			try
			{
				cameraView.camera.setPreviewCallback(previewCallback);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reset on each resume so the location flow can start once per resume.
	 */
	private boolean locationRequested;
	private AgreementPopup agreementDialog;
	private GpsStatusPopup gpsDialog;
	private LocationHelper locationHelper;

	/**
	 * Converts dp to pixels with the display density. For example, 8 dp at density 2.0 gives 16
	 * px.
	 */
	public int dpToPx(int dp)
	{
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

	/**
	 * Starts scanning: it opens the frame gate, attaches the preview callback, makes one immediate
	 * focus request and queues the loop, then restarts the animation and tips. decodingInProgress
	 * is set first so that concurrent location callbacks do not repeat this.
	 */
	private void startDecoding()
	{
		Logger.log("decodestart");
		decodingInProgress = true;
		frameReady = true;
		if (cameraView.camera != null)
		{
			setPreviewCallbackIfReady();
			try
			{
				cameraView.camera.autoFocus(ScanActivity.this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			scheduleAutoFocus();
			restartScanning();
		}
	}

	/**
	 * Accepts a frame only while frameReady is true. It stores a reference to the buffer and
	 * starts a decode thread, and frames that arrive during a decode are dropped.
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
	{
		@Override
		public void onPreviewFrame(byte[] data, Camera camera)
		{
			if (frameReady)
			{
				frameReady = false;
				previewData = data;
				startDecodeThread();
			}
		}
	};

	/**
	 * Runs decodeFrame off the main thread with the current scanMode. Results go back through
	 * messageHandler as msgScanResult.
	 */
	private void startDecodeThread()
	{
		if (scanActive)
		{
			scanActive = false;
			// 500 * 30 gives the 15000 ms window before the info popup appears.
			messageHandler.sendEmptyMessageDelayed(msgGpsTimeout, popupDelayMs * 30);
		}
		decodeThread = new Thread(new Runnable()
		{
			public void run()
			{
				String result = decodeFrame(scanMode);
				if (result != null)
				{
					// drop the zero padding of the fixed-size decode buffer
					result = result.trim();
					Message message = new Message();
					message.what = msgScanResult;
					message.obj = result;
					messageHandler.sendMessage(message);
				}
				else
				{
					// Re-opening the gate lets the next preview frame in. After a success it stays
					// closed, so no further frames are decoded.
					frameReady = true;
				}
			}
		});
		decodeThread.start();
	}

	/**
	 * Stops the LocationHelper used by the polling path. The fused client is stopped separately in
	 * stopLocationUpdates.
	 */
	protected void stopLocationTracking()
	{
		if (locationHelper != null)
		{
			locationHelper.stop();
		}
	}

	/**
	 * Maps the on-screen scan box onto preview-frame coordinates. Width and height come from the
	 * two DeviceConfig fields that saveTestLayoutSize fills from the test layout's width and
	 * height. The axes are crossed: the box's screen y scales against the layout height into
	 * preview x, and its screen x scales against the layout width into preview y. For example,
	 * with screenY 600, layout height 1920 and previewWidth 1280, cropX = 600 / 1920 * 1280 = 400.
	 */
	public void computeCropRegion()
	{
		int width = DeviceConfig.layoutWidth;
		int height = DeviceConfig.layoutHeight;
		int scanBoxWidth = scanImage.getMeasuredWidth(), scanBoxHeight = scanImage.getMeasuredHeight();
		int[] location = new int[2];
		scanImage.getLocationOnScreen(location);
		int screenX = location[0];
		int screenY = location[1];
		try
		{
			Camera.Parameters cameraParameters = cameraView.camera.getParameters();
			Camera.Size size = cameraParameters.getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			finish();
			Logger.log("finish5");
		}
		// With screen width 1080, previewHeight 720 and screenX 140, cropY = 140 / 1080 * 720 =
		// 93. A box of 800x800 with layout height 1920 and previewWidth 1280 gives cropWidth = 533
		// and cropHeight = 533.
		cropX = (int) ((screenY / (float) height) * previewWidth);
		cropY = (int) ((screenX / (float) width) * previewHeight);
		cropWidth = (int) ((scanBoxHeight / (float) height) * previewWidth);
		cropHeight = (int) ((scanBoxWidth / (float) width) * previewHeight);
		// Each side grows by 4 minus its remainder mod 4, so 533 becomes 536, 301 becomes 304 and
		// 300 becomes 304.
		cropWidth += 4 - (cropWidth % 4);
		cropHeight += 4 - (cropHeight % 4);
		cropX = (int) ((screenY / (float) height) * previewWidth);
		cropY = (int) ((screenX / (float) width) * previewHeight);
		if (cropX < 0)
			cropX = 0;
		if (cropY < 0)
			cropY = 0;
		// The rectangle is made square by growing the shorter side and moving its start back by
		// half the difference. For example, width 540 and height 500 give height 540 and cropY
		// reduced by 20.
		if (cropWidth != cropHeight)
		{
			if (cropWidth > cropHeight)
			{
				int diff = cropWidth - cropHeight;
				cropHeight = cropWidth;
				cropY -= (int) (diff / 2.0f);
			}
			else
			{
				int diff = cropHeight - cropWidth;
				cropWidth = cropHeight;
				cropX -= (int) (diff / 2.0f);
			}
		}
		// Only the polling path starts decoding here; the fused path starts it from its location
		// callbacks.
		if (PreferenceUtils.getStringPref(context, "gps_service_agreement").equals("true"))
		{
			if (locationReady && !decodingInProgress)
			{
				if (!playServicesAvailable)
				{
					startDecoding();
				}
			}
		}
	}

	/**
	 * Reads the fused client's cached location when fine or coarse permission is granted. A null
	 * result changes nothing, leaving the periodic updates to supply the fix.
	 */
	private void fetchLastLocation()
	{
		Logger.log("getFusedLastLocation");
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED)
		{
			return;
		} else {
			fusedLocationClient.getLastLocation().addOnSuccessListener(this,
					new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location location) {
							Logger.log("onSuccess location");
							if (location != null)
							{
								messageHandler.removeMessages(msgGpsFailed);
								latitude = location.getLatitude();
								longitude = location.getLongitude();
								Logger.log("onSuccess lat : " + location.getLatitude());
								Logger.log("onSuccess lon : " + location.getLongitude());
								if (gpsDialog != null && gpsDialog.isShowing()) {
									gpsDialog.dismiss();
									gpsDialog = null;
								}
								if (PreferenceUtils.getStringPref(context, "gps_service_agreement").equals("true")) {
									if (!decodingInProgress && cameraView.camera != null) {
										startDecoding();
									}
								}
							}
						}
					});
		}
	}

	private byte[] previewData = null;

	/**
	 * Runs on the decode thread. It copies the first previewWidth * previewHeight bytes of the
	 * frame and passes them with the crop box and mode to b. A return of 1 calls a and sets type
	 * 2, 3 calls c and sets type 3, and any other value gives null. A null frame buffer also gives
	 * null.
	 */
	private String decodeFrame(int scanMode)
	{
		int width = previewWidth;
		int height = previewHeight;
		// The array size depends on previewWidth and previewHeight, so it is empty until
		// computeCropRegion has run.
		byte[] data = new byte[width * height];
		try
		{
			System.arraycopy(previewData, 0, data, 0, width * height);
		}
		catch (NullPointerException e1)
		{
			return null;
		}
		DetNDK detLib = new DetNDK();
		int retVal;
		try
		{
			retVal = detLib.b(context, data, previewWidth, previewHeight, cropX, cropY, cropWidth, cropHeight,
					scanMode);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		// The fixed 128-byte buffer is zero-filled, so the string built from it ends in NUL
		// characters that the caller trims.
		byte[] codeContent = new byte[128];
		String[] codeParts = new String[3];
		codeParts[0] = codeParts[1] = codeParts[2] = "";
		Arrays.fill(codeContent, (byte) 0);

		if (retVal == 1 || retVal == 3)
		{
			try
			{
				if (retVal == 1)
				{
					retVal = detLib.a(context, codeContent, scanMode, codeParts);
					if (retVal > 0)
					{
						resultType = 2;
					}
				}
				else if (retVal == 3)
				{
					retVal = detLib.c(context, codeContent, scanMode, codeParts);
					if (retVal > 0)
					{
						resultType = 3;
					}
				}
			}
			catch (Exception e)
			{
				// On an exception the buffer is dropped and retVal is set to 0, so the success
				// branch below never reads the null buffer.
				resultType = 0;
				e.printStackTrace();
				codeContent = null;
				retVal = 0;
			}

			if (retVal > 0)
			{
				String rtnStr = null;
				try
				{
					rtnStr = new String(codeContent, "UTF-8");
					resultFirst = codeParts[0];
					resultSecond = codeParts[1];
					resultThird = codeParts[2];

					// For example, "abc/mdef" gives "abc". A part without "/m", including an empty
					// part, is kept whole.
					resultFirstKey = resultFirst.split("/m")[0];
					resultSecondKey = resultSecond.split("/m")[0];

					PreferenceUtils.putStringPref(context, "h_u", resultFirstKey);
					PreferenceUtils.putStringPref(context, "h_u2", resultSecondKey);

					// For type 3, everything after the first comma is kept when a comma
					// exists. For example, "x,y,z" gives "y,z".
					if (resultType == 3)
					{
						String[] spArr = rtnStr.split(",", 2);
						if (spArr.length >= 2)
						{
							rtnStr = spArr[1];
						}
					}
					// Wide mode maps type 2 to 6 and type 3 to 7 after the comma handling above.
					if ((scanMode == modeWide) && resultType == 2)
					{
						resultType = 6;
					}
					else if ((scanMode == modeWide) && resultType == 3)
					{
						resultType = 7;
					}
					return rtnStr;
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					return rtnStr;
				}
			}
			// The follow-up call returned 0 or less, so the type is reset and the method returns
			// null.
			resultType = 0;
		}
		return null;
	}

	/**
	 * Maps each character through CharTable: the first equal entry in sourceChars adds the
	 * matching targetChars entry. Setting j to the length ends the inner search, and characters
	 * not in the table are dropped, so empty input gives "".
	 */
	private String encodeCoordinate(String text)
	{
		String result = "";
		for (int i = 0; i < text.length(); i++)
		{
			String buff = text.substring(i, i + 1);
			for (int j = 0; j < CharTable.sourceChars.length; j++)
			{
				if (buff.equals(CharTable.sourceChars[j]))
				{
					result += CharTable.targetChars[j];
					j = CharTable.sourceChars.length;
				}
			}
		}
		return result;
	}

	/**
	 * Entry point on every resume. With all permissions granted, and no rationale to show, it sets
	 * up the layout, shows the agreement popup if not yet agreed and starts one location path.
	 * Missing permissions are requested, and below API 23 the setup runs directly.
	 */
	private void checkPermissions()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			{
				if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
						|| shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)
						|| shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
				{
					showPermissionDialog();
				}
				else
				{
					if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
							&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
					{
						setupScanLayout();
						if (PreferenceUtils.getStringPref(context, "gps_service_agreement").equals("true"))
						{
						}
						else
						{
							if (agreementDialog == null)
							{
								agreementDialog = new AgreementPopup(ScanActivity.this, agreementListener);
								agreementDialog.show();
							}
							else if (!agreementDialog.isShowing())
							{
								agreementDialog.show();
							}
						}
						// Location starts even while the agreement popup is open. Decoding still
						// waits until the stored flag reads "true".
						if (playServicesAvailable && !locationRequested)
						{
							requestLocationSettings();
							Logger.log("setGoogldLocationSetting checkPermission");
						}
						else
						{
							if (!locationRequested)
							{
								Logger.log("LOCATION_INFO_CHECK start");
								messageHandler.sendEmptyMessage(msgLocationCheck);
							}
						}
					}
					else
					{
						AlertDialog.Builder builder;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							builder = new AlertDialog.Builder(context,
									android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
						}
						else
						{
							builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
						}
						builder.setTitle(" "+getString(R.string.please_allow_permission));
						builder.setMessage(
								getString(R.string.txt_permission) + " " + getString(R.string.important_permission));
						builder.setCancelable(false);
						// OK opens this app's details page in system settings and finishes the
						// activity. Cancel finishes the activity only.
						builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.parse("package:" + context.getPackageName());
								intent.setData(uri);
								context.startActivity(intent);
								finish();
								Logger.log("finish11");
							}
						});
						builder.setNegativeButton(getString(R.string.scan_activity_cancel),
								new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								finish();
								Logger.log("finish12");
							}
						});
						builder.show();
					}
				}
			}
			else
			{
				// The answer arrives in onRequestPermissionsResult with the results in this same
				// order.
				requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.READ_PHONE_STATE }, permissionRequestCode);
			}
		}
		else
		{
			setupScanLayout();
			if (PreferenceUtils.getStringPref(context, "gps_service_agreement").equals("true"))
			{
			}
			else
			{
				if (agreementDialog == null)
				{
					agreementDialog = new AgreementPopup(ScanActivity.this, agreementListener);
					agreementDialog.show();
				}
				else if (!agreementDialog.isShowing())
				{
					agreementDialog.show();
				}
			}
			if (playServicesAvailable && !locationRequested)
			{
				requestLocationSettings();
				Logger.log("setGoogldLocationSetting checkPermission2");
			}
			else
			{
				Logger.log("checkpermission else locationstart : " + locationRequested);
				if (!locationRequested)
				{
					messageHandler.sendEmptyMessage(msgLocationCheck);
				}
			}
		}
	}

	/**
	 * Rotates the bitmap by the orientation of the first back-facing camera, using 0 when there is
	 * none. Running out of memory returns null.
	 */
	private Bitmap rotateBitmap(Bitmap original)
	{
		try
		{
			Matrix matrix = new Matrix();
			int rotation = 0;

			// orientation of the first back-facing camera
			int cameraId = -1;
			int numberOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++)
			{
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					cameraId = i;
					break;
				}
			}
			if (cameraId >= 0)
			{
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, info);
				rotation = info.orientation;
			}

			matrix.setRotate(rotation, original.getWidth(), original.getHeight());
			return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Restarts the scan animation for the current mode and queues the first tip in 3000 ms.
	 */
	private void restartScanning()
	{
		startScanAnimation();
		scheduleTipChange();
	}

	/**
	 * Cuts the crop rectangle out of the frame and rotates it. If the cut throws, for example
	 * because the rectangle does not fit inside the bitmap, the result is null.
	 */
	private Bitmap cropBitmap(Bitmap original)
	{
		Bitmap rotated = null;
		try
		{
			rotated = Bitmap.createBitmap(original, this.cropX, this.cropY, this.cropWidth, this.cropHeight);
			rotated = rotateBitmap(rotated);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return rotated;
	}

	/**
	 * Starts one tip cycle: the tip fades in with look 0, and when the fade-in ends, msgTipShown
	 * with arg1 1 leads to animateTipChange. Because the caller is the main-thread handler,
	 * runOnUiThread runs its block at once.
	 */
	private void showTipText()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				tipTextView.setBackgroundResource(tipBackgrounds[0]);
				tipTextView.setPadding(dpToPx(8), dpToPx(5), dpToPx(8), dpToPx(5));
				tipTextView.setTextColor(tipColors[0]);
				tipTextView.setText(getString(tipTextIds[tipIndex]));
				tipTextView.setVisibility(View.VISIBLE);
			}
		});
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				Message message = new Message();
				message.what = msgTipShown;
				message.arg1 = 1;
				messageHandler.sendMessage(message);
			}
		});
		tipTextView.startAnimation(animation);
	}

	/**
	 * Only state 1 does anything: it sets the alternate look, waits 2000 ms and fades out. At the
	 * end of the fade-out the tip is hidden, the index advances and the next tip is queued. For
	 * example, index 2 becomes 3, which reaches the array length and wraps to 0; any other state
	 * ends the cycle.
	 */
	void animateTipChange(final int state)
	{
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				tipTextView.setVisibility(View.INVISIBLE);
				tipIndex++;
				if (tipIndex >= tipTextIds.length)
				{
					tipIndex = 0;
				}
				messageHandler.sendEmptyMessageDelayed(msgTipChange, defaultDelayMs * 30);
			}
		});
		switch (state)
		{
		case 1:
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					tipTextView.setBackgroundResource(tipBackgrounds[state]);
					tipTextView.setPadding(dpToPx(8), dpToPx(5), dpToPx(8), dpToPx(5));
					tipTextView.setTextColor(tipColors[state]);
				}
			});
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					tipTextView.startAnimation(animation);
				}
			}, 2000);
			break;
		}
	}

	/**
	 * Stops the running frame animation and starts the drawable that matches the mode. A mode
	 * other than the two known ones leaves the animation stopped.
	 */
	private void startScanAnimation()
	{
		if (scanAnimation.isRunning())
		{
			scanAnimation.stop();
		}
		if (scanMode == modeNormal)
		{
			scanImage.setBackgroundResource(R.drawable.scan_normal_ani);
			scanAnimation = (AnimationDrawable) scanImage.getBackground();
			scanAnimation.start();
		}
		else if (scanMode == modeWide)
		{
			scanImage.setBackgroundResource(R.drawable.scan_wide_ani);
			scanAnimation = (AnimationDrawable) scanImage.getBackground();
			scanAnimation.start();
		}
	}

	/**
	 * Cancels focus, removes the frame callback and stops the preview before opening history. The
	 * next onResume sets up scanning again.
	 */
	private void openHistory()
	{
		if (cameraView.previewing)
		{
			autoFocusHandler.removeMessages(msgAutoFocus);
			cameraView.camera.cancelAutoFocus();
			cameraView.camera.setPreviewCallback(null);
			cameraView.camera.stopPreview();
		}
		Intent intent = new Intent(this, HistoryActivity.class);
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	/**
	 * Builds the report query from the encoded coordinates, the device id, the language and fixed
	 * fields, and removes newlines. It encodes the query with CharTable.encode, falling back to
	 * the plain query if that throws, and opens the report URL from resources.
	 */
	public void openReportPage()
	{
		String reportParams;
		String result = "";
		String uniq = DeviceHelper.getInstance(context).getPhoneStateId();
		result = encodeCoordinate(Double.toString(latitude)) + ","
				+ encodeCoordinate(Double.toString(longitude));
		// The joined string is just "," only when both coordinate encodings are empty; the literal
		// replaces it in that case.
		if (result.equals(","))
		{
			result = "9@9,9@9";
		}
		reportParams = "type=0&g=" + result + "&uniq=" + uniq + "&app_gubun=8&lang=" + getString(R.string.lang)
				+ "&server_gubun=2&reg_gubun=1";
		Logger.log("reportParams : " + reportParams);
		reportParams = reportParams.replaceAll("\\n", "");
		try
		{
			reportParams = CharTable.encode(context, reportParams);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		String url = getString(R.string.hiddentag_check_url);
		Intent checkIntent = new Intent(context, AdvertisePageActivity.class);
		checkIntent.putExtra("url", url);
		checkIntent.putExtra("param", reportParams);
		checkIntent.putExtra("check_landing", "check_landing");
		startActivity(checkIntent);
	}

	/**
	 * Handles only the location-settings resolution result; every other request goes to the
	 * superclass unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			Logger.log("requestCode : " + requestCode);
			Logger.log("resultCode : " + resultCode);
			// RESULT_CANCELED means the location settings dialog was declined.
			if (requestCode == requestCodeResolve && resultCode == RESULT_CANCELED)
			{
				finish();
				Logger.log("finish14");
				System.exit(0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stops location, the focus loop and all pending location and timeout messages, then dismisses
	 * both popups and releases the preview. Clearing scanActive keeps a late frame from arming
	 * msgGpsTimeout after the pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		stopLocationTracking();
		autoFocusHandler.removeMessages(msgAutoFocus);
		scanActive = false;
		messageHandler.removeMessages(msgGpsTimeout);
		messageHandler.removeMessages(msgLocationCheck);
		messageHandler.removeMessages(msgGpsFailed);
		if (gpsDialog != null)
		{
			if (gpsDialog.isShowing())
			{
				gpsDialog.dismiss();
			}
			gpsDialog = null;
		}
		if (agreementDialog != null)
		{
			if (agreementDialog.isShowing())
			{
				agreementDialog.dismiss();
			}
			agreementDialog = null;
		}
		if (cameraView != null && cameraView.camera != null)
		{
			if (cameraView.previewing)
			{
				cameraView.camera.setPreviewCallback(null);
				cameraView.surfaceDestroyed(cameraView.getHolder());
			}
		}
		stopLocationUpdates();
	}

	/**
	 * The per-resume flags are reset before checkPermissions, so location, decoding and the 15000
	 * ms timer can each start again once.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		decodingInProgress = false;
		locationRequested = false;
		scanActive = true;
		checkPermissions();
	}

	/**
	 * Acts only on permissionRequestCode and reads the three results in request order. Any denial
	 * finishes the activity. On the fused path a grant only shows a toast; on the polling path it
	 * also creates the helper, builds the layout and shows the agreement popup if needed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == permissionRequestCode)
		{
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED
						&& grantResults[2] == PackageManager.PERMISSION_GRANTED)
				{
					if (playServicesAvailable)
					{
						Logger.log("onRequestPermissionsResult");
						Toast.makeText(this, R.string.agree, Toast.LENGTH_SHORT).show();
					}
					else
					{
						if (locationHelper == null)
						{
							locationHelper = new LocationHelper(context);
						}
						setupScanLayout();
						Toast.makeText(this, R.string.agree, Toast.LENGTH_SHORT).show();
						if (PreferenceUtils.getStringPref(context, "gps_service_agreement").equals("true"))
						{
						}
						else
						{
							if (agreementDialog == null)
							{
								agreementDialog = new AgreementPopup(this, agreementListener);
								agreementDialog.show();
							}
							else if (!agreementDialog.isShowing())
							{
								agreementDialog.show();
							}
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.denied, Toast.LENGTH_SHORT).show();
					finish();
					Logger.log("finish13");
				}
			}
		}
	}

	/**
	 * Copies the test layout's size into the static DeviceConfig fields that computeCropRegion
	 * divides by. Before layout both are 0, which makes those divisions produce non-finite floats.
	 */
	public void saveTestLayoutSize()
	{
		RelativeLayout relativeLayout = findViewById(R.id.test);
		DeviceConfig.layoutHeight = relativeLayout.getHeight();
		DeviceConfig.layoutWidth = relativeLayout.getWidth();
	}

	/**
	 * Shared by all three exit dialogs; their buttons dismiss and clear it through this field.
	 */
	private Dialog exitDialog;
}
