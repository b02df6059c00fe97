/*
 * Starts the game: the native library loads with the class, then onCreate builds a fixed-rate
 * renderer, wraps it in an App view that keeps the back and menu keys from the system, enables
 * flurry analytics and shows the view.
 */
package com.talbedor.pocketfarm;

import android.os.Bundle;

import com.talbedor.engine.App;
import com.talbedor.engine.DefaultActivity;
import com.talbedor.engine.DefaultRenderer;

public class Start extends DefaultActivity {
  /**
   * Frame rate given to DefaultRenderer; 25 frames per second leaves about 40 ms per frame.
   */
  private static final int TARGET_FPS = 25;
	private static final String LIBRARY_NAME = "PocketFarm";
  
	static { System.loadLibrary(LIBRARY_NAME); }
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires the superclass onCreate before the activity sets up its own content.
		super.onCreate(savedInstanceState);
		DefaultRenderer renderer = new DefaultRenderer(TARGET_FPS);
		App app = new App(this, renderer, true);
		app.isBackLeftForSystem = false;
		app.isMenuLeftForSystem = false;
		app.flurryUse = true;
		app.flurryId = "YOUR_FLURRY_API_KEY";
		// setContentView takes a View, so App is one; the date and flurry calls follow only once
		// it is shown.
		setContentView(app);
		app.getCurrentDateTime();
		app.flurryAction(true);
	}
}
