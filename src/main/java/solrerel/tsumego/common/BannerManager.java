/*
 * Shows banner images fetched from the server on one ImageButton and opens the matching link when
 * it is tapped. postScheduleStart must run first. It builds a BannerRequestTask and a Timer that
 * fires the task at once and then every 30 minutes (30*60*1000 = 1,800,000 ms), using request
 * values read from the default preferences. postGetBanner later copies the task's image and link
 * lists, shows the first image and cycles through the rest every five seconds. setView and cancel
 * choose the target view and detach it, and beginRequest is the hook the task calls before each
 * fetch.
 */
package solrerel.tsumego.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Timer;

import jp.co.pelbetor.android.common.Utils;

import solrerel.tsumego.R;

public class BannerManager implements View.OnClickListener, BannerRequestTask.BannerRequestCallback {

	private static final long 	TIMER_PERIOD = 30*60*1000;

	private static BannerManager instance = null;

	/**
	 * Activity whose view shows the banner. postGetBanner sets it and cancel clears it, and every
	 * use casts it to Activity.
	 */
	private Context 		  context     =  null;
	private Context 		  appContext;
	private AlphaAnimation    alpha;
	private DownloadImage     downloader;

	private Handler 		  postHandler;
	private Timer 			  postTimer;
	private BannerRequestTask postTask;
	private int viewId           = 0;
	/**
	 * Index into images and links of the banner on screen; the animation listener advances it.
	 */
	private int animCount        = 0;
	// The images and links on show, copied when they are shown, so a refresh can't change them
	// under the running animation or the tap.
	private ArrayList<Bitmap> images;
	private ArrayList<String> links;


	public static BannerManager getInstance() {
		if (instance == null) {
			instance = new BannerManager();
		}
		return instance;
	}

	public BannerManager(){
	}

	public void postScheduleStart(Context context){
		// Only the first call schedules. Later calls, even with another context, keep the existing
		// timer and request values.
		if (postTimer == null){
			postHandler  = new Handler();
			postTimer    = new Timer();
			postTask     = new BannerRequestTask(this, postHandler);

			//BannerRequestTask用のパラメータセット
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

			String userkey       = pref.getString("userkey", "");
			String language      = pref.getString("send_language_code", "en");

			appContext                 =  context;
			postTask.url               =  context.getString(R.string.HttpConnect_ServerUrl);
			postTask.cmd               =  "check_banner";
			postTask.userkey           =  userkey;
			postTask.termkey           =  AppUtils.getAndroidUID(context);
			postTask.language          =  language;

			postTimer.schedule(postTask, 0, TIMER_PERIOD);
		}
	}

	public void setView(int viewId){
		// Switching views first detaches the old one, so it keeps no listener or animation.
		if (this.viewId != 0) cancel();
		this.viewId = viewId;
	}

	public void cancel(){
		if (downloader != null) downloader.cancel(false);

		if (context != null && ((Activity)context).findViewById(viewId) != null){
			if (((Activity)context).findViewById(viewId).getAnimation() != null){
				((Activity)context).findViewById(viewId).setAnimation(null);
			}
			((Activity)context).findViewById(viewId).setOnClickListener(null);
			context = null;
		}
		viewId = 0;
	}

