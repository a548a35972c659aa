/*
 * Fetches the banner list each time the Timer fires and keeps the downloaded images and their
 * links in bannerImages and bannerUrls for BannerManager to copy. The public request fields must
 * be set before scheduling. Each run posts a Runnable to the handler, which sends an HTTP GET with
 * cmd, sqn, userkey, termkey and language. The reply is read as key/value pairs, and the image
 * URLs it names are downloaded before the two lists are replaced.
 */
package solrerel.tsumego.common;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;

public class BannerRequestTask extends TimerTask {
	
	public String 		  url;
	public String 		  cmd;
	public String 		  userkey;
	public String 		  termkey;
	public String 		  sqn;
	public String 		  language;
	public ArrayList<Bitmap>    bannerImages  = new ArrayList<Bitmap>();
	public ArrayList<String>    bannerUrls = new ArrayList<String>();

	private Handler 				   handler;
	private BannerRequestCallback callback;

	public BannerRequestTask(BannerRequestCallback callback, Handler handler){
		this.callback = callback;
		this.handler  = handler;
	}

	@Override
	public void run() {
		this.handler.post(
			new Runnable(){
				// This field initializer runs while the Runnable is built inside TimerTask.run, so
				// beginRequest runs on the Timer thread, not on the handler's thread.
				boolean enable = callback.beginRequest();
				@Override
				public void run() {
					if (enable == true){
						HttpGetRequestAsync request = new HttpGetRequestAsync(url, new HttpRequestAsync.AsyncCallback(){
							@Override
							public void onRequestFinished(HttpRequestAsync task, boolean isSuccess, String message) {
								final String result = message;
								if(isSuccess){
									// A reply without END, or one whose cmd differs from the one
									// sent, is dropped with no callback.
									if(result.contains("END")) {
										HashMap<String, String> dataHolder = AppUtils.createHashMap(result, "\r\n", "=");
										DebugLog.map(dataHolder);
										if (dataHolder.get("cmd").equals(cmd) == true){
											// A non-numeric retcode or banner_num makes
											// Integer.parseInt throw.
											int retcode =  Integer.parseInt(dataHolder.get("retcode"));
											if (retcode == 0){
												int bannerNum  =  Integer.parseInt(dataHolder.get("banner_num"));
												if (bannerNum > 0){
													ArrayList<String> imageUrls = new ArrayList<String>(bannerNum);
													final ArrayList<String> linkUrls = new ArrayList<String>(bannerNum);
													// Keys are numbered from 0. For example,
													// banner_num=2 reads banner_url_0 with banner_img_0
													// and banner_url_1 with banner_img_1, so link i
													// stays paired with image i.
													for(int count = 0; count < bannerNum; count ++){
														String webPath = dataHolder.get("banner_url_"+count);
														linkUrls.add(webPath);
														String imgPath = dataHolder.get("banner_img_"+count);
														imageUrls.add(imgPath);
													}
													DownloadImage downloader = new DownloadImage(new DownloadImageCallback(){
														@Override
														public void onProgressUpdate(int value) {}
														@Override
														public void onPreExecute() {}
														@Override
														public void onPostExecute(ArrayList<byte[]> result) {
															// Images and links are replaced together only when
															// the download finishes. A link whose image failed
															// is skipped with it, so both lists keep one order.
															bannerImages.clear();
															// 前回取得分のリンク先を破棄して今回の一覧に置き換える
															bannerUrls.clear();
															for (int i = 0; i < result.size(); i++) {
																if (result.get(i) != null) {
																	bannerImages.add(AppUtils.ByteToBitmap(result.get(i)));
																	bannerUrls.add(linkUrls.get(i));
																}
															}
														}
														@Override
														public void onCancelled() {}
													});
													downloader.execute(imageUrls.toArray(new String[0]));
												}
												// Called as soon as the download starts, before the
												// lists change. It is also called when banner_num is
												// 0, and then the previous banners stay.
												callback.postCompletedRequest(message);
											}else{
												callback.serverErrorTask(message);
											}
										}
									}
								}else{
									callback.postFailedRequest(message);
								}
							}
							@Override
							public void onRequestProgressUpdate(int value) {}
							@Override
							public void onRequestBefore(HttpRequestAsync task) {}
							@Override
							public void onRequestTimeOut(HttpRequestAsync task) {}
							@Override
							public void onRequestCancelled(HttpRequestAsync task){}

						});
						request.addRequestParam("cmd",      cmd);
						request.addRequestParam("sqn",      sqn);
						request.addRequestParam("userkey",  userkey);
						request.addRequestParam("termkey",  termkey);
						request.addRequestParam("language", language);
						request.execute();
					}
				};
			}
		);
	}
	public interface BannerRequestCallback {
		void postFailedRequest(String message);
		void postCompletedRequest(String message);
		void serverErrorTask(String bundle);
		void exceptionErrorTask(BannerRequestTask task, Exception exception);
		boolean beginRequest();
	}
}
