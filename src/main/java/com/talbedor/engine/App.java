/*
 * Hosts the native game engine inside an OpenGL surface view and bridges it to the Android
 * platform. The constructor publishes the view, activity and renderer in static fields, so every
 * static helper here depends on an App having been built first. Touch, key, accelerometer and
 * text-entry input are forwarded to native callbacks, mostly while holding the renderer's monitor.
 * Paired pause and focus flags make sure the native onFocus and onLostFocus calls alternate. The
 * static helpers serve the engine: packed-asset lookup, image decoding to pixel arrays, HTTP GET
 * and POST, email, URLs, date and locale, a rate-the-app dialog, a loading dialog and video
 * playback, with UI work posted to the UI thread or to videoHandler.
 */
package com.talbedor.engine;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * There is one active view per process, because the constructor overwrites the static instance,
 * activity and renderer fields that the static helpers read.
 */
public class App extends GLSurfaceView implements SensorEventListener, TextView.OnEditorActionListener {

	private static final boolean RGBA8888 = false;
	private SensorManager sensorManager;
	/**
	 * Stays null unless the constructor was asked to use the accelerometer; the same flag leaves
	 * sensorManager null, so registration is then skipped.
	 */
	private static Sensor accelerometer;
	
	private static final boolean DEBUG = true;
	private static final String TAG = "AndroidEngine";	
	public static int screenWidth, screenHeight;
	/**
	 * API level 5 is the threshold that picks which touch handler class the constructor loads by
	 * name.
	 */
	private static boolean SUPPORT_MULTITOUCH = Build.VERSION.SDK_INT >= 5;
	protected static App instance;
	protected static DefaultRenderer renderer;
	protected static DefaultActivity activity;
	public static long lastTime = 0;
	/**
	 * Starts true and is cleared by the constructor; every pause and focus path tests it before
	 * changing it, so repeated pause or focus events cause at most one native notification.
	 */
	public static boolean isPaused = true;
	/**
	 * Replaced wholesale by onSensorChanged; it keeps its three zeros until the first sensor event
	 * arrives.
	 */
	public static float[] acceleration = new float[3];
	/**
	 * Read by isKeyLeftForSystem to decide whether Back goes to the system or to the engine.
	 */
	public static boolean isBackLeftForSystem =  true;
	public static boolean isMenuLeftForSystem = true;
	public static boolean flurryUse = false;
	public static String flurryId;
	protected static ProgressDialog progressDialog;
	
