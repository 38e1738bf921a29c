/*
 * Runs the game activity: it loads the native libraries, copies bundled scene files out of the
 * assets into private storage, gives the APK and storage paths to native code and shows a GL
 * surface. Native code calls back into the public methods here to play music, show dialogs, make
 * blocking HTTP GETs and switch the screen to an embedded web view. Switching to the web view
 * tears down the GL context and drops the surface, and closing it builds a new surface. A map of
 * pending URL keys drives one shared loading dialog, which is dismissed once the map is empty.
 */
package com.lannovio.racing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AlpinaRacingActivity extends Activity implements OnPreparedListener {
	/**
	 * Self-reference so the anonymous and inner classes can reach the activity.
	 */
	AlpinaRacingActivity activity;

	static final String packageName = "com.lannovio.racing";
	/**
	 * Static, so one player lasts across activity instances in the process; initActivity creates
	 * it only when it is still null.
	 */
	static MediaPlayer player = null;
	/**
	 * Holds the last pauseMusic request so onResume does not restart music the game has paused.
	 */
	static boolean playerNeedPause = false;
	
    AlpinaGLSurfaceView mGLView = null;
    WebView mWebView = null;
	ViewGroup mViewGroup = null;
	/**
	 * True while the web view is the content view; it gates the back key and the GL pause and
	 * resume handling.
	 */
	boolean mIsWebView = false;
	String storagePath = "";
	String apkFilePath = "";
	String mLastUrl = "";
	
	ProgressDialog progressBar = null;
	/**
	 * Keys are URLs with the query string removed; only their presence matters, the stored value
	 * is just the activity.
	 */
	Map<String, Object> progressMap = new HashMap<String, Object>();
		
    static {   	
      	// Both libraries load once, when the class is first used, before any native method here
      	// can run.
      	System.loadLibrary("openal");    	
        System.loadLibrary("alpinaracing");
    }

    private static native void nativeInit(AlpinaRacingActivity activity, 
    											 String apkFilePath,
    											 String storagePath);
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {			
		super.onCreate(savedInstanceState);
		
		initActivity();
	}
	
	private void initActivity() {		
		activity = this;
		if (player == null) {
			player = new MediaPlayer();
		}
		
		PackageManager pm = getApplication().getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			// Looks up this app's own package to find the installed APK path; failure is fatal
			// because native init needs that path.
			appInfo = pm.getApplicationInfo(packageName, 0);
		} catch (final NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		
		apkFilePath = appInfo.sourceDir;
		 
		File f = new File(getFilesDir(), "/");
		File dir = new File(storagePath);
        dir.mkdirs();
        
        // storagePath ends up as the app's private files directory, the same place copySceneFiles
        // writes to.
        storagePath = f.getPath();
        
        Log.i("AlpinaRacing", apkFilePath + ";"+ storagePath);
        
        // Copying comes before nativeInit, so the files are already in place when native code
        // receives storagePath.
        copySceneFiles();
                    
        nativeInit(this, apkFilePath, storagePath);   
             	
		// Window features only take effect before content is set, so these requests come before
		// setGLView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    requestWindowFeature(Window.FEATURE_PROGRESS);
		
		activity.mWebView = new WebView(activity);
		activity.mWebView.getSettings().setJavaScriptEnabled(true);
		activity.mWebView.getSettings().setSupportZoom(true);
		activity.mWebView.setWebViewClient(new MyWebViewClient());
		activity.mWebView.setWebChromeClient(new WebChromeClient() {
		   public void onProgressChanged(WebView view, int progress) {
		    // The chrome client reports 0 to 100 while Activity.setProgress takes 0 to 10000; for
		    // example 45 becomes 4500.
		    activity.setProgress(progress * 100);
		   }
		});

		setGLView();
	}
	
	void copySceneFiles() {		
        AssetManager assets = getAssets();
        int len;
        
        // Each name is read from the assets' scenes folder and written under the same name into
        // the files directory, replacing any earlier copy on every launch.
        String[] fileNames = {"win_template.html", "rules.html", "AL-525LBR5FBAR6.png", "AL-725AB5AR26.png", "style.css", 
        		              "be_a_player.gif", "alpina_logo.gif", "bg_racing.jpg",
        		              "track_1.png", "track_2.png", "track_3.png", "track_4.png"};
        
        for (int i=0;i<fileNames.length;i++) {
        	byte[] buf = new byte[16384];
        	
            try {
            	File outFile = new File(getFilesDir(), fileNames[i]);
            	FileOutputStream outputStream = new FileOutputStream(outFile);
                InputStream is = assets.open("scenes/"+fileNames[i]);  
                
                // Copies in 16 KB chunks until read returns -1 or 0.
                for(;;) {
    				len = is.read(buf);
    				
    				if(len <= 0)
    					break;
    				
    				outputStream.write(buf, 0, len);    				
                }
                
        		is.close();
        		outputStream.flush();
        		outputStream.close();  
            }
            catch(IOException exception) {
    			Log.i("AlpinaRacing", "FAILED to copy data.");
            	// The first failure ends the loop, so the files after it in the list are not
            	// copied.
            	break;
            }
        }
	}
	
	void setGLView() {
		// A fresh surface each time means its renderer gets onSurfaceCreated, and so native init,
		// again after the web view closes.
		mGLView = new AlpinaGLSurfaceView(this);
        setContentView(mGLView);
        mGLView.requestFocus(View.FOCUS_DOWN);
	}
	
	public void playMusic(String music, boolean toLoop) {
		Log.i("AlpinaRacing", "playMusic:" + music);
		
		// For example, music "menu" plays assets/audio/menu.mp3.
		String music_filename = "audio/" + music + ".mp3";
		try {
            AssetFileDescriptor afd = getAssets().openFd(music_filename);
            
            // reset puts the shared player back to idle so a new source can be set even while a
            // track plays; playback then starts in onPrepared once prepareAsync finishes.
            player.reset();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setLooping(toLoop);
            player.setOnPreparedListener(this);
            player.prepareAsync();
        } catch (IOException ioe) {
        	Log.i("AlpinaRacing", "Failed to open music:"+ music_filename);
        }
	}
	
	public void pauseMusic(boolean bPause) {
		Log.i("AlpinaRacing", "pauseMusic:" + bPause);
		
		// Stored before acting so onResume follows the same choice.
		playerNeedPause = bPause;
		
		if (bPause) { 
			player.pause();
		}
		else {
			player.start();
		}
	}
	
	public void openUrl(String url) {
		Log.i("AlpinaRacing", "openUrl:" + url);
		
		// Any URL containing tel: opens the dialer instead, and the game view stays.
		if (url.indexOf("tel:") > -1) {
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
		}
		else {
			// Native GL resources are released before the surface is dropped, because the GL
			// context goes away with it.
			onDestroyGLContext();
		
			mGLView = null;
			mIsWebView = true;
			setContentView(mWebView);
			
			onBrowserState(true);
			
			setProgressBarIndeterminateVisibility(true);
			setProgressBarVisibility(true);	
			
			startProgress(url);
			mWebView.loadUrl(url);
			mWebView.requestFocus(View.FOCUS_DOWN);
		}
	}
	
	public void startProgress(String url) {
		String tmpUrl = url;
		int pos = tmpUrl.indexOf('?');		
		if (pos != -1) {
			tmpUrl = tmpUrl.substring(0, pos);
			Log.i("AlpinaRacing", "startProgress:" + tmpUrl);
		}
		
		// Drops the previous page's key when a different one starts, so a page that never reports
		// finishing does not hold the dialog open.
		if (mLastUrl != tmpUrl && mLastUrl.length() > 0) {
			progressMap.remove(mLastUrl);
		}			

		mLastUrl = tmpUrl;		
		progressMap.put(tmpUrl, this);		
		
		// One dialog serves all pending URLs; a new one is shown only when none is visible.
		if (progressBar == null || !progressBar.isShowing()) {
			progressBar = ProgressDialog.show(this, "Alpina Racing", "Loading...");
		}    
	}	
	
	public void stopProgress(String url) {
		if (url.endsWith("/")) {
			String tmpUrl = url.substring(0, url.length()-1);
			Log.i("AlpinaRacing", "stopProgress1:" + tmpUrl);
			
			progressMap.remove(tmpUrl);
		}
		
		String tmpUrl = url;
		int pos = tmpUrl.indexOf('?');		
		if (pos != -1) {
			tmpUrl = tmpUrl.substring(0, pos);
			Log.i("AlpinaRacing", "stopProgress2:" + tmpUrl);
		}
		
		progressMap.remove(tmpUrl);		
		
		// The dialog closes only when no key is left pending.
		if (progressMap.isEmpty()) {
			mLastUrl = "";
			if (progressBar.isShowing()) {
				progressBar.dismiss(); 
			}
		}	
	}	
	
	public void closeWebview() {
		Log.i("AlpinaRacing", "closeWebView");		
		
		mIsWebView = false;		
		// Native code is told the browser is gone before a new GL surface replaces the web view.
		onBrowserState(false);
		
		setGLView();
	}
	
	public void messageBox(String content) {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		// Not cancellable, so only OK closes it.
		ad.setCancelable(false);
		ad.setMessage(content);
		ad.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
		});
		ad.show();			
	}
	
	public void networkFailedMessageBox(String content) {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		// Cancellable; its one button opens the system wireless settings.
		ad.setCancelable(true);
		ad.setMessage(content);
		ad.setButton("Wireless Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	startActivity(new Intent(	Settings.ACTION_WIRELESS_SETTINGS));
            }
		});
		ad.show();			
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {    
		boolean ret = true;
		// Back while browsing returns to the game and consumes the key; anything else gets default
		// handling.
		if((keyCode == KeyEvent.KEYCODE_BACK) && mIsWebView) {
		    closeWebview();
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	// Inner class
	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.i("AlpinaRacing", "shouldOverrideUrlLoading:" + url);
			
			// Native code decides whether each link is followed; returning true stops the web
			// view's own loading, so a refused link does nothing.
			if (activity.onBeforeNavigate(url)) {
		    	startProgress(url);
		    	view.loadUrl(url);
			}
			
			return true;
		}
	   	
	   	public void onProgressChanged(WebView view, int progress) {
		    activity.setProgress(progress * 100);
		}
	   	
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.i("AlpinaRacing", "onReceivedError:" + description);
			// Clears the failing URL's key so the loading dialog does not stay up after an error.
			stopProgress(failingUrl);
			activity.networkFailedMessageBox("Internet is not connected.");
		}
		
		public void onPageFinished(WebView view, String url) {
			Log.i("AlpinaRacing", "onPageFinished:" + url);
			stopProgress(url);
		}
	 }
	
	/**
	 * Loads a page into the current web view under the loading dialog without changing the content
	 * view.
	 */
	public void navigateUrl(String url) {
		startProgress(url);
		mWebView.loadUrl(url);
	}
	
	private static native boolean onBeforeNavigate(String url);
	private static native void onBrowserState(boolean state);	
	private static native void onDestroyGLContext();
	private static native void onRestoreGLContext();
	
	/**
	 * Makes a blocking GET and returns the body as a string, or "" when offline, on a non-200
	 * status or on an IO failure; offline and IO failure also show the network dialog.
	 */
	public String httpRequest(String url) {
		Log.i("AlpinaRacing", "httpRequest:" + url);
		
		ConnectivityManager myConn = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = myConn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = myConn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean mobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		boolean wifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
		// Mobile or Wi-Fi that is connected or connecting counts as online.
		if (mobile == false && wifi == false) {
			Log.i("AlpinaRacing", "Internet is not connected.");
			networkFailedMessageBox("Internet is not connected.");
		}
		else {
			try {				
			    HttpParams httpParameters = new BasicHttpParams();
			    // Allows 3 s to connect and 5 s of silence while reading.
			    HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			    HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				
			    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			    
			    startProgress(url);
			    
				HttpResponse response = httpClient.execute(new HttpGet(url));
				
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The whole body is buffered, and toString decodes it with the platform
					// default charset.
					response.getEntity().writeTo(out);
					out.close();
					
					stopProgress(url);					
					return out.toString();
				} 
				else{
					//Closes the connection.
					response.getEntity().getContent().close();
					// A non-200 status clears progress and falls through to return an empty
					// string.
					stopProgress(url);					
				}
			}
			catch (IOException e) {
				stopProgress(url);					
				networkFailedMessageBox("Internet connection failed.");
				Log.i("AlpinaRacing", "IOException:" + e.getMessage());
			}
		}
		
		return "";		
	}
	
	public String hardwareId() {
		return Installation.id(this);
	}
	
	@Override  
	public void onPrepared(MediaPlayer player) {  
		// Starts playback once the prepareAsync call from playMusic has finished.
		player.start();
	}  
	
	@Override
	protected void onPause() {
	    super.onPause();
	    
		Log.i("AlpinaRacing", "onPause");
	    
	    if (player != null) {
	    	// Music pauses with the activity whatever playerNeedPause holds.
	    	player.pause();
	    }
	    
	    // GL pause and context teardown apply only while the game view shows; in web view mode
	    // openUrl has already destroyed the context.
	    if (mGLView != null && mIsWebView == false) {
		    mGLView.onPause();		    
		    onDestroyGLContext();
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
		Log.i("AlpinaRacing", "onResume");
	
	    // Resumes music unless the game itself paused it.
	    if (player != null && playerNeedPause == false) {
	    	player.start();
	    }
	    
	    if (mGLView != null && mIsWebView == false) {
	        mGLView.onResume();
	        onRestoreGLContext();
	    }
	}

}
