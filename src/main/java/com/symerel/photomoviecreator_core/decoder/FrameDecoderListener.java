/*
 * Receives the paths of frames that were just decoded into the cache.
 */
package com.symerel.photomoviecreator_core.decoder;

public interface FrameDecoderListener {
	void onFinishDecodeFrame(String[] items);
}
