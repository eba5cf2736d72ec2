package com.valmetor.princess.cake;

import android.app.Activity;
import android.os.Bundle;

import com.valmetor.princess.cake.ad.AdManager;
import com.valmetor.xiaotiancai.doctor.R;

/**
 * Hosts the R.layout.activity_game screen, puts the banner into its content frame and passes
 * resume, pause and destroy on to AdManager.
 */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);

		AdManager.addBannerAndAdView(this, findViewById(R.id.content));
		AdManager.InitTTSdk(this);
	}

	@Override
	protected void onResume() {
        super.onResume();
        // AdManager is told after the superclass call, so the activity is already resumed when the
        // ad code runs.
        AdManager.OnActivityResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AdManager.OnActivityPause(this);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		AdManager.OnActivityDestory(this);
	}


}
