/*
 * Obtains and tracks a license for the app. The constructor builds an activation URL from the
 * configured auth endpoints and a hardware fingerprint, hands it to a P2PSActivate, seeds it with
 * the last saved activation state, then polls the activator's status once a second on a Handler.
 * Each poll maps the status string to an AUTHR_RESULT_* code and posts it to the registered
 * IUserLicense listener. The activation state (Base64) and the UID are persisted in the
 * "UserLicense" SharedPreferences. pause, resume and close control the polling; the accessors
 * forward to whatever activator currently exists.
 */
package b00li.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import b00li.util.MD5Util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import p2pproxy.P2PSActivate;

/**
 * 用于提供获取许可证的服务
 */

public class UserLicense {
    /**
     * Depth of the nested Looper.loop() calls made by getWIFIAddress; the runnable posted there
     * throws only while this is non-zero.
     */
    private volatile int _looping = 0;
    private Context _app = null;
    public static final String TAG = "UserLicense";
    private P2PSActivate _activater = null;
    private IUserLicense _userIntf = null;
    private SharedPreferences _sharedPreferences;
    private SharedPreferences.Editor _editor;
    /**
     * Base64 text of the last saved activation state, compared against each fresh state to detect
     * changes.
     */
    private String _userInfoStr = null;
    private String _appLicName = null;
    private String[] _authUrls = null;
    /**
     * Assigned only by the constructor's createPackageContext lookup, so getCurrentUID can return
     * null even when getUID has a value.
     */
    private String _uid = null;
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * this object, which must have one; all polling and listener callbacks run there.
     */
    private Handler _handler = null;

    /**
     * These three values feed the hardware fingerprint and version sent to the auth servers; they
     * keep their defaults if the package lookup fails.
     */
    private int _appHashCode = 0;
    private int _appVersion = 0;
    private String _packageName = "";

    public static final int AUTHR_RESULT_OK = 0;
    public static final int AUTHR_RESULT_NOT_FOUND = 1007;
    public static final int AUTHR_RESULT_EXPIRED = 1008;
    public static final int AUTHR_RESULT_DISABLED = 1009;
    public static final int AUTHR_RESULT_BADHARDWARE = 1010;
    public static final int AUTHR_RESULT_CUSTOMER_NOT_FOUND = 1011;
    public static final int AUTHR_RESULT_NO_NOT_FOUND = 1012;
    public static final int AUTHR_RESULT_PRODUCT_MISMATCH = 1013;
  
    /**
     * Also returned for the "badparam" and "internal" statuses, which validateUserInfo maps
     * through the literal 1014.
     */
    public static final int AUTHR_RESULT_SERVERERROR = 1014;
    public static final int AUTHR_RESULT_NETWORK_ERROR = 1015;

    /**
     * Called on the handler's thread with one of the AUTHR_RESULT_* codes, or -1 for an
     * unrecognised status.
     */
    public interface IUserLicense {
        void onUserInfoLoaded(int result);
    }

    public void setUserLicenseInterface(IUserLicense userLicense) {
        _userIntf = userLicense;
    }

    public String getCurrentUID() {

        return _uid;

    }

    /**
     * The activator is given this path, so copyCrtFile must have run before createActivater.
     */
    protected String getCrtPath() {
        return _app.getApplicationInfo().dataDir + "/ca.crt";
    }

