/*
 * Shows a first-run consent screen, then gates the launch of UnityPlayerActivity on two
 * independent jobs: copying a bundled main.obb asset to external storage on a background
 * AsyncTask, and showing a splash ad in an overlay through AdManager. Consent is remembered in
 * SharedPreferences under "show_privacy". On API 23 and up, missing permissions are requested
 * first, and the result callback starts both jobs. Each job sets its own flag and calls StartGame,
 * so the game opens only after the slower of the two finishes. A delayed message 1 on the
 * WeakHandler ends the ad wait if no ad has appeared by then.
 */
package com.valmetor.princess.cake;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.princess.cake.ad.AdManager;
import com.valmetor.princess.cake.ad.provider.AdConfig;
import com.valmetor.princess.cake.ad.util.WeakHandler;
import com.valmetor.xiaotiancai.doctor.R;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the WeakHandler's IHandler, so delayed messages posted on mHandler come back through
 * handleMsg.
 */
public class MainActivity extends Activity implements WeakHandler.IHandler{
    private RelativeLayout m_adParent = null;
	private boolean debug = AdManager.debug;
	/**
	 * Makes sure UnityPlayerActivity is started once, even when StartGame is reached twice, for
	 * example by both the timeout and onAdDismissed.
	 */
	private boolean started = false;

    /**
     * Once set, handleMsg ignores the timeout, so a displayed ad can run until it is dismissed.
     */
    private boolean m_adshow = false;

    /**
     * The game starts only when this and adshow_done are both true.
     */
    private boolean extract_done = false;
    private boolean adshow_done = false;

    /**
     * Stays non-null after the first doExtractTask, so the permission paths can call it again
     * without starting a second copy.
     */
    private ExtractTask extract_task = null;

    private final WeakHandler mHandler = new WeakHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout rootLayout = new FrameLayout(this);

		Log.d("cake","MainActivity onCreate");
        {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The game layout is sized to the full screen in pixels and centred.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
            params.gravity = Gravity.CENTER;

            View gameLayout = getLayoutInflater().inflate(getResources().getIdentifier("activity_main", "layout", getPackageName()), null);
            rootLayout.addView(gameLayout, 0, params);
            rootLayout.setBackgroundColor(Color.WHITE);

            m_adParent = new RelativeLayout(this);
            // The ad overlay is added after the game layout, so the splash ad is drawn above it.
            rootLayout.addView(m_adParent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            setContentView(rootLayout);
        }

		// Runs before showPrivacyDialog, which on later launches goes straight on to ShowSplashAd.
		AdManager.InitTTSdk(this);

        TextView welcome = findViewById(R.id.title);
        welcome.setText("欢迎您使用"+getTitle());

        showPrivacyDialog();
    }

	private void showPrivacyInfo() {
		TextView privacy_info = findViewById(R.id.privancy);
		String info1 = "我们依据最新的监管要求更新了本应用的《隐私政策》和《用户协议》，请确认您进入应用前已阅读并同意其中的内容。";
		SpannableString info = new SpannableString(info1);
		// Offsets 18–24 and 25–31 cover the two bracketed titles, the privacy policy and the user
		// agreement, so each title links to its own URL.
		info.setSpan(new URLSpan(AdConfig.GetPrivancy()), 18, 24,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		info.setSpan(new URLSpan(AdConfig.GetUserLicence()), 25, 31,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		//开始响应点击事件
		privacy_info.setText(info);
		// Without LinkMovementMethod the URLSpans are drawn but do not respond to taps.
		privacy_info.setMovementMethod(LinkMovementMethod.getInstance());

		TextView permission_txt = findViewById(R.id.permission_txt);
		String info2 = "需要您授权以下权限来保证正常使用：<br><strong><b>存储空间</b></strong>权限，方便保存游戏的资源配置；部分手机会需要获取<strong><b>设备信息</b></strong>权限以及<strong><b>位置信息</b></strong>权限，用于为您推荐合适的内容.";

		// fromHtml turns the <br> and bold tags in info2 into a line break and styled text.
		permission_txt.setText(Html.fromHtml(info2));

		Button ok = findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContinueGame(true);
            }
        });

