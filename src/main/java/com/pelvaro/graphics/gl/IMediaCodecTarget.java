package com.pelvaro.graphics.gl;

import android.graphics.SurfaceTexture;

/**
 * The GL texture that a MediaCodec decoder renders into, through a SurfaceTexture.
 */
public interface IMediaCodecTarget
{
	interface Callback
	{
		void TextureUpdateRendered();
	}

	int GetMediaCodecTargetTextureId();

	int GetTextureUpdatesApplied();

	void SetCallback(Callback callback);

	void SetMediaCodecTarget(SurfaceTexture st);

	void TextureUpdated();
}
