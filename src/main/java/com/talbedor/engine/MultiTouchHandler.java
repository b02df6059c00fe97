/*
 * Turns Android touch events into App.onMouse calls, one per pointer concerned, with the pointer
 * id, state 1 for a press, 2 for a move and 0 for anything else, and a whole-pixel position kept
 * on screen.
 */
package com.talbedor.engine;

import android.view.MotionEvent;

public class MultiTouchHandler extends TouchHandler {
	@Override
	public void onTouchEvent(MotionEvent event) {
		// Masking drops the pointer index bits, so ACTION_POINTER_DOWN for any finger matches.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		// A move concerns every pointer, any other action only the one at the action index.
		if (action == MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				send(event, i, 2);
			}
		}
		else {
			send(event, event.getActionIndex(), (action==MotionEvent.ACTION_DOWN || action==MotionEvent.ACTION_POINTER_DOWN)?1:0);
		}
	}
	
	private void send(MotionEvent event, int index, int state) {
		int x = (int)event.getX(index);
		int y = (int)event.getY(index);
		
		// Touches off the screen are clamped to the nearest edge and reported as state 0.
		if (x<0 || y<0 || x>=App.screenWidth || y>=App.screenHeight) {
			// A touch at x 500 on a 480-wide screen goes in as 479 with state 0.
			if (x >= App.screenWidth) x = App.screenWidth - 1; 
			if (y >= App.screenHeight) y = App.screenHeight - 1;
			if (x < 0) x = 0; 
			if (y < 0) y = 0;
			state = 0;
		}
		App.onMouse(event.getPointerId(index), state, x, y);
	}
}
