package com.valmetor.princess.cake.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * The app's glue to the TT ad SDK: sets it up, shows the splash in the launch screen, puts the
 * banner into the game screen and passes that screen's resume, pause and destroy on to it.
 */
public class AdManager {
	public static boolean debug = false;

	public interface AdCallback {
		void onAdShow();

		void onAdFailed();

		void onAdClicked();

		void onAdDismissed();
	}

	private static TTAdSdk.BannerAd mBanner = null;

	public static void InitTTSdk(Context context) {
		TTAdSdk.init(context);
	}

	/**
	 * Loads a splash into parent. Returns false when the SDK is not set up; else the callback
	 * hears of its show and clicks, and of its close or a failed load, after which the splash
	 * view is gone.
	 */
	public static boolean ShowSplashAd(Activity activity, final ViewGroup parent, final AdCallback callback) {
		if (!TTAdSdk.isInitSuccess()) {
			return false;
		}
		TTAdSdk.loadSplashAd(activity, new TTAdSdk.AdListener() {
			@Override
			public void onAdLoad(View adView) {
				parent.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}

			@Override
			public void onError(int code, String message) {
				Log.d("cake", "splash failed: " + code + " " + message);
				parent.removeAllViews();
				callback.onAdFailed();
			}

			@Override
			public void onAdShow() {
				callback.onAdShow();
			}

			@Override
			public void onAdClicked() {
				callback.onAdClicked();
			}

			@Override
			public void onAdClose() {
				parent.removeAllViews();
				callback.onAdDismissed();
			}
		});
		return true;
	}

	/** Loads a banner and puts it at the bottom of frame; a failed load leaves frame as it was. */
	public static void addBannerAndAdView(Activity activity, final FrameLayout frame) {
		mBanner = TTAdSdk.loadBannerAd(activity, new TTAdSdk.AdListener() {
			@Override
			public void onAdLoad(View adView) {
				frame.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			}

			@Override
			public void onError(int code, String message) {
				Log.d("cake", "banner failed: " + code + " " + message);
			}
		});
	}

	public static void OnActivityResume(Activity activity) {
		if (mBanner != null) {
			mBanner.resume();
		}
	}

	public static void OnActivityPause(Activity activity) {
		if (mBanner != null) {
			mBanner.pause();
		}
	}

	public static void OnActivityDestory(Activity activity) {
		if (mBanner != null) {
			mBanner.destroy();
			mBanner = null;
		}
	}
}
