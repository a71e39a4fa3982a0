/*
 * Process-wide SDK state that the API helpers read. init stores the app id, context and user id.
 * It derives a package-check string and an atom header, sets up log reporting, and can bind the
 * connection service. Binding is asynchronous. Only when onServiceConnected has stored the service
 * and that service reports itself initialized does isEnable turn true. Until then join, leave,
 * sendMsg and the user calls return false. VHAPI builds each request from APP_ID, packageCheck,
 * mUserId, mAtom and mAPIHost, so init must run before any request. setPackageCheck and
 * setStartService only take effect when called before init.
 */
package com.pelvador.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvador.framework.connect.IVHService;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.framework.utils.Md5Encode;
import com.pelvador.framework.utils.SignatureUtil;
import com.pelvador.logmanager.L;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VHSDK single instance
 */
public final class PelvadorSDK {
    private static final String TAG = "PelvadorSDK";
    private static PelvadorSDK mInstance;
    /**
     * getAtom fills these six slots in order with version, device text, platform 5, user id, an
     * empty cn and the IMEI.
     */
    private static final String atomFormat = "cv=%s&dt=%s&pf=%s&uid=%s&cn=%s&imei=%s";
    // App Id
    protected String APP_ID = "";
    // 检查包名合法性
    protected String packageCheck = "";
    // SDK version
    private String mVersion = "v2.0.0";
    /**
     * VHAPI reads this value again for every form it builds, so a change through setUserId or
     * setUserInfo applies to later requests.
     */
    public String mUserId = "";
    // User info:{ name, avatar ... }
    private String mUserInfo = "";
    protected String mAtom = "";
    public String mIMEI = "";
    /**
     * Relative paths are appended directly, so this value must end with a slash.
     */
    public String mAPIHost = "https://api.vhallyun.com/sdk/";
    public String mDocHost = "";
    public String mLogHost = "";
    private PelvadorConnectService mService = null;
    private String packageName;
    private String signature;
    /**
     * Read only inside init, so it must be set before init to skip binding.
     */
    private boolean startService = true;
    private boolean hide = false;
    public String documentExt = "[\"txt\",\"doc\",\"docx\",\"xls\",\"xlsx\",\"ppt\",\"pptx\",\"pdf\",\"gif\",\"jpeg\",\"jpg\",\"png\",\"bmp\"]";
    /**
     * 52428800 bytes is 50 × 1024 × 1024, i.e. 50 MiB.
     */
    public int documentMaxSize = 52428800;

    private Context mContext;

    /**
     * Stays null unless startService ran; destory relies on that to decide whether to unbind.
     */
    private BaseConnection mConnection = null;

    private PelvadorSDK() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PelvadorSDK getInstance() {
        if (null == mInstance) {
            mInstance = new PelvadorSDK();
        }
        return mInstance;
    }

    public void setStartService(boolean start) {
        startService = start;
    }

    public void init(Context context, String appId, String userId, String appHost) {
        if (!TextUtils.isEmpty(appHost)) {
            mAPIHost = "https://" + appHost + "/sdk/";
        }
        init(context, appId, userId);
    }

    /**
     * SDK初始化，主要进行各种服务的初始化等操作
     *
     * @param context 上下文
     * @param appId   appId
     * @param userId  userId
     */
    public void init(Context context, String appId, String userId) {
        APP_ID = appId;
        mContext = context;
        // An empty or null userId is replaced by the current time in milliseconds as text, so the
        // user id is never empty after init.
        mUserId = TextUtils.isEmpty(userId) ? String.valueOf(System.currentTimeMillis()) : userId;
        // Context and user id must already be set: getPackageCheck reads the context and APP_ID,
        // and getAtom reads mContext and mUserId.
        packageCheck = getPackageCheck();
        mAtom = getAtom();
        LogReporter.getInstance().init(mContext, null, mVersion, 1, APP_ID, mUserId);
        // Default business fields; a later setBiz call replaces them.
        LogInfo.getInstance().setBiz("01", "11", "des01", "des02");
        if (startService) startService();
    }

    public void setBiz(String biz, String from, String clientType, String customerKey) {
        LogInfo.getInstance().setBiz(biz, from, clientType, customerKey);
    }

