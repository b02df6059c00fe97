/*
 * Hosts the engine's view in a full-screen window with no title bar and forwards resume and pause
 * to the App given through setContentView. On destroy it stops any running video and calls
 * App.onExit.
 */
package com.talbedor.engine;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class DefaultActivity extends Activity {
	
	private App app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Must run before any content view is set, because Android rejects window feature requests
		// after that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	protected void setContentView(App app) {
		this.app = app;		
		super.setContentView(app.viewGroup);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Stays null until setContentView(App) runs, so lifecycle calls made before then are
		// skipped.
		if (app!=null) app.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (app!=null) app.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("Start", "onDestroy isFinishing: " + this.isFinishing());
		if (App.video!=null) {
			App.video.stop(); 
		}
		App.onExit();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.e("Start", "onStop");
	}
}
