/*
 * Hands back the preview sizes a camera's parameters report, unchanged, through one static call.
 */
package com.velrato.darkvision.nightcam.jumelles;

import android.hardware.Camera;

import java.util.List;

public class Compatibility {

	// PREVIEW SIZES THE CAMERA SUPPORTS
	public static List<Camera.Size> getSupportedPreviewSizes(
			Camera.Parameters params) {
		return params.getSupportedPreviewSizes();
	}
}
