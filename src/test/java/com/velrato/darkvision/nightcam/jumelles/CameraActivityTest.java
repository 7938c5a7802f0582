/*
 * Robolectric tests that drive CameraActivity the way Android would, then check its views, its
 * camera and the files it writes. Every test calls launch() first, which builds the activity and
 * keeps the fake holder of its SurfaceView. created() and changed() then fire the holder's
 * callbacks in the system's order, so a camera is opened and a preview runs only after both.
 * Device capabilities are set through device() before launch, and camera() reads the activity's
 * open camera back for checks. The capture test swaps in JpegCameraShadow so that the picture
 * callback receives real JPEG bytes.
 */
package com.velrato.darkvision.nightcam.jumelles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	/**
	 * Replaced by each launch(); every helper below reads this one.
	 */
	CameraActivity activity;
	/**
	 * Its callbacks are the activity's, so calling them acts as the system creating, resizing or
	 * destroying the surface.
	 */
	ShadowSurfaceView.FakeSurfaceHolder holder;

	// THE START: THE SCREEN AS ANDROID LAUNCHES IT
	@Test
	public void launchShowsPreviewZoomInAndCapture() {
		launch();
		// At the starting level there is nothing to zoom out to, so zoom-out is expected hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.zoomOut).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomIn).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.capture).getVisibility());
		RelativeLayout surface = activity.findViewById(R.id.surfaceView);
		assertTrue(surface.getChildAt(0) instanceof SurfaceView);
	}

	@Test
	public void previewTakesTheBestFittingSizeAndTurnsTheDisplay() {
		// Capabilities go on the shared parameters before launch, so the activity sees them when
		// it opens the camera.
		ShadowCamera.ShadowParameters device = shadowOf(device());
		device.initSupportedPreviewSizes();
		device.addSupportedPreviewSize(640, 480);
		device.addSupportedPreviewSize(1280, 720);
		device.addSupportedPreviewSize(800, 480);
		device.addSupportedPreviewSize(1920, 1080);
		launch();
		created();
		// A 1280x720 surface should get the 1280x720 preview, not the larger 1920x1080 or one of
		// the smaller sizes.
		changed(1280, 720);
		ShadowCamera camera = shadowOf(camera());
		assertSame(holder, camera.getPreviewDisplay());
		Camera.Size size = camera().getParameters().getPreviewSize();
		assertEquals("1280x720", size.width + "x" + size.height);
		// The preview is expected to be turned a quarter turn, 90 degrees.
		assertEquals(90, camera.getDisplayOrientation());
		assertTrue(camera.isPreviewing());

		// No offered size fits a surface narrower than all of them.
		changed(300, 200);
		size = camera().getParameters().getPreviewSize();
		// 480x320 is none of the four offered sizes.
		assertEquals("480x320", size.width + "x" + size.height);
	}

	@Test
	public void destroyedSurfaceReleasesTheCameraAndANewOneOpensIt() {
		launch();
		created();
		changed(640, 480);
		Camera first = camera();
		// Calls surfaceDestroyed on every registered callback, as the system does when the surface
		// goes away.
		holder.getCallbacks().forEach(c -> c.surfaceDestroyed(holder));
		assertFalse(shadowOf(first).isPreviewing());
		assertTrue(shadowOf(first).isReleased());
		// After release the activity's camera field is expected to be null.
		assertNull(camera());
		created();
		Camera second = camera();
		// Each surfaceCreated is expected to open a new Camera instance.
		assertNotSame(first, second);
		assertFalse(shadowOf(second).isReleased());

		// A camera still held when the surface is created again is released first.
		created();
		assertTrue(shadowOf(second).isReleased());
		assertFalse(shadowOf(camera()).isReleased());
	}

	@Test
	public void zoomStaysWithinTheDeviceRangeAndHidesTheButtonAtALimit() {
		// Set before launch on the shared device parameters; a max-zoom of 2 gives the levels 0, 1
		// and 2.
		device().set("zoom-supported", "true");
		device().set("max-zoom", "2");
		launch();
		created();
		changed(640, 480);
		// The camera gets parameters of its own, so only setParameters hands it the level.
		camera().setParameters(Shadow.newInstanceOf(Camera.class).getParameters());
		// Each step presses a button, then expects the level and the visibility of zoom-in and
		// zoom-out.
		zoom(activity.zoom, 1, View.VISIBLE, View.VISIBLE);
		zoom(activity.zoom, 2, View.VISIBLE, View.VISIBLE);
		assertEquals(2, camera().getParameters().getZoom());
		// Reaching 2 still leaves zoom-in shown; only a further press at the limit keeps the level
		// at 2 and hides the button.
		zoom(activity.zoom, 2, View.GONE, View.VISIBLE);
		zoom(activity.zoomOut, 1, View.VISIBLE, View.VISIBLE);
		zoom(activity.zoomOut, 0, View.VISIBLE, View.VISIBLE);
		assertEquals(0, camera().getParameters().getZoom());
		// The same rule holds at 0, where zoom-out is hidden only on a press past the limit.
		zoom(activity.zoomOut, 0, View.VISIBLE, View.GONE);

		// Without zoom support, presses change neither the level nor the buttons.
		device().set("zoom-supported", "false");
		// The level stays at 0, and zoom-out stays hidden from the press before.
		zoom(activity.zoom, 0, View.VISIBLE, View.GONE);
	}

	@Test
	@Config(shadows = JpegCameraShadow.class)
	public void captureSavesTheTurnedPictureAtScreenSizeAndRestartsThePreview() throws Exception {
		launch();
		// A press with no camera open takes nothing.
		activity.captureButton.performClick();
		created();
		changed(640, 480);
		activity.captureButton.performClick();

		File folder = new File(Environment.getExternalStorageDirectory(), "SpyCamera");
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		// The name should be three groups of digits joined by dashes, ending in .png; the name is
		// printed if it does not match.
		assertTrue(saved[0].getName(), saved[0].getName().matches("\\d+-\\d+-\\d+\\.png"));
		byte[] png = Files.readAllBytes(saved[0].toPath());
		Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
		DisplayMetrics screen = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
		// The 40x30 frame is expected to be scaled to the screen's width and height in pixels.
		assertEquals(screen.widthPixels, picture.getWidth());
		assertEquals(screen.heightPixels, picture.getHeight());
		// The frame's red top left corner is turned to the top right.
		assertTrue(Color.red(picture.getPixel(picture.getWidth() - 10, 10)) > 200);
		// The top left corner is now blue, so the frame was turned and not only scaled.
		assertTrue(Color.blue(picture.getPixel(10, 10)) > 200);
		// The shadow stopped the preview, so this checks that the activity started it again.
		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals("Pic saved in Spy Camera Folder.", ShadowToast.getTextOfLatestToast());

		// A second picture in the same second keeps the first.
		activity.captureButton.performClick();
		// Two files mean the second name differed from the first; the next line checks that the
		// first file's bytes are unchanged.
		assertEquals(2, folder.listFiles().length);
		assertTrue(Arrays.equals(png, Files.readAllBytes(saved[0].toPath())));

		// When the folder cannot be made, the toast says the picture was not saved.
		for (File file : folder.listFiles()) {
			file.delete();
		}
		folder.delete();
		// A plain file at the folder's path makes creating the folder fail.
		folder.createNewFile();
		activity.captureButton.performClick();
		assertEquals("Pic could not be saved.", ShadowToast.getTextOfLatestToast());
	}

	// Robolectric keeps one Camera.Parameters for each camera id, shared by every open: the device's capabilities.
	static Camera.Parameters device() {
		// Each call opens another camera, and only its parameters are used.
		return Camera.open().getParameters();
	}

	void launch() {
		// setup() runs the activity through create, start and resume, so the surface view is in
		// place.
		activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		RelativeLayout surface = activity.findViewById(R.id.surfaceView);
		// Takes the layout's first child to be the SurfaceView, which the launch test checks.
		holder = shadowOf((SurfaceView) surface.getChildAt(0)).getFakeSurfaceHolder();
	}

	void created() {
		holder.getCallbacks().forEach(c -> c.surfaceCreated(holder));
	}

	void changed(int width, int height) {
		holder.getCallbacks().forEach(c -> c.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height));
	}

	Camera camera() {
		// Reads the activity's camera field by reflection.
		return ReflectionHelpers.getField(activity, "camera");
	}

	void zoom(View button, int level, int zoomIn, int zoomOut) {
		button.performClick();
		assertEquals(level, activity.currentZoomLevel);
		assertEquals(zoomIn, activity.zoom.getVisibility());
		assertEquals(zoomOut, activity.zoomOut.getVisibility());
	}

	/**
	 * Stand-in for the device's camera when a picture is taken: the preview stops and the JPEG callback gets a
	 * real 40x30 JPEG frame, blue with its top left quarter red, where Robolectric's camera hands an empty one.
	 */
	@Implements(Camera.class)
	public static class JpegCameraShadow extends ShadowCamera {
		/**
		 * The Camera this shadow belongs to, handed back to both picture callbacks.
		 */
		@RealObject
		Camera real;

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// Stopping here lets the test see that the activity restarts the preview.
			stopPreview();
			Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.BLUE);
			// x 0 to 19 and y 0 to 14 cover the top left quarter of the 40x30 frame.
			for (int x = 0; x < 20; x++) {
				for (int y = 0; y < 15; y++) {
					frame.setPixel(x, y, Color.RED);
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Quality 100 keeps the red and blue regions close to their colours for the pixel
			// checks.
			frame.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			// The callbacks run in order: shutter, raw with no data, then JPEG; the activity must
			// pass non-null shutter and raw callbacks, or these calls throw.
			shutter.onShutter();
			raw.onPictureTaken(null, real);
			jpeg.onPictureTaken(bytes.toByteArray(), real);
		}
	}
}