	public App(Context context, DefaultRenderer renderer, boolean useAccelerometer) {
		super(context);
		
		// Must be assigned before loadVthFilesMap below, because that method opens assets through
		// activity.
		activity = (DefaultActivity)context;
		instance = this;
		try {
			// Builds either MultiTouchHandler or SingleTouchHandler by name; any failure to load
			// or instantiate it falls back to a SingleTouchHandler.
			Class<?> clazz = Class.forName("com.talbedor.engine." + (SUPPORT_MULTITOUCH ? "Multi" : "Single") + "TouchHandler");
			touchHandler = (TouchHandler) clazz.newInstance();
		} catch (Exception e) {
			touchHandler = new SingleTouchHandler();
		}
		loadVthFilesMap();	
		// Requests an RGB565 surface with no alpha, depth or stencil bits.
		setEGLConfigChooser(5, 6, 5, 0, 0, 0);
		if (useAccelerometer) {
			sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		
		// While this stays true, onResume and onWindowFocusChanged skip the native onFocus call.
		DefaultRenderer.firstCreation = true;	
		App.renderer = renderer;
		setRenderer(renderer);
		setRenderMode(RENDERMODE_CONTINUOUSLY);
		setFocusableInTouchMode(true);
		
		lastTime = System.currentTimeMillis();
		App.isPaused = false;

		// Video messages arrive here, on the thread that built the view, so the view swaps below
		// happen on that thread.
		videoHandler = new Handler() {
	        public void handleMessage(Message m) {
	        	switch (m.what) {
	        	case Video.MSG_CREATE_VIDEO_SURFACE:	// Stopping OpenGL ES threads on pause
	        		// With video set, onPause pauses the video instead of notifying the engine;
	        		// the short sleep gives the GL thread a pause before the video view is
	        		// created.
	        		instance.onPause();
	        		try {
						Thread.sleep(40);
					} catch (Exception e) {
					}					
        		    video.createView();
	        		break;
	        	case Video.MSG_CREATE_VIDEO_PLAYER: // Create video player object
	        		if (video != null) {
	        			video.createPlayer();
	        		}
	        		break;
	        	case Video.MSG_STOP_VIDEO:
	        		if (video != null) {
        		    	video.getView().setVisibility(View.GONE);
        		    	// Clearing video before onResume makes onResume take its engine branch, so
        		    	// the engine is told it has focus again.
        		    	video = null;
        		    }
        			activity.setContentView(instance);
        			instance.requestFocus();
        			// Start OpenGL ES threads after video finished
        		    instance.onResume();
	        		break;
	        	}
	            super.handleMessage(m);
	        }
	    };
	    
		// The GL view is the first child; showTextInput treats more than one child as the text
		// editor already being on screen.
		viewGroup = new AbsoluteLayout(activity);
		viewGroup.addView(this);
		
		editTextGroup = new LinearLayout(activity);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		editTextGroup.setLayoutParams(llp);
		editTextGroup.setOrientation(LinearLayout.VERTICAL);
		editTextGroup.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// Empty spacer that pushes the edit box down; showTextInput replaces its height for each
		// request.
		LinearLayout top = new LinearLayout(activity);
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, screenHeight >> 1);
		top.setLayoutParams(llp);
		
		editTextGroup.addView(top);
		
		editText = new EditText(activity);
		editText.setSingleLine();
		editText.setGravity(Gravity.CENTER);
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		editText.setLayoutParams(llp);
		// Leaves DONE as the keyboard's action, which onEditorAction treats as the end of input.
		editText.setImeOptions((editText.getImeOptions() & ~(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_ACTION_NEXT)) | EditorInfo.IME_ACTION_DONE);
		editText.setOnEditorActionListener(this);
		editTextGroup.addView(editText);
	}
	
	/**
	 * Starts or ends the analytics session; it does nothing unless flurryUse is set.
	 */
	public static void flurryAction(boolean start) {
		if (flurryUse) {
			if (start) {
				FlurryAgent.onStartSession(activity, flurryId);		
			} else {
				FlurryAgent.onEndSession(activity);
			}
		}
	}
	
	public static void flurryEvent(String tag) {
		if (flurryUse) {
			FlurryAgent.onEvent(tag, null);
		}
	}
	
	/**
	 * Replaces the static video reference, then prepares and plays it off the calling thread; the
	 * lifecycle methods and videoHandler all read this same field.
	 */
	public static void playMovie (String fileName) {
		video = new Video (fileName);
    	
    	Thread t = new Thread() {
    	    public void run() {		     			    		
    	    	video.prepare();
    	    	video.play();
    	    }
    	  };
    	  
    	t.start();
	}
	
	/**
	 * Ignored while the editor is already shown. The text, filters and spacer height are set on
	 * the calling thread, and only the view insertion and keyboard request are posted to the UI
	 * thread.
	 */
	public static void showTextInput(String text, int maxSymbols, int editBoxY, boolean isOnlyUpperCaseLetters) {
		if (instance.viewGroup.getChildCount() > 1) {
			return;
		}
		
		instance.editText.setText(text);
		
		InputFilter[] filterArray;
		if (isOnlyUpperCaseLetters) {
			// Upper-case mode: length cap, then a character whitelist, then conversion to
			// capitals.
			filterArray = new InputFilter[3];
			filterArray[0] = new InputFilter.LengthFilter(maxSymbols);
			filterArray[1] = new InputFilter() {

				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					for (int i = start; i < end; i++) {
						if (  !Character.isLetterOrDigit(source.charAt(i))
								&& (source.charAt(i) != ' ')
								&& (source.charAt(i) != '_')
								&& (source.charAt(i) != '-')) {
							// Returning an empty string drops the whole inserted chunk if any one
							// character is outside letters, digits, space, underscore and hyphen;
							// returning null keeps the input unchanged.
							return "";
						}
					}
						
					return null;
				}    		 
			};
			filterArray[2] = new InputFilter.AllCaps();
		} else {
			filterArray = new InputFilter[2];
			filterArray[0] = new InputFilter.LengthFilter(maxSymbols);
			// The other mode caps the length and applies the platform's password-style filter
			// instead.
			filterArray[1] = new LoginFilter.PasswordFilterGMail();
		}
		instance.editText.setFilters(filterArray);
		
