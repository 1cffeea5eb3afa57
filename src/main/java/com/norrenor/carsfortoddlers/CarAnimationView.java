package com.norrenor.carsfortoddlers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView subclass that provides for implementing a background animation for a game,
 * style 2 - scrolling background.
 */

public class CarAnimationView extends SurfaceView implements SurfaceHolder.Callback {
	
	// control the animation loop
	private AnimationThread thread;

	// the background bitmap

	Bitmap backgroundBitmap = null;

	Bitmap overlayBitmap = null;

	Bitmap carBitmap = null;

    int backgroundResId = 0;
    private int fallbackBackgroundResId = 0;
    private int overlayResId = 0;

	private int carResId = 0;

    double carYPosPercent = 0;
    double aspectRatio = 1.0;

	/**
	 * Must run before the surface is first sized, because loadBitmaps reads these ids. An overlay
	 * id of 0 means no overlay. yPosPercent is the fraction of the background height that lifts the
	 * car above the canvas bottom.
	 */
	public void configure(int bgResId, int alternateBgResId, int bgOverlayResId, int carResId, float yPosPercent)
    {
        backgroundResId = bgResId;
        fallbackBackgroundResId = alternateBgResId;
        overlayResId = bgOverlayResId;
        this.carResId = carResId;
        carYPosPercent = yPosPercent;
    }

	AnimationThread getThread() {
		return thread;
	}