		TextView cancel = findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Declining leaves "show_privacy" unset, so the consent screen appears again on
				// the next launch.
				finish();
			}
		});
	}

	public void showPrivacyDialog() {
		SharedPreferences preferences= getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// Defaults to true, so a fresh install shows the consent screen.
		boolean show_privacy = preferences.getBoolean("show_privacy",true);
		if (show_privacy){
			showPrivacyInfo();
		}
		else{
			// Returning users skip the permission panel and see the loading view instead.
			findViewById(R.id.permission).setVisibility(View.INVISIBLE);
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
			ContinueGame(true);
		}
	}

	/**
	 * Records consent synchronously with commit. Both callers pass true, so the direct branch runs
	 * only below API 23.
	 */
	private void ContinueGame(boolean doadshow){
		SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("show_privacy",false);
		editor.commit();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && doadshow) {
			checkAndRequestPermission();
		} else {
            doExtractTask();
            // false means no ad was shown, so the ad half is marked done at once.
            if (!AdManager.ShowSplashAd(this, m_adParent, m_callback)){
                onShowAdDone();
			}
			else {
                // If onAdShow has not arrived within 6 seconds, handleMsg treats the ad as done.
                mHandler.sendEmptyMessageDelayed(1, 6000);
				if (debug) {
					Toast.makeText(this, "ShowSplashAd", Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	@TargetApi(Build.VERSION_CODES.M)
	private void checkAndRequestPermission() {
		List<String> lackedPermission = new ArrayList<String>();
		if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
		}

		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			lackedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		// 权限都已经有了，那么直接调用SDK
		if (lackedPermission.size() == 0) {
            doExtractTask();
            if (AdManager.ShowSplashAd(this, m_adParent, m_callback)){
                mHandler.sendEmptyMessageDelayed(1, 8000);
            }
            else{
                onShowAdDone();
            }

			if (debug) {
				Toast.makeText(this, "ShowSplashAd", Toast.LENGTH_LONG).show();
			}
		}
			// 请求权限方法
		else {
			String[] requestPermissions = new String[lackedPermission.size()];
			lackedPermission.toArray(requestPermissions);
			// The answer arrives in onRequestPermissionsResult.
			requestPermissions(requestPermissions, 0x400);
		}
	}

	private boolean hasAllPermissionsGranted(int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues whatever the grant results are, with a 5-second ad timeout.
        doExtractTask();
        if (AdManager.ShowSplashAd(this, m_adParent, m_callback)){
            mHandler.sendEmptyMessageDelayed(1, 5000);
		}
		else{
			onShowAdDone();
		}

		if (debug) {
			Toast.makeText(this, "ShowSplashAd", Toast.LENGTH_LONG).show();
		}
	}

	private void DoStartGame() {
		if (debug) {
			Toast.makeText(this, "DoStartGame", Toast.LENGTH_LONG).show();
		}
		if (!started) {
			Intent intent = new Intent(this, UnityPlayerActivity.class);
			startActivity(intent);
			// Finishing removes the splash screen from the back stack.
			finish();
			started = true;
		}
	}

    private void onShowAdDone(){
        adshow_done = true;
        StartGame();
    }

    /**
     * Failure and dismissal both count as the ad half being finished. A click changes no state.
     */
    AdManager.AdCallback m_callback = new AdManager.AdCallback() {
        @Override
        public void onAdShow() {
			Log.d("cake","MainActivity onAdShow");
            OnAdShow();
        }

        @Override
        public void onAdFailed() {
			Log.d("cake","MainActivity onAdFailed");
            onShowAdDone();
        }

        @Override
        public void onAdClicked() {
			Log.d("cake","MainActivity onAdClicked");
        }

        @Override
        public void onAdDismissed() {
			Log.d("cake","MainActivity onAdDismissed");
            onShowAdDone();
        }
    };

    /**
     * Called by whichever job finishes, and does nothing until both flags are set. The launch then
     * follows after 500 ms.
     */
    private void StartGame() {
        if (extract_done && adshow_done) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					DoStartGame();
				}
			}, 500);
        }
    }

    private void OnAdShow(){
        if(debug){
            Toast.makeText(this, "OnAdShow", Toast.LENGTH_LONG).show();
        }
        // Drops the pending timeout message, so the splash stays up until dismissed or failed.
        mHandler.removeCallbacksAndMessages(null);
        m_adshow = true;
    }

    @Override
    public void handleMsg(Message message){
        if(1 == message.what){
            // An ad that is already showing is not cut short by the timeout.
            if (!m_adshow) {
                onShowAdDone();
                if (debug) {
                    Toast.makeText(this, "splash delay", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // extract obb
    private void doExtractTask(){
        if (extract_task == null){
            extract_task = new ExtractTask();
            extract_task.execute(this);
        }
    }

    /**
     * Runs on the main thread through onPostExecute. A false result shows a toast saying there is
     * not enough storage and closes the screen.
     */
    private void extractDone(boolean ok){
        if(ok){
			extract_done = true;
			StartGame();
        }
        else{
            Toast.makeText(this, "存储空间不够", 3).show();
            finish();
        }
    }

    public class ExtractTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            Log.i("AdInstanceImpl", "ExtractTask begin");
            // The copy runs off the main thread. Its boolean result is handed to extractDone in
            // onPostExecute.
            return extractObb(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            Log.i("AdInstanceImpl", "ExtractTask onPostExecute");
            extractDone(ok);
        }
    }

    /**
     * Returns true when there is nothing to copy, when the target already exists, or when a copy
     * or reuse succeeds.
     */
    private static boolean extractObb(Context activity){
        String packageName = activity.getPackageName();
        InputStream inputStream;
        try {
            // A missing asset counts as success, so the game can still start.
            inputStream = activity.getAssets().open("main.obb");

            if (inputStream == null) {
                return true;
            }
        } catch (Exception e) {
            // no bundled obb: nothing to extract
            return true;
        }
        boolean ret = false;
        File outputFile = null;
        FileOutputStream fileOutputStream = null;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
            String sdpath = Environment.getExternalStorageDirectory().toString();
            File sdpathFile = new File(sdpath);

            // The path is <external storage>/Android/obb/<package>. mkdir creates only this last
            // directory.
            File obbFileDir = new File(sdpathFile.getAbsoluteFile().toString() + "/Android/obb/"+packageName);
            if (!obbFileDir.exists()) {
                obbFileDir.mkdir();
            }

            // The file name carries the versionCode: versionCode 7 gives main.7.<package>.obb.
            String expPath = obbFileDir.getAbsolutePath()+ "/main." + pInfo.versionCode + "." + packageName + ".obb";
			outputFile = new File(expPath);
			// A file already present for this version means an earlier launch finished the copy.
			if (outputFile.exists()){
				return true;
			}
			int skip = 0;
			// available() is used as the asset's size to spot an older obb of the same length.
			int count = inputStream.available();

			// reuse an old obb of the same size by renaming it, delete the rest
			File[] files = obbFileDir.listFiles();
			// The first file of matching length is renamed to the new name. Every file that still
			// exists under its old name is then deleted, so only the renamed one survives.
			if (files.length > 0){
				for (int i=0; i<files.length; i++){
					if (skip <= 0 && files[i].length() == count){
						files[i].renameTo(outputFile);
						skip = 1;
						ret = true;
					}
					if (files[i].exists()){
						files[i].delete();
					}
				}
			}

			// The asset is copied only when no old file was reused.
			if (skip <= 0){
				fileOutputStream = new FileOutputStream(outputFile);
				byte[] buffer = new byte[4096];
				int len;
				// Copies in 4 KB chunks until read returns -1 at end of stream.
				while (0 < (len = inputStream.read(buffer))) {
					fileOutputStream.write(buffer, 0, len);
				}
				try {
					fileOutputStream.close();
					ret = true;
				} catch (IOException e) {
					ret = true;
				}
			}
        } catch (Exception e) {
            // failure after the asset was opened: a part-written obb is removed so the next launch copies again
            if (!ret && outputFile != null) {
                outputFile.delete();
            }
        } finally {
            try {
                inputStream.close();
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return ret;
    }
}