    /**
     * Overwrites the copy on every construction. Open or copy errors are printed and ignored,
     * leaving any partial or older file in place.
     */
    private void copyCrtFile() {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = _app.getAssets().open("ca.crt");
            out = new FileOutputStream(getCrtPath());
            byte[] buff = new byte[4096];
            int len;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {

                if (out != null)
                    out.close();

                if (in != null)
                    in.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public UserLicense(Context app, String[] authUrls, String appLicenseName) {
        _appLicName = appLicenseName;
        _app = app;
        _authUrls = authUrls;
        _sharedPreferences = app.getSharedPreferences("UserLicense",
                Context.MODE_PRIVATE);
        _editor = _sharedPreferences.edit();
        _userInfoStr = _sharedPreferences.getString("userInfo", null);
        String uid = _sharedPreferences.getString("uid", null);
        // Falls back to the same preferences opened through a package context for this app; a uid
        // found there is also stored in _uid.
        if (uid == null) {

            uid = app.getSharedPreferences("UserLicense", Context.MODE_PRIVATE).getString("uid", null);
            if (uid == null) {
                try {
                    uid = app.createPackageContext(app.getPackageName(), Context.CONTEXT_IGNORE_SECURITY)
                    .getSharedPreferences("UserLicense", Context.MODE_PRIVATE)
                    .getString("uid", null);
                    _uid = uid;
                    Log.v("UserLicense", "Get uid from another application uid3=" + _uid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        _handler = new Handler();
        try {

            PackageInfo packageInfo = _app.getPackageManager()
                    .getPackageInfo(_app.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            // Only the first signature contributes to the fingerprint.
            _appHashCode = packageInfo.signatures[0].hashCode();
            _packageName = _app.getPackageName();
            _appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The certificate is copied first because createActivater passes its path to the new
        // activator, and the activator must exist before saved state is restored or status is
        // read.
        copyCrtFile();
        createActivater(uid, null);
        // Restores the cached activation so a status is available before the network answers.
        // loadUserInfo(true) then forces one save and one listener report.
        if (_userInfoStr != null && (!_userInfoStr.equals(""))) {
            _activater.setActivateState(decryptBASE64(_userInfoStr));
        }
        loadUserInfo(true);

        _startLoaderLoop();

    }

    /**
     * Replaces the activator. The trimmed new uid (null becomes empty) is sent as id, and the
     * previously saved uid is sent as cid.
     */
    public void activateWithUID(String uid) {

        if (_activater != null) {
            _activater.close();
            _activater = null;
        }
        uid = uid != null ? uid : "";
        createActivater(uid.trim(),
                _sharedPreferences.getString("uid",null));

    }

    public String getExtra(String key) {
        return _activater.getExtra(key);
    }

    public String getChannelHost() {

    	return _activater.allocServer("channel", true);
    }

    public String getLiveVideoHost() {

    	return _activater.allocServer("live", true);
    }

    public String getVodHost() {

    	return _activater.allocServer("vod", true);
    }

    public String getBalancers() {

        return _activater.getBalancers();
    }

    public String getUID() {

        return _activater.getUID();
    }

    public String activateStatus() {

        return _activater.activateStatus();
    }

    public long getExpiredTime() {
        return _activater.getExpiredTime();
    }

    public long getCreateTime() {
        return _activater.getCreateTime();
    }



    public long getServerTime() {
        return _activater.getServerTime();
    }

    /**
     * Seed is signature hash + package name + Wi-Fi MAC + CPU serial + eth0 MAC, each missing part
     * contributing an empty string; the result is the first 16 characters of MD5Util.MD5(seed).
     * This can block inside getWIFIAddress until a MAC is available.
     */
    public String getUserMac() {
        String ethMac = P2PSActivate.getMac("eth0");
        ethMac = ethMac != null ? ethMac : "";
        String seed = _appHashCode + _packageName + getWIFIAddress()
                + getCPUID() + ethMac;
        return MD5Util.MD5(seed).substring(0, 16);
    }



    /**
     * Removes every pending runnable on the handler, including queued listener reports, which
     * stops the polling chain.
     */
    public void pause() {
        _handler.removeCallbacksAndMessages(null);
    }

    public void resume() {
        _startLoaderLoop();
    }

    public void close() {
        if (_activater != null) {
            _activater.close();
        }
        _activater = null;
        _handler.removeCallbacksAndMessages(null);

    }

    /**
     * Each run polls and then schedules the next run 1000 ms later. Every call starts another
     * independent chain, so calling resume while polling is already running doubles the rate until
     * pause removes them all.
     */
    private void _startLoaderLoop() {

        _handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                loadUserInfo(false);
                _startLoaderLoop();
            }

        }, 1000);

    }

    /**
     * "notload" reports nothing. The listed error statuses are reported on every tick without
     * saving. Any other status is saved and reported only when its encoded state changes, or when
     * needSaveInfo forces it.
     */
    private void loadUserInfo(boolean needSaveInfo) {
        String st = _activater.activateStatus();
        if (st.equals("notload"))
            return;

        if (st.equals("internal") || st.equals("badparam")
                || st.equals("ec_customer_not_found")
                || st.equals("ec_no_not_found")
                || st.equals("ec_product_mismatch")) {

            validateUserInfo();
        } else {
            String newUserInfoStr = encryptBASE64(_activater.getActivateState());
            // Example: the state changes to "expired" → the new Base64 is stored and committed,
            // and the listener gets 1008; on later ticks with the same state nothing is posted.
            if ((_userInfoStr == null || !newUserInfoStr.equals(_userInfoStr))
                    || needSaveInfo) {
                _userInfoStr = newUserInfoStr;
                _editor.putString("userInfo", _userInfoStr);
                _editor.commit();
                validateUserInfo();
            }


        }

    }

    /**
     * Parameters are appended with '&', so each auth URL needs to already carry a query string.
     */
    private void createActivater(String uid, String cid) {
        if (_activater != null) {
            _activater.close();
            _activater = null;
        }

        String url = "";
        String hardware = getUserMac();
        // For endpoints A and B with uid U and no cid, the result is
        // "A&hardware=H&ver=V&id=U&app_name=N|B&hardware=H&ver=V&id=U&app_name=N"; entries are
        // joined by '|'.
        for (int i = 0; i < _authUrls.length; ++i) {

            if (url.length() != 0)
                url += "|";

            url += _authUrls[i] + "&hardware=" + hardware + "&ver="
                    + _appVersion;

            if (uid != null && uid.length() != 0)
                url += "&id=" + uid;
            if (cid != null && cid.length() != 0) {
                url += "&cid=" + cid;
            }

            if (_appLicName != null) {
                url += "&app_name=" + _appLicName;
            }

        }

        // If construction throws, the stack trace is printed and _activater is left null.
        try {
            _activater = new P2PSActivate(_app, url, getCrtPath());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Persists any non-empty UID, then maps the status string to a result code. The report is
     * posted rather than called directly, so the listener always runs on the handler's thread.
     */
    private int validateUserInfo() {
        int retval = 0;
        String st = _activater.activateStatus();

        String tmp = getUID();
        if (tmp != null && (!tmp.equals(""))) {
            _editor.putString("uid", tmp);
            _editor.commit();
        }

        if (st.equals("ok")) {
            retval = AUTHR_RESULT_OK;
        } else if (st.equals("badparam")) {
            retval = 1014;
        } else if (st.equals("notfound")) {
            retval = AUTHR_RESULT_NOT_FOUND;
        } else if (st.equals("internal")) {
            retval = 1014;
        } else if (st.equals("expired")) {
            retval = AUTHR_RESULT_EXPIRED;
        } else if (st.equals("disabled")) {
            retval = AUTHR_RESULT_DISABLED;
        } else if (st.equals("badhardware")) {
            retval = AUTHR_RESULT_BADHARDWARE;
        } else if (st.equals("ec_product_mismatch")) {
            retval = AUTHR_RESULT_PRODUCT_MISMATCH;
        } else if (st.equals("ec_customer_not_found")) {
            retval = AUTHR_RESULT_CUSTOMER_NOT_FOUND;
        } else if (st.equals("ec_no_not_found")) {
            retval = AUTHR_RESULT_NO_NOT_FOUND;
        } else {
            retval = -1;
        }

        final int err = retval;

        _handler.post(new Runnable() {

            @Override
            public void run() {

                if (_userIntf != null) {

                    _userIntf.onUserInfoLoaded(err);
                }
            }

        });

        return retval;

    }

    protected static byte[] decryptBASE64(String key) {
        return Base64.decode(key, Base64.DEFAULT);
    }

    /**
     * DEFAULT inserts line breaks; stored and fresh strings come from this same encoder, so the
     * equality check in loadUserInfo still compares like with like.
     */
    protected static String encryptBASE64(byte[] key) {
        return Base64.encodeToString(key, Base64.DEFAULT);
    }

    /**
     * Blocks until the Wi-Fi manager returns a non-null MAC, which may be an empty string. Between
     * attempts it pumps the current thread's message queue for about 100 ms.
     */
    private String getWIFIAddress() {

        WifiManager wifi = (WifiManager) _app
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi == null)
            return "";
        String retval = "";
        while (true) {

            // Turns Wi-Fi on when it is off, on every attempt.
            if (!wifi.isWifiEnabled()) {
                wifi.setWifiEnabled(true);
            }

            WifiInfo wi = wifi.getConnectionInfo();
            if (wi != null) {
                retval = wi.getMacAddress();
                if (retval != null) {
                    return retval;
                }
            }
            if (retval != null && (!retval.equals("")))
                return retval;

            // This runnable ends the nested Looper.loop() below by throwing; the catch swallows it
            // and the loop retries.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (_looping != 0)
                        throw new RuntimeException("Quit loop"); /* breaks out of the nested Looper.loop() below */
                }
            }, 100);

            // Looper.loop() runs the current thread's looper, so other queued handler work,
            // including polling ticks, can run during the wait.
            ++_looping;
            try {
                // Runs the message loop re-entrantly until the posted runnable throws
                _app.getMainLooper();
                Looper.loop();
            } catch (Exception e) {
            }
            --_looping;

        }

    }

    /**
     * Reads all of /proc/cpuinfo and returns the trimmed value after the colon on the "Serial"
     * line. For "...\nSerial\t\t: 0000abcd\n" it returns "0000abcd". A missing line, colon or
     * newline returns "".
     */
    private String getCPUID() {

        StringBuffer sb = new StringBuffer(2048);
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            char[] buf = new char[1024];
            int cnt;
            while ((cnt = br.read(buf)) != -1)
                sb.append(String.valueOf(buf, 0, cnt));
            br.close();
            String cpuinfo = sb.toString();
            int sidx = cpuinfo.indexOf("\nSerial");
            int eidx;
            if (sidx == -1)
                return "";
            // Skips the seven characters of "\nSerial" before searching for the colon.
            sidx += 7;
            eidx = cpuinfo.indexOf(":", sidx);
            if (eidx == -1)
                return "";
            sidx = eidx + 1;
            eidx = cpuinfo.indexOf("\n", sidx);
            if (eidx == -1)
                return "";
            return cpuinfo.substring(sidx, eidx).trim();
        } catch (IOException e) {

            e.printStackTrace();
        }

        return "";

    }

    /**
     * Returns the raw file content, trailing newline included, or "" if the file cannot be read.
     */
    private String getEthAddress() {
        StringBuffer sb = new StringBuffer(1000);
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(
                    "/sys/class/net/eth0/address"));
            char[] buf = new char[1024];
            int cnt;
            while ((cnt = br.read(buf)) != -1)
                sb.append(String.valueOf(buf, 0, cnt));
            br.close();
            return sb.toString();
        } catch (IOException e) {

            e.printStackTrace();
        }

        return "";

    }

}
