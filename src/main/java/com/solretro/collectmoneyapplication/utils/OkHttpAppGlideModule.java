/*
 * Makes Glide fetch URL-based images through an OkHttp client. Glide's annotation processor finds
 * the class through @GlideModule and calls registerComponents while Glide is initialised.
 */
package com.solretro.collectmoneyapplication.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

import okhttp3.OkHttpClient;

@GlideModule
public class OkHttpAppGlideModule extends AppGlideModule {

	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
		OkHttpClient okHttpClient = new OkHttpClient();
		if (okHttpClient != null) {
			// replace removes every loader Glide had registered for the GlideUrl to InputStream
			// pair and installs OkHttp's, so all URL image loads go through this client.
			registry.replace(GlideUrl.class,
					InputStream.class,
					new OkHttpUrlLoader.Factory(okHttpClient));
		}
	}
}
