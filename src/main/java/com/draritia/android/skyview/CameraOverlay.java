/*
 * Draws an overlay on the camera preview. Each frame, clear takes a rotation and a camera angle in
 * radians and add supplies the objects. onDraw then draws a labelled box for each visible object,
 * mapping a 45-degree field horizontally and vertically onto the canvas rotated against the stored
 * rotation. It also draws a radar in the top-left corner from a background bitmap and an offscreen
 * dot bitmap, both placed with the one reused Matrix.
 */
package com.draritia.android.skyview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import com.draritia.android.R;
import com.draritia.android.entity.OverlayObject;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.NumericUtils;

import java.util.ArrayList;

public class CameraOverlay extends View {
	private ArrayList<OverlayObject> objects = new ArrayList<OverlayObject>();
	private float rotation;
	private float cameraAngle = 0;
	/**
	 * -1 means not yet computed; after the first draw, 0 means draw the radar unscaled.
	 */
	private float radarScale = -1;
	Matrix matrix = new Matrix();
	/**
	 * Drawn side of the radar in pixels; its centre is placed at half of this.
	 */
	private int radarOffset;
	
	private Paint paint = new Paint();
	private Paint textPaint = new Paint();
	
	private Bitmap boxBitmap;
	private Bitmap radarBitmap;
	private Bitmap dotBitmap;
	private Bitmap radarView;
	private int radarSide;
	Canvas radar;
	
	private int boxWidth;
	private float density;
	