		// Centres the edit box on editBoxY: for editBoxY 300 and a box 60 pixels high the spacer
		// is 270. Before the box is first laid out, its height reads 0.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, editBoxY - (instance.editText.getHeight() >> 1));
		instance.editTextGroup.getChildAt(0).setLayoutParams(llp);
		
		activity.runOnUiThread( new Runnable() {
            public void run() {
		        instance.viewGroup.addView(instance.editTextGroup);
		        instance.editText.requestFocus();
		        instance.editText.selectAll();
		        InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		        inputManager.showSoftInput(instance.editText, InputMethodManager.SHOW_FORCED);
            }
        });
	} 
	 
	/**
	 * Parallel arrays indexed by entry number and filled by loadVthFilesMap; filesNumber gives
	 * their length.
	 */
	protected static int[] filesId;
	protected static int[] filesSize;
	protected static int[] filesOffset;
	protected static String[] filesNames;
	protected static int filesNumber;
	protected static Video video;
	protected static Handler videoHandler;
	private static native void onKey(int keyCode, int unicodeChar, boolean isDown, boolean isAltPressed);
	public static native void onInit(int screenWidth, int screenHeight, String filesDir);
	public static native void onTextInputEnd(String text);
	public static native void onMouse (int pointerId, int state, int x, int y);
	public static native void onRun(float timeElapsed, float accelerationX, float accelerationY, float accelerationZ);
	public static native void onExit();
	public static native void reloadImages();
	private TouchHandler touchHandler;
	protected AbsoluteLayout viewGroup;
	protected LinearLayout editTextGroup;
	protected EditText editText;

	/**
	 * Reads the index as a big-endian int count, then for each entry a zero-terminated name whose
	 * bytes are stored as 255 minus the real byte, followed by offset, size, id and one skipped
	 * int. Name bytes are read from the raw stream and the ints through the DataInputStream
	 * wrapping it; this works because DataInputStream adds no buffering of its own. Errors are
	 * only logged.
	 */
	private static void loadVthFilesMap() {
		try {
			InputStream aInMap = activity.getAssets().open("b.vth");
			DataInputStream inMap = new DataInputStream(aInMap);

			filesNumber = inMap.readInt();
			
			filesNames = new String[filesNumber];
			filesId = new int[filesNumber];
			filesOffset = new int[filesNumber];
			filesSize = new int[filesNumber];
			int i, ch, length;
			byte[] tempName = new byte[255];

			for (i = 0; i < filesNumber; i++) {
				length = 0;
				// Names are stored inverted and zero-terminated
				while ((ch = aInMap.read()) > 0) {
					tempName[length++] = (byte) (255 - ch);
				}
				filesNames[i] = new String(tempName, 0, length);

				filesOffset[i] = inMap.readInt();
				filesSize[i] = inMap.readInt();
				filesId[i] = inMap.readInt();
				inMap.readInt(); // Not used here.
			}

			inMap.close();
			aInMap.close();

		} catch (Exception e) {
			if (DEBUG) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
		}
	}

	/**
	 * Finds the first entry whose name matches exactly, then reads its size bytes starting at its
	 * offset inside the data asset chosen by its id. Returns null if no name matches or skip
	 * reports a negative count; a short read leaves the tail of the buffer zero-filled.
	 */
	private static byte[] loadVFile(String fileName) {
		byte[] buffer = null;

		int i;

		for (i = 0; i < filesNumber; i++) {
			if (filesNames[i].compareTo(fileName) == 0) {
				int offset = filesOffset[i];
				int length = filesSize[i];
				InputStream in = null;

				try {
					in = activity.getAssets().open(
							"f" + filesId[i] + ".vth.jpg");

					// Skip to offset bytes
					int skiped;
					while (offset > 0) {
						// skip may move fewer bytes than asked, so the loop repeats until the
						// whole offset has been consumed.
						if ((skiped = (int) in.skip(offset)) < 0) {
							return null;
						}
						offset -= skiped;
					}

					buffer = new byte[length];
					offset = 0;

					// Read length bytes
					int read;
					while (length > 0) {
						if ((read = in.read(buffer, offset, length)) < 0) {
							break;
						}
						offset += read;
						length -= read;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (in != null) in.close();
					} catch (Exception e) {
					}
				}
				break;
			}
		}

		return buffer;
	}
	
	public static int[] loadImageOut(String path, int[] w, int[] h) {
		byte[] data = loadVFile(path);
		
		// Packed assets carry their exact size, so the whole array is decoded.
		return data == null ? null : loadImageOut(data, data.length, w, h);
	}
	
	/**
	 * size[0] limits decoding to the bytes actually received, because the download buffer can be
	 * longer than its content.
	 */
	public static int[] loadImageOutFromUrl(String path, int[] w, int[] h) {
		int[] size = new int[1];
		byte[] data = loadWebBuffer(path, size);
		
		return loadImageOut(data, size[0], w, h);
	}
	
	/**
	 * Returns null if there is no data or the bytes do not decode; otherwise it writes the
	 * dimensions into w[0] and h[0] and returns one int per pixel.
	 */
	private static int[] loadImageOut(byte data[], int size, int[] w, int[] h) {
		if (data == null) {
			return null;
		}

		Bitmap b = BitmapFactory.decodeByteArray(data, 0, size);
		if (b == null) {
			return null;
		}

		int ow = b.getWidth();
		int oh = b.getHeight();

		w[0] = ow;
		h[0] = oh;

		// Row-major with stride ow: a 64x32 image gives 2048 ints, and pixel (x, y) sits at
		// y*64+x.
		int[] textureData = new int[ow * oh];
		b.getPixels(textureData, 0, ow, 0, 0, ow, oh);
		return textureData;
	}
	
	/**
	 * Ends analytics, stops any video and notifies the engine before killing the process, so
	 * nothing after killProcess runs.
	 */
	public static void exit() {
		App.flurryAction(false);
		if (video != null) {
			video.stop();
		}
		App.onExit();
    	android.os.Process.killProcess(android.os.Process.myPid());	
	}

	@Override
	public void onPause() {
		super.onPause();

        // During video playback, pausing affects only the video; the engine is already paused by
        // the video path.
        if (video != null) {
        	video.pause();
        } else {
		    if (!isPaused) {
				isPaused = true;
				// Native lifecycle calls hold the renderer's monitor, like the touch and key
				// paths.
				synchronized (renderer) {
					onLostFocus();
				}
			}
        }
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		Log.e(TAG, "Surface onPause");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (video != null) {
			video.resume();
		} else {
			// The engine is notified only if it was marked paused and the first creation has
			// finished; lastTime is reset so the pause is not counted as elapsed time.
			if ( isPaused && !renderer.firstCreation ) {
				isPaused = false;
				synchronized (renderer) {
					onFocus();
					lastTime = System.currentTimeMillis(); 
				}
			}
		}
		if (sensorManager != null) {
			// Re-registers the listener that onPause removed, at game-rate delivery.
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		Log.e(TAG, "Surface onResume");
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus) {
			if ( isPaused && !renderer.firstCreation ) {
				isPaused = false;
				synchronized (renderer) {
					onFocus();
					lastTime = System.currentTimeMillis(); 
				}
			}
		} else {
			if ( !isPaused ) {
				isPaused = true;
				synchronized (renderer) {
					onLostFocus();
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (renderer == null) {
			return false;
		}
		
		// Events are dropped and reported unhandled while paused or before a renderer exists.
		if (isPaused) {
			return false;
		}
		
		synchronized (renderer) {
			touchHandler.onTouchEvent(event);
		}
		
		return true;
	}
	
	private static native void onFocus();
	
	private static native void onLostFocus();
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys the system keeps go to the default view handling; all other keys go to the engine
		// with their Unicode character and return true.
		boolean isAltPressed = event.isAltPressed();
		boolean isReturn = isKeyLeftForSystem(keyCode, isAltPressed);
		
		if (isReturn) {
			return super.onKeyDown(keyCode, event);
		}
		
		synchronized (renderer) {
			onKey(keyCode, event.getUnicodeChar(), true, isAltPressed);
		}
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isAltPressed = event.isAltPressed();
		boolean isReturn = isKeyLeftForSystem(keyCode, isAltPressed);
		
		if (isReturn) {
			return super.onKeyUp(keyCode, event);
		}
		
		synchronized (renderer) {
			onKey(keyCode, event.getUnicodeChar(), false, isAltPressed);
		}
		
		return true;
	}
	
	/**
	 * Back goes to the system only when isBackLeftForSystem is set and Alt is not held, so
	 * Alt+Back always reaches the engine. Volume keys always go to the system, Menu follows
	 * isMenuLeftForSystem, and every other key goes to the engine.
	 */
	private boolean isKeyLeftForSystem(int keyCode, boolean isAltPressed) {
		boolean isReturn = false;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			isReturn = isBackLeftForSystem ? !isAltPressed : false;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			isReturn = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			isReturn = true;
			break;
		case KeyEvent.KEYCODE_MENU:
			isReturn = isMenuLeftForSystem;
			break;
		}
		
		return isReturn;
	}

	public static void vibrate(int durationInMilliseconds) {
		Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(durationInMilliseconds);	
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Keeps the event's array itself rather than copying its three values.
		acceleration = event.values;
	}
	
	/**
	 * Downloads the whole response body. sizeReturn[0] gets the number of bytes actually read,
	 * which can be less than the array's length. It returns null on any exception, with
	 * sizeReturn[0] left at 0.
	 */
	public static byte[] loadWebBuffer(String webAddress, int[] sizeReturn) {
		if (sizeReturn != null) {
			sizeReturn[0] = 0;
		}
		
		BufferedInputStream reader = null;
		try {
			URL webUrl = new URL(webAddress);		
			URLConnection connection = webUrl.openConnection();
				
		    reader = new BufferedInputStream(connection.getInputStream(), 32768);
		    int size = connection.getContentLength();
		    int offset = 0;
		    byte[] data;
		    
		    // Server may not return its size
		    if (size == -1) {
		    	size = 32768;
		    	data = new byte[size];
		    	int START_LENGTH = 32768;
		    	byte[] reading = new byte[START_LENGTH];
			    while (true) {
			    	int read = reader.read(reading);
			    	if (read == -1) {
		    			break;
		    		}
			    	if (offset + read >= size) {
			    		size = size << 1;
			    		byte[] grown = new byte[size];
			    		System.arraycopy(data, 0, grown, 0, offset);
			    		data = grown;
			    	}
			    	System.arraycopy(reading, 0, data, offset, read);
		    		offset += read;
			    }
		    	if (sizeReturn != null) {
					sizeReturn[0] = offset;
				}
		    } else {
		    	data = new byte[size];
			    // With a known length, it reads until the array is full or the stream ends early;
			    // sizeReturn then reports the shorter count.
			    while (offset < size) {
			    	int read = reader.read(data, offset, size - offset);
			    	if (read == -1) {
		    			break;
		    		}
		    		offset += read;
			    }
			    if (sizeReturn != null) {
					sizeReturn[0] = offset;
				}
		    }
		    
		    reader.close();
			
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception e) {
			}
		}
		
		return null;
	}
	
	/**
	 * Posts valuesArray as form data with each key and value URL-encoded, then reads the response
	 * the same way loadWebBuffer does. Input containing no '=' sends an empty body.
	 */
	public static byte[] sendHttpPostRequest(String webAddress, String valuesArray, int[] sizeReturn) {		
		if (sizeReturn != null) {
			sizeReturn[0] = 0;
		}
		
		OutputStreamWriter writer = null;
		BufferedInputStream reader = null;
		try {
			URL webUrl = new URL(webAddress);		
			URLConnection connection = webUrl.openConnection();
		    connection.setDoOutput(true);
		    
		    writer = new OutputStreamWriter(connection.getOutputStream());

		    String postData = "";
		    
		    // Each pass takes text up to the next '=' as a key and up to the next '&' as its
		    // value, then cuts the pair off. "a=1&b=2" gives key a, value 1, rest "b=2", then key
		    // b, with no '&' left, value 2.
		    while (true) {
			    int separatorPos = valuesArray.indexOf('=');
			    
			    if (separatorPos == -1) {
			    	break;
			    }
			    
			    postData += URLEncoder.encode(valuesArray.substring(0, separatorPos)) + "=";
			    separatorPos++;
			    
			    int nextSeparatorPos = valuesArray.indexOf('&');
			    
			    // If '&' is absent
			    if (nextSeparatorPos == -1) {
			    	postData += URLEncoder.encode(valuesArray.substring(separatorPos));
			    	
			    	break;
			    }
			    
			    nextSeparatorPos++;
			    
			    postData += URLEncoder.encode(valuesArray.substring(separatorPos, nextSeparatorPos - 1)) + "&";
			    valuesArray = valuesArray.substring(nextSeparatorPos);
		    }
		    
		    Log.e(TAG, "Post values=\n" + postData);
		    
		    // The body must be written and flushed before getInputStream, which sends the request
		    // and waits for the response.
		    writer.write(postData);
		    writer.flush();
		    
		    reader = new BufferedInputStream(connection.getInputStream(), 32768);
		    int size = connection.getContentLength();
		    int offset = 0;
		    byte[] data;
		    
		    // Server may not return its size
		    if (size == -1) {
		    	size = 32768;
		    	data = new byte[size];
		    	int START_LENGTH = 32768;
		    	byte[] reading = new byte[START_LENGTH];
			    while (true) {
			    	int read = reader.read(reading);
			    	if (read == -1) {
			    		break;
		    		}
			    	if (offset + read >= size) {
			    		size = size << 1;
			    		byte[] grown = new byte[size];
			    		System.arraycopy(data, 0, grown, 0, offset);
			    		data = grown;
			    	}
			    	System.arraycopy(reading, 0, data, offset, read);
		    		offset += read;
			    }
			    if (sizeReturn != null) {
					sizeReturn[0] = offset;
				}
		    } else {
		    	data = new byte[size];
			    while (offset < size) {
			    	int read = reader.read(data, offset, size - offset);
			    	if (read == -1) {
		    			break;
		    		}
		    		offset += read;
			    }
			    if (sizeReturn != null) {
					sizeReturn[0] = offset;
				}
		    }
		    
		    reader.close();
		    writer.close();
			
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) reader.close();
				if (writer != null) writer.close();
			} catch (Exception e) {
			}
		}
		
		return null;
	}
	
	/**
	 * The body is parsed as HTML into styled text, and the user picks the mail app from a chooser.
	 */
	public static void sendEmail(String address, String subject, String body) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
		emailIntent.setType("text/html"); 
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {address}); 
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject); 
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body)); 

		activity.startActivity(Intent.createChooser(emailIntent, "Send mail...")); 
	}
	
	/**
	 * Failures, such as no app handling the URI, are logged and swallowed.
	 */
	public static void openUrl(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			
			activity.startActivity(intent);
		} catch (Exception e) {
			Log.e("Vivid OpenURL", "Error occured when trying to open url: " + url);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the current local time as year, month 1..12, week of year, day of month, hour 0..23,
	 * minute and second.
	 */
	public static int[] getCurrentDateTime() {		
		int[] buffer = new int[7];
		
		Calendar c = Calendar.getInstance();
		
		// Note: calendar's months start from zero
		buffer[0] = c.get(Calendar.YEAR);
		buffer[1] = c.get(Calendar.MONTH) + 1;
		buffer[2] = c.get(Calendar.WEEK_OF_YEAR);
		buffer[3] = c.get(Calendar.DAY_OF_MONTH);
		buffer[4] = c.get(Calendar.HOUR_OF_DAY);
		buffer[5] = c.get(Calendar.MINUTE);
		buffer[6] = c.get(Calendar.SECOND);
		
		return buffer;
	}
	
	public static String getCurrentSystemLanguage() {
		// Gives the language code of the current configuration's locale, such as "en".
		return instance.getResources().getConfiguration().locale.getLanguage();		
	}
	
	/**
	 * Ends input on an Enter key event or on a DONE, GO or NEXT action. It sends the text to the
	 * engine, hides the keyboard and removes the editor group, which lets showTextInput show it
	 * again. Other actions return false for default handling.
	 */
	@Override
	public boolean onEditorAction(TextView view, int action, KeyEvent event) {
		boolean isReturn = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (action == EditorInfo.IME_ACTION_DONE) || (action == EditorInfo.IME_ACTION_GO) || (action == EditorInfo.IME_ACTION_NEXT);
		
		if (isReturn) {
			App.onTextInputEnd(editText.getText().toString());
			InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	        editText.clearFocus();
	        viewGroup.removeView(editTextGroup);
	        instance.requestFocus();
		}
		return isReturn;
	}
	
	/**
	 * Each call counts one launch in the ".apprater" preferences of the package and records the
	 * time of the first call. With minDays 3 and minLaunches 5, the dialog appears from the fifth
	 * call onward, once 259200000 ms have passed since the first. It keeps appearing on each
	 * qualifying call until the cancel button is pressed.
	 */
	public static void checkIfPlayerShouldRateApp(int minDays, int minLaunches, final String appStoreAddress, String titleString, String bodyString, String rateButtonString, String remindButtonString, String cancelButtonString) {
	    SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".apprater", Context.MODE_PRIVATE);
	    
	    // Zero limits ignore the "don't show again" choice
	    if (!prefs.getBoolean("dontShowAgain", false) || minDays == 0 && minLaunches == 0) {
	        SharedPreferences.Editor editor = prefs.edit();
	        
	        // Increment launch counter
	        long launch_count = prefs.getLong("launchCount", 0) + 1;
	        editor.putLong("launchCount", launch_count);
	        
	        // Get date of first launch
	        Long date_firstLaunch = prefs.getLong("dateFirstLaunch", 0);
	        if (date_firstLaunch == 0) {
	            date_firstLaunch = System.currentTimeMillis();
	            editor.putLong("dateFirstLaunch", date_firstLaunch);
	        }
	        
	        // Wait for enough launches
	        if (launch_count >= minLaunches) {
	            // Wait for enough time since the first launch 
	            if (System.currentTimeMillis() >= date_firstLaunch + (minDays * 24L * 60 * 60 * 1000)) {
	            	showRateDialog(editor, appStoreAddress, titleString, bodyString, rateButtonString, remindButtonString, cancelButtonString);
	            }
	        }
	        
	        // Commits the launch counter even when the dialog was shown; the dialog's cancel
	        // button later commits through this same editor.
	        editor.commit();
	    }
	}
	
	/**
	 * Replaces each null argument with a default built from the app_name string resource, and a
	 * null store address with a market URI for this package. A null editor is replaced by one
	 * opened on the same preferences file.
	 */
	private static void showRateDialog(SharedPreferences.Editor editor, final String appStoreAddress, String titleString, String bodyString, String rateButtonString, String remindButtonString, String cancelButtonString) {
		Resources r = activity.getResources();
		
		String appTitle = r.getText(r.getIdentifier("app_name", "string", activity.getPackageName())).toString();
		final String finalAddress;
		final String titleTextFinal;
		final String bodyTextFinal;
		final String rateButtonTextFinal;
		final String remindButtonTextFinal;
		final String cancelButtonTextFinal;
		
		if (appStoreAddress == null) {
			finalAddress = "market://details?id=" + activity.getPackageName();
		} else {
			finalAddress = appStoreAddress;
		}
		
		if (titleString == null) {
			titleTextFinal = "Rate " + appTitle;
		} else {
			titleTextFinal = titleString;
		}
		
		if (bodyString == null) {
			bodyTextFinal = "If you enjoy using " + appTitle + ", please take a moment to rate it. Thanks for your support!";
		} else {
			bodyTextFinal = bodyString;
		}
		
		if (rateButtonString == null) {
			rateButtonTextFinal = "Rate " + appTitle;
		} else {
			rateButtonTextFinal = rateButtonString;
		}
		
		if (remindButtonString == null) {
			remindButtonTextFinal = "Remind me later";
		} else {
			remindButtonTextFinal = remindButtonString;
		}
		
		if (cancelButtonString == null) {
			cancelButtonTextFinal = "No, thanks";
		} else {
			cancelButtonTextFinal = cancelButtonString;
		}
	    
		final SharedPreferences.Editor editorFinal;
		
	    if (editor == null) {
	    	SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".apprater", Context.MODE_PRIVATE);
	    	editor = prefs.edit();
	    }
	    
	    editorFinal = editor;
	    
		activity.runOnUiThread(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(activity);
                dialog.setTitle(titleTextFinal);
                
                LinearLayout ll = new LinearLayout(activity);
                ll.setOrientation(LinearLayout.VERTICAL);
                
                TextView tv = new TextView(activity);
                tv.setText(bodyTextFinal);
                // The message is sized to half the screen width.
                tv.setWidth(screenWidth >> 1);
                tv.setPadding(4, 0, 4, 10);
                ll.addView(tv);
                
                Button b1 = new Button(activity);
                b1.setText(rateButtonTextFinal);
                // Rating opens the store and dismisses the dialog without setting dontShowAgain.
                b1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	App.openUrl(finalAddress);
                        dialog.dismiss();
                    }
                });        
                ll.addView(b1);
                
                Button b2 = new Button(activity);
                b2.setText(remindButtonTextFinal);
                b2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Remind only dismisses, so the next qualifying call shows the dialog
                        // again.
                        dialog.dismiss();
                    }
                });        
                ll.addView(b2);
                
                Button b3 = new Button(activity);
                b3.setText(cancelButtonTextFinal);
                b3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Only cancel stores dontShowAgain, which stops later dialogs unless both
                        // limits are zero.
                        if (editorFinal != null) {
                            editorFinal.putBoolean("dontShowAgain", true);
                            editorFinal.commit();
                        }
                        dialog.dismiss();
                    }
                });        
                ll.addView(b3);
                
                dialog.setContentView(ll);        
                dialog.show();        
            }
        });
	}
	
	/**
	 * Shows an indeterminate dialog from the UI thread and stores it in progressDialog; each call
	 * replaces the stored reference.
	 */
	public static void drawLoadingDialog() {
		activity.runOnUiThread(new Runnable() {
            public void run() {
				// An indeterminate dialog with empty title and message.
				progressDialog = ProgressDialog.show(activity, "", "", true);
            }
        });
	}
	
	/**
	 * Dismisses the most recently stored dialog. Both methods post to the UI thread, so a show
	 * followed by a close runs in that order.
	 */
	public static void closeLoadingDialog() {
		activity.runOnUiThread(new Runnable() {
            public void run() {
				progressDialog.dismiss();
            }
        });
	}
}
