package com.bradabex.ttb.codebase.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class AsyncImage
{
	/**
	 * With a missing view or URL, failure is reported with an empty URI and a null view. The
	 * listener is optional.
	 */
	public static void drawImageView(ImageView imageView, String url, ImageLoadInterface listener)
	{
		if(imageView == null || url == null || url.isEmpty())
		{
			if (listener != null){
				listener.onLoadingFailed("", null);
			}
			return;
		}

		if(listener != null)
		{
			listener.onLoadingStarted(url, imageView);
		}

		// preload() loads without a view target. The bitmap is set on the ImageView by hand in
		// onResourceReady, as a copy: the preload target gives the loaded one back to Glide's
		// pool once it is delivered.
		Glide.with(imageView).asBitmap().load(url).listener(new RequestListener<Bitmap>() {
			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
				if(listener != null){
					// A failure fires both callbacks, cancelled first and then failed.
					listener.onLoadingCancelled(url, imageView);
					listener.onLoadingFailed(url,imageView);
				}
				// Returning false leaves Glide's default handling in place.
				return false;
			}

			@Override
			public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
				Bitmap bitmap = resource.copy(resource.getConfig(), false);
				if(listener != null){
					listener.onLoadingComplete(url, imageView, bitmap);
				}
				imageView.setImageBitmap(bitmap);
				return false;
			}
		}).preload();
	}

	public interface ImageLoadInterface
	{
		void onLoadingCancelled(String imageUri, View view);
		void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);
		void onLoadingFailed(String imageUri, View view);
		void onLoadingStarted(String imageUri, View view);
	}
}
