/*
 * Runs a live wallpaper that bounces an image around the screen, redrawing every 100 ms through a
 * Handler loop while the wallpaper is visible. In stereo mode it draws a half-width copy of the
 * image into each screen half and shifts the right copy by a disparity that rises and falls over a
 * 100-frame cycle. That disparity is scaled by the device's 3D depth setting and also drawn as
 * text. A broadcast switches stereo mode at runtime. Drawing and that switch both lock on the
 * service context.
 */
package jp.co.welrirel.android.SampleStereo3DWallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;

import jp.co.welrirel.android.stereo3dlcd.Parallax;
import jp.co.welrirel.android.stereo3dlcd.StereoWallpaperService;

public class SampleStereo3DWallpaper extends StereoWallpaperService {
    Context mContext;
    
    private final static String ACTION_CHANGE_PARAM_3D = "jp.co.welrirel.android.wallpaper3d.ACTION_CHANGE_PARAM3D";
    /**
     * Multiplier for the disparity, computed as 2.0 minus the device setting; for example, a
     * setting of 0.5 gives 1.5.
     */
    private float mDepthF = 1.0f;
    
    public void onCreate() {
        super.onCreate();
        mContext = this;
        this.getDepth();
    }

    public void onDestroy() {
    	super.onDestroy();
    }

	@Override
	public Engine onCreateEngine() {
        return new StereoEngine(getResources());
	}
	
	/**
	 * Get setting 3D depth
	 */
	private void getDepth() {
		// To obtain 3D settings depth
		mDepthF = 2.0f - new Parallax().get3dDepthSettingsFl();
	}	

	public class StereoEngine extends Engine {
		
		private final Handler handler = new Handler();
		private final Runnable drawWallpaperThread = new Runnable() {
			public void run() {
				drawWallpaper();
			}
		};
		
		private Bitmap mBackImage = null;
		private Bitmap mBackImage3D = null;
		private Bitmap mImage;
		private Bitmap mImageHalf;
		private int mPosX = 0;
		private int mPosY = 0;
		private int mVectorX = 10;
		private int mVectorY = 10;
		private int mWidth;
		private int mHeight;
		private BroadcastReceiver mReceiver;
		private boolean mVisible;
		
		private boolean mStereo3D = false;
		private int mDepth = 0;
		
		public StereoEngine(Resources r) {
			super(SampleStereo3DWallpaper.this);
			
			mImage = BitmapFactory.decodeResource(r,R.drawable.android);
			// Only the width is halved, so each copy fits a half-width eye view that the display
			// stretches back out.
			mImageHalf = Bitmap.createScaledBitmap(mImage, mImage.getWidth()/2, mImage.getHeight(), true);
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			
			if (isStereoMode()) {
				mStereo3D = true;
			}
			else {
				mStereo3D = false;
			}
			setStereoView(mStereo3D);
			
			mReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(ACTION_CHANGE_PARAM_3D)) {
						// Any type other than 1, including a missing extra (default 0), turns
						// stereo off.
						int type = intent.getIntExtra("Extra_3D_WallPaper_SettingType", 0);
						
						// Uses the same lock as drawWallpaper, so the mode cannot change partway
						// through a frame.
						synchronized(mContext) {
							if (type == 1) {
								mStereo3D = true;
								setStereoView(mStereo3D);
							} else {
								mStereo3D = false;
								setStereoView(mStereo3D);
							}
						}
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter(ACTION_CHANGE_PARAM_3D);
			registerReceiver(mReceiver, intentFilter);
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			
			// Stops the pending redraw so the loop does not outlive the engine.
			handler.removeCallbacks(drawWallpaperThread);
			unregisterReceiver(mReceiver);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
                // Re-reads the depth setting, which may have changed while hidden, then restarts
                // the redraw loop.
                getDepth();
				drawWallpaper();
			} else {
				handler.removeCallbacks(drawWallpaperThread);
			}
		}
	
