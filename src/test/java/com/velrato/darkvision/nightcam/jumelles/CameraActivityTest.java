package com.velrato.darkvision.nightcam.jumelles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	// THE START: THE SCREEN AS ANDROID LAUNCHES IT
	@Test
	public void launchShowsPreviewZoomInAndCapture() {
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.zoomOut).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomIn).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.capture).getVisibility());
		RelativeLayout surface = activity.findViewById(R.id.surfaceView);
		assertTrue(surface.getChildAt(0) instanceof SurfaceView);
	}
}
