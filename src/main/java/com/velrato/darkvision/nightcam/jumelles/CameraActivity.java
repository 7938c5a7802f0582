package com.velrato.darkvision.nightcam.jumelles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class CameraActivity extends Activity {

	ImageView captureButton, zoom, zoomOut;
	Camera.Parameters params;

	Bitmap capture;

	private Camera camera;
	private CameraSurface cameraSurface;
	private int width, height;
	private PictureCallback rawCallback, jpegCallback;
	private ShutterCallback shutterCallback;

	// ZOOM RELATED DECLARATIONS
	int currentZoomLevel = 0;
	int maxZoomLevel = 0;
	Boolean zoomIn = false;

	// SURFACE RELATED DECLARATION
	private RelativeLayout surface;

	// FOLDER IN GALLERY FOR SAVING IMAGES
	private String newFolder = "/SpyCamera/";

	protected void onCreate(Bundle savedInstanceState) {

		// Remove title bar
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Fetching XML Layout
		setContentView(R.layout.camera);

		// GET DIMENSIONS OF SCREEN
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		width = displayMetrics.widthPixels;
		height = displayMetrics.heightPixels;

		// Getting Control Buttons
		zoom = (ImageView) findViewById(R.id.zoomIn);
		zoomOut = (ImageView) findViewById(R.id.zoomOut);
		captureButton = (ImageView) findViewById(R.id.capture);

		// INITIALLY SET VISIBLE = FALSE
		zoomOut.setVisibility(View.GONE);

		// Adding camera preview to surfaceview
		surface = (RelativeLayout) findViewById(R.id.surfaceView);
		cameraSurface = new CameraSurface(getApplicationContext());
		surface.addView(cameraSurface);

		// ZOOM IN EVENT
		zoom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				zoomIn = true;
				// params is the object stored by surfaceChanged, so zoom changes apply on top of
				// the chosen preview settings.
				setZoomControl(params);
			}
		});

		// ZOOM OUT EVENT
		zoomOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				zoomIn = false;
				setZoomControl(params);
			}
		});

		// CAPTURE EVENT
		captureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No camera is open, or the last picture is still being taken.
				try {
					camera.takePicture(shutterCallback, rawCallback,
							jpegCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		shutterCallback = new ShutterCallback() {

			@Override
			public void onShutter() {
				// Sound when pic is captured. If you wish, you can add that in
				// here..
			}
		};

		rawCallback = new PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
			}
		};

		jpegCallback = new PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera cam) {

				// SCALE BITMAP AND ROTATE IT
				Matrix matrix = new Matrix();
				matrix.postRotate(90);

				BitmapFactory.Options options = new BitmapFactory.Options();

				// Lets the system reclaim the decoded pixels under memory pressure.
				options.inPurgeable = true;

				// CONVERT CAPTURED BITE TO BITMAP
				capture = BitmapFactory.decodeByteArray(data, 0, data.length,
						options);

				try {
					// MATCH THE SIZE OF BITMAP TO THAT OF THE SCREEN
					// AND ROTATE IT 90 DEGREE
					capture = Bitmap.createScaledBitmap(capture, height, width,
							true);
					capture = Bitmap.createBitmap(capture, 0, 0,
							capture.getWidth(), capture.getHeight(), matrix,
							true);
				} catch (Throwable e) {
				} // STOP APPLICATION FROM CRASHING AT ANY COST
				finally {
					// This runs even when scaling or rotating fails, so the last bitmap assigned
					// to capture is saved. The preview is restarted because it stops after a
					// picture is taken.
					boolean saved = saveToGallery();
					camera.startPreview();
					Toast.makeText(getApplicationContext(),
							saved ? "Pic saved in Spy Camera Folder."
									: "Pic could not be saved.",
							Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	// SAVE IMAGE TO GALLERY METHOD
	public boolean saveToGallery() {
		Bitmap bitmap = capture;
		// Nothing was decoded.
		if (bitmap == null) {
			return false;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		bytes.toByteArray();

		try {
			String externalStoragePath = Environment.getExternalStorageDirectory()
					.toString();
			File imgDirectory = new File(Environment
					.getExternalStorageDirectory() + newFolder);
			imgDirectory.mkdirs();

			Calendar c = Calendar.getInstance();
			int seconds = c.get(Calendar.SECOND);
			int hour = c.get(Calendar.HOUR);
			int min = c.get(Calendar.MINUTE);

			String time = hour + "-" + min + "-" + seconds;

			// The name uses only the 12-hour clock hour, minute and second, so it can repeat; a
			// number is then added so that no earlier file is replaced.
			File file = new File(externalStoragePath, newFolder + time + ".png");
			for (int i = 2; file.exists(); i++) {
				file = new File(externalStoragePath, newFolder + time + "-" + i + ".png");
			}

			try (OutputStream fOut = new FileOutputStream(file)) {
				boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
				return written;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// ZOOM IN - OUT METHOD
	public void setZoomControl(Camera.Parameters params) {
		// Without zoom support, presses change neither the level nor the buttons.
		// No camera is open, or it has no parameters yet.
		if (camera != null && params != null && params.isZoomSupported()) {
			int maxZoomLevel = params.getMaxZoom();
			Log.i("max ZOOM ", "is " + maxZoomLevel);

			if (zoomIn) {
				// The level stays within 0..max. A button is hidden only by a press made at the
				// limit. With a max of 2, presses take the level 0 to 1 to 2, and a third press
				// hides zoom in.
				if (currentZoomLevel < maxZoomLevel) {
					currentZoomLevel++;
					params.setZoom(currentZoomLevel);
					camera.setParameters(params);
					zoomOut.setVisibility(View.VISIBLE);
				} else {
					zoom.setVisibility(View.GONE);
				}
			} else {
				if (currentZoomLevel > 0) {
					currentZoomLevel--;
					params.setZoom(currentZoomLevel);
					camera.setParameters(params);
					zoom.setVisibility(View.VISIBLE);
				} else {
					zoomOut.setVisibility(View.GONE);
				}
			}
		}
	}

	// CREATE PREVIEW SURFACE CLASS WHICH HAS CALLBACKS TO MAKE USE OF CAMERA
	class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {

		SurfaceHolder holder;

		CameraSurface(Context context) {
			super(context);
			// Create a holder for the surface
			try {
				holder = getHolder();

				// Add a surface callbacks for the holder
				holder.addCallback(this);

				// deprecated setting
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			} catch (Exception e) {
			}
		}

		/**
		 * A camera still held here is released first, because Camera.open fails while another open
		 * instance holds the device.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				if (camera != null) {
					try {
						camera.stopPreview();
					} catch (Exception e) {
					}
					try {
						camera.release();
					} catch (Exception e) {
					}
					camera = null;
				}

				// The Surface has been created, acquire the camera and tell it
				// where
				// to draw.
				camera = Camera.open();
				camera.setPreviewDisplay(holder);
			} catch (Exception e) {
				// On any failure the camera is released and left null. surfaceChanged then fails
				// on it and only logs the error.
				try {
					if (camera != null) {
						try {
							camera.stopPreview();
						} catch (Exception ef) {
						}
						try {
							camera.release();
						} catch (Exception ef) {
						}
						camera = null;
					}
				} catch (Exception ef) {
				}
			}
		}

		/**
		 * The camera is released whenever the surface goes away so other apps can open it.
		 * surfaceCreated opens it again.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			try {
				if (camera != null) {
					try {
						camera.stopPreview();
					} catch (Exception e) {
					}
					try {
						camera.release();
					} catch (Exception e) {
					}
					camera = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {

			try {
				// Instantiate the camera parameters.
				Camera.Parameters parameters = camera.getParameters();
				params = parameters;

				try {
					List<Camera.Size> sizes = Compatibility
							.getSupportedPreviewSizes(parameters);
					float aspectratio = (float) w / (float) h;
					Log.d("", "Screen res: w:" + w + " h:" + h
							+ " aspect ratio:" + aspectratio);

					// Just iterate through all available camera sizes and save
					// the
					// best match.
					int bestw = 0;
					int besth = 0;
					float bestaspect = 0;
					Iterator<Camera.Size> itr = sizes.iterator();
					while (itr.hasNext()) {
						Camera.Size element = itr.next();
						float aspect = (float) element.width
								/ (float) element.height;
						Log.d("Deels", "Candidate camera element: w:"
								+ element.width + " h:" + element.height
								+ " aspect ratio:" + aspect);

						// A size wins if its aspect ratio falls no further below the surface's
						// than the best so far, its width fits the surface width, and it is at
						// least as wide as the best so far. For a 1920x1080 surface (aspect 1.78),
						// 1280x720 (1.78) is taken and a later 640x480 (1.33) is rejected.
						if (aspectratio - aspect <= aspectratio - bestaspect
								&& element.width <= w
								&& element.width >= bestw) {
							bestw = element.width;
							besth = element.height;
							bestaspect = aspect;
						}
					}
					Log.d("Deels", "Chosen camera element: w:" + bestw + " h:"
							+ besth + " aspect ratio:" + bestaspect);
					// If we managed to find a good aspect ratio, use it. If
					// not,
					// use the default: 480 x 320
					if (bestw == 0 || besth == 0) {
						Log.d("Deels", "Using default camera parameters!");
						bestw = 480;
						besth = 320;
					}
					parameters.setPreviewSize(bestw, besth);

					// Set preview orientation based on the current screen
					// orientation.
					switch (getWindowManager().getDefaultDisplay().getRotation()) {
					case Surface.ROTATION_0: {
						camera.setDisplayOrientation(90);
					}
						break;
					case Surface.ROTATION_90: {
						camera.setDisplayOrientation(0);
					}
						break;
					case Surface.ROTATION_180: {
						camera.setDisplayOrientation(180);
					}
						break;
					}

				} catch (Exception e) {
					// Any error during the size search falls back to 480x320.
					parameters.setPreviewSize(480, 320);
				}

				camera.setParameters(parameters);
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
