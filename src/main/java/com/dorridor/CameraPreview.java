/*
 * Registers itself as its own holder's callback, so Android tells it when the drawing surface
 * appears and goes away. The owner calls initCamera right after adding the view, and
 * surfaceCreated calls it again once the surface exists. That second pass binds the camera to the
 * display, because mSurfaceCreated is set first. The camera and both callbacks belong to the
 * caller: this view never opens or releases the camera, and setCamera only changes which camera
 * the next initCamera uses.
 */
package com.dorridor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The barcode screen's camera preview. Once the surface exists, the camera is started on it in
 * portrait, with the screen's preview and auto-focus callbacks.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * True from surfaceCreated until surfaceDestroyed.
	 */
	public boolean mSurfaceCreated = false;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera,
			Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb,
			Activity activity) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;
		mHolder = getHolder();
		// Without this registration surfaceCreated never fires, and the camera would never be
		// bound to a display.
		mHolder.addCallback(this);
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
	}

	/**
	 * Turns the preview to portrait, shows it on this surface once the surface exists, sets the
	 * preview callback, starts the preview and then auto-focuses. surfaceCreated calls it again,
	 * so a call made before the surface exists is completed there.
	 */
	public void initCamera() {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setDisplayOrientation(90);
			// Before the surface exists the holder has nothing to draw on, so only the call from
			// surfaceCreated binds the display.
			if (mSurfaceCreated) {
				mCamera.setPreviewDisplay(mHolder);
			}
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			// Any camera failure, such as a camera the owner has already released, is only
			// printed, and callers get no signal.
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
		initCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// From here on, initCamera skips setPreviewDisplay until the surface is created again.
		mSurfaceCreated = false;
	}
}
