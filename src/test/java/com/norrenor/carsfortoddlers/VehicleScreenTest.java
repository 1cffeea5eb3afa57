/*
 * Robolectric tests that open the vehicle screen the way a tap on a main-list row does, then check
 * its title, scene settings, sounds and drawing. The drawing test gives CarAnimationView a proxied
 * SurfaceHolder backed by one bitmap, keeps a copy of every posted frame in frames, and waits in
 * real time for the view's own thread before comparing pixels. Players are caught through
 * ShadowMediaPlayer's create listener as the activity makes them.
 */
package com.norrenor.carsfortoddlers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VehicleScreenTest extends AppTest {

	/**
	 * Filled by the view's drawing thread and read by the test thread, so adding and counting both
	 * lock on the list.
	 */
	private final List<Bitmap> frames = new ArrayList<>();

	/** The vehicle screen of list row position, opened as a tap on it opens it. */
	private ActivityController<VehicleDisplayActivity> openVehicle(int position) {
		return Robolectric.buildActivity(VehicleDisplayActivity.class, tapRow(startMain().get(), position)).setup();
	}

	/** A surface of width by height whose every posted frame is kept in frames. */
	private SurfaceHolder surface(int width, int height) {
		// Every lockCanvas draws onto this one bitmap, so each frame is copied when it is posted;
		// without the copy every entry would show only the latest picture.
		Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SurfaceHolder.class },
				(proxy, method, args) -> {
					if (method.getName().equals("lockCanvas"))
						return new Canvas(screen);
					if (method.getName().equals("unlockCanvasAndPost")) {
						synchronized (frames) {
							frames.add(screen.copy(Bitmap.Config.ARGB_8888, false));
						}
					}
					// All other SurfaceHolder calls do nothing; one returning a primitive, such as
					// isCreating, would throw NullPointerException when null is unboxed.
					return null;
				});
	}

	private int framesDrawn() {
		synchronized (frames) {
			return frames.size();
		}
	}

	private int framesAfter(long millis) throws InterruptedException {
		Thread.sleep(millis);  // real time: the view's thread draws in it
		return framesDrawn();
	}

	@Test
	public void vehicleScreenShowsPlaysAndSoundsThatVehicle() {
		List<MediaPlayer> players = new ArrayList<>();
		// Players are recorded in creation order: the sound player is expected first (index 0) and
		// the spoken-name player second.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		// Row 25 is expected to be the helicopter.
		ActivityController<VehicleDisplayActivity> controller = openVehicle(25);
		VehicleDisplayActivity activity = controller.get();

		assertEquals("Helicopter", activity.getTitle().toString());
		CarAnimationView view = activity.findViewById(R.id.car_animation_view);
		assertEquals(R.drawable.im_sky_bg, view.backgroundResId);
		assertEquals(0.6, view.carYPosPercent, 1e-6);

		assertEquals(2, players.size());
		ShadowMediaPlayer name = shadowOf(players.get(1));
		ShadowMediaPlayer sound = shadowOf(players.get(0));
		assertEquals(R.raw.vc_helicopter, name.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, name.getState());
		assertEquals(R.raw.snd_helicopter, sound.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.PREPARED, sound.getState());

		// The vehicle's sound is only prepared at first; a touch on the view is what starts it.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());

		// Running the activity through its end must release both players, which leaves them in
		// END.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, name.getState());
		assertEquals(ShadowMediaPlayer.State.END, sound.getState());
	}

	@Test
	public void sceneScalesItsBitmapsDrawsAndScrollsUntilTheWindowLosesFocus() throws InterruptedException {
		CarAnimationView view = openVehicle(0).get().findViewById(R.id.car_animation_view);
		SurfaceHolder holder = surface(800, 400);

		view.onWindowFocusChanged(true);
		// Focus that arrives before any surface is expected to throw inside the view, with the
		// exception caught and logged by the app's crash handler.
		assertTrue("focus before the surface is logged", log("CrashHandler").contains("Caught exception"));

		view.surfaceCreated(holder);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 400);
		// On an 800x400 surface the car is expected to be 240 wide (0.3 of 800) and at most 360
		// high, and the background to be 400 high and at least 800 wide.
		assertTrue(view.carBitmap.getHeight() <= 360);
		assertEquals(240, view.carBitmap.getWidth());
		assertTrue(view.backgroundBitmap.getWidth() >= 800);
		assertEquals(400, view.backgroundBitmap.getHeight());
		assertNotNull(view.overlayBitmap);
		// The first focus came before the surface existed, so no drawing may start from it: 200 ms
		// pass with no frame.
		assertEquals("no frame before the window has focus", 0, framesAfter(200));

		view.onWindowFocusChanged(true);
		// Waits up to 5 s for five frames; if they never come, frames.get(4) below fails the test.
		long deadline = System.currentTimeMillis() + 5000;
		while (framesDrawn() < 5 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}

		Bitmap first = frames.get(0);
		Bitmap fifth = frames.get(4);
		// Car pixel (120, 60) landing at (400, 300) means the 240-wide car is centred across the
		// 800-wide surface (left edge 400 - 120 = 280) with its top at 240.
		int car = first.getPixel(400, 300);
		assertEquals("the car in the middle", view.carBitmap.getPixel(120, 60), car);
		assertEquals("the overlay's band at the bottom", view.overlayBitmap.getPixel(10, 390), first.getPixel(10, 390));
		assertEquals("the background's sky at the top", view.backgroundBitmap.getPixel(700, 10), first.getPixel(700, 10));
		assertFalse("the background scrolls", first.sameAs(fifth));
		assertEquals("the car stays", car, fifth.getPixel(400, 300));

		view.onWindowFocusChanged(false);
		// The 100 ms lets a frame already under way finish; after that the count must not grow
		// over another 200 ms.
		int paused = framesAfter(100);
		assertEquals("paused", paused, framesAfter(200));

		view.onWindowFocusChanged(true);
		assertTrue("runs again", framesAfter(300) > paused);
		// Destroying the surface must end the drawing thread before the call returns.
		view.surfaceDestroyed(holder);
		assertFalse(view.getThread().isAlive());
	}
}
