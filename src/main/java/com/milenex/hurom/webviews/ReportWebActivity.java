/*
 * Hosts a WebView page and supplies it with a photo from the camera app; subclasses decide what
 * back means. onCreate wires the views, enables JavaScript, binds a bridge object as "Mobile" and
 * installs the page client. A capture runs through requestPermissionsAndCapture to launchCamera,
 * which picks a free file name, keeps the path in a field and in preferences, and starts the
 * capture intent. onActivityResult then runs PhotoEncodeTask, which rotates the saved image by its
 * EXIF tag, compresses it, Base64-encodes it and passes it to the page's LoadItemImage function.
 */
package com.milenex.hurom.webviews;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Surface;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.util.Logger;
import app.util.PreferenceUtils;

import com.milenex.hurom.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class ReportWebActivity extends Activity {

    ImageView titleImage;
    LinearLayout backButtonLayout;
    LinearLayout closeButtonLayout;

    WebView webView;
    ProgressBar progressBar;
    Context context;
    String url;

    Handler handler;

    /**
     * Sent with both permission requests, and onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    public final int PERMISSION_REQUEST_CODE = 12345;
    /**
     * onActivityResult never compares against this code, so any RESULT_OK is treated as a finished
     * capture.
     */
    private int captureRequestCode = 1;
    File imageFile = null;
    Uri imageUri = null;
    /**
     * Set by launchCamera. It is null on a fresh instance, so PhotoEncodeTask falls back to the
     * preference copy.
     */
    String filePath = null;
    /**
     * Filled by postUrl or setPostData. postReport calls getBytes on it, so one of those must run
     * first.
     */
    String postData = null;

    private byte[] compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // A quality of 10 out of 100 keeps the Base64 text small, because that text is embedded
        // whole in a javascript: URL.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 10, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * The Camera object is opened only to set the orientation and the picture size, and it is
     * released before the intent starts. The photo itself is taken by whichever app handles
     * ACTION_IMAGE_CAPTURE.
     */
    private void launchCamera() {
        Intent intent = new Intent();
        Camera camera = Camera.open();
        setCameraOrientation(this, camera);
        Camera.Parameters param = camera.getParameters();
        Camera.Size size = findBestPictureSize(param.getSupportedPictureSizes(), 640, 480);

        param.setPreviewSize(size.width, size.height);
        param.setPictureSize(size.width, size.height);
        camera.setParameters(param);
        // Releasing the camera here frees the device, which Camera.open holds exclusively, for the
        // camera app that is launched next.
        camera.release();

        String createPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Pictures/ReportImages";

        File dir = new File(createPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        Date now = new Date();
        String fileName = "Report_" + new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(now);

        // Adds a counter when the name is taken. If Report_D.jpg exists, i=1 gives Report_D(1); if
        // that exists too, i=2 turns "(1)" into "(2)". The loop stops at the first free name.
        for (int i = 1; i < 100; i++) {
            File tmpFile = new File(dir + "/" + fileName + ".jpg");
            if (tmpFile.exists()) {
                if (i == 1) {
                    fileName = fileName + "(" + i + ")";
                } else {
                    fileName = fileName.replace
                            ("(" + Integer.toString(i - 1) + ")", "(" + Integer.toString(i) + ")");
                }
            } else {
                break;
            }
        }

        filePath = dir + "/" + fileName + ".jpg";
        // The preference copy lets PhotoEncodeTask find the file if the activity is recreated
        // while the camera app is in front, since recreation resets filePath to null.
        PreferenceUtils.putStringPref(this, "file_path", filePath);

        imageFile = new File(filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, "com.milenex.hurom.provider", imageFile);
        } else {
            imageUri = Uri.fromFile (imageFile);
        }

        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the camera app writes the full image to this URI, so the result
        // is read back from filePath rather than from the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, captureRequestCode);
    }

    // Compares each size with the previous one and the current best against the wanted width and height.
    private Camera.Size findBestPictureSize(List<Camera.Size> cameraSizes, int ww, int wh) {
        // previous starts at the first size, and best starts at the second, or at the first when
        // the list has one entry. An empty list throws here.
        Camera.Size previous = cameraSizes.get(0);
        Camera.Size best = cameraSizes.get(Math.min(1, cameraSizes.size() - 1));
        for (Camera.Size candidate : cameraSizes) {
            int cw = Math.abs(candidate.width - ww);
            int ch = Math.abs(candidate.height - wh);
            int pw = Math.abs(previous.width - ww);
            int ph = Math.abs(previous.height - wh);
            int bw = Math.abs(best.width - ww);
            int bh = Math.abs(best.height - wh);
            // A candidate wins if it is closer in one dimension than the previous size and no
            // farther than best in the other. With the wanted size 640x480 and the list 1280x720,
            // 640x480, 320x240, best starts and ends at 640x480.
            if (cw < pw && ch <= bh) {
                best = candidate;
            }
            if (ch < ph && cw <= bw) {
                best = candidate;
            }
            previous = candidate;
        }
        return best;
    }

    /**
     * These are the EXIF tags for images stored rotated by 90, 180 and 270 degrees clockwise.
     * Normal, mirrored and unknown tags all give 0.
     */
    private int exifToDegrees(int exifOrientation) {
        if (exifOrientation == 6) {
            return 90;
        } else if (exifOrientation == 3) {
            return 180;
        } else if (exifOrientation == 8) {
            return 270;
        } else {
            return 0;
        }
    }

    private Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        Matrix m = new Matrix();
        try {
            // Returns the input unrotated if createBitmap runs out of memory, so the caller always
            // gets a bitmap to compress.
            m.setRotate(degree, bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    private void setCameraOrientation(Activity activity, Camera camera) {
        //default
        int degree = 0;
        int rotation;
        Camera.CameraInfo info;
        // Looks for the first back-facing camera and reads its mounting angle, so the preview
        // angle can be worked out against the screen rotation.
        int numberCameras = Camera.getNumberOfCameras();
        int cameraId = -1;
        for (int i = 0; i < numberCameras; i++) {
            info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + degree) % 360;
            rotation = (360 - rotation) % 360;
        } else {
            // For a back camera mounted at 90 on a display at rotation 0, this gives (90 - 0 +
            // 360) % 360 = 90. The front-camera branch above first adds the angles and then
            // negates the sum, to undo the mirrored preview.
            rotation = (info.orientation - degree + 360) % 360;
        }

        camera.setDisplayOrientation(rotation);
    }

    protected abstract void handleBack();

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is also attached from onCreate to the view with this id, so the check
            // only lets that view trigger handleBack.
            if (v.getId() == R.id.btn_back) {
                handleBack();
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page to reach the "Mobile" bridge and for
        // PhotoEncodeTask's javascript: URL to run.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        addJsBridge(new WebAppInterface(this), "Mobile");
    }

    @SuppressLint("JavascriptInterface")
    public void addJsBridge(Object obj, String name) {
        // Removing the old object first leaves only the given object bound under name.
        webView.removeJavascriptInterface(name);
        webView.addJavascriptInterface(obj, name);
    }

    public void requestPermissionsAndCapture() {
        // The two version ranges do not overlap, so exactly one block runs. When everything is
        // already granted, the camera starts at once; otherwise onRequestPermissionsResult starts
        // it after the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 이상
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 권한 체크 후 권한이 없을 때
                if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
                        != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions
                            (new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                                            Manifest.permission.CAMERA},
                                    PERMISSION_REQUEST_CODE);
                } else {
                    launchCamera();
                }
            } else {
                launchCamera();
            }
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            // Android 12 이하
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 권한 체크 후 권한이 없을 때
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions
                            (new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                                    PERMISSION_REQUEST_CODE);
                } else {
                    launchCamera();
                }
            } else {
                // Below Android M, permissions are granted at install time, so no runtime request
                // is made.
                launchCamera();
            }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(final String url) {
        this.url = url;
        // WebView calls must run on the UI thread, and bridge methods called from page JavaScript
        // run on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The url of this call, not the field, which a later call may already have changed.
                webView.loadUrl(url);
            }
        });
    }

    public void postUrl(final String url, final String data) {
        this.postData = data;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getBytes uses the platform default charset. A null data argument throws inside
                // this runnable, on the UI thread.
                webView.postUrl(url, data.getBytes());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture does nothing. The progress bar shown here is hidden again in
        // onPostExecute.
        if (resultCode == RESULT_OK)
        {
            Logger.log("onActivityResult filePath : " + filePath);
            // 카메라 사진 처리
            progressBar.setVisibility(View.VISIBLE);
            new PhotoEncodeTask().execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_layout);

        context = this;

        backButtonLayout = findViewById(R.id.btn_back);
        closeButtonLayout = findViewById(R.id.btn_close);
        titleImage = findViewById(R.id.img_title);
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.loading_progress);

        backButtonLayout.setOnClickListener(backClickListener);

        initWebView();
        initWebViewClient();

        // The no-argument Handler binds to the looper of the creating thread, which is the main
        // thread in onCreate. A message with what 1 applies arg1 as the visibility, for example
        // View.GONE.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    if (progressBar != null) {
                        progressBar.setVisibility(msg.arg1);
                    }
                }
            }
        };
    }

    private class PhotoEncodeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String photoBase64 = null;
            Bitmap rotatedBitmap;

            try {
                // filePath is null only when this instance did not run launchCamera, so the path
                // saved by launchCamera is used instead.
                if (filePath == null) {
                    filePath = PreferenceUtils.getStringPref(ReportWebActivity.this, "file_path");
                }

                ExifInterface exif = new ExifInterface(filePath);
                int exifOrientation = exif.getAttributeInt (ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                int exifDegree = exifToDegrees(exifOrientation);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves the
                // decoded bitmap's memory.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                rotatedBitmap = rotateBitmap(exifDegree, bitmap);
                photoBase64 = Base64.encodeToString(compressBitmap(rotatedBitmap), Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return photoBase64;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            if (result != null) {
                // Base64.DEFAULT breaks lines every 76 characters. A raw newline would end the
                // single-quoted JavaScript string, so each one becomes the two-character escape
                // \n.
                result = result.replaceAll("\\n", "\\\\n");
                webView.loadUrl("javascript:LoadItemImage('" + result + "')");
            }
        }
    }

    public void loadUrlFromBridge(String imageUrl, String url) {
        // Goes through loadUrl, so it may be called from a bridge thread.
        this.loadUrl(url);
    }

    public void setCloseClickListener(View.OnClickListener listener) {
        // closeButtonLayout is assigned in onCreate, so this must be called after it. Until then
        // the close button has no listener.
        closeButtonLayout.setOnClickListener(listener);
    }
    
    public void setPostData(String data) {
        postData = data;
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        webView.setWebChromeClient(webChromeClient);
    }

    public void initWebViewClient() {
        // onCreate calls this once. A later call replaces the client with a new UrlWebViewClient.
        final UrlWebViewClient webViewClient =
                new UrlWebViewClient(this, webView);
        webView.setWebViewClient(webViewClient);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        if (grantResults.length > 0 && requestCode == PERMISSION_REQUEST_CODE) {
            // Two permissions are asked from Android 13 on and three before it; each must be granted.
            boolean granted = true;
            for (int result : grantResults) {
                // Denial ends the activity after a toast, because no photo can be taken without
                // these permissions.
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                launchCamera();
            } else {
                Toast toast = Toast.makeText(context, R.string.denied, Toast.LENGTH_SHORT);
                toast.show();

                finish();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void postReport() {
        // Unlike postUrl, this call does not go through runOnUiThread, so it must be called on the
        // UI thread.
        webView.postUrl("http://www.reports.example/report_start.rep",
                postData.getBytes());
    }
}
