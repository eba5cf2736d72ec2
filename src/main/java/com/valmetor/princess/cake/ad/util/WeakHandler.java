package com.valmetor.princess.cake.ad.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner weakly and hands each message to the owner's
 * handleMsg while the owner lives.
 */
public class WeakHandler extends Handler {

	public interface IHandler {
		void handleMsg(Message message);
	}

	private final WeakReference<IHandler> mOwner;

	public WeakHandler(IHandler owner) {
		super(Looper.getMainLooper());
		mOwner = new WeakReference<IHandler>(owner);
	}

	@Override
	public void handleMessage(Message message) {
		IHandler owner = mOwner.get();
		if (owner != null) {
			owner.handleMsg(message);
		}
	}
}
