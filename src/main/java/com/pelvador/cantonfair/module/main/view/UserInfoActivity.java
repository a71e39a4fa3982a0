/*
 * Profile screen that shows the signed-in user's name, id and avatar, links to the privacy policy
 * and user agreement pages, and signs the user out. Sign-out shows a progress dialog and asks the
 * presenter to log out. The presenter reports back through userLoginOutFinish, which calls
 * UserManger.liveOut, or through showToast, which shows the message and hides the progress.
 */
package com.pelvador.cantonfair.module.main.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.pelvador.cantonfair.R;
import com.pelvador.cantonfair.base.BaseActivity;
import com.pelvador.cantonfair.base.UserManger;
import com.pelvador.cantonfair.http.HttpManager;
import com.pelvador.cantonfair.module.login.WebActivity;
import com.pelvador.cantonfair.module.main.present.ILoginOutContract;
import com.pelvador.cantonfair.module.main.present.LoginOutPresent;

public class UserInfoActivity extends BaseActivity implements ILoginOutContract.ILoginOutView {


    private TextView tvName;
    private TextView tvId;
    private ImageView ivAvatar;

    /**
     * Static entry point; MainListActivity opens this screen through it when its user header is
     * tapped.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_info);
        super.onCreate(savedInstanceState);
        // The presenter object is made after super.onCreate; present is only assigned through
        // setPresenter, and it is first used on the sign-out tap.
        new LoginOutPresent(this);
    }


    @Override
    protected void initView() {
        tvName = findViewById(R.id.tv_name);
        tvId = findViewById(R.id.tv_id);
        ivAvatar = findViewById(R.id.iv_avatar);
        tvName.setText(UserManger.getUserResponseName());
        tvId.setText(UserManger.getUserResponseId());
        Glide.with(this).load(UserManger.getUserResponsePic())
                .apply(new RequestOptions()
                        .transforms(new CircleCrop())
                        .placeholder(R.drawable.ic_avatar)
                        .error(R.drawable.ic_avatar))
                .into(ivAvatar);

        findViewById(R.id.tv_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadProgress();
                present.userOutLogin();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.privacy_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both protocol links are built from HttpManager.getBaseUrl() plus a fixed path,
                // and are opened in WebActivity together with a title string.
                WebActivity.startActivity(mContext, HttpManager.getBaseUrl() + "/fe-mobile/privacy", "隐私政策");
            }
        });
        findViewById(R.id.user_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.startActivity(mContext, HttpManager.getBaseUrl() + "/fe-mobile/agreement", "用户协议");
            }
        });

    }


    @Override
    public void userLoginOutFinish() {
        UserManger.liveOut();
    }


    private ILoginOutContract.ILoginOutPresent present;

    @Override
    public void setPresenter(ILoginOutContract.ILoginOutPresent presenter) {
        this.present = presenter;
    }

    /**
     * The presenter reports through this method as well, so it also hides the progress dialog that
     * the sign-out tap showed, leaving the screen usable for another attempt.
     */
    @Override
    public void showToast(String message) {
        baseShowToast(message);
        hideLoadProgress();
    }
}
