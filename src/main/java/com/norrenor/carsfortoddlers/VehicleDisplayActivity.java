/*
 * Reads the chosen position from the intent and takes that entry from each parallel array extra:
 * the title, the animation's images and vertical position, and the two sounds. Two MediaPlayers
 * live as long as the activity. The name player starts once in onCreate, the sound player restarts
 * on every touch, and both are released in onDestroy.
 */
package com.norrenor.carsfortoddlers;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one vehicle driving over its scene. The extras are the ones MainListActivity.onListItemClick
 * puts: "position" indexes each array. The vehicle's name is spoken when the screen opens and its
 * sound plays when the scene is touched.
 */
public class VehicleDisplayActivity extends AppCompatActivity {

	private MediaPlayer namePlayer;
	private MediaPlayer soundPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		int position = extras.getInt("position");

		setContentView(R.layout.activity_vehicle_display);
		setTitle(extras.getIntArray("vehicleNameIDs")[position]);
		// While this activity is in front, the volume keys change the media volume even when no
		// sound is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// configured before the surface is sized, which is when the view loads these bitmaps
		CarAnimationView carAnimationView = findViewById(R.id.car_animation_view);
		carAnimationView.configure(
				extras.getIntArray("backgroundImageIDs")[position],
				extras.getIntArray("alternativeBackgroundImageIDs")[position],
				extras.getIntArray("backgroundNearImageIDs")[position],
				extras.getIntArray("vehicleImageIDs")[position],
				extras.getFloatArray("vehicleYPosPercent")[position]);

		soundPlayer = MediaPlayer.create(this, extras.getIntArray("vehicleSoundIDs")[position]);
		carAnimationView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// a new touch plays the sound again from its start
					soundPlayer.seekTo(0);
					soundPlayer.start();
				}
				// Returning true consumes the down event, so the view keeps receiving the rest of
				// this touch; only the down plays the sound, once per touch.
				return true;
			}
		});

		namePlayer = MediaPlayer.create(this, extras.getIntArray("vehicleNameVoiceIDs")[position]);
		namePlayer.start();
	}

	@Override
	protected void onDestroy() {
		// Both players were made in onCreate and hold native resources until they are released.
		namePlayer.release();
		soundPlayer.release();
		super.onDestroy();
	}
}