		@Override
	    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mWidth = width;
			mHeight = height;
			// Pulls the image back inside when the surface shrinks; the bounce check in
			// drawWallpaper then reverses it on the next frame.
			if(mPosX > width){
				mPosX = width;
			}
			if(mPosY > height){
				mPosY = height;
			}
			drawWallpaper();
	    }
	
		@Override
	    public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
	    }
	
		@Override
	    public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing the flag keeps drawWallpaper from posting another frame.
			mVisible = false;
			handler.removeCallbacks(drawWallpaperThread);
	    }
	
		@Override
	    public void onOffsetsChanged(float xOffset, float yOffset,
	            float xOffsetStep, float yOffsetStep,
	            int xPixelOffset, int yPixelOffset) {
			// Safe to call repeatedly: each drawWallpaper call cancels the pending callback before
			// reposting, so only one loop runs.
			drawWallpaper();
	    }
		
		private void drawBack( Canvas canvas )
		{
			Rect dstRect = new Rect(0, 0, mWidth, mHeight);
			
			if (mStereo3D == true) {
				// Each background is decoded on first use and cached for later frames.
				if (mBackImage3D == null) {
					mBackImage3D = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.welcome3d);
				}

				Rect srcRect = new Rect(0, 0, mBackImage3D.getWidth(), mBackImage3D.getHeight());
				canvas.drawBitmap(mBackImage3D, srcRect, dstRect, null);
			} else {
				if (mBackImage == null) {
					mBackImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.welcome);
				}
				
				Rect srcRect = new Rect(0, 0, mBackImage.getWidth(), mBackImage.getHeight());
				canvas.drawBitmap(mBackImage, srcRect, dstRect, null);
			}
		}
		
		private void drawWallpaper() {
			synchronized(mContext){
				SurfaceHolder holder = getSurfaceHolder();
				Canvas canvas = holder.lockCanvas();
				// Returning here also skips the move and the repost, so the loop stays stopped
				// until another callback draws.
				if (canvas == null) {
					return;
				}
				drawBack(canvas);
				int x = mPosX-52;
				int y = mPosY-52;
				// mDepth counts 1 to 100 and wraps to 0. d forms a triangle wave: 25 gives 5, 50
				// gives 10, 75 gives 5. It is then scaled, so 10 × 1.5 gives 15.
				mDepth++;
				if (mDepth > 100) {
					mDepth = 0;
				}
				int d = mDepth/5;
				if(mDepth > 50){
					d = (100 - mDepth)/5;
				}
				d = (int) (d*mDepthF);
				if (mStereo3D == true) {
					Paint paint = new Paint();
					int xTextOffset = mImageHalf.getWidth()/2 - 8;
					int yTextOffset = mImageHalf.getHeight()/2;
					paint.setColor(Color.BLACK);
					
					canvas.save();
					// Left eye; x is halved to map the full-width position into the half-width
					// view.
					canvas.clipRect(0, 0, mWidth/2, mHeight);
					//left
					canvas.drawBitmap(mImageHalf, x/2, y, null);
					canvas.drawText(""+d, x/2 + xTextOffset, y + yTextOffset, paint);
					canvas.restore();
					//right
					canvas.clipRect(mWidth/2, 0, mWidth, mHeight);
					canvas.drawBitmap(mImageHalf, mWidth/2 + x/2 + d, y, null);
					canvas.drawText(""+d, mWidth/2 + x/2 + d + xTextOffset, y + yTextOffset, paint); 
				} else {
					canvas.drawBitmap(mImage, x, y, null);
				}
				holder.unlockCanvasAndPost(canvas);
			}
			// The step is 10 px, so the image can overshoot an edge by up to one step before it
			// turns.
			if (mPosX < 0 || mWidth < mPosX){
				mVectorX = -(mVectorX);
			}
			if (mPosY < 0 || mHeight < mPosY){
				mVectorY = -(mVectorY);
			}
			mPosX += mVectorX;
			mPosY += mVectorY;
			
			// Removing before posting keeps a single pending callback, which gives roughly 10
			// frames per second.
			handler.removeCallbacks(drawWallpaperThread);
			if (mVisible) {
				handler.postDelayed(drawWallpaperThread, 100);
			}
		}
	}

}
