/*
 * Owns the camera for a scan screen across the surface life cycle. surfaceCreated opens the
 * camera, sets its display orientation and picks a preview size. surfaceChanged applies that size,
 * the NV21 format and a focus mode, then starts the preview, and surfaceDestroyed stops and frees
 * the camera. The camera, preview size and previewing flag are shared fields set in that order, so
 * surfaceChanged does camera work only if surfaceCreated left a camera open. Open failures are
 * posted to a main-thread handler that shows them as toasts, and the context must be a
 * ScanActivity because it is cast to one.
 */
package com.milenex.hurom.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import app.util.DeviceConfig;
import app.util.Logger;

import com.milenex.hurom.R;

import java.io.IOException;
import java.util.List;

/**
 * This class is for the life cycle of surface view
 */

public class ScanSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public SurfaceHolder holder = null;
	/**
	 * Null until surfaceCreated opens the camera, and set back to null after any failure there;
	 * surfaceChanged skips all camera setup while it is null.
	 */
	public Camera camera = null;
	private Context context = null;	
	/**
	 * True only from a successful startPreview in surfaceChanged until a failure or
	 * surfaceDestroyed clears it.
	 */
	public boolean previewing = false;
	private final int mode = 1;
	/**
	 * Set in surfaceCreated; it is null when no supported size is wider than 1000 pixels, and
	 * surfaceChanged then keeps the camera's current preview size.
	 */
	Size previewSize = null;
	private Handler handler = null;

	/**
	 * Constructor
	 * @param context current context
	 * @param attributeSet view properties
	 */
	public ScanSurfaceView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		previewing = false;
		this.context = context;
		this.holder = this.getHolder();
		this.holder.addCallback(this);
		
		// A message with what 1 carries toast text. Text that contains the check-camera string
		// reposts itself every 5000 ms, so the toast repeats until surfaceDestroyed removes
		// pending what-1 messages.
		this.handler = new Handler() {			
			@Override
			public void handleMessage(Message msg) {				
				if (msg.what == 1) {
					String text = (String) msg.obj;
					Toast.makeText(ScanSurfaceView.this.context, text, Toast.LENGTH_SHORT).show();					
					if (text != null && text.contains(ScanSurfaceView.this.context.getString(R.string.txt_please_check_camera))) {
						Message message = new Message();
						message.what = 1;
						message.obj = text;
						ScanSurfaceView.this.handler.sendMessageDelayed(message, 5000);
					}
				}
			}
		};
	}
	
	/**
	 * Set the camera preview orientation to match the current display rotation.
	 * @param activity activity whose display rotation is used
	 * @param camera camera whose display orientation is set
	 */
	public static void setCameraDisplayOrientation(Activity activity, Camera camera) {
		// The angle is worked out from the info of the first back-facing camera found by this
		// loop.
		int cameraId = -1;
		int degrees = 0;
		int result = 0;

		int numberOfCameras = Camera.getNumberOfCameras();		    
		    for (int i = 0; i < numberOfCameras; i++) {
		        CameraInfo info = new CameraInfo();
		        Camera.getCameraInfo(i, info);
		        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
		            cameraId = i;
		            break;
		        }
		    }	    

	    Camera.CameraInfo info = new Camera.CameraInfo();
	    Camera.getCameraInfo(cameraId, info);	    
	    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();	   

	    switch (rotation) {
	        case Surface.ROTATION_0: degrees = 0; break;
	        case Surface.ROTATION_90: degrees = 90; break;
	        case Surface.ROTATION_180: degrees = 180; break;
	        case Surface.ROTATION_270: degrees = 270; break;
	    }

	    // Example: a back camera with sensor orientation 90 gives (90 - 90 + 360) % 360 = 0 at
	    // display rotation 90, and 90 at rotation 0. A front camera with orientation 270 at
	    // rotation 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        result = (info.orientation + degrees) % 360;
	        result = (360 - result) % 360;  // compensate the mirror
	    } else {  // back-facing
	        result = (info.orientation - degrees + 360) % 360;
	    }
	    camera.setDisplayOrientation(result);
	}

	/**
	 * Find the supported preview size wider than 1000 pixels whose aspect ratio
	 * is closest to the stored target ratio
	 * @return - the camera resolution
	 */
	private Size getBestPreviewSize() {
		((ScanActivity) this.context).saveTestLayoutSize();
		Parameters parameters = this.camera.getParameters();		
		List<Size> sizes = parameters.getSupportedPreviewSizes();
		Size result = null;
		float minDiff = Float.MAX_VALUE;
		
		// The layout's height over width is set against each size's width over height. For a
		// 1080x1920 layout the target is 1.78, so 1280x720 (diff 0) beats 1440x1080 (diff 0.44).
		float targetRatio = (float) DeviceConfig.layoutHeight / DeviceConfig.layoutWidth;
		
		for (Size size: sizes) {
			if (size.width > 1000){
				float aspectRatio = (float) size.width / size.height;
				
				float tempDiff = Math.abs(targetRatio - aspectRatio);
				// Because the test is <=, a later size with an equal difference replaces an
				// earlier one, so ties go to the last size in the list.
				if (tempDiff <= minDiff) {
					minDiff = tempDiff;
					result = size;
				}
			}
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Logger.log("surfaceChanged");
		if (this.camera != null) {
			Camera.Parameters parameters = this.camera.getParameters();
			
			if (null != previewSize) {				
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				Logger.log("previewSize width : " + previewSize.width);
				Logger.log("previewSize height : " + previewSize.height);
			} else {				
				parameters.setPreviewSize(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
			}
			
			parameters.setPreviewFormat(ImageFormat.NV21);
			
			if (DeviceConfig.isLgDevice) {
				try {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {					
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// If this first call throws, focus falls back to AUTO before the second call; on
			// success the same parameters are applied again.
			try {
				this.camera.setParameters(parameters);
			} catch (Exception e) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			this.camera.setParameters(parameters);
			
			this.camera.startPreview();
			this.previewing = true;
		}
		
		((ScanActivity) this.context).computeCropRegion();
	}	

	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			Logger.log("surfaceView create");
			// Camera.open() takes the first back-facing camera; a RuntimeException here, such as a
			// busy or refused camera, goes to the outer catch.
			this.camera = Camera.open();
			
			ScanSurfaceView.setCameraDisplayOrientation((ScanActivity) this.context, this.camera);
			previewSize = getBestPreviewSize();
			
			try {
				this.camera.setPreviewDisplay(this.holder);				
			} catch (IOException e) {
				// If the surface can't take the preview, the view stops getting surface callbacks
				// and frees the camera, so surfaceChanged does no camera work.
				this.getHolder().removeCallback(this);
				this.previewing = false;

				this.camera.stopPreview();
				this.camera.release();
				this.camera = null;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			// The toast is only shown up to API 22; on later versions the failure is only printed.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
				String text = e.getMessage();

				if (text != null && text.contains("Fail to connect to camera service")) {
					text += ". Please check the camera permission!";
				}
				Message msg = new Message();
				msg.what = 1;
				msg.obj = text;
				handler.sendMessage(msg);
			}
			this.previewing = false;
			// A camera that opened before the failure is released, so it isn't left locked.
			if (this.camera != null) {
				this.camera.release();
			}
			this.camera = null;
		}
	}

	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		/* Set preview flag to false */
		this.previewing = false;	
		// Drops any pending or repeating what-1 toast before the camera is freed.
		this.handler.removeMessages(1);

		/* Remove holder call back */
		this.getHolder().removeCallback(this);

		/* Release the camera only if it was opened */
		if (this.camera != null) {
			/* Removes preview callback */
			this.camera.setPreviewCallback(null);			

			/* Stop preview */
			this.camera.stopPreview();

			/* Release camera handler */
			this.camera.release();			
		}		
	}
}
