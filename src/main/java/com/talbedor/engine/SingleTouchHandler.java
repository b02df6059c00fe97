/*
 * Turns each touch into an App.onMouse call with button 0 and a state of 1 for down, 2 for move, 0
 * otherwise. Points off screen are clamped to the edges and reported with state 0.
 */
package com.talbedor.engine;

import android.view.MotionEvent;

public class SingleTouchHandler extends TouchHandler {
	@Override
	public void onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		if (x<0 || y<0 || x>=App.screenWidth || y>=App.screenHeight) {
			if (x >= App.screenWidth) x = App.screenWidth - 1; 
			if (y >= App.screenHeight) y = App.screenHeight - 1;
			if (x < 0) x = 0; 
			if (y < 0) y = 0;
			App.onMouse(0, 0, x, y);
		}
		else {
			App.onMouse(0, (action==MotionEvent.ACTION_DOWN?1:(action==MotionEvent.ACTION_MOVE?2:0)), x, y);
		}
	}
}
