/*
 * Abstract sink for touch events; MultiTouchHandler passes them to App.onMouse.
 */
package com.talbedor.engine;

import android.view.MotionEvent;

public abstract class TouchHandler {
	public abstract void onTouchEvent(MotionEvent event);
}