	public CarAnimationView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    try {
            super.onWindowFocusChanged(hasFocus);
            if(!hasFocus) {
                if (thread != null)
                    thread.pause();
            }
            else
            {
                // thread is null until the surface exists; the resulting NullPointerException is
                // caught and logged. The request is also ignored until both bitmaps are loaded.
                thread.setState(AnimationThread.STATE_RUNNING);
            }

        }
        catch (NullPointerException npe) {
            // the thread may not exist yet
            CrashHandler.logException(npe);
        }
	}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Resources are decoded only once; later size changes only rescale the existing bitmaps.
        if (backgroundBitmap == null || carBitmap == null)
            loadBitmaps(width, height);

        // thread is null in edit mode, where surfaceCreated starts no thread.
        if (thread != null)
            thread.rescaleBitmaps(width, height);
     }

    /*
	 * (non-Javadoc)
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// start the animation thread once the surface exists
		if (!isInEditMode()) {
            // On first creation the bitmaps are not loaded yet, so the RUNNING request below is
            // dropped. Drawing then starts on the next window focus gain.
            thread = new AnimationThread(holder);
            thread.setRunning(true);
            thread.start();
            thread.setState(AnimationThread.STATE_RUNNING);      // run the animation on creation
        }
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// tell the thread to shut down and wait for it to finish
		boolean retry = true;
		thread.setRunning(false);
		// Interrupts are swallowed, so this blocks until run() leaves its loop.
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}
	}

    private void loadBitmaps(int surfaceWidth, int surfaceHeight) {

        Resources resources = getContext().getResources();

        // get the dimensions of the background
        int[] dim = BitmapHelper.getBitmapSize(resources, backgroundResId);

        int bgAssetBitmapHeight = dim[1];

        int[] carDim = BitmapHelper.getBitmapSize(resources, carResId);
        int carAssetBitmapWidth = carDim[0];
        int carAssetBitmapHeight = carDim[1];

        // Car width divided by background height, used as the car's fraction of the surface width.
        // Example: car 300x150 and background 600 high give 0.5. A 1000 px surface then gives a
        // 500x250 car, which keeps the 2:1 shape.
        double carAspectRatio = (double)carAssetBitmapWidth / (double)bgAssetBitmapHeight;

        double carWidth = carAspectRatio * surfaceWidth;
        double carHeight = surfaceWidth * ((double)carAssetBitmapHeight / carAssetBitmapWidth) * carAspectRatio;

        // set aspect ratio for later use
        aspectRatio = carAspectRatio;

        // constrain the car for non-square devices to 90% of screen height
        double maxCarHeightProportion = 0.1;
        // 0.1 is the margin that is cut off, so the cap is 90% of the height. Example: a 400 px
        // surface caps the car at 360 px; a 450 px car scales by 0.8.
        double maxCarHeight = surfaceHeight - (maxCarHeightProportion * (double)surfaceHeight);
        if (maxCarHeight <= carHeight) {
            double shrink = maxCarHeight / carHeight;
            carWidth = carWidth * shrink;
            carHeight = carHeight * shrink;
        }

        carBitmap = BitmapHelper.decodeScaledBitmap(resources, carResId, (int)Math.round(carWidth), (int)Math.round(carHeight));

        try {
            // On OutOfMemoryError the fallback id is decoded instead. A second failure is not
            // caught here.
            backgroundBitmap = BitmapHelper.decodeScaledBitmap(resources, backgroundResId, surfaceWidth, surfaceHeight);
        } catch (OutOfMemoryError oome) {
            // substitute a different background bitmap if we run into outofmemory error
            backgroundBitmap = BitmapHelper.decodeScaledBitmap(resources, fallbackBackgroundResId, surfaceWidth, surfaceHeight);
        }

        try {
            // The overlay is optional. Id 0 or an OutOfMemoryError leaves it null, and drawScene
            // then skips it.
            if (overlayResId != 0)
                overlayBitmap = BitmapHelper.decodeScaledBitmap(resources, overlayResId, surfaceWidth, surfaceHeight);
            else
                overlayBitmap = null;
        } catch (OutOfMemoryError oome) {
            overlayBitmap = null;
        }
    }

    /**
     * Draw loop thread. Drawing, state changes and bitmap swaps all synchronize on holder.
     */
    class AnimationThread extends Thread {

		// constants for the different game states
		private static final int STATE_PAUSE = 0; // paused

		private static final int STATE_RUNNING = 1; // currently playing

		// flag to hold game state
		private int state;
		
		// reference to the surface holder
		private SurfaceHolder holder;

		// X pixel offsets of the background and the overlay
		private int offsetX = 0;
		private int overlayOffsetX = 0;
		
		// flag to indicate that the thread should be running
		private volatile boolean running = false;
		
		/**
		 * Constructor for the sprite animation thread.
		 * 
		 * @param surfaceHolder	used to lock the underlying surface
		 */
		AnimationThread(SurfaceHolder surfaceHolder) {

			holder = surfaceHolder;
			
			// no state has been set yet
			state = -1;
		}
		
		/**
		 * Perform drawing for the current frame.
		 * 
		 * @param canvas the canvas to draw into
		 */
		private void drawFrame(Canvas canvas) {
			if (state == STATE_RUNNING)
				drawScene(canvas);
		}
		
		/**
		 * Draw the scrolled background and overlay, then draw the car on top.
		 * 
		 * @param canvas
		 */
		private void drawScene(Canvas canvas) {
			
			// Scroll the background at a slower rate than the overlay; decrement so the
			// scenery moves to the left.
			
			offsetX = offsetX - 2;
			// The overlay moves 4 px per frame against 2 px for the background, which gives a
			// parallax effect.
			overlayOffsetX = overlayOffsetX - 4;
			
			// offsetX is never positive, so this is the width minus the distance scrolled.
			// Example: width 1200 at offset -200 puts the second copy at x=1000. rescaleBitmaps
			// keeps the width at least the canvas width, so two copies always cover the screen.
			int firstBitmapBoundary = backgroundBitmap.getWidth() - -offsetX;    // add a positive number instead of subtract negative number for readability
			if (firstBitmapBoundary <= 0) {    // first boundary has scrolled offscreen
				offsetX = 0;  // reset to 0 so that next draw loop will be in the first section
				canvas.drawBitmap(backgroundBitmap, offsetX, 0, null);
			}
			else {
				// draw the background - two pieces
				// first piece is from offset to canvas width
				canvas.drawBitmap(backgroundBitmap, offsetX, 0, null);
				// now draw second piece starting immediately after the end of first piece
				canvas.drawBitmap(backgroundBitmap, firstBitmapBoundary, 0, null);
			}
			
			if (overlayBitmap != null)
			{
				// Same wrap as the background. The overlay is scaled to the same width as the
				// background.
				int firstOverlayBitmapBoundary = overlayBitmap.getWidth() - -overlayOffsetX;    // add a positive number instead of subtract negative number for readability
				
				if (firstOverlayBitmapBoundary <= 0) {    // first boundary has scrolled offscreen
					overlayOffsetX = 0;  // reset to 0 so that next draw loop will be in the first section
					canvas.drawBitmap(overlayBitmap, overlayOffsetX, 0, null);
				}
				else {
					// draw the overlay - two pieces
					// first piece is from offset to canvas width
					canvas.drawBitmap(overlayBitmap, overlayOffsetX, 0, null);
					// now draw second piece starting immediately after the end of first piece
					canvas.drawBitmap(overlayBitmap, firstOverlayBitmapBoundary, 0, null);
				}
			}

            // draw the car on top of the last drawn overlay bitmap so that it doesn't
            // move with respect to the road.
			int carLeft = (canvas.getWidth() / 2) - (carBitmap.getWidth() / 2);

            // Car top = canvas height - car height - carYPosPercent * background height. Example:
            // 400 - 100 - 0.1*400 = 260.
            double upperCarBoundaryDouble = (double)canvas.getHeight() - (double)carBitmap.getHeight();

            int topCarOffset = (int)Math.round(upperCarBoundaryDouble - (backgroundBitmap.getHeight() * carYPosPercent));
			if (topCarOffset < 0)
			{
                // Used when the lift would push the car above the top edge.
                topCarOffset = (int)Math.round((double)canvas.getHeight() * 0.01);    // use 1% as a fall back
			}
			
			// now draw the car where the road should be
			canvas.drawBitmap(carBitmap, carLeft, topCarOffset, null);
		}

		
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {

            // delay the start of drawing on API levels 17 and 18
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            // On API 17 and 18 drawing waits 500 ms. The running flag is not checked during this
            // wait.
            if (sdkVersion == android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 || sdkVersion == android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }

			while (running) {
				Canvas c = null;

				if (state == STATE_RUNNING) {
					long startTime = System.currentTimeMillis();
					try {
						// Returns null while the surface is not ready; that frame is skipped.
						c = holder.lockCanvas();
						if (c != null) {
				    		// synchronize on the holder to ensure only one thread gets the lock   
				    		synchronized (holder) {
								// draw the canvas on the panel
								drawFrame(c);
				    		}
						}
		    		} catch (Exception e) {
		            	// log exception
		            	CrashHandler.logException(e);
		    		} 
				    finally {
		    			// Only a canvas that was actually locked may be posted back.
		    			if (c != null) {
		    				try {
		    					holder.unlockCanvasAndPost(c);
		    				} catch (Exception e) {
		    					// log exception
		    					CrashHandler.logException(e);
		    				}
		    			}
		    		}
					
					long timeTaken = System.currentTimeMillis() - startTime;
					// target about 30fps - sleep for what remains of the 33 millis frame
					long sleeptime = 33 - timeTaken;
					if (sleeptime > 0) {
						try {
							sleep(sleeptime);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
		
		void setRunning(boolean running) {
			this.running = running;
		}

		/**
		 * Sets the current state
		 * 
		 * @param mode
		 */
		void setState(int mode) {
			// The nested lock on holder is reentrant, so calling this from pause() while already
			// holding it is allowed.
			synchronized (holder) {
				setStateInternal(mode, null);
			}
		}

		/**
		 * @see #setState(int)
		 * @param mode
		 * @param message
		 */
		private void setStateInternal(int mode, CharSequence message) {
			// the running state needs both the background and the car bitmaps
			synchronized (holder) {
				// RUNNING is refused until both bitmaps exist, because drawScene dereferences them
				// without checks.
				if (mode == STATE_RUNNING 
						&& (backgroundBitmap == null || carBitmap == null))
					return;            	
					
				if (state != mode) {
					state = mode;
				}
			}
		}

		/**
		 * Rescale the car, background and overlay bitmaps to the frame size.
		 * 
		 * @param w width of the frame
		 * @param h height of the frame
		 */
		void rescaleBitmaps(int w, int h) {
			// Holding holder keeps the draw loop from seeing a half-replaced bitmap.
			synchronized (holder) {
				double carHeight = (double)carBitmap.getHeight();
				double carWidth = (double)carBitmap.getWidth();

                // Here the ratio is height over width of the current car bitmap. aspectRatio is
                // the width fraction set by loadBitmaps, so the sizing matches loadBitmaps.
                double carAspectRatio = carHeight / carWidth;
                double carWidthDouble = (double)w;
                double carHeightDouble = carWidthDouble * carAspectRatio * aspectRatio;
                carWidthDouble = aspectRatio * carWidthDouble;

				// constrain the car to 90% of the frame height
                double maxCarHeightProportion = 0.1;
                double maxCarHeight = h - (maxCarHeightProportion * (double)h);
                if (maxCarHeight <= carHeightDouble) {
                    double shrink = maxCarHeight / carHeightDouble;
                    carWidthDouble = carWidthDouble * shrink;
                    carHeightDouble = carHeightDouble * shrink;
                }

				// Scales from the already scaled bitmap, so each size change resamples the
				// previous result.
				carBitmap = Bitmap.createScaledBitmap(carBitmap, (int)Math.round(carWidthDouble), (int)Math.round(carHeightDouble), true);
				
				double backgroundWidth = (double)backgroundBitmap.getWidth();
				int backgroundHeight = backgroundBitmap.getHeight();
				double backgroundAspectRatio = backgroundWidth / (double)backgroundHeight;
				// Example: a 1600x800 background at h=600 gives 1200. On a 1280 px wide frame it
				// is widened to 1280.
				int desiredBitmapWidth = (int)Math.round(backgroundAspectRatio * (double)h);
				
				// sanity check
				if (desiredBitmapWidth < w)
					desiredBitmapWidth = w;    // set the width so at least the current screen width is covered
				
				try {
					backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, desiredBitmapWidth, h, true);
				}
				catch (OutOfMemoryError oome)
				{
                    // handle low-mem problems by replacing the background with a gradient
                    backgroundBitmap.recycle();
                    // The gradient replacement is exactly w by h, while the overlay below still
                    // uses desiredBitmapWidth.
                    backgroundBitmap = null;

                    // use a shapedrawable to get a gradient background. Create a shader factory to resize the shader as necessary
                    ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory()
                    {
                        // colors per scene
                        private final int[][] colors = new int[][] {
                                // default scene
                                new int[] { Color.rgb(48, 140, 204), Color.rgb(255, 255, 255), Color.rgb(146, 200, 65), Color.rgb(0, 76, 29), Color.rgb(104, 101, 96), Color.rgb(81, 76, 73) },
                                // soil
                                new int[] { Color.rgb(48, 140, 204), Color.rgb(255, 255, 255), Color.rgb(146, 200, 65), Color.rgb(0, 76, 29), Color.rgb(139, 102, 84), Color.rgb(139, 102, 84) },
                                // sky
                                new int[] { Color.rgb(48,140,204), Color.rgb(255,255,255) },
                                // ocean
                                new int[] { Color.rgb(33, 169, 245), Color.rgb(123, 200, 249), Color.rgb(0, 122, 171), Color.rgb(158, 203, 208) }
                        };

                        // gradient color stops, with values between 0 and 1, inclusive
                        private final float[][] stops = new float[][] {
                                // default scene
                                new float[]{ 0, 0.738f, 0.739f, .9f, 0.901f, 1.0f },
                                // soil
                                new float[]{ 0, 0.738f, 0.739f, .9f, 0.901f, 1.0f },
                                // sky
                                new float[] { 0, 1 },
                                // ocean
                                new float[] { 0, 0.497f, 0.498f, 1 }
                        };

                        // The scene is chosen by backgroundResId, and unknown ids use the default.
                        // Each colors row must have as many entries as its stops row. Adjacent
                        // stops such as 0.738 and 0.739 give hard edges between bands.
                        @Override
                        public Shader resize(int width, int height) {

                            int id = 0;
                            switch(backgroundResId) {
                                case R.drawable.im_soil_bg:
                                    id = 1;
                                    break;
                                case R.drawable.im_sky_bg:
                                    id = 2;
                                    break;
                                case R.drawable.im_sea_bg:
                                    id = 3;
                                    break;
                                default:
                                    id = 0;
                                    break;
                            }

                            // params: startX, startY, endX, endY, color[], positions[], tile mode
                            return new LinearGradient(0, 0, 0, height, this.colors[id], this.stops[id], Shader.TileMode.REPEAT);
                        }
                    };

                    // create a ShapeDrawable in which to apply the gradient
                    ShapeDrawable sd = new ShapeDrawable();

                    sd.setShape(new RectShape());
                    sd.setShaderFactory(shaderFactory);
                    sd.setAlpha(255);

                    // bounds - Xlo, Ylo, Xhi, Yhi
                    sd.setBounds(0, 0, w, h);

                    // RGB_565 uses 2 bytes per pixel, half the size of ARGB_8888.
                    backgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

                    Canvas c = new Canvas(backgroundBitmap);
                    sd.draw(c);
                    // Detaches the bitmap so the canvas no longer references it.
                    c.setBitmap(null);
                }

				try {
					if (overlayBitmap!= null)
						overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, desiredBitmapWidth, h, true);
				}
				catch (OutOfMemoryError oome)
				{
					overlayBitmap = null;
				}
			}   	    		
		}
		
		/**
		 * Pauses the animation
		 */
		void pause() {
			synchronized (holder) {
				// Only RUNNING moves to PAUSE; the initial -1 state is left as it is.
				if (state == STATE_RUNNING) {
					setState(STATE_PAUSE);
				}
			}
		}
	}

}