	/**
	 * Reads postTask's lists, so postScheduleStart must have run, and context must be an Activity.
	 * Returns false on every path.
	 */
	public boolean postGetBanner(Context context){
		this.context = context;
		Activity act= (Activity)this.context;
		if (act.findViewById(viewId) != null){
			images = new ArrayList<Bitmap>(postTask.bannerImages);
			links = new ArrayList<String>(postTask.bannerUrls);
			int bannerImgNum = images.size();
			if (bannerImgNum > 0){
				act.findViewById(viewId).setOnClickListener(this);
				act.findViewById(viewId).setVisibility(View.VISIBLE);
				animCount  = 0;
				BitmapDrawable bmpd = new BitmapDrawable(this.context.getResources(), images.get(animCount));
				ImageButton imageButton = (ImageButton)act.findViewById(viewId);
				imageButton.setImageDrawable(bmpd);
				// Width comes from the app's match size and height keeps the bitmap's aspect
				// ratio. For example, width 1080 with a 640x100 bitmap gives 1080*100/640,
				// truncated to 168.
				imageButton.getLayoutParams().width = ((AppGrobals)((Activity)this.context).getApplication()).getMatchSize().x;
				imageButton.getLayoutParams().height   = (int)(imageButton.getLayoutParams().width * ((float)bmpd.getBitmap().getHeight() / (float)bmpd.getBitmap().getWidth()));

				//アニメーションの設定（1枚5秒で切り替え）
				if (bannerImgNum > 1){
					// An alpha from 1.0 to 1.0 changes nothing visible; the animation only serves
					// as a five-second clock whose repeats switch images.
					alpha = new AlphaAnimation(1.0f, 1.0f);
					alpha.setDuration(5000);
					// repeatCount n-1 gives n runs of 5 s, one per image. With 3 images the
					// listener shows image 1 at 5 s and image 2 at 10 s, and at 15 s
					// onAnimationEnd resets to image 0 and restarts the same animation, so the
					// cycle loops.
					alpha.setRepeatCount(bannerImgNum-1);
					Animation.AnimationListener listener=new Animation.AnimationListener(){
						public void onAnimationStart(Animation anim){}
						public void onAnimationRepeat(Animation anim){
							Activity act = (Activity)BannerManager.this.context;
							animCount ++;
							BitmapDrawable bmpd = new BitmapDrawable(BannerManager.this.context.getResources(), images.get(animCount));
							ImageButton imageButton = (ImageButton)act.findViewById(viewId);
							imageButton.setImageDrawable(bmpd);
							imageButton.getLayoutParams().width = ((AppGrobals)act.getApplication()).getMatchSize().x;
							imageButton.getLayoutParams().height   = (int)(imageButton.getLayoutParams().width * ((float)bmpd.getBitmap().getHeight() / (float)bmpd.getBitmap().getWidth()));
						}
						public void onAnimationEnd(Animation anim){
							if (animCount == bannerImgNum-1){
								animCount = 0;
								Activity act = (Activity)BannerManager.this.context;
								BitmapDrawable bmpd = new BitmapDrawable(BannerManager.this.context.getResources(), images.get(animCount));
								ImageButton imageButton = (ImageButton)act.findViewById(viewId);
								imageButton.setImageDrawable(bmpd);
								imageButton.getLayoutParams().width = ((AppGrobals)act.getApplication()).getMatchSize().x;
								imageButton.getLayoutParams().height   = (int)(imageButton.getLayoutParams().width * ((float)bmpd.getBitmap().getHeight() / (float)bmpd.getBitmap().getWidth()));
								((Activity)BannerManager.this.context).findViewById(viewId).startAnimation(anim);
							}
						}
					};
					alpha.setAnimationListener(listener);
					act.findViewById(viewId).startAnimation(alpha);
				}
			}
		}
		return false;

	}

	@Override
	public void onClick(View v) {
		SoundEffectPlayer.getInstance().play("ButtonTap");
		if (links.size() > 0){
			// animCount is the index of the image on screen, so the link opened matches that
			// position in links.
			String urlStr = links.get(animCount);
			// Only links starting with http, which includes https, open a viewer; for any other
			// link the tap only plays the sound.
			if (urlStr.startsWith("http")){
				Uri uri = Uri.parse(urlStr);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				AppUtils.nextIntent((Activity)context, intent, false);
			}
		}
	}

	/**
	 * Results from the task other than beginRequest are ignored here; banners are taken from the
	 * task's lists when postGetBanner runs.
	 */
	@Override
	public void serverErrorTask(String response) {}

	@Override
	public void exceptionErrorTask(BannerRequestTask task, Exception e) {}

	@Override
	public void postFailedRequest(String response) {}

	@Override
	public void postCompletedRequest(String response) {}

	/**
	 * Runs on the Timer thread before each fetch. Returning false, whenever Utils reports no
	 * network, skips that fetch, and a fresh sqn is set only when fetching.
	 */
	@Override
	public boolean beginRequest() {

		boolean result  = false;

		if (Utils.isNetworkConnection(appContext)){
			postTask.sqn               =  AppUtils.createSqnKey(appContext);
			result                     =  true;
		}
		return result;
	}
}