    /**
     * 初始化消息服务
     */
    private void startService() {
        // These extras carry the user id, user info and hide flag as they stand at init time;
        // values set later reach the service only through its own methods.
        Intent intent = new Intent(mContext, PelvadorConnectService.class);
        intent.putExtra("third_party_user_id", mUserId);
        intent.putExtra("userInfo", mUserInfo);
        intent.putExtra("hide", hide);
        mConnection = new BaseConnection();
        // BIND_AUTO_CREATE starts the service if needed, but mService is only set later in
        // onServiceConnected, so isEnable can still be false right after init.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 加入直播/频道
     *
     * @param iVHService 消息回调接口
     * @return 是否成功
     */
    public boolean join(IVHService iVHService) {
        if (!isEnable()) {
            L.e(TAG, "SDK初始化失败，消息服务将不可用！");
            return false;
        }
        mService.join(iVHService);
        return true;
    }

    /**
     * 离开直播/频道
     *
     * @return 是否成功
     */
    public boolean leave(IVHService iVHService) {
        if (!isEnable()) {
            L.e(TAG, "SDK初始化失败，消息服务将不可用！");
            return false;
        }
        mService.leave(iVHService);
        return true;
    }

    /**
     * 添加自定义用户id
     *
     * @param userId userId
     */
    public boolean setUserId(String userId) {
        // The log reporter gets the new id and a "2008" event even when the id is empty or the
        // service is unavailable; mUserId itself changes only after both checks pass.
        LogReporter.getInstance().setUserid(userId);
        LogReporter.getInstance().onCollection("2008", null);
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        if (!isEnable()) {
            L.e(TAG, "SDK初始化失败，消息服务将不可用！");
            return false;
        }
        mUserId = userId;
        mService.setUserId(mUserId);
        return true;
    }

    public void setHide(boolean hide) {
        // The flag is kept even when the service is unavailable, so a value set before init is
        // passed in the bind intent.
        this.hide = hide;
        if (!isEnable()) {
            L.e(TAG, "SDK初始化失败，消息服务将不可用！");
            return;
        }
        mService.setHide(this.hide);
    }

    /**
     * 设置自定义的用户信息
     *
     * @param userInfo 自定义的json{ "third_party_user_id":$third_party_user_id,"name":$name,"avatar":$avatar}
     * @return 是否成功
     */
    public boolean setUserInfo(String userInfo) {
        // Stored before parsing, so even invalid JSON or JSON without an id becomes the context
        // that VHAPI.sendMsg sends.
        mUserInfo = userInfo;
        try {
            JSONObject jsonObject = new JSONObject(userInfo);
            String newUserId = jsonObject.optString("third_party_user_id");
            // JSON without a third_party_user_id leaves mUserId as it is.
            if (TextUtils.isEmpty(newUserId)) {
                return false;
            }
            if (!isEnable()) {
                L.e(TAG, "SDK初始化失败，消息服务将不可用！");
                return false;
            }
            // The same id only refreshes the info. A different id switches mUserId and the log
            // reporter, records event "2008", and sends the full info through setUserInfo.
            if (mUserId.equals(newUserId)) {
                mService.updateUserInfo(mUserInfo);
            } else {
                mUserId = newUserId;
                LogReporter.getInstance().setUserid(newUserId);
                LogReporter.getInstance().onCollection("2008", null);
                mService.setUserInfo(mUserInfo);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getmUserInfo() {
        return mUserInfo;
    }

    /**
     * 变更UserInfo
     */
    public boolean updateUserInfo(String userInfo) {
        try {
            JSONObject jsonObject = new JSONObject(userInfo);
            String newUserId = jsonObject.optString("third_party_user_id");
            if (mUserId.equals(newUserId)) {
                mUserInfo = userInfo;
                if (!isEnable()) {
                    L.e(TAG, "SDK初始化失败，消息服务将不可用！");
                    return false;
                }
                mService.updateUserInfo(mUserInfo);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public String getmUserId() {
        return mUserId;
    }

    /**
     * 发送消息
     *
     * @param message 消息内容
     */
    public boolean sendMsg(String message) {
        if (!isEnable()) {
            L.e(TAG, "SDK初始化失败，消息服务将不可用！");
            return false;
        }
        mService.disPatchMsg(message);
        return true;
    }

    /**
     * 生成包校验串：APP_ID|签名|包名 的MD5前16位
     * @return 校验串
     */
    private String getPackageCheck() {
        // Values given through setPackageCheck take precedence; the context is queried only for
        // fields still null.
        if (null == packageName) {
            packageName = SignatureUtil.getPackageName(mContext);
        }
        if (null == signature) {
            signature = SignatureUtil.getSignatureSHA1(mContext);
        }
        // For example, APP_ID a, signature s and package p give "a|s|p"; the result is the first
        // 16 characters of its MD5 string, or the unhashed text if hashing throws.
        String result = PelvadorSDK.getInstance().APP_ID + "|" + signature + "|" + packageName;
        try {
            result = Md5Encode.getMD5(result).subSequence(0, 16)
                    .toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Takes effect only if called before init, because getPackageCheck runs only there.
     */
    public void setPackageCheck(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    /**
     * Any exception, such as a missing permission, leaves the result as an empty string.
     */
    private String getIMEI(Context context) {
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;
    }

    /**
     * As a side effect this sets the public mIMEI field.
     */
    private String getAtom() {
        // Brand and manufacturer are joined by two spaces.
        String dt = Build.BRAND + "  " + Build.MANUFACTURER;
        mIMEI = getIMEI(mContext);
        String atomPlain = String
                .format(atomFormat, mVersion, dt, 5, mUserId, "", mIMEI);
        L.i(TAG, "atom:" + atomPlain);
        // NO_WRAP keeps the encoded text on one line, because VHAPI sends it as an HTTP header
        // value.
        String atom = Base64.encodeToString(atomPlain.getBytes(),
                Base64.NO_WRAP);
        return atom;
    }

    /**
     * Unbinds but leaves mService set.
     */
    public void destory() {
        // Only a bound service is unbound; mConnection is null when it never was.
        if (mConnection != null) {
            mContext.unbindService(mConnection);
        }
        L.i(TAG, "SDK destory！");
    }

    public String getVersion() {
        return mVersion;
    }

    public void setLogLevel(L.LogLevel logLevel) {
        L.setLogLevel(logLevel);
    }

    public String getAPP_ID() {
        return APP_ID;
    }

    public boolean isEnable() {
        return null != mService && mService.isInited();
    }

    class BaseConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the bound binder to be PelvadorConnectService.ConnectBinder; the
            // stored service is what isEnable and every service call use.
            PelvadorConnectService.ConnectBinder binder = (PelvadorConnectService.ConnectBinder) service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    public interface InitCallback {
        void onSuccess();

        void onFailure(String errorMsg);
    }

    /**
     * A non-static inner class, so creating one needs a PelvadorSDK instance.
     */
    public class PushConfig {
        public int width;
        public int height;
        public int bitrate;
        public String stand;
        public int fps;
    }

}
