/*
 * Notified by lmvCamera at the end of lmvStartCamera unless opening the camera fails.
 */
package com.velmeria.video;

public interface CameraSetListener {
	public void CameraSetDone();
}
