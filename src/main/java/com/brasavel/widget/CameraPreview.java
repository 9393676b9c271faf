package com.brasavel.widget;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brasavel.capsule.R;
import com.brasavel.utils.ToastUtil;
import com.lidroid.xutils.util.LogUtils;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.SymbolSet;

/** A basic Camera preview class */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback, Runnable {
    static {
        // Loads the native iconv library once, when the class is first loaded and before any
        // ImageScanner exists.
        System.loadLibrary("iconv");
    } 
    
    private ScanCodeCallback callBack;
    
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private boolean previewing;
    
    public CameraPreview(Context context, ScanCodeCallback callback) {
        super(context);
        this.callBack = callback;
        this.scanner = new ImageScanner();
        // Density 3 on both axes scans every third row and column of a frame, trading detail for
        // speed.
        this.scanner.setConfig(0, Config.X_DENSITY, 3);
        this.scanner.setConfig(0, Config.Y_DENSITY, 3);
        
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
    	mCamera = getCameraInstance();
    	LogUtils.e("camera:" + mCamera);
    	if (mCamera != null) {
			try {
				mCamera.setPreviewCallback(this);
				mCamera.setPreviewDisplay(holder);
			} catch (Exception e) {
				mCamera.release();
				mCamera = null;
				this.callBack.onCameraError();
			}
		} else {
			ToastUtil.show(getContext(), R.string.start_canera_error);
		}
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
		// Drop any pending autofocus runnable first so run() cannot call autoFocus on a released
		// camera.
		removeCallbacks(this);
		if (mCamera != null) {
			try {
				mCamera.setPreviewCallback(null);
			} catch (Exception e) {
				this.callBack.onCameraError();
			}
			
			// Release the camera so other applications can use it.
			mCamera.release();
			mCamera = null;
		}
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.
    	removeCallbacks(this);
    	
        if (mCamera != null && mHolder.getSurface() != null) {
			try {
				// stop preview before making changes
				mCamera.stopPreview();
				previewing = false;
			} catch (Exception e) {
				// ignore: tried to stop a non-existent preview
			}
			// rotate and start preview with new settings
			try {
				// Rotates only the on-screen preview; the bytes passed to onPreviewFrame keep the
				// sensor orientation.
				mCamera.setDisplayOrientation(90);
				mCamera.setPreviewDisplay(mHolder);
				mCamera.setPreviewCallback(this);
				mCamera.startPreview();
				previewing = true;
				// Starts the focus chain: onAutoFocus schedules run() after 1000 ms, which focuses
				// again.
				mCamera.autoFocus(this);
			} catch (Exception e) {
				this.callBack.onCameraError();
			}
		}
    }
    
    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    ImageScanner scanner;

    /** Scans each preview frame for barcodes **/
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPreviewSize();

		// The default preview format starts with a full-resolution luminance plane, so "Y800"
		// reads only width*height bytes, e.g. 307200 of a 640x480 frame.
		Image barcode = new Image(size.width, size.height, "Y800");
		barcode.setData(data);

		int result = scanner.scanImage(barcode);

		if (result != 0) {
			SymbolSet syms = scanner.getResults();
			// A true result stops scanning: frames are no longer delivered and the preview halts.
			if (this.callBack.onScanSymbols(syms)) {
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				previewing = false;
				mCamera.cancelAutoFocus();
			}
		}
	}
	
	/** Mimic continuous auto-focusing **/
	public void onAutoFocus(boolean success, Camera camera) {
        // Success or not, the next focus attempt is scheduled 1000 ms later.
        postDelayed(this, 1000);
	}

	public void run() {
		try {
			// The chain ends once pause() or surfaceDestroyed() clears previewing or the camera.
			if(mCamera != null && previewing) mCamera.autoFocus(this);
		} catch(Exception e) {
			LogUtils.e("AutoFocusFailed", e);
			this.callBack.onCameraError();
		}
	}
	
	public void resume() {
		removeCallbacks(this);
		if (mCamera != null) {
			mCamera.setPreviewCallback(this);
			// Restarts the preview only if it is not already running.
			if(!previewing) {
				mCamera.startPreview();
				previewing = true;
			}
			mCamera.autoFocus(this);
		}
	}
	
	public void pause() {
		removeCallbacks(this);
		if (mCamera != null && previewing) {
			mCamera.stopPreview();
			previewing = false;
		}
	}
	
	public void release() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}
	
	/**
	 * onScanSymbols returns true to stop scanning after a usable result.
	 */
	public interface ScanCodeCallback {
		boolean onScanSymbols(SymbolSet symbols);
		void onCameraError();
	}
}
