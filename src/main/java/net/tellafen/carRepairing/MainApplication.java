/*
 * Sets up app-wide services when the process starts: push registration, the image loader's caches
 * and display defaults, and one Volley queue that the network calls share. pushInit sends this
 * device's push registration ID to the server until a reply with a "result" key is stored in
 * preferences, so later launches skip it. checkVersion asks the server for the minimum version
 * once per session and broadcasts the download URL when this build is older. Both calls add to the
 * queue created in onCreate and send the stored token in an x-token header.
 */
package net.tellafen.carRepairing;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.net.impl.ErrListener;
import net.tellafen.carRepairing.net.impl.SucListener;
import net.tellafen.carRepairing.net.request.CustomStringRequest;
import net.tellafen.carRepairing.utils.Loger;
import net.tellafen.carRepairing.utils.PreferenceStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application {
		/**
		 * Set before the version request is sent, so a failed or unanswered request is not retried
		 * until clear() resets it.
		 */
		private boolean hasCheckVersion;
		public boolean hasInit; 
    	public Activity curActivity; 
    	public JSONObject tagRsult;
    	public boolean hasNewOrderNotify;
    	/**
    	 * Assigned first thing in onCreate, so getInstance returns null until the application
    	 * object has been created.
    	 */
    	public static MainApplication instance;
    	private RequestQueue queue;
    	@Override
    	public void onCreate() {
    		instance=this;
    		super.onCreate();
    		JPushInterface.init(this);
      		JPushInterface.setDebugMode(true);
    		Loger.i("tag", JPushInterface.getRegistrationID(this)+"jpush_init");
    		initImageLoader();
    		// pushInit and checkVersion add their requests to this queue, so they depend on
    		// onCreate having run first.
    		queue = Volley.newRequestQueue(this);
    	}
    	/**
    	 * Resets the per-session flags so the next checkVersion call queries the server again;
    	 * hasNewOrderNotify and curActivity keep their values.
    	 */
    	public void clear(){
    		tagRsult=null;
    		hasCheckVersion=false;
    		hasInit=false;
    	}
    	   public static MainApplication getInstance(){
    	    	return instance;
    	    }

    	private void initImageLoader() {
    		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
    		config.threadPriority(Thread.NORM_PRIORITY - 2);
    		config.denyCacheImageMultipleSizesInMemory();
    		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
    		config.diskCacheSize(100 * 1024 * 1024); // 100 MiB
    		config.diskCacheFileCount(1000);
    		config.defaultDisplayImageOptions(initDisplayOptions(true));// 设置图片显示过程
    		try {
    			// Replaces the disk cache with an LRU cache in the app's external files directory,
    			// capped at 100 MiB and 1000 files; if it cannot be opened, the exception is only
    			// printed and the builder keeps its other settings.
    			config.diskCache(new LruDiskCache(getExternalFilesDir(null), null, new HashCodeFileNameGenerator(), 100 * 1024 * 1024, 1000));// 自定义缓存路径
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		config.diskCacheFileNameGenerator(new HashCodeFileNameGenerator());// 缓存文件名字生成
    		// LIFO makes the most recently requested image load first.
    		config.tasksProcessingOrder(QueueProcessingType.LIFO);
    		config.writeDebugLogs();
    		ImageLoader.getInstance().init(config.build());
    	}

    	/**
    	 * 显示图片的设置
    	 * 
    	 * @param isShowDefault
    	 *            是否显示默认图片,图片下载过程中,图片加载失败时
    	 */
    	private DisplayImageOptions initDisplayOptions(boolean isShowDefault) {
    		DisplayImageOptions.Builder displayImageOptionsBuilder = new DisplayImageOptions.Builder();

    		displayImageOptionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
    		// With isShowDefault, the gray color resource is used while loading, for an empty URI
    		// and after a failure; otherwise none of these placeholders is set.
    		if (isShowDefault) {
    			displayImageOptionsBuilder.showImageOnLoading(R.color.gray);
    			displayImageOptionsBuilder
    					.showImageForEmptyUri(R.color.gray);
    			displayImageOptionsBuilder.showImageOnFail(R.color.gray);
    		}
    		displayImageOptionsBuilder.cacheInMemory(true);
    		displayImageOptionsBuilder.cacheOnDisk(true);
    		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves bitmap
    		// memory but drops transparency.
    		displayImageOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
    		displayImageOptionsBuilder.considerExifParams(true);
    		return displayImageOptionsBuilder.build();
    	}
    	public void pushInit(){
    		final PreferenceStorage preferenceStorage=new PreferenceStorage();
    		// The flag is only set from a successful reply, so any failure leaves it false and the
    		// next call sends the ID again.
    		if(!preferenceStorage.hasInitPush()){
				Map<String, String> head=new HashMap<String,String>();
				head.put("x-token",preferenceStorage.getToken());
    			Map<String, String> params=new HashMap<String,String>();
    			params.put("registrationId", JPushInterface.getRegistrationID(this));
				Loger.i("tag", JPushInterface.getRegistrationID(this));
				CustomStringRequest request= new CustomStringRequest(Method.POST, Constants.HOST + Constants.push_init, params,head,new SucListener(){
					@Override
					public void onResponse(String arg0) {
						super.onResponse(arg0);
						try {
							JSONObject result=new JSONObject(arg0);
							// Only the presence of the "result" key counts as success; its value
							// is not read.
							if(result.has("result")){
								preferenceStorage.initPush(true);
							}
							Loger.i("tag",arg0.toString()+"_pushinit");
						} catch (JSONException e) {
							e.printStackTrace();
						}				
					}					
				}, new ErrListener(){
					@Override
					public void onErrorResponse(VolleyError arg0) {
						super.onErrorResponse(arg0);
					}	
				});
				queue.add(request);

    		}

    	}

		public void checkVersion(){
			if(!hasCheckVersion){
				// The flag is set before the reply arrives, so overlapping calls send only one
				// request.
				hasCheckVersion=true;
				Map<String, String> head=new HashMap<String,String>();
				PreferenceStorage preferenceStorage=new PreferenceStorage();
				head.put("x-token",preferenceStorage.getToken());
				Map<String, String> params=new HashMap<String,String>();
				CustomStringRequest request= new CustomStringRequest(Method.POST, Constants.HOST + Constants.current_version, params,head,new SucListener(){
					@Override
					public void onResponse(String arg0) {
						super.onResponse(arg0);
						try {
							JSONObject result=new JSONObject(arg0);
							if(result.has("result")){
								result=result.getJSONObject("result");
								String minVersion=result.getString("minVersion");
								String url=result.getString("url");
								Loger.i("tag",minVersion);
								// split takes a regular expression, so the dot is bracketed to
								// match literally; "1.2.3" gives ["1","2","3"].
								String[] strs=minVersion.split("[.]");
								boolean hasUpdate=false;
								boolean hasChecked=false;
								// Only the parts that both versions have are compared, left to
								// right, and the first part that differs decides.
								int count=(strs.length<Constants.VERSION.length)?strs.length:Constants.VERSION.length;
								Loger.i("tag",count+"---"+strs.length+Constants.VERSION.length);
								for (int i=0;i<count;i++) {	
									Loger.i("tag",strs[i]);
									int part=Integer.valueOf(strs[i].trim());
									// For example, "1.3" against VERSION {1,2,5} stops at 3 > 2
									// and flags an update, while "1.1.9" against {1,2} stops at 1
									// < 2 and does not.
									if(part>Constants.VERSION[i]){
										hasUpdate=true;
										break;
									}else if(part<Constants.VERSION[i]){
										hasUpdate=false;
										hasChecked=true;
										break;
									}
								}
								// When all shared parts are equal, the longer server version wins:
								// "1.2.1" against {1,2} flags an update, while "1.2" against
								// {1,2,1} or an exact match does not.
								if(!hasUpdate&&!hasChecked){
									if(strs.length>Constants.VERSION.length){
										hasUpdate=true;
									}else{
										hasUpdate=false;
									}	
								}
								// The download URL leaves only through this broadcast, so it
								// reaches only receivers that hold the app's signature permission.
								if(hasUpdate){	
									Intent intent=new Intent();
									intent.putExtra("url", url);
									intent.setAction(Constants.ACTION_BROADCASET_UPDATE_VERSION);
									// The action constant identifies the broadcast, and the url
									// extra carries the server's download link.
									sendBroadcast(intent, Manifest.permission.JPUSH_MESSAGE);
								}
							}
							Loger.i("tag",arg0.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}				
					}					
				}, new ErrListener(){
					@Override
					public void onErrorResponse(VolleyError arg0) {
						super.onErrorResponse(arg0);
					}	
				});
				queue.add(request);
			}
		}
}
