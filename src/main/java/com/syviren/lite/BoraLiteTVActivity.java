/*
 * Runs a TV-style player screen in which a local HTML page in a WebView drives playback, and a
 * native P2PSPlayer view shows video either in a small window or full screen. The page calls the
 * @JavascriptInterface methods. These hand work to _handler so that views are touched on the main
 * thread, and native code answers the page through execWebCmd. License results from UserLicense
 * reach the page only once both the license callback has run and the page has called webUIOK,
 * whichever happens last. In full screen, keys are handled natively for number entry, the channel
 * list and up/down zapping; otherwise they are translated into web key codes for the page.
 */
package com.syviren.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b00li.bug.BugReport;
import b00li.license.UserLicense;
import b00li.update.Update;
import b00li.util.ResolutionCalcUtils;
import b00li.util.ToastCustom;
import b00li.widget.CustomDialog;
import b00li.widget.CustomListView;
import b00li.widget.MarqueenMessge;
import b00li.widget.MarqueenTextView;

import com.torrozo.lite.R;

import java.util.ArrayList;
import java.util.List;

import p2psvideo.Interfaces;
import p2psvideo.P2PSMediaPlayer;
import p2psvideo.P2PSPlayer;

/**
 * Also serves as the BoraLiteDialog callback target for exit, play-mode switch, renew and
 * dialog-hide events.
 */
public class BoraLiteTVActivity extends Activity implements BoraLiteDialog.IDialogCallback {
	public static final String TAG = "BoraLite";
	/**
	 * Static, so it counts every onCreate in the process across instances; it is only logged.
	 */
	private static int _instanceCount = 0;
	/**
	 * Stays -1 until the first license callback; kept so that webUIOK can replay the latest result
	 * to a page that became ready later.
	 */
	private int _authErrCode = -1;
	/**
	 * Set either by the license callback or at once when no license servers are configured;
	 * together with _webUIOK it decides when _updateUserInfo may run.
	 */
	private boolean _licenseLoaded = false;
	/**
	 * Carries the playVideo arguments from the JavaScript bridge thread to the handler as msg.obj.
	 */
	private class PlayInfo {
		public String url;
		public String streamer;
		public String no;
		public String title;
		public boolean live;
	}
	private WebView _mainUI;
	private P2PSPlayer _player;
	private CustomListView _fullChannels;
	private TextView _channelNo;
	private TextView _channelText;
	private ViewGroup _fullChannelsContainer;
	private Controller _controller;
	/**
	 * Set when settings are launched, so that the next onPause does not bring this activity back
	 * to the front; onPause and onResume clear it again.
	 */
	private boolean _allowSeizeFront = false;
	/**
	 * Once true, onPause never calls startSelf again for this activity instance.
	 */
	private boolean _startedSelf = false;
	private boolean _appPaused = false;
	private ImageView _btnUserCenter;
	private CustomDialog _dlgLogin;
	private Button _btnOK;
	private EditText _userIdText;
	private Update _upd;
	private ToastCustom _toast;
	/**
	 * Index-aligned with _tsTitles; both are filled by sendChannelList when liveChannel is false.
	 */
	private String []_tsChannelNos;
	private String []_tsTitles;
	public static final String PREFERENCE_PLAYER_KEY = "traditional_model";
	public static final String PREFERENCE_LAST_CID_KEY = "last_cid";
	private SharedPreferences _sharedPref;

	/**
	 * Message codes handled in _handler.handleMessage; CHECK_LICENSE_TEXT below belongs to the
	 * same series.
	 */
	private final int msgPlayVideo = 1001;
	private final int msgPlayFull = 1002;
	private final int msgStopPlay = 1003;
	private final int msgHideNo = 1004;
	private final int msgUpdateTime = 1005;
	private final int msgLoadingFinish = 1006;
	private final int msgLoadingUpdate = 1007;
	private final int msgHideLicensePanel = 1008;
	/**
	 * Set by stopVideo; onKeyDown uses it to resume a stopped player when left or right is
	 * pressed.
	 */
	private boolean mSleep = false;
	private RelativeLayout _rvLoadingView;
	private AbsoluteLayout _contentView;
	private static final int CHECK_LICENSE_TEXT = 1009;
	private MarqueenTextView _stopVideoInfo;
	
	/**
	 * Row currently painted as checked, or -1 for none; the first playVideo seeds it from the
	 * channel number minus one.
	 */
	private int _lastCheckPostion = -1;	
	private SharedPreferences.Editor _editor = null;
	/**
	 * Loaded from preferences with a default of true and copied into the player on each
	 * doPlayVideo.
	 */
	protected boolean traditionModel = true;
    protected MarqueenMessge marqueenMessge;
    private String []_liveChannelNos;
    private String []_liveTitles;
    