	public CameraOverlay(Context context) {
		super(context);
		boxBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.poi);
		radarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.radar_screen);
		dotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.radar_dot);
		radarSide = radarBitmap.getWidth();
		radarView = Bitmap.createBitmap(radarSide, radarSide, Bitmap.Config.ARGB_8888);
		Log.d("ARD", "radarSide = " + radarSide + " radarView.H=" + radarView.getHeight() + " screen_w=" + this.getWidth());
		radar = new Canvas(radarView);
		
		boxWidth = boxBitmap.getWidth();
		
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
	    textPaint.setAntiAlias(true);
	    textPaint.setColor(Color.WHITE);
	    textPaint.setTextAlign(Paint.Align.LEFT);
	    
	    density = getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Degrees are stored because Canvas and Matrix rotations take degrees; objects must be added
	 * again before the next draw.
	 */
	public void clear(float rotation, float angle) {
		objects.clear();
		this.rotation = (float) Math.toDegrees(rotation);
		this.cameraAngle = (float) Math.toDegrees(angle);
	}
	
	public void add(OverlayObject object) {
		objects.add(object);
	}
	
	/**
	 * Centres the box on w with its top at h, then writes rows inset 15dp from either box edge.
	 * Example at density 2, 300px box, w 500: left edge 350, first text at 380; a 60px right value
	 * starts at 350 + 300 - 60 - 30 = 560.
	 */
	public void drawBitmapFromLayoutWithText(Canvas canvas, float w, float h, OverlayObject object) {
	  	w -= boxBitmap.getWidth() / 2;
	    canvas.drawBitmap(boxBitmap, w, h, null);
	    
	    h += 28 * density;
	    w += 15 * density;
	    textPaint.setTextSize(15 * density);
	    textPaint.setTypeface(Typeface.DEFAULT_BOLD);	
	    
	    canvas.drawText(object.getFN(), w, h, textPaint);
	    
	    String txt = object.getFAT();
	    float txtWidth = textPaint.measureText(txt);
	    // Right-aligns the text so it ends 15dp inside the box's right edge.
	    w = w - 15 * density + boxWidth - txtWidth - 15 * density;
	    
	    canvas.drawText(txt, w, h, textPaint);	
	    
	    h += 15 * density + 2 * density;	    
	    // Undoes the right alignment, returning to the left edge plus 15dp.
	    w = w - boxWidth + txtWidth + 15 * density + 15 * density;
	    textPaint.setTextSize(12 * density);
	    textPaint.setTypeface(Typeface.DEFAULT);
	    
	    txt = object.formatAlt(true);
	    canvas.drawText(txt, w, h, textPaint);

	    //now draw distance
	    txt = NumericUtils.formatDist(object.getDistanceFromMe(), true, false);
	    txtWidth = textPaint.measureText(txt);
	    w = w - 15 * density + boxWidth - txtWidth - 15 * density;
	    
	    canvas.drawText(txt, w, h, textPaint);	
	    
	    h += 2 * 4 * density + 12 * density + 2* density;
	    // The last two rows start 35dp in from the box's left edge.
	    w = w - boxWidth + txtWidth + 15 * density + 15 * density + 20 * density;
	    
	    txt = object.getFORGIATA() + " - " + object.getFORG();
	    canvas.drawText(txt, w, h, textPaint);
	    
	    h += 2* density + 12 * density;
	    txt = object.getFDSTIATA() + " - " + object.getFDST();
	    canvas.drawText(txt, w, h, textPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		
	    // The restore below keeps the radar out of this rotation.
	    canvas.rotate(-rotation, getWidth() / 2, getHeight() / 2);
	   
	    for(OverlayObject object:objects) {
	    	if(!object.visible) continue;
	    	
	    	// Maps -22.5..+22.5 degrees to 0..width; 0 degrees lands at width/2.
	    	float w = (float) (Math.toDegrees(object.signedAngle) + 22.5) / 45 * getWidth();
	    	
	    	// 0.3048 is the feet-to-metre factor, so atan(h / distance) below gives the elevation
	    	// angle; a zero distance makes it 90 degrees.
	    	float h = (float) (0.3048f * object.getFAL());
	    	float distance = object.distance * 1000;	
	    	float d = (float) ((float) (object.pitch - (float) Math.atan(h / distance) + Math.toRadians(22.5)) / Math.toRadians(45) * getHeight());
	    	
	    	drawBitmapFromLayoutWithText(canvas, w, d, object);
	    }  		
		
		canvas.restore();	
		
		//draw radar
		if (radarScale == -1) {
			radarScale = (float) radarSide / getWidth();
			if(radarScale >= 0.3f)
				radarScale = getWidth() / 3.0f / radarSide;
			else radarScale = 0;
			Log.d("ARD", "radarSide="+radarSide+" w=" + getWidth() + " proposed scale=" + radarScale);
			if(radarScale != 0)
				radarOffset = (int)(radarSide * radarScale);
			else radarOffset = radarSide;
		}
		matrix.reset();
		// Centring first makes scale and rotation act about the radar centre; the last translate
		// puts that centre at half the drawn size.
		matrix.postTranslate(-radarBitmap.getWidth()/2, -radarBitmap.getHeight()/2);
		if(radarScale != 0)
			matrix.postScale(radarScale, radarScale);
		matrix.postRotate(-rotation);
		
		matrix.postTranslate(radarOffset/2, radarOffset/2);
		
		canvas.drawBitmap(radarBitmap, matrix, null);
		
		//render dots on radar
		float cx = radarSide/2, cy = radarSide/2;		

		// Integer division of pixels per km: side 400, radius 50 gives 4.
		float scale = radarSide/(AppConstants.RADAR_NEARBY_RADIUS.intValue() * 2);
		
		// Erases the previous frame's dots.
		radar.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		for(OverlayObject object:objects) {
			int cxo = (int)(cx + object.longitudeKm * scale);
			// y is subtracted because screen y grows downward; with scale 4, 10 km east and 5 km
			// south puts the dot's top-left at (240, 220).
			int cyo = (int)(cy - object.latitudeKm * scale);
			radar.drawBitmap(dotBitmap, cxo, cyo, null);
		}
    	
		matrix.reset();
		matrix.postTranslate(-radarBitmap.getWidth()/2, -radarBitmap.getHeight()/2);
		if(radarScale != 0)
			matrix.postScale(radarScale, radarScale);
		matrix.postRotate(-rotation);
		
		// Only the dot layer gets this extra turn by cameraAngle minus 90 degrees.
		matrix.postRotate(cameraAngle - 90);		
		matrix.postTranslate(radarOffset/2, radarOffset/2);
		
		canvas.drawBitmap(radarView, matrix, null);
		
	}
}
