// Stand-in for the TT ad SDK (an ad service, not rebuilt here), with only what AdManager calls.
// Every ad is a plain placeholder: a solid colour with the word 广告, blue for a splash and orange
// for a banner. A load answers on the main thread after the call returns: an error when the device
// has no connected network, else the ad view, which reports its show once it is on screen and its
// clicks. A splash closes itself 3 s after it showed; a banner swaps to a new placeholder every
// 30 s while resumed, and pause, resume and destroy stop, restart and remove it.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TTAdSdk {

	public static abstract class AdListener {
		public abstract void onAdLoad(View adView);

		public abstract void onError(int code, String message);

		public void onAdShow() {
		}

		public void onAdClicked() {
		}

		public void onAdClose() {
		}
	}

	private static final int SPLASH_CLOSE_MS = 3000;
	private static final int BANNER_SWAP_MS = 30000;

	private static boolean sInitSuccess = false;

	public static void init(Context context) {
		sInitSuccess = true;
	}

	public static boolean isInitSuccess() {
		return sInitSuccess;
	}

	public static void loadSplashAd(Context context, AdListener listener) {
		answer(context, listener, new Placeholder(context, listener, true), null);
	}

	public static BannerAd loadBannerAd(Context context, AdListener listener) {
		BannerAd banner = new BannerAd(context, listener);
		answer(context, listener, banner, banner.mSwap);
		return banner;
	}

	private static void answer(final Context context, final AdListener listener, final View ad, final Runnable fill) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo network = cm.getActiveNetworkInfo();
				if (network == null || !network.isConnected()) {
					listener.onError(-1, "no connected network");
					return;
				}
				if (fill != null) {
					fill.run();
				}
				listener.onAdLoad(ad);
			}
		});
	}

	/** A banner: holds the current placeholder and swaps it while resumed. */
	public static final class BannerAd extends FrameLayout {
		private final AdListener mListener;
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private boolean mPaused = false;

		private final Runnable mSwap = new Runnable() {
			@Override
			public void run() {
				removeAllViews();
				addView(new Placeholder(getContext(), mListener, false));
				if (!mPaused) {
					mHandler.postDelayed(this, BANNER_SWAP_MS);
				}
			}
		};

		BannerAd(Context context, AdListener listener) {
			super(context);
			mListener = listener;
		}

		public void pause() {
			mPaused = true;
			mHandler.removeCallbacks(mSwap);
		}

		public void resume() {
			mPaused = false;
			mHandler.removeCallbacks(mSwap);
			if (getChildCount() > 0) {
				mHandler.postDelayed(mSwap, BANNER_SWAP_MS);
			}
		}

		public void destroy() {
			pause();
			if (getParent() != null) {
				((ViewGroup) getParent()).removeView(this);
			}
		}
	}

	private static final class Placeholder extends TextView {
		private final AdListener mListener;
		private final boolean mSplash;
		private final Handler mHandler = new Handler(Looper.getMainLooper());

		private final Runnable mClose = new Runnable() {
			@Override
			public void run() {
				mListener.onAdClose();
			}
		};

		Placeholder(Context context, final AdListener listener, boolean splash) {
			super(context);
			mListener = listener;
			mSplash = splash;
			setText("广告");
			setTextColor(Color.WHITE);
			setGravity(Gravity.CENTER);
			setBackgroundColor(splash ? Color.rgb(0x15, 0x65, 0xC0) : Color.rgb(0xE6, 0x51, 0x00));
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onAdClicked();
				}
			});
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			mListener.onAdShow();
			if (mSplash) {
				mHandler.postDelayed(mClose, SPLASH_CLOSE_MS);
			}
		}

		@Override
		protected void onDetachedFromWindow() {
			mHandler.removeCallbacks(mClose);
			super.onDetachedFromWindow();
		}
	}
}