	/**
	 * Must run before any get or put helper. Until it does, the getters return "" or false and the
	 * put helpers return false.
	 */
	private void _initSharePreference(){
		_sharedPref = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.preference_file_name), Context.MODE_PRIVATE);
		_editor = _sharedPref.edit();
	}
	
	/**
	 * Hides any toast still showing, so messages replace one another instead of stacking; long
	 * messages last 3000 ms and short ones 500 ms.
	 */
	public void toast(String msg, boolean long_msg){
		if (_toast != null){
			_toast.hide();
		}
		_toast = ToastCustom.getInstance(this);
		if (long_msg)
			_toast.show(msg, 3000);
		else
			_toast.show(msg, 500);
	}

	public void toast(int  msg_id, boolean long_msg){
		final String msg = getResources().getString(msg_id);
		if (msg == null) return;
		toast(msg, long_msg);
	}
	
	/**
	 * commit writes synchronously and its result is returned; the method returns false when
	 * preferences are not set up yet.
	 */
	public boolean putBoolean(String key, boolean value){
		if ((_sharedPref !=  null) && (_editor != null)){
			_editor.putBoolean(key, value);
			 return _editor.commit();
		}
		return false;
	}

	public boolean putString(String key, String value){
		if ((_sharedPref !=  null) && (_editor != null)){
			_editor.putString(key, value);
			 return _editor.commit();
		}
		return false;
	}
	
	/**
	 * A missing key and uninitialised preferences both give the empty string.
	 */
	public String getString(String key){
		String ret = "";
		if (_sharedPref !=  null){
			ret = _sharedPref.getString(key, "");
		}
		return ret;
	}

	public boolean getBoolean(String key){
		boolean ret = false;
		if (_sharedPref !=  null){
			ret = _sharedPref.getBoolean(key, false);
		}
		return ret;
	}

	/**
	 * When preferences are not initialised this returns false, not dft.
	 */
	public boolean getBoolean(String key, boolean dft){
		boolean ret = false;
		if (_sharedPref !=  null){
			ret = _sharedPref.getBoolean(key, dft);
		}
		return ret;
	}

	/**
	 * Hides the list and turns auto-hide off (0) but, unlike hideChannelListView, leaves focus
	 * where it is.
	 */
	private void hideChannelList(){
		if (_fullChannels != null) {
			_fullChannels.getTargetView().setVisibility(View.INVISIBLE);  
			_fullChannels.setAutoHide(0);
		}
	}

	/**
	 * Opens the exit dialog instead of finishing. Before _initUserLicense creates _dialogManager,
	 * Back does nothing here.
	 */
	@Override
	public void onBackPressed() {
		if (_dialogManager != null)
			_dialogManager.switchDialog(_dialogManager.getExitDialog());
	}
    
	/**
	 * Created with the activity on the main thread, so every message and posted Runnable runs
	 * there; the bridge methods depend on this to reach views.
	 */
	private Handler _handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == msgPlayVideo){
				doPlayVideo((PlayInfo)msg.obj);
			}else if (msg.what == msgPlayFull){
				doPlayFull((Boolean)msg.obj);
			}else if (msg.what == msgStopPlay){
				stopPlay();
			}else if (msg.what == msgHideNo){
				// Commits the typed channel digits. For example, the text "12" becomes index 11
				// and runs playByIndex(true, 11); "0" gives -1 and is ignored.
				if (_keyingChannels){
					_keyingChannels = false;
					// The text holds only digits appended by dispatchKeyEvent, so it parses as an
					// integer.
					int ch = Integer.valueOf((String)_channelNo.getText()) - 1;
					if (ch >= 0)
						execWebCmd("playByIndex(true, "+ch+");");
				}
				_channelNo.setVisibility(View.INVISIBLE);
				_channelText.setVisibility(View.INVISIBLE);
			}else if (msg.what == msgUpdateTime){
				_onUpdateTime();
			}else if (msg.what == msgLoadingFinish){
				crossfade(0);
			}else if (msg.what == msgLoadingUpdate){
				preloadProgressUpadate(msg.arg1);
			}else if (msg.what == CHECK_LICENSE_TEXT){
				if (_license == null){
					return;
				}
				String marquenText = _license.getExtra("vms_marquee_text");
				setMarqueenMessge(marquenText);
				messageCheck();
			}
		}
	};
	
	/**
	 * Schedules one marquee refresh 15000 ms from now; handleMessage keeps the cycle going.
	 */
	public void messageCheck(){
		_handler.sendEmptyMessageDelayed(CHECK_LICENSE_TEXT, 15000);
	}
	
	public void setMarqueenMessge(String message) {
		if (marqueenMessge != null) {
			marqueenMessge.setMessage(message);
		}
	}
	
	/**
	 * Order matters here. BugReport is set up before super.onCreate. Preferences are loaded before
	 * the player mode is read. The page loads while almost transparent (alpha 0.01) and is only
	 * shown 2 s after it calls webUIOK. crossfade(5000) puts up a loading screen with a countdown.
	 * doPlayFull(true) switches to full screen, since _playingFull starts as false.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		BugReport.initBugReport(this);	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bora_lite_main);  

		_contentView = (AbsoluteLayout)findViewById(R.id.contentView);
		_rvLoadingView = (RelativeLayout)findViewById(R.id.rvLoadingView);
		
		_mainUI = (WebView)findViewById(R.id.webView);	
		WebSettings webSettings = _mainUI.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLightTouchEnabled(false);
		webSettings.setNeedInitialFocus(false);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		String databasePath = getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(databasePath);
		Log.v(TAG, "db path: " + databasePath);
		_instanceCount++;
		Log.v(TAG, "Instance count: " + _instanceCount);
		// On platform versions without this method an Error subclass is thrown and swallowed, and
		// loading continues.
		try{
			webSettings.setAllowFileAccessFromFileURLs(true);
		}catch(java.lang.Error err){ }

		try{
			webSettings.setAllowUniversalAccessFromFileURLs(true);
		}catch(java.lang.Error err){ }
		
		_initSharePreference();
		traditionModel = getBoolean(PREFERENCE_PLAYER_KEY, true);

		_mainUI.setWebViewClient(new WebViewClientImp());
		_mainUI.setWebChromeClient(new WebChromeClientImp());
		_mainUI.setInitialScale(100);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		_mainUI.setFocusable(true);
		_mainUI.setFocusableInTouchMode(true);  
		// Exposes this activity to page scripts as window.P2PSVideo. Bridge calls arrive on a
		// WebView thread, which is why most of them post to _handler.
		_mainUI.addJavascriptInterface(this, "P2PSVideo");
		_mainUI.setAlpha((float)0.01);

		// The UI page comes from the app's assets; the page reports readiness through webUIOK.
		_mainUI.loadUrl("file:///android_asset/main.html");    

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width =  dm.widthPixels;
		int height = dm.heightPixels;
		// getRealSize includes system bars. On versions where it is missing, NoSuchMethodError is
		// caught and the metrics size is kept.
		try {
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getRealSize(size);
			width = size.x;
			height = size.y;
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
		}

		_displayUtils = new ResolutionCalcUtils(width, height, dm.density, dm.densityDpi);

		// 5000 ms loading screen; msgLoadingFinish then calls crossfade(0), unless an
		// expired-license result ends it sooner.
		crossfade(5000);
		_initPlayer();
		// Runs before _initFullChannelList, so doPlayFull must tolerate a null _fullChannels on
		// the full-screen path. The WebView has not been laid out yet, so the scale factors
		// computed now are 0.
		doPlayFull(true);
		_initFullChannelList();
		_initUpdate();

		// A 1 ms post puts license setup on the handler queue, so it runs after onCreate returns.
		_handler.postDelayed(new Runnable(){
			public void run(){
				_initUserLicense();
			}
		}, 1);

		_initUpdateTime();

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			Log.v(TAG, "Hash: " + pi.signatures[0].hashCode());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Raises the priority of the calling (main) thread.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);   
		Log.v(TAG, "width1=" + dm.widthPixels*dm.density + ",height1=" + dm.heightPixels * dm.density + ",density=" + dm.density + ",densityDPI=" + dm.densityDpi + ",xdpi=" + dm.xdpi + ",ydpi=" + dm.ydpi);
		marqueenMessge = (MarqueenMessge) findViewById(R.id.mm_vod_message);
	}
	
	
	/**
	 * Starts the 15 s marquee poll; onStop cancels it, so the poll runs only while the activity is
	 * visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		messageCheck();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (_handler != null) {
			_handler.removeMessages(CHECK_LICENSE_TEXT);
		}
	}
	
	/**
	 * Builds "1." plus the update version code; for example, code 37 gives "1.37". Before
	 * _initUpdate it returns just "1.".
	 */
	public String getAppVersion(){
		return (_upd != null) ? "1." + _upd.getCurrentVersionCode() : "1.";
	}

	/**
	 * Sets up the player view, which stays hidden until the first play. It also sets up its
	 * animated loading view, the controller, the channel number and name overlays, and listeners
	 * that report completion and errors and turn touches into channel-list or controller actions.
	 */
	private void _initPlayer(){
		_player = (P2PSPlayer)findViewById(R.id.videoView);
		_player.setVisibility(View.INVISIBLE);
		_player.handleKey = true;
		_player.usePadding = true;
		_player.useTS = false;
		_player.enableDebugKey(true);
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		Log.v(TAG, "current resource dm=" + dm);
		LayoutInflater  lfLayoutInflater = LayoutInflater.from(this); 
		ImageView loadingView = (ImageView)lfLayoutInflater.inflate(R.layout.loading, null);
		_player.setLoadingView(loadingView, 0, 0);
		AnimationDrawable drawable = (AnimationDrawable)loadingView.getDrawable();
		// The loading animation is started here; the player decides when the view is shown.
		drawable.start();
		
		_controller = (Controller)lfLayoutInflater.inflate(R.layout.controller, null);
		_player.setControllerView(_controller, dm.widthPixels-130, 100, 34, true); 
		_player.showController(false);
		_player.enableStatusText(false);
		_controller.setAllowShowController(false);
		// The channel number and name overlays live inside the player layout and start hidden;
		// dispatchKeyEvent and doPlayVideo show them.
		_channelNo = (TextView)_player.findViewById(R.id.channelNo);
		_channelNo.setVisibility(View.INVISIBLE);
		_channelText = (TextView)_player.findViewById(R.id.channelName);
		_channelText.setVisibility(View.INVISIBLE);
		_stopVideoInfo = (MarqueenTextView)_player.findViewById(R.id.stopVodeoInfo);
		_stopVideoInfo.setVisibility(View.INVISIBLE);
		_stopVideoInfo.setFocusToScroll(false);
		ImageView pausingView = new ImageView(this);
		pausingView.setImageResource(R.drawable.pausing);
		_player.setPausingView(pausingView, 0, 0);	
		// Tapping the pause overlay resumes playback only if the player is actually pausing.
		pausingView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (_player != null){
					if (_player.pausing())
						_player.resume();
				}
			}
		});
		

		_player.setOnCompletionListener(new Interfaces.OnCompletionListener(){
			public void onCompletion(){
			 	// Tells the page that the current item ended, so the page decides what plays next.
			 	execWebCmd("videoPlayEnd()");
			}
		});

		_player.setOnPlayError(new Interfaces.OnErrorListener(){
			public void onError(Exception e, String msg){
				// Shows a long error toast and puts the fallback background behind the failed
				// video.
				toast(R.string.play_error_msg, true);
				_player.setBackgroundResource(R.drawable.player_bg);
			}
		});

		// Acts only in full screen, where every touch is consumed by returning true. Touches in
		// the upper-right area show the channel list for 5 s; elsewhere, for non-live content, the
		// list is hidden and the controller is shown.
		_player.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {  
        		if (_playingFull){
					Log.v(TAG, "Motion Event=" + event.toString());

        			// The 800 and 200 thresholds are passed through _displayUtils.getWidth with
        			// the 720p reference. The second one is subtracted from the player height, so
        			// touches near the bottom edge fall to the else branch.
        			if ((event.getAxisValue(MotionEvent.AXIS_X) > _displayUtils.getWidth(800, ResolutionCalcUtils.DisplayEnum.HD720P)) && (event.getAxisValue(MotionEvent.AXIS_Y) < _player.getHeight() - _displayUtils.getWidth(200, ResolutionCalcUtils.DisplayEnum.HD720P))){
        				_fullChannels.getTargetView().setVisibility(View.VISIBLE);  
    					View v1 = _fullChannels.getSelectedView();
    					
						_fullChannels.requestFocus();
						_fullChannels.setAutoHide(5000);
						if (v1 != null)
							v1.requestFocus();
    					_controller.setAllowShowController(false);
    					restartHideLicensePanel();
        			}else{
        				if (!_live){
	        				_fullChannels.getTargetView().setVisibility(View.INVISIBLE);
	        				_controller.setAllowShowController(true);
	        				_player.showController(true);
        				}
        			}
        			return true;
        		}
    		    return false;  
    		}
    	});

		
        // In windowed mode a click switches to full screen; in full screen it shows the channel
        // list if the list is hidden.
        _player.setOnClickListener( new View.OnClickListener(){

			public void onClick(View arg0) {	
        		if (_player.getVisibility() == View.VISIBLE){
	        		if (_playingFull){
	        			if (_fullChannels != null){
	        				if (_fullChannels.getTargetView().getVisibility() == View.INVISIBLE)
	        					showChannelListView();
	        			}
	        		}else
	        			switchFull(true);
        		}
			}
        });
	}

	/**
	 * Removing first keeps at most one pending tick, so repeated calls, as from onResume, do not
	 * speed up the 1 s clock.
	 */
	private void _initUpdateTime(){
		_handler.removeMessages(msgUpdateTime);
		_handler.sendEmptyMessageDelayed(msgUpdateTime, 1000);
	}

	/**
	 * Pushes the license server time to the page once a second after the page is ready. A value of
	 * 0 is skipped. Every branch re-arms the tick, so the loop runs until onPause or onDestroy
	 * removes it.
	 */
	private void _onUpdateTime(){
		if ((_webUIOK) && (_license != null)){
			long st_ms = _license.getServerTime();
			if (st_ms == 0){
				_initUpdateTime();
				return;
			}
			execWebCmd("PlayerCtx.serverTime=" + st_ms);
			_initUpdateTime();
		}else{
			_initUpdateTime();
		}
	}

	/**
	 * Builds the activation dialog and keeps its number field and OK button for _initUserLicense
	 * to wire up.
	 */
	private void _initActivateDialog(){
		_dlgLogin = new CustomDialog (this, R.layout.syviren_lite_dialog, false, true, -1, -1);
		_dlgLogin.noDIM = true;
		ViewGroup contentView = (ViewGroup)_dlgLogin.getContentView();
		_userIdText = (EditText)contentView.findViewById(R.id.et_no);
		_btnOK = (Button)contentView.findViewById(R.id.btn_ok);
	}

	/**
	 * Marks the request as user-triggered so the license callback shows errors and saves the
	 * number; an empty string is sent as null.
	 */
	public void activateWithNO(String uid){
		_isUserTrigger = true;
		if (uid.length() != 0)
			_license.activateWithUID(uid);
		else
			_license.activateWithUID(null);
	}

	/**
	 * With no license servers (an empty array, or one empty entry), _license and _dialogManager
	 * stay null, but _licenseLoaded is set. webUIOK then calls _updateUserInfo, which returns at
	 * once. Otherwise this creates the license client, its callback and the dialog manager.
	 */
	private void _initUserLicense(){
		_initActivateDialog();

		String [] user_license_servers = getResources().getStringArray(R.array.user_license_servers);
		if ((user_license_servers.length == 0) || ((user_license_servers.length == 1) && (user_license_servers[0].equals("")))) {
			_licenseLoaded = true;
			return;
		}
		
		_license = new UserLicense(
			this,
			user_license_servers,
			getResources().getString(R.string.app_name_lic)
		);

		_iLiceCallBackSys = new UserLicense.IUserLicense(){
			public void onUserInfoLoaded(int errCode){
				// Taking and clearing the flag here means only the first callback after a user
				// action is treated as user-triggered.
				boolean bCallByUser = _isUserTrigger; 
				Log.v(TAG, "User auth code: " + errCode);
				_isUserTrigger = false;
				// 1007: number not found, 1010: bad hardware
				if ((errCode == 1007) || (errCode == 1010)){
					if (_userIdText.getText().toString().trim().equals("")){
						_userIdText.setText(getString(PREFERENCE_LAST_CID_KEY));
					}
					if (!_dlgLogin.isShowing()){
						_dlgLogin.show();
						_dlgLogin.setWindowBackground(R.drawable.bg);
					}
					_dlgLogin.setCancelable(true);
					if (errCode != 0)
						toast(_mapLicenseCodeToMsg(errCode), true);
				}else if ((errCode == 1011) || 
						  (errCode == 1012) ||
						  (errCode == 1013)){
					// renew number not usable
					if (bCallByUser && _dialogManager.getRenewDialog().isShowing()){
						toast(_mapLicenseCodeToMsg(errCode), true);
					}else if (bCallByUser){
						if (!_dlgLogin.isShowing()) {
							_dlgLogin.show();
						}
						_activateCancelable = true;
						_dlgLogin.setCancelable(true);
						toast(_mapLicenseCodeToMsg(errCode), true);
					}else if (_userIdText.getText().toString().trim().equals("")){
						_userIdText.setText(getString(PREFERENCE_LAST_CID_KEY));
					}
				}

				// On success, an open renew dialog is closed. The number is saved as the last CID
				// only when the user started the activation, and the login dialog is hidden.
				if (errCode == 0){
					if (bCallByUser && _dialogManager.getRenewDialog().isShowing()){
						toast(R.string.user_license_renew_sucess, true);
						_dialogManager.getRenewDialog().hide();
					}
					if (bCallByUser)
						putString(PREFERENCE_LAST_CID_KEY, _license.getUID());
					_dlgLogin.hide();
				}

				// Stored for a later webUIOK replay, and pushed now if the page is already ready.
				_authErrCode = errCode;
				_licenseLoaded = true;
				if (_webUIOK){
					_updateUserInfo(errCode);
				}
			}
		};
		_license.setUserLicenseInterface(_iLiceCallBackSys);

		String showQR = getResources().getString(R.string.app_show_QR_code);
		if (showQR != null)
			if (showQR.equals("1")){
			}
		// Prefers getUID and falls back to getCurrentUID to pre-fill the dialog.
		String uid = _license.getUID();
		if ((uid == null) && (_license.getCurrentUID() != null)){
			uid = _license.getCurrentUID();
		}
		_userIdText.setText(uid);
        // Same rule as activateWithNO: the trimmed field is sent, and an empty one is sent as
        // null.
        _btnOK.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Log.v(TAG, "onClock auth button");
				String uid = _userIdText.getText().toString().trim();
				_isUserTrigger = true;
				if (uid.length() != 0)
					_license.activateWithUID(uid);
				else
					_license.activateWithUID(null);
			}
        });

		_dlgLogin.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				Log.v(TAG, "Login Dialog on cancel");
			}
		});

		// Created last because it needs _license. Until then, the Back key and the user-center
		// button do nothing.
		_dialogManager = new BoraLiteDialog(this, _license, this);
	}
	
	/**
	 * Stops the player first, then finishes and ends the process outright. Cleanup in onDestroy is
	 * not relied on for this path.
	 */
	@Override
	public void onSystemExit() {
		if(_player!=null){
	           _player.stop();
	    }
		this.finish();
	    android.os.Process.killProcess(android.os.Process.myPid());
	    System.exit(0);
	}


	/**
	 * Persists the mode and updates the field; the player picks it up on the next doPlayVideo.
	 */
	@Override
	public void onPlayModelSwitch(boolean isTraditionalMode) {
		putBoolean(PREFERENCE_PLAYER_KEY, isTraditionalMode);
		traditionModel = isTraditionalMode;
	}

	/**
	 * Reads the stored preference rather than the traditionModel field.
	 */
	public boolean isTraditionModel() {
		return getBoolean(PREFERENCE_PLAYER_KEY, true);
	}

	@Override
	public void onRenewActivate(String activeCode) {
		activateWithNO(activeCode);
	}

	/**
	 * Returns focus to the user-center button, which exists only after crossfade(0) has run
	 * _initLicensePanel.
	 */
	@Override
	public void onDialogHide() {
		if (_btnUserCenter != null){
			_btnUserCenter.requestFocus();
		}
	}

	private boolean _isUserTrigger = false;
	private UserLicense _license;
	private UserLicense.IUserLicense _iLiceCallBackSys;

	/**
	 * Turns a license code into a message resource. Codes 1011 to 1013 share one message, and any
	 * code not listed gets the generic unknown message.
	 */
	private int _mapLicenseCodeToMsg(int errCode){
		switch(errCode){
			case 1008:
				return R.string.auth_activate_statu_expired;
			case 1009:
				return R.string.auth_activate_statu_disabled;
			case 1015:
				return R.string.auth_activate_statu_network_error;
			case 1010:
				return R.string.auth_activate_statu_badhardware;
			case 1011:
			case 1012:
			case 1013:
				return R.string.user_license_renew_no_notfound;
			case 1007:
				return R.string.auth_activate_statu_notfound;
			case 1014:
				return R.string.auth_activate_statu_servererror;
			default :
				return R.string.auth_activate_statu_unknow;
		}
	}

	/**
	 * Builds one script that assigns PlayerCtx fields: strings in single quotes and times as raw
	 * numbers. Code 0 adds API settings and loadChannelsControl. Codes 1007 and 1010 only stop the
	 * video. Codes 1008 and 1009 add the user fields and showExpired, and end the loading screen
	 * at once. Other codes send only updateUserInfo(); for example, 1014 produces just
	 * "updateUserInfo();".
	 */
	private void _updateUserInfo(int errCode){
		if (_license == null)
			return;
		String uid = _license.getUID();
		if (uid == null)
			uid = "";
		String mac = _license.getUserMac();
		// Relies on _upd having been created in onCreate before any license callback or webUIOK
		// can arrive.
		int ver = _upd.getCurrentVersionCode();
		String sver = "" + ver;
		long act = _license.getCreateTime();
		long exp =  _license.getExpiredTime();
		long svr = _license.getServerTime();
		String userInfo = "PlayerCtx.uinfo_id='" + uid + "';";
		userInfo += "PlayerCtx.uinfo_mac='" + mac + "';";
		userInfo += "PlayerCtx.uinfo_ver='" + sver + "';";
		
		userInfo += "PlayerCtx.uinfo_act_date=" + act + ";";
		userInfo += "PlayerCtx.uinfo_exp_date=" + exp + ";";
		userInfo += "PlayerCtx.serverTime=" + svr + ";";

		String execCmd = "";
		if (errCode == 0){
			execCmd = userInfo;
			execCmd += "PlayerCtx.apiInfo.host='" + _license.getExtra("vms_host") + "';";
			execCmd += "PlayerCtx.apiInfo.rtmfp_host='" + _license.getExtra("vms_rtmfp_host") + "';";
			execCmd += "PlayerCtx.apiInfo.uid='" + _license.getExtra("vms_uid") + "';";
			execCmd += "PlayerCtx.apiInfo.cid='" + _license.getExtra("vms_live_cid") + "';";
			execCmd += "PlayerCtx.apiInfo.referer='" + _license.getExtra("vms_referer") + "';";
			execCmd += "PlayerCtx.uinfo_ok=true;loadChannelsControl();";

		}else if ((errCode == 1007) || (errCode == 1010)){
			execCmd = "PlayerCtx.uinfo_ok=false; stopVideo();";
		}else if((errCode == 1009) || (errCode == 1008)){
			execCmd = userInfo + "PlayerCtx.uinfo_ok=false; showExpired();";
			// Cancels the pending 5 s loading finish and reveals the content now, so the expired
			// notice is not hidden behind the loading screen.
			_handler.removeMessages(msgLoadingFinish);
			crossfade(0);
		}
		execCmd += "updateUserInfo();";
		execWebCmd(execCmd);
	}

	/**
	 * When a newer version is reported, a toast is shown and installation starts right away;
	 * checking is started and stopped in onResume and onPause.
	 */
	private void _initUpdate(){
		_upd = Update.getUpdate(getApplicationContext(), getResources().getString(R.string.app_update_url));
		_upd.setOnUpdate(new Update.IUpdate(){
			public void onNeedUpdate(int curVer, String curStrVer, int newVer, String newStrVer){
				toast(getResources().getString(R.string.app_update_msg), true);
				_upd.install();
			}
		});
	}

	/**
	 * Last row selected by key navigation, or -1; the user-center focus handler uses it to decide
	 * whether to hide the list selector.
	 */
	private int _lastSelectIndex = -1;
	private void _initFullChannelList(){
		_fullChannelsContainer = (ViewGroup)findViewById(R.id.channelListWrapper);
		LayoutInflater  lfLayoutInflater = LayoutInflater.from(this);
		lfLayoutInflater.inflate(R.layout.channel_list, _fullChannelsContainer);
		_fullChannels = (CustomListView)_fullChannelsContainer.findViewById(R.id.channelList);
		_fullChannels.setHideParent(true);
		_fullChannels.setLoop(false);
		_fullChannels.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// The row count and texts come from the live arrays or the TS arrays, depending on _live.
		// A null array still reports one row, which fillView leaves blank.
		_fullChannels.setDataAndView(new CustomListView.IDataList(){

			public int getCount() {
				if (_live)
	                return (_liveChannelNos == null) ? 1 : _liveChannelNos.length;
                else {
	                return (_tsChannelNos == null) ? 1 : _tsChannelNos.length;
					
				}
			}

			public Object getItem(int pos) {
				return null;
			}

			public void fillView(View v, int pos, Object item) {
				ViewGroup view = (ViewGroup)v; 						//得到ListView的item视图
				// The channel_item layout is expected to hold the number at child 0 and the title
				// at child 1.
				TextView cno = (TextView)view.getChildAt(0);
				TextView title = (TextView)view.getChildAt(1);
				if (_live) {
					if (_liveChannelNos == null) {
	               		cno.setText("");
	                	title.setText("");
	                	return;
					}else {
						// Guards against positions beyond the array when the data was swapped
						// between count and fill; titles are read with the same index, so both
						// arrays need equal length.
						if (pos >= _liveChannelNos.length)
							return;
						cno.setText(_liveChannelNos[pos]);
						title.setText(_liveTitles[pos]);
					}
				} else {
					if (_tsChannelNos == null) {
						cno.setText("");
						title.setText("");
						return;
					} else {
						if (pos >= _tsChannelNos.length)
							return;
						cno.setText(_tsChannelNos[pos]);
						title.setText(_tsTitles[pos]);
					}
				}
				
				// Repaints the checked row when rows are recycled, since _colorItemCheckedStatus
				// only reaches rows that are on screen.
				if (pos == _fullChannels.getCheckedItemPosition())
					v.setBackgroundColor(0xFFCE0000);
				else
					v.setBackgroundColor(Color.TRANSPARENT);
			}
		}, R.layout.channel_item);

		// Moves the red highlight from the previous row to the clicked one and asks the page to
		// play it. The Java boolean is concatenated as true or false, as in playByIndex(false,3,
		// true).
		_fullChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
	           _colorItemCheckedStatus(_lastCheckPostion, false);
	           _fullChannels.setItemChecked(pos, true);
	           _colorItemCheckedStatus(pos, true);
	           _lastCheckPostion = pos;
	           execWebCmd("playByIndex("+_live+","+pos+", true)");
	        }
		 });
		
		// The controller is allowed only when the list is hidden, the player is full screen and
		// the content is not live.
		_fullChannels.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!(_fullChannels.getTargetView().getVisibility() == View.INVISIBLE  && _playingFull)){
					_controller.setAllowShowController(false);
				}else{
					_controller.setAllowShowController(!_live);
				}
			}
			
		});

		_fullChannels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onNothingSelected(AdapterView<?> arg0) {
			}

			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				_lastSelectIndex = pos;
			}
		});

		// Starts with the list focused and hiding itself after 10 s.
		_fullChannels.requestFocus();
		_fullChannels.setAutoHide(10000);
	}
	
	
	/**
	 * Converts an adapter position into a child index; for example, position 12 with first visible
	 * 8 gives child 4. Rows off screen have no child, so they are skipped and fillView colours
	 * them when they scroll in.
	 */
	private void _colorItemCheckedStatus(int position , boolean isColor) {
		if (position == -1)
       	 	return;
        
        int  itemPostion = position - _fullChannels.getFirstVisiblePosition(); //从ListView获得当前选择的位置
        View v = _fullChannels.getChildAt(itemPostion);
        
        if (isColor) {
        	if (v != null)
        		v.setBackgroundColor(0xFFCE0000);
        } else {
        	if (v != null)
        		v.setBackgroundColor(Color.TRANSPARENT);
        }
	}

	/**
	 * Ratios of the 16:9 area derived from the WebView width to the 1280x720 design, used for the
	 * windowed player rectangle.
	 */
	private float _xscale = 1.0F;
	private float _yscale = 1.0F;  
	private boolean _playingFull = false;
	private boolean _live = false;

	private void showMainUI(){
		_mainUI.setAlpha((float)1.0);
	}

	/**
	 * Before KitKat, the script runs through a javascript: URL; later versions use
	 * evaluateJavascript with no result callback. Callers run on the main thread, as the WebView
	 * requires.
	 */
	private void execWebCmd(String cmd){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			_mainUI.loadUrl("javascript: " + cmd);
		else
			_mainUI.evaluateJavascript(cmd, null);
	}

	private void preChannel() {
		execWebCmd("preChannel()");
	}

	/**
	 * Up on the remote calls nextChannel and down calls preChannel; see dispatchKeyEvent.
	 */
	private void nextChannel() {
		execWebCmd("nextChannel()");
	}
	
	/**
	 * Returns focus to the player and allows the controller again for non-live content.
	 */
	private void hideChannelListView(){
		_fullChannels.getTargetView().setVisibility(View.INVISIBLE);  
		_fullChannels.setAutoHide(0);
		_player.requestFocus();
		_controller.setAllowShowController(!_live);
	}
	
	/**
	 * Shows the list for 5 s with the selected row focused, blocks the controller while the list
	 * is up, and restarts the license-panel timer.
	 */
	private void showChannelListView(){
		_fullChannels.getTargetView().setVisibility(View.VISIBLE); 
		View v = _fullChannels.getSelectedView();
		_fullChannels.requestFocus();
		_fullChannels.setAutoHide(5000);
		if (v != null) v.requestFocus();
		_controller.setAllowShowController(false);
		restartHideLicensePanel();
	}
	
	private ResolutionCalcUtils _displayUtils;
 
	/**
	 * In System.nanoTime units.
	 */
	private long _lastKeyTime = 0;
	@Override  
    public boolean dispatchKeyEvent(KeyEvent event) {  
    	int ret = 0;
    	long keyTime = System.nanoTime();
		int key = event.getKeyCode();

		if (event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS && event.getAction() == event.ACTION_DOWN) {
			lauchSettings();
			return true;
		}

    	if (_lastKeyTime == 0)
    		_lastKeyTime = keyTime;
    	if (((keyTime - _lastKeyTime) > 20000000000L) || ((keyTime - _lastKeyTime) < 0)){
    		_lastKeyTime = keyTime;
    		execWebCmd("VMSUI.KN.updateKeyTime();showStopVideoUI(false);");  
    	} else if (_stopVideoInfo.getVisibility() == View.VISIBLE) {
			_lastKeyTime = keyTime;
			execWebCmd("VMSUI.KN.updateKeyTime();showStopVideoUI(false);");
		}

		if (_playingFull){ 
			// Typed channel numbers. A new entry starts if the overlay is hidden or no entry is in
			// progress. A third digit commits at once; fewer wait 2 s. For example, 1, 2, 3 gives
			// "123" and plays index 122. Only ACTION_DOWN is consumed here.
			if ((key >= KeyEvent.KEYCODE_0) && (key <= KeyEvent.KEYCODE_9)){
				if (event.getAction() == event.ACTION_DOWN) {
					if ((_channelNo.getVisibility() == View.INVISIBLE) ||
						(_keyingChannels == false)){ 
						_channelNo.setText("");
						_channelNo.setVisibility(View.VISIBLE);
						_channelText.setText("");
						_channelText.setVisibility(View.VISIBLE);
					}
					// KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting gives the digit.
					String txt = (String)_channelNo.getText() + (char)('0' + key - KeyEvent.KEYCODE_0);
					_channelNo.setText(txt);
					_handler.removeMessages(msgHideNo);
					if (txt.length() > 2)
						_handler.sendEmptyMessage(msgHideNo);
					else
						_handler.sendEmptyMessageDelayed(msgHideNo, 2000);
					_keyingChannels = true;
					return true;
				}
			} else if (key == KeyEvent.KEYCODE_MENU && event.getAction() == event
					.ACTION_DOWN) {
				if (_fullChannels.getTargetView().getVisibility() == View
						.VISIBLE) {
					hideChannelListView();
				} else {
					showChannelListView();
				}
				return true;
			}

			// With the list hidden, focus returns to the player so keys reach it.
			if (_fullChannels.getTargetView().getVisibility() == View
					.INVISIBLE) {
				_player.requestFocus();
			}

			// Up/Down
			if (!_fullChannels.isFocused() && _live) {
				if (event.getAction() == event.ACTION_DOWN) {
					if (_fullChannels.getTargetView().getVisibility() ==
							View.VISIBLE) {
						return super.dispatchKeyEvent(event);
					}
					if (key == KeyEvent.KEYCODE_DPAD_UP) {
						nextChannel();
						return true;
					} else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
						preChannel();
						return true;
					}
				}
			} else {
				Log.v(TAG, "Syviren fullChannel focus 1");
				restartHideLicensePanel();
			}
		}else{
			// Map to JavaScript key codes for the web UI
			switch (event.getKeyCode()) {
		        case KeyEvent.KEYCODE_DPAD_CENTER:
		        case KeyEvent.KEYCODE_ENTER:
		        	ret = 13;
		            break;
		        case KeyEvent.KEYCODE_DPAD_LEFT:
		        	ret = 37;
		            break;
		        case KeyEvent.KEYCODE_DPAD_RIGHT:
		        	ret = 39;
		            break;
		        case KeyEvent.KEYCODE_DPAD_UP:
		        	ret = 38;
		            break;
		        case KeyEvent.KEYCODE_DPAD_DOWN:
		        	ret = 40;
		            break;
		        case KeyEvent.KEYCODE_BACK:
		        	ret = 27;
		            break;
			}
			if (ret != 0){
				if (event.getAction() == event.ACTION_DOWN){
					execWebCmd("window.VMSUI.KN("+ "{'keyCode':" + ret + "})");
				}
				if (ret == 27) {
					return super.dispatchKeyEvent(event);
				}
				return true;
			} 
		}
        return super.dispatchKeyEvent(event);	    
    }

	private boolean _webUIOK = false;

	/**
	 * Zooms out step by step until the scale is at most 1 or zoomOut reports it cannot go further,
	 * which prevents an endless loop.
	 */
	@JavascriptInterface
	public void resetZoom(){
		_handler.post(new Runnable(){
			public void run(){
				while (_mainUI.getScale() > 1){
					if (!_mainUI.zoomOut())
						break;
				}
			}
		});
	}

	/**
	 * Runs on the bridge thread. The first call seeds the checked row from "no", which must parse
	 * as an integer; playback itself is handed to the handler.
	 */
	@JavascriptInterface
	public void playVideo(String url, String streamer, boolean live, String title, String no){
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		PlayInfo lvo = new PlayInfo();
		lvo.url = url;
		lvo.streamer = streamer;
		lvo.title = title;
		lvo.no = no;
		lvo.live = live;
		if (_lastCheckPostion == -1) {
			_lastCheckPostion = Integer.parseInt(no) - 1;
		}
		_handler.sendMessage(_handler.obtainMessage(msgPlayVideo, lvo));
    }

	/**
	 * Sets mSleep so that a later left or right key can resume the stopped player.
	 */
	@JavascriptInterface
	public void stopVideo(){        
		mSleep = true;
		_handler.sendMessage(_handler.obtainMessage(msgStopPlay));
    }

	@JavascriptInterface
	public void switchFull(boolean bFull){        
		_handler.sendMessage(_handler.obtainMessage(msgPlayFull, bFull));
    }

	/**
	 * Only finishes the activity; unlike onSystemExit, the process keeps running.
	 */
	@JavascriptInterface
	public void exitApp(){
		_handler.post(new Runnable(){
			public void run(){
				BoraLiteTVActivity.this.finish();
			}
		});
	}
	
	/**
	 * Tells the page whether this app is a home launcher, marks the page ready, replays any
	 * license result already received, and makes the WebView opaque 2 s later.
	 */
	@JavascriptInterface
	public void webUIOK(){
		_handler.post(new Runnable(){
			public void run(){
				if (isHome()) {
					execWebCmd("PlayerCtx.homeMode=true");
				} else {
					execWebCmd("PlayerCtx.homeMode=false");
				}
				_webUIOK = true;
				if (_licenseLoaded){
					_updateUserInfo(_authErrCode);
				}
				_handler.postDelayed(new Runnable(){
					public void run(){
						showMainUI();
					}
				}, 2000);
			}
		});
	}
	
	@JavascriptInterface
	public void showInformation(final String text){
		_handler.post(new Runnable(){
			public void run(){
				if (text != null)
					toast(text, true);
			}
		});
	}

	/**
	 * Delayed 500 ms before setting the fallback background on the player.
	 */
	@JavascriptInterface
	public void setLoadErrorBackground(){
		_handler.postDelayed(new Runnable(){
			public void run(){
				if (_player != null)
					_player.setBackgroundResource(R.drawable.player_bg);
			}
		}, 500);
	}
	
	/**
	 * Opens the activation dialog with an empty, cancelable number field.
	 */
	@JavascriptInterface
	public void showReletDlg(){
		_handler.post(new Runnable(){
			public void run(){
				_activateCancelable = true;
				_userIdText.setText("");
				_dlgLogin.setCancelable(true);
				_dlgLogin.show();
			}
		});
	}

	@JavascriptInterface
	public void showStopVideoUI(final boolean show){
		_handler.post(new Runnable(){
			public void run(){
				if (show) {
					Log.v("BoraLiteTVActivity", "showtv stop ui show");
					_stopVideoInfo.setVisibility(View.VISIBLE);
				} else {
					Log.v("BoraLiteTVActivity", "showtv stop ui hidden");
					_stopVideoInfo.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	@JavascriptInterface
	public void showSettings(){
		_handler.post(new Runnable(){
			public void run(){
				lauchSettings();
			}
		});
	}
	
	/**
	 * Stores the received arrays as live or TS data, relayouts the list, checks the given index,
	 * and focuses that row if it is on screen. Titles must match channelNos in length, because
	 * fillView indexes both with one position.
	 */
	@JavascriptInterface
	public void sendChannelList(final boolean liveChannel, final int index, final String []channelNos, final String []titles){
		_handler.post(new Runnable(){
			public void run(){
				if (liveChannel) {
					_liveChannelNos = channelNos;
					_liveTitles = titles;
				} else {
					_tsChannelNos = channelNos;
					_tsTitles = titles;
				}
				_fullChannels.requestLayout();
				_fullChannels.setItemChecked(index, true);
				Log.v(TAG, "live=" + liveChannel + ",index=" + index);
				View v = _fullChannels.getChildAt(index - _fullChannels.getFirstVisiblePosition());
				if (v != null) {
					v.requestFocus();
				} 
			}
		});
	}
	
	/**
	 * Checks, scrolls to and focuses the row the page is now playing.
	 */
	@JavascriptInterface
	public void switchPlayIndex(final int index) {
		_handler.post(new Runnable(){
			public void run(){
				_fullChannels.setItemChecked(index, true);
				_fullChannels.setSelection(index);
				View v = _fullChannels.getSelectedView();
				if (v != null) {
					v.requestFocus();
				} 
			}
		});
		
	}
	
	/**
	 * Answers synchronously on the bridge thread, without posting.
	 */
	@JavascriptInterface
	public boolean isMobileDevice(){
		return !P2PSPlayer.isTVBox(this);
	}
	
    // Package names of all installed home (launcher) activities
	private List<String> getHomes() {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which
		// launchers declare.
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
			Log.i(TAG, "packageName =" + ri.activityInfo.packageName);
		}
		return names;
	}

	// Whether this app is one of the home launchers
	private boolean isHome() {
		List<String> homeList = this.getHomes();
		if (homeList != null && homeList.size() > 0) {
			return homeList.contains(this.getPackageName());
		} else {
			return false;
		}
	}
	
	/**
	 * True while typed digits wait to be committed by msgHideNo.
	 */
	private boolean _keyingChannels = false;
	/**
	 * Restarts the player with a new source. It notes a live/non-live change so the list switches
	 * arrays, warns on an expensive network, and stops and clears the old file. It then adds the
	 * new one with a 30 s buffer, the referer and the supported codecs (empty if lookup throws),
	 * applies the mode and resumes. The controller shows only for non-live content. Live content
	 * in full screen flashes its number and title for 3 s.
	 */
	private void doPlayVideo(PlayInfo lvo){
		boolean prev_live = _live;
		_live = lvo.live;
		if (prev_live != _live){
			_fullChannels.requestLayout();
		}
		if (_player.isExpensiveNetwork()){
			toast(R.string.using_expensive_network, false);
		}
		doPlayFull(_playingFull);
 		_player.setVisibility(View.VISIBLE);		
		_player.stop();
		_player.clear();
	    String supportVideoCodecs = "";
	    try {
	    	supportVideoCodecs = P2PSMediaPlayer.getSupportedVideoCodecList(true);
	    } catch (Throwable t){
	    }
		_player.setBackgroundResource(0); 
		String params = "{\"buffer_length\": 30000, \"referer\": \"" + getResources().getString(R.string.referer) + "\", \"video_codecs\": \"" +  supportVideoCodecs + "\"}";
		_player.addFile(lvo.url, lvo.streamer, params, 0, -1, -1, 0);
		_player.traditionalMode = traditionModel;
		_player.resume();
		_controller.setTitle(lvo.title);
		if (lvo.live){
			_player.showController(false);
		}else
			_player.showController(true);
		_keyingChannels = false;
		if (lvo.live && _playingFull){
			_channelNo.setText(lvo.no);
			_channelNo.setVisibility(View.VISIBLE);
			_channelText.setText(lvo.title);
			_channelText.setVisibility(View.VISIBLE);
			_handler.removeMessages(msgHideNo);
			_handler.sendEmptyMessageDelayed(msgHideNo, 3000);
		}else{
			_channelNo.setVisibility(View.INVISIBLE);
			_channelText.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Changes nothing when the state is unchanged. The windowed size uses the larger WebView side
	 * as a 16:9 width. For example, 1920x1080 gives scales of 1.5 and a player of 807x449 at
	 * (579,122). Full screen fills the parent and hides the WebView; windowed mode shows it and
	 * hides the list.
	 */
	private void doPlayFull(boolean bFull){        
		if (_playingFull == bFull)
			return;
		int w = _mainUI.getWidth();
		int h = _mainUI.getHeight();
		if (w < h)
			w = h;
		h = (w * 9) / 16; 
		_xscale = w / 1280.0F;
		_yscale = h / 720.0F;

		_playingFull = bFull;
		AbsoluteLayout.LayoutParams params;
		if (_playingFull)
			params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0);  
		else
			params = new AbsoluteLayout.LayoutParams(Math.round(538.0F * _xscale), Math.round(299.0F * _yscale), Math.round(386.0F * _xscale), Math.round(81.0F * _yscale));

		_player.setLayoutParams(params);
		
		if (_playingFull) {	
			_player.requestFocus();
		}else 
			_mainUI.requestFocus();
		
		_player.setVisibility(View.VISIBLE);
		if (!_playingFull) {
			_fullChannels.getTargetView().setVisibility(View.INVISIBLE); 
		} else {
			if (_fullChannels != null)
				if (_fullChannels.getTargetView().getVisibility() == View.VISIBLE)  
					_fullChannels.requestFocus();
		}
		
		// The controller is allowed only in full screen with the list hidden, and only for
		// non-live content or a player with time-shift.
		_controller.setAllowShowController(_playingFull && (!_live || _player.hasTimeShiftMode()) && _fullChannels != null && _fullChannels.getTargetView().getVisibility() == View.INVISIBLE);
		if (!_playingFull){
			_keyingChannels = false;
			_channelNo.setVisibility(View.INVISIBLE);
		}
		if (_playingFull){
			_mainUI.setVisibility(View.INVISIBLE);
		}else {
			_mainUI.setVisibility(View.VISIBLE);
		}	
    }

	private void stopPlay(){
		_player.stop();
    }

	/**
	 * Drops queued play requests and pauses the player, updates, license and time ticks. If this
	 * app is a home launcher and the pause was not caused by opening settings, it relaunches
	 * itself once per instance. startSelf needs _appPaused, which is set just above.
	 */
	@Override
	protected void onPause() {
		_handler.removeMessages(msgPlayVideo);
		_player.pause();
		_upd.stop();
		_appPaused = true;
		if (_license != null)
			_license.pause();
		_handler.removeMessages(msgUpdateTime);
		if (isHome() && (!_allowSeizeFront) && (!_startedSelf)) {
			_startedSelf = true;
			startSelf();
		}
		_allowSeizeFront = false;
		if (_webUIOK)
			execWebCmd("PlayerCtx._controlChannels?PlayerCtx._controlChannels.pause():null;");
        super.onPause();
   }
	
	/**
	 * Does nothing unless onPause has marked the activity as paused; launch failures are only
	 * logged.
	 */
	private void startSelf() {
		if (!_appPaused) {
			return;
		}
		Intent intent = new Intent(this, BoraLiteTVActivity.class);
		try {
			startActivity(intent);
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
    
	/**
	 * Restarts updates, the license and the time ticks. If a file is loaded, playback resumes and
	 * doPlayFull is called with the current state.
	 */
	@Override
	protected void onResume() {
		_allowSeizeFront = false;
		_appPaused = false;
		_upd.start();
		if (_license != null)
			_license.resume();
		_initUpdateTime();
		super.onResume();
		_mainUI.requestFocus();
		if (_player.fileCount() != 0){
			_player.resume();
			doPlayFull(_playingFull);
			execWebCmd("PlayerCtx.playing=true;");
		}	
		if (_webUIOK)
			execWebCmd("PlayerCtx._controlChannels?PlayerCtx._controlChannels.resume():null;");
    }
	
	private boolean _activateCancelable = false;
	/**
	 * removeCallbacksAndMessages(null) clears every pending message and Runnable, ending the time,
	 * marquee and countdown loops.
	 */
	@Override 
	protected void onDestroy()  
	{  
		_upd.stop();
		if (_license != null){
			_license.close();
			_license = null;
		}
		_player.release();
		_handler.removeCallbacksAndMessages(null);
		if (_dialogManager != null) {
			_dialogManager.destroy();
		}
		super.onDestroy();  
	}  

	private BoraLiteDialog _dialogManager;

	/**
	 * Reached only for keys no view consumed; in windowed mode dispatchKeyEvent has already taken
	 * Enter and the arrow keys. Back opens the exit dialog. Left and right show the list and
	 * restart a player stopped by stopVideo. Enter and center toggle the list.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			onBackPressed();
			if (_playingFull) {
			}
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			showChannelListView();
			if (mSleep && !_player.pausing() && !_player.playing()) {
				_player.resume();
				mSleep = false;
			}
		}

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				if ((_fullChannels != null) && (_fullChannels.getTargetView().getVisibility() == View.VISIBLE)) {
					hideChannelListView();
				} else {
					showChannelListView();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * If either settings resource is empty, the system settings screen opens; otherwise the named
	 * component opens with ACTION_VIEW. _allowSeizeFront is set only when startActivity succeeds,
	 * so onPause does not pull the app back.
	 */
	private void lauchSettings(){
 		String pk = getResources().getString(R.string.settings_app_package);
 		String cls = getResources().getString(R.string.settings_app_activity);
 		if (pk.equals("") || cls.equals("")) {
 			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
 			try {
 				startActivity(intent);
 				_allowSeizeFront = true;
 			} catch (Exception e){
 				e.printStackTrace();
 			}
 			return;
 		}
		
        Intent intent = new Intent();
        try {
            ComponentName cn = new ComponentName(pk, cls);
            intent.setComponent(cn);
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
            _allowSeizeFront = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * With 0 it shows the content, hides the loading view, stops the countdown, wires the
     * user-center button and starts the panel timer. Otherwise the content stays transparent while
     * a countdown runs. With 5000, it starts at 4 after 1 s and counts down each second until
     * msgLoadingFinish fires at 5 s.
     */
    private void crossfade(int delay) {
    	if (delay == 0) {
    		_contentView.setAlpha((float)1.0);
    		_contentView.setVisibility(View.VISIBLE);
    		_rvLoadingView.setVisibility(View.GONE);
    		_handler.removeMessages(msgLoadingUpdate);
    		_initLicensePanel();
    		restartHideLicensePanel();
    	} else {
    		_contentView.setAlpha((float)0);
    		_contentView.setVisibility(View.VISIBLE);
    		_rvLoadingView.setVisibility(View.VISIBLE);
    		_handler.sendEmptyMessageDelayed(msgLoadingFinish, delay);
    		Message msg = new Message();
    		msg.what = msgLoadingUpdate;
    		msg.arg1 = 4;
    		_handler.sendMessageDelayed(msg, 1000);
    	}
	}
	
    /**
     * Shows the remaining seconds, clamped at 0, and re-arms itself each second until crossfade(0)
     * removes the pending update. For example, 4 displays "…4S" and schedules 3.
     */
    private void preloadProgressUpadate(int timer) {
    	if (timer < 0)
    		timer = 0;
    	TextView text = (TextView)_rvLoadingView.findViewById(R.id.tvLoadingProgress);
    	text.setText(getResources().getString(R.string.preloading_prefix_text) + timer + "S");
    	Message msg = new Message();
		msg.what = msgLoadingUpdate;
		msg.arg1 = timer - 1;
		_handler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Resets the 5 s msgHideLicensePanel timer each time the list or panel is used.
     */
    private void restartHideLicensePanel() {
    	if (_handler != null) {
    		_handler.removeMessages(msgHideLicensePanel);
    		_handler.sendEmptyMessageDelayed(msgHideLicensePanel, 5000);
    	}
    }
    
    /**
     * A click opens the license dialog. While the button has focus, the list selector is hidden if
     * a row has been selected, and it is restored on blur, so only one highlight shows at a time.
     */
    private void _initLicensePanel() {
    	_btnUserCenter = (ImageView)findViewById(R.id.iv_user_button);
    	_btnUserCenter.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			if (_dialogManager == null) {
    				return;
    			}
    			_dialogManager.switchDialog(_dialogManager.getLicenseDialog());
    		}
    	});

    	_btnUserCenter.setOnFocusChangeListener(new View.OnFocusChangeListener(){
    		@Override
    		public void onFocusChange(View arg0, boolean focused) {
    			if (focused) {
    				if (_lastSelectIndex != -1) {
    					if (_fullChannels != null)
    						_fullChannels.getSelector().setAlpha(0);
    				}
    			} else {
    				if (_fullChannels != null)
    					_fullChannels.getSelector().setAlpha(255);
    			}
    		}
    	});
    }
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Starts the preloading animation once the window has focus.
		if (hasFocus) {
			if (_rvLoadingView != null) {
				ImageView img = (ImageView)_rvLoadingView.findViewById(R.id.ivPreloading);
				if (img != null) {
					AnimationDrawable ad = (AnimationDrawable)img.getDrawable();
					ad.start();
				}
			}
		}
	}
	
	
	/**
	 * Replaces the page's alert with a non-cancelable native dialog; the script stays blocked
	 * until OK confirms it.
	 */
	class WebChromeClientImp extends WebChromeClient{	
		@Override
		public boolean onJsAlert(WebView webView, String url, String message, final android.webkit.JsResult result)  {
			System.out.println("alert value=" + message);
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BoraLiteTVActivity.this);
			builder.setTitle("Alert");
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok,new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}); 
			builder.setCancelable(false);
			builder.create();
			builder.show();
			return true;
		}; 
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			Log.v(TAG, "quote update");
			// Grants twice the estimated size whenever the page's database outgrows its quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress)   
		{   
		    super.onProgressChanged(view, newProgress);
			// Every load progress update moves focus back to the WebView.
			view.requestFocus();			
		}   
		 //处理 confirm 弹出框   
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)   
		{   
		AlertDialog dialog = new AlertDialog.Builder(BoraLiteTVActivity.this)   
		        .setTitle(R.string.confirm_dialog_title)   
		        .setMessage(message) 
		        .setPositiveButton(R.string.confirm_dialog_sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_mainUI.requestFocus();
						result.confirm();
					}
				})   
		        .setNegativeButton(R.string.confirm_dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_mainUI.requestFocus();
						result.cancel();
					}
				})   
		       .create(); 
		dialog.setCancelable(false);           
		       dialog.show();    
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
		return true; 
		} 
 
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			
			
		}
	 
		/**
		 * Page console output is sent to the log under TAG.
		 */
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) 
		{
			Log.v(TAG, message);
		}  
	} 
	
	/**
	 * Only logs load errors; navigation keeps the default WebViewClient behaviour.
	 */
	class WebViewClientImp extends WebViewClient{ 
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
	        Log.e(TAG, "Oh no! " + description);
	    }

	}
 }
