/*
 * Shows a camera preview on a surface: the view registers itself for surface callbacks, and
 * surfaceChanged configures and starts the camera passed to setCamera. Surface creation and
 * destruction do nothing. If setCamera has not been called when the surface changes,
 * surfaceChanged returns and the preview does not start.
 */
package com.draritia.android.skyview;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera = null;
    private SurfaceHolder holder = null;

    public CameraView(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);        
    }

    public void setCamera(Camera camera) {
		this.camera = camera;
	}


	
    /**
     * The strict comparison keeps the earlier size on equal areas, e.g. 1920x1080 beats 1280x720;
     * the list must not be empty.
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

			// pick the largest supported preview size by area
			Camera.Size bestSize = sizes.get(0);
		    for (int i = 1; i < sizes.size(); i++) {
		        if ((sizes.get(i).width * sizes.get(i).height) >
		            (bestSize.width * bestSize.height)) {
		            bestSize = sizes.get(i);
		        }
		    }
		return bestSize;
	}

	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {

        if (holder.getSurface() == null || camera == null) {
            return;
        }

        camera.setDisplayOrientation(90);
        
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size bestSize = getBestPreviewSize(width, height, parameters);
        
        parameters.setPreviewSize(bestSize.width, bestSize.height);       
        camera.setParameters(parameters);

        // Failures here are only logged, while setParameters above is outside the try, so its
        // exceptions propagate.
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
        	Log.e("ARD", "Cannot start preview", e);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
