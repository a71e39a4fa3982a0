/*
 * Drives phone-and-code sign-in. The user enters a phone number, requests a verification code,
 * then submits the code once the agreement checkbox is ticked. Input is checked locally before
 * either request reaches LoginPresent, which answers through getVerificationCodeFinish,
 * userLoginFinish or, on failure, showToast. A loading indicator is shown at the start of each
 * attempt, and each outcome handled here hides it again: the validators, showToast or the finish
 * callbacks. A 60-second GetCodeCount timer keeps the get-code button disabled between requests,
 * and onDestroy cancels the timer and the presenter's subscriptions.
 */
package com.pelvador.cantonfair.module.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvador.cantonfair.R;
import com.pelvador.cantonfair.base.BaseActivity;
import com.pelvador.cantonfair.base.UserManger;
import com.pelvador.cantonfair.data.UserResponse;
import com.pelvador.cantonfair.http.HttpManager;
import com.pelvador.cantonfair.module.login.present.ILoginContract;
import com.pelvador.cantonfair.module.login.present.LoginPresent;
import com.pelvador.cantonfair.module.main.view.MainListActivity;
import com.pelvador.cantonfair.utils.OnNoDoubleClickListener;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A login screen that offers login via phone number and verification code.
 */
public class LoginActivity extends BaseActivity implements ILoginContract.ILoginView {


    // UI references.
    private EditText mPhoneView;
    private EditText mCodeView;
    private TextView mSignInBtn;
    private TextView mGetCodeBtn;
    private View mDivider;
    /**
     * Created on the first code request and reused after that; it stays null until then, so
     * onDestroy checks it before cancelling.
     */
    private GetCodeCount mCount;
    private CheckBox checkBox;


    /**
     * Accepts exactly 11 digits: a 1, then a digit from 3 to 9, then nine more. For example,
     * 13812345678 passes, 12812345678 fails at the second digit, and a 10-digit input fails on
     * length.
     */
    private static final String PHONE_REGEX = "^(1[3-9])\\d{9}$";
    private static final int NICKNAME_MAX_LENGTH = 16;

    /**
     * Set by setPresenter while the LoginPresent constructor runs in onCreate; every network call
     * from this screen goes through it.
     */
    private LoginPresent loginPresent;

