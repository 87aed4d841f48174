/*
 * Draws a live bar chart of sound levels read from the current camera and lets the user drag a
 * threshold slider over it. init starts a DrawGetter thread that builds a URL from the connection
 * mode, sends an authenticated HTTP GET and reads the response one byte at a time, keeping the
 * last 30 bytes and calling postInvalidate after each. onDraw rescales the plot to the view size
 * and draws a 0–100 grid, bars coloured by whether they exceed mValue, and a red threshold line
 * with a slider bitmap. onTouch moves that line within 50–90 and updates mValue, which
 * getNewDBValue rounds to a multiple of 5.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.parameterized.CameraType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class DrawBarBodyCheck extends ImageView implements View.OnTouchListener {
	/**
	 * Static, so one threshold is shared by all instances; it is read once when the class loads,
	 * from the current device's old info, and null text gives 0.
	 */
	static float mValue = DeviceProvider.getInstance().getCurrentDevice().getmOldInfo().getmSDDB() == null ? 0
	        : Integer.parseInt(DeviceProvider.getInstance().getCurrentDevice().getmOldInfo().getmSDDB());
	/**
	 * Filled by the DrawGetter thread and read by doDrawBar on the UI thread, oldest level first.
	 */
	private ArrayList<Integer> queueFrom = null;
	private Paint mPaint;
	private boolean isRunning = true;
	private InputStream mStream = null;
	/**
	 * Plot bounds in pixels; the end values are replaced from the view size on each draw.
	 */
	float mXStart = 40, mXEnd = 700, mYStart = 60, mYEnd = 320;
	private float dbLimit;
	/**
	 * Pixel height of one 10-unit grid step.
	 */
	float mSpace = 0;
	private float mRectWight;
	/**
	 * Bounds of the slider bitmap from the last draw, reused by onTouch to test whether a press
	 * hits the slider.
	 */
	Rect rect = new Rect();
	private GestureDetector mGesture;
	Bitmap mBitmap = null;
	/**
	 * Stays true until the first drag; while true, each draw resets the threshold line from the
	 * device's new info.
	 */
	boolean isActionDown = true;
	private boolean isScroll;

	public DrawBarBodyCheck(Context context) {
		super(context);
		init();
	}

	public DrawBarBodyCheck(Context context, AttributeSet set) {
		super(context, set);
		init();
	}

	private void init() {
		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camerasettings_sounddetection_levelslider_normal);
		this.setOnTouchListener(this);
		queueFrom = new ArrayList<Integer>(10);
		mPaint = new Paint();
		// Each construction starts its own reader thread, which runs until the stream ends, an
		// error occurs or isRunning is cleared.
		Thread t = new Thread(new DrawGetter());
		t.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mXEnd = getWidth() - 40;
		mYEnd = getHeight() - 40;
		// For a 400-pixel-high view, mYEnd is 360 and mSpace is (360 - 60) / 10 = 30, so level 70
		// sits at y = 360 - 70 * 30 / 10 = 150.
		mSpace = (mYEnd - mYStart) / 10;
		int pCount = 30;
		// For a 740-pixel-wide view, mXEnd is 700 and each of the 30 bars is (700 - 40) / 30 = 22
		// pixels wide.
		mRectWight = (mXEnd - mXStart) / pCount;
		if (isActionDown) {
			String dbText = DeviceProvider.getInstance().getCurrentDevice().getmNewInfo().getmSDDB();
			dbText = dbText == null ? "0" : dbText;
			dbLimit = mYEnd - (Integer.parseInt(dbText) * mSpace / 10);
		}
		doDrawBar(canvas);
	}
	public void doDrawBar(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.GRAY);
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(mXStart, mYStart, mXEnd, mYEnd, mPaint);
		int space = 0;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.DKGRAY);
		float x, y;
		// Eleven horizontal grid lines labelled 0 to 100, one per mSpace, with the unit label
		// above the top one.
		for (int i = 0; i <= 100; i += 10) {
			x = 10;
			y = mYEnd - (space * mSpace);
			canvas.drawText("" + i, x, y, mPaint);
			
			canvas.drawLine(mXStart - 4, y, mXEnd, y, mPaint);
			
			if (i == 100) {
				x = 10;
				y = (mYEnd - (space * mSpace)) - 20;
				canvas.drawText(getContext().getResources().getString(R.string.camera_sd_threshold_db), x, y, mPaint);

			}
			space++;
		}
		// Labels 5, 10 up to 30 are centred under their bar, and the unit label follows one bar
		// after 30.
		for (int i = 0; i <= 30; i += 5) {
			if (i == 0)
				continue;
			x = mXStart + (i * mRectWight) - (mRectWight / 2);
			y = mYEnd + 10;
			canvas.drawText("" + i, x, y, mPaint);
			if (i == 30) {
				x = mXStart + ((i + 1) * mRectWight) - (mRectWight / 2);
				y = mYEnd + 10;
				canvas.drawText(getContext().getResources().getString(R.string.camera_sd_threshold_sec), x, y, mPaint);
			}

		}
		float left = mXStart, right = left + mRectWight - 1, top, bottom = mYEnd;
		mPaint.setStyle(Paint.Style.FILL);
		if (queueFrom.size() != 0) {
			// The newest level, at the end of the list, is drawn leftmost; with 30 levels the
			// oldest lands in the 30th slot at the right.
			for (int i = queueFrom.size() - 1; i >= 0; i--) {
				top = mYEnd - (queueFrom.get(i) * mSpace / 10);
				// Levels above the threshold are drawn magenta, others blue.
				if (queueFrom.get(i) > mValue)
					mPaint.setColor(Color.MAGENTA);
				else
					mPaint.setColor(Color.BLUE);
				
				canvas.drawRect(left + (mRectWight * (queueFrom.size() - 1 - i)), top, right + (mRectWight * (queueFrom.size() - 1 - i)), bottom, mPaint);
				mPaint.setColor(Color.RED);
				// The threshold line and slider are drawn inside the bar loop, so they appear only
				// once at least one level has been read.
				canvas.drawLine(left, dbLimit, mXEnd-10, dbLimit, mPaint);
				
				rect.left = (int)(mXEnd-10);
				rect.top = (int)(dbLimit-25);
				rect.right = (int)(mXEnd+40);
				rect.bottom = (int)(dbLimit+25);
				canvas.drawBitmap(mBitmap, null, rect, mPaint);
			}
		}

	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.isRunning = false;
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	class DrawGetter implements Runnable {

		@Override
		public void run() {
			AdvancedDevice mDevice = DeviceProvider.getInstance().getCurrentDevice();
			CameraController camCon = CameraControllerProvider.getInstance().getCameraControllerByMac(mDevice.getMac());

			// Mode 2 uses the local IP with port getDeviceInfo()[0], mode 4 the UPnP IP with port
			// getDeviceInfo()[2], mode 8 a relay port on localhost; any other mode leaves the URL
			// null and the thread ends without reading.
			int connectMode = camCon.getConnectTypeValue();
			String soundDBURL = null;
			String getSoundDb = "/dev2/dgsounddb.cgi";

			if (mDevice.getDeviceType() == AdvancedDevice.DeviceType.CAMERA_DEVICE) {
			    if (mDevice.get_camera_type() == CameraType.ALPHA) {
				getSoundDb = "/dgsounddb.cgi";
			    }

				switch (connectMode) {
				case 2:
					soundDBURL = "http://" + mDevice.getLocalIP() + ":" + mDevice.getDeviceInfo()[0] +
							getSoundDb;
					break;
				case 4:
					soundDBURL = "http://" + mDevice.getUpnpIP() + ":" + mDevice.getDeviceInfo()[2] +
							getSoundDb;
					break;
				case 8:
					String port = mDevice.getSystemConfig(0).getRelayPort().getRelayport();
					soundDBURL = "http://127.0.0.1:" + port + getSoundDb;
					break;
				default:
					break;
				}
				if (soundDBURL != null) {
					try {
						HttpResponse response = getHttpClient(mDevice).execute(new HttpGet(soundDBURL));
						if (response.getStatusLine().getStatusCode() == 200) {
							HttpEntity entity = response.getEntity();
							if (entity != null) {
								mStream = entity.getContent();
								// Each byte read, 0 to 255, becomes one level, and -1 marks the
								// end of the stream.
								while (true) {
									int i = mStream.read();
									if (i == -1)
										break;
									// The list grows to 30 entries, then drops the oldest before
									// each add so it stays at 30.
									if (queueFrom.size() < 30)
										queueFrom.add(Integer.valueOf(i));
									else if (queueFrom.size() >= 30) {
										queueFrom.remove(0);
										queueFrom.add(Integer.valueOf(i));
									}
									postInvalidate();
									// The stop flag is checked only after a byte arrives, so a
									// blocked read ends only on the next byte, end of stream or
									// socket timeout.
									if (!isRunning && mStream != null) {
										mStream.close();
										break;
									}
								}
							}
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * When both temporary account and password are null, the fixed user name is paired with
		 * the device password; otherwise the temporary pair is used for any host.
		 */
		public DefaultHttpClient getHttpClient(Device connSetting) {
			DefaultHttpClient client = HttpClientHelper.getClient("http");

			// Connecting and each read time out after 6000 ms.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 6000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 6000);
			HttpConnectionParams.setStaleCheckingEnabled(client.getParams(), true);
			if ((connSetting.getTempAccount() == null) && (connSetting.getTempPassword() == null)) {
				client.getCredentialsProvider().setCredentials(AuthScope.ANY,
				        new UsernamePasswordCredentials("admin", connSetting.getDevicePassword()));
			} else {
				client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(connSetting.getTempAccount(), connSetting.getTempPassword()));
			}
			return client;
		}

	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A drag only starts when the press lands on the slider bitmap drawn last.
			if (rect.contains((int)event.getX(), (int)event.getY())) {
				isScroll = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			isScroll = false;
			postInvalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (isScroll) {
				// Keep the threshold slider between 50 and 90 dB
				float limitY =  mYEnd - (50 * mSpace / 10);
				float max =  mYEnd - (90 * mSpace / 10);
				dbLimit = (int) event.getY();
				if (dbLimit < max)
					dbLimit = max;
				else if (dbLimit > limitY)
					dbLimit = limitY;
				mValue = (mYEnd - dbLimit) * 10 / mSpace ;
				// From now on onDraw keeps the dragged line instead of resetting it from device
				// info.
				isActionDown = false;
				postInvalidate();
			}
			break;

		default:
			break;
		}
		// Returning true for every action keeps move and up events coming to this listener.
		return true;
	}
	public int getNewDBValue(){
		return changeToFormatData(mValue);
	}
	/**
	 * Rounds to a multiple of 5, going up only when the remainder is above 3: 73.5 gives 75, 73
	 * and 72 give 70, and 65 stays 65.
	 */
	private int changeToFormatData(float value){
		int ret = 0;
		if (value % 5 == 0) {
			ret = (int)value;
		} else {
			if (value % 5 > 3) {
				ret = (((int)value/5)+1)*5;
			} else {
				ret = (((int)value/5))*5;
			}
		}
		return ret;
	}
	private class ScrollDetector implements GestureDetector.OnGestureListener{

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
	}
}