    /**
     * The presenter must exist before super.onCreate, because the base class is expected to call
     * initView from there and the click handlers use loginPresent; setContentView comes first so
     * findViewById in initView finds the views.
     */
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        // The presenter registers itself through setPresenter
        new LoginPresent(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        // Set up the login form.
        mPhoneView = findViewById(R.id.et_phone);
        mCodeView = findViewById(R.id.et_code);
        mSignInBtn = findViewById(R.id.btn_signin);
        mGetCodeBtn = findViewById(R.id.btn_getcode);
        mDivider = findViewById(R.id.divider);
        checkBox = findViewById(R.id.checkbox);

        mPhoneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mSignInBtn.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                attemptLogin();
            }
        });

        mGetCodeBtn.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                attemptGetCode();
            }
        });

        findViewById(R.id.privacy_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the hosted page under the current HttpManager base URL, with the
                // privacy-policy label as the page title.
                WebActivity.startActivity(mContext, HttpManager.getBaseUrl() + "/fe-mobile/privacy", "隐私政策");
            }
        });

        findViewById(R.id.user_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.startActivity(mContext, HttpManager.getBaseUrl() + "/fe-mobile/agreement", "用户协议");
            }
        });

        // Asks for camera and microphone access as soon as the form is built.
        getPushPermission();
    }

    /**
     * Returns true only when CAMERA and RECORD_AUDIO are both already granted. Otherwise it
     * requests both together with request code 1 and returns false, and the system dialog decides
     * the result.
     */
    private boolean getPushPermission() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            return true;//表明用户已经授予权限
        else {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            requestPermissions(permissions, 1);
        }
        return false;
    }

    private void attemptGetCode() {
        // Progress is shown before validation, so a rejected number relies on isPhoneValid (called
        // with isTip true) to hide it again.
        showLoadProgress();
        // Reset errors.
        mPhoneView.setError(null);
        // Store values at the time of the request.
        String phone = mPhoneView.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Check for a valid phone number.
        if (!isPhoneValid(phone, true)) {
            focusView = mPhoneView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the phone field.
            focusView.requestFocus();
        } else {
            // Request a verification code and start the countdown.
            loginPresent.getVerificationCode(verificationCodeParams(phone));
            // The countdown starts as soon as the request is sent, before
            // getVerificationCodeFinish arrives, so the button stays locked for the full minute
            // whatever the reply.
            startCountDown();
        }
    }

    /**
     * Field map for the login call; the presenter turns it into the request body with
     * AppConstants.getRequestBody.
     */
    private Map<String, String> loginParams(String phone, String code) {
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("code", code);
        return map;
    }

    private Map<String, String> verificationCodeParams(String phone) {
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        return map;
    }

    /**
     * Attempts to sign in with the phone number and code from the login form.
     * If there are form errors (invalid phone number, missing code), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Both fields are checked before anything returns, so a bad phone and an empty code both
        // get error marks. Focus ends on the code field because it is checked last.
        showLoadProgress();
        // Reset errors.
        mPhoneView.setError(null);
        mCodeView.setError(null);

        // Store values at the time of the login attempt.
        String phone = mPhoneView.getText().toString();
        String code = mCodeView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid phone number.
        if (!isPhoneValid(phone, true)) {
            focusView = mPhoneView;
            cancel = true;
        }
        // Check for a non-empty code.
        if (!isCodeValid(code)) {
            focusView = mCodeView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else if (!checkBox.isChecked()) {
            showToast("请完整阅读并同意以上协议");
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.anim_shake);
            findViewById(R.id.ll).startAnimation(animation);
        } else {
            // Perform the login request.
            loginPresent.userLogin(loginParams(phone, code));
        }
    }


    /**
     * Rejects only an empty code; it does not check length or digits. On failure it marks the
     * field and hides the progress started by attemptLogin.
     */
    private boolean isCodeValid(String code) {
        if (TextUtils.isEmpty(code)) {
            mCodeView.setError(getString(R.string.error_invalid_code_empty));
            hideLoadProgress();
            return false;
        }
        return true;
    }

    private void startCountDown() {
        // The button is disabled before the first tick so it can't be pressed again while the
        // timer starts.
        mGetCodeBtn.setEnabled(false);
        mDivider.setVisibility(View.VISIBLE);
        if (mCount == null) {
            // 60,000 ms in total with a 1,000 ms interval, so the label updates about once per
            // second.
            mCount = new GetCodeCount(60 * 1000, 1000);
        }
        mCount.start();
    }

    /**
     * isTip decides whether a failure marks the phone field and hides the progress; both callers
     * pass true. The pattern is compiled again on each call.
     */
    private boolean isPhoneValid(String phone, boolean isTip) {
        if (TextUtils.isEmpty(phone)) {
            if (isTip) {
                mPhoneView.setError(getString(R.string.error_invalid_phone_empty));
                hideLoadProgress();
            }
            return false;
        }
        Pattern p = Pattern.compile(PHONE_REGEX);
        Matcher m = p.matcher(phone);
        if (!m.matches()) {
            if (isTip) {
                mPhoneView.setError(getString(R.string.error_invalid_phone));
                hideLoadProgress();
            }
            return false;
        }
        return true;
    }

    @Override
    public void getVerificationCodeFinish() {
        // LoginPresent calls this when the code request succeeds; the toast confirms that the code
        // was sent.
        hideLoadProgress();
        showToast("发送成功");
    }

    @Override
    public void userLoginFinish(UserResponse userResponse) {
        // The user data is saved before MainListActivity starts, and finish() removes the login
        // screen so Back doesn't return to it.
        UserManger.saveToLocal(userResponse, this);
        Intent intent = new Intent(this, MainListActivity.class);
        startActivity(intent);
        hideLoadProgress();
        finish();
    }

    @Override
    public void setPresenter(ILoginContract.ILoginPresent iLoginPresent) {
        // The cast accepts only LoginPresent; any other ILoginPresent throws ClassCastException.
        // onDestroy depends on this field being set, because it calls unSubscribe without a null
        // check.
        loginPresent = (LoginPresent) iLoginPresent;
    }

    /**
     * Declared as an inner class so it can update mGetCodeBtn. It holds a reference to the
     * activity until it is cancelled in onDestroy.
     */
    class GetCodeCount extends CountDownTimer {

        GetCodeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mGetCodeBtn.setEnabled(false);
            // Shows whole seconds left with an S suffix. For example, 45,300 ms left shows "45S",
            // because the division truncates.
            mGetCodeBtn.setText(String.format("%sS", String.valueOf(millisUntilFinished / 1000)));
        }

        @Override
        public void onFinish() {
            // After the minute has passed, the button is enabled again and its normal label comes
            // back.
            mGetCodeBtn.setEnabled(true);
            mGetCodeBtn.setText(getResources().getString(R.string.action_get_code));
        }
    }

    @Override
    public void showToast(String toast) {
        // Every error the presenter reports arrives here, so hiding the progress first ends the
        // loading state of a failed request.
        hideLoadProgress();
        baseShowToast(toast);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the presenter to drop its subscriptions, then cancels the timer so its ticks stop
        // updating this activity's views.
        loginPresent.unSubscribe();
        if (mCount != null) {
            mCount.cancel();
        }
    }

}
