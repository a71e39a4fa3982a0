/*
 * Shows the signed-in user's name and avatar above a paged, vertical list of broadcasts, and lets
 * the user open a broadcast or the profile screen. Every list load goes through the presenter with
 * a one-key "page" map. Pull-to-refresh and onResume reset page to 1, while the adapter's
 * load-more callback raises it. The presenter answers through getBroadcastListFinish, which
 * replaces or appends rows depending on page, or through showToast, which ends the spinners and
 * rolls back a failed later page. Opening a broadcast needs camera and microphone permissions,
 * which are requested when the row is tapped.
 */
package com.pelvador.cantonfair.module.main.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelvador.cantonfair.R;
import com.pelvador.cantonfair.base.BaseActivity;
import com.pelvador.cantonfair.base.UserManger;
import com.pelvador.cantonfair.data.MainListResponse;
import com.pelvador.cantonfair.module.broadcast.BroadcastActivity;
import com.pelvador.cantonfair.module.main.present.IMainListContract;
import com.pelvador.cantonfair.module.main.present.MainListPresent;
import com.pelvador.cantonfair.utils.BaseUtil;
import com.pelvador.cantonfair.utils.OnNoDoubleClickListener;
import com.pelvador.cantonfair.widget.GlideRoundTransform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainListActivity extends BaseActivity implements IMainListContract.IMainListView {


    private RecyclerView recyclerView;
    private RoomListAdapter adapter;
    /**
     * One-based page number shared by refresh, load more, the success callback and the error
     * callback; the callbacks read it to decide whether a response replaces the list or extends
     * it.
     */
    private int page = 1;

    private SwipeRefreshLayout refreshLayout;
    private ImageView ivAvatar;
    private TextView tvName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mian_list);
        // The presenter object is made before super.onCreate; mainListPresent is only assigned
        // through setPresenter, and every request in this class goes through that field.
        new MainListPresent(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        recyclerView = findViewById(R.id.recycle_view);
        refreshLayout = findViewById(R.id.refresh_layout);
        ivAvatar = findViewById(R.id.iv_avatar);
        tvName = findViewById(R.id.tv_name);
        // The header puts the name, passed through BaseUtil.getLimitString with 5, into the format
        // string; the avatar is circle-cropped and falls back to ic_avatar while loading or on
        // error.
        tvName.setText(String.format("%s的直播列表", BaseUtil.getLimitString(UserManger.getUserResponseName(), 5)));
        Glide.with(this).load(UserManger.getUserResponsePic())
                .apply(new RequestOptions().transforms(new CircleCrop())
                        .placeholder(R.drawable.ic_avatar)
                        .error(R.drawable.ic_avatar))
                .into(ivAvatar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RoomListAdapter();
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh starts over from page 1 so the response replaces the rows instead of
                // being appended.
                page = 1;
                mainListPresent.getBroadcastList(getBroadcastList(page));
            }
        });
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // page is raised before the request is sent; if it fails, showToast lowers it
                // again so the same page is asked for on the next load more.
                page++;
                mainListPresent.getBroadcastList(getBroadcastList(page));
            }
        }, recyclerView);

        findViewById(R.id.ll_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoActivity.startActivity(mContext);
            }
        });
    }


    /**
     * Builds a "package" URI with this app's package name so the system settings screen for this
     * app opens; an exception from startActivity is only printed.
     */
    private void goIntentSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * For page 2 this returns a map with the single entry "page" -> "2".
     */
    private Map<String, String> getBroadcastList(int page) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        return params;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground, including the first one after onCreate, reloads page 1;
        // the progress shown here is hidden again by getBroadcastListFinish or showToast.
        page = 1;
        mainListPresent.getBroadcastList(getBroadcastList(page));
        showLoadProgress();
    }

    private IMainListContract.IMainListPresent mainListPresent;

    @Override
    public void getBroadcastListFinish(MainListResponse response) {
        hideLoadProgress();
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        // Page 1 replaces all rows and turns load more off when they don't fill the screen. A
        // later page with 10 or more items is appended and load more stays on. With 7 items it is
        // appended and load more ends. With an empty or null list, load more ends and nothing is
        // added.
        List<MainListResponse.DataBean> data = response.getData();
        if (page == 1) {
            adapter.setNewData(data);
            adapter.disableLoadMoreIfNotFullPage(recyclerView);
        } else {
            if (data != null && data.size() > 0) {
                adapter.addData(data);
                if (data.size() < 10) {
                    adapter.loadMoreEnd();
                } else {
                    adapter.loadMoreComplete();
                }
            } else {
                adapter.loadMoreEnd();
            }
        }
    }

    @Override
    public void setPresenter(IMainListContract.IMainListPresent presenter) {
        this.mainListPresent = presenter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainListPresent.unSubscribe();
    }

    /**
     * Binds each broadcast row: a rounded cover image, the title, the show time, the status text
     * with a background chosen by status code, up to two labels, and a tap target that opens the
     * broadcast.
     */
    class RoomListAdapter extends BaseQuickAdapter<MainListResponse.DataBean, BaseViewHolder> {

        public RoomListAdapter() {
            super(R.layout.item_live_list);
        }

        @Override
        protected void convert(final BaseViewHolder helper, MainListResponse.DataBean item) {
            ImageView img = helper.getView(R.id.cover_im);
            Glide.with(MainListActivity.this).load(item.getCover())
                    .apply(new RequestOptions()
                            .transforms(new GlideRoundTransform(MainListActivity.this, 10))
                            .placeholder(R.drawable.live_list_bg)
                            .error(R.drawable.live_list_bg)).into(img);
            helper.setText(R.id.des_tv, item.getTitle());
            helper.setText(R.id.live_time_tv, item.getShowTime());
            helper.setText(R.id.live_state_tv, item.getBroadcastStatusStr());
            // Status 1 and 2 get their own backgrounds; any other code falls back to
            // shape_live_no_star.
            if (item.getBroadcastStatus() == 1) {
                helper.getView(R.id.live_state_tv).setBackgroundResource(R.drawable.shape_login);
            } else if (item.getBroadcastStatus() == 2) {
                helper.getView(R.id.live_state_tv).setBackgroundResource(R.drawable.shape_live_over);
            } else {
                helper.getView(R.id.live_state_tv).setBackgroundResource(R.drawable.shape_live_no_star);
            }
            List<MainListResponse.DataBean.LabelBean> labelBeanList = item.getLabel();
            // Both tag views are set on every bind because rows are recycled and would otherwise
            // keep the visibility and text of an earlier item; labels after the second are not
            // shown.
            if (labelBeanList == null || labelBeanList.size() <= 0) {
                helper.getView(R.id.tv_tag1).setVisibility(View.GONE);
                helper.getView(R.id.tv_tag2).setVisibility(View.GONE);
            } else {
                if (labelBeanList.size() == 1) {
                    helper.getView(R.id.tv_tag1).setVisibility(View.VISIBLE);
                    helper.getView(R.id.tv_tag2).setVisibility(View.GONE);
                    helper.setText(R.id.tv_tag1, labelBeanList.get(0).getName());
                } else {
                    helper.getView(R.id.tv_tag1).setVisibility(View.VISIBLE);
                    helper.getView(R.id.tv_tag2).setVisibility(View.VISIBLE);
                    helper.setText(R.id.tv_tag1, labelBeanList.get(0).getName());
                    helper.setText(R.id.tv_tag2, labelBeanList.get(1).getName());
                }
            }


            helper.getView(R.id.tv_star).setOnClickListener(new OnNoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // Without both permissions this tap only starts the permission request and
                    // opens nothing; the user has to tap again after granting.
                    if (getPushPermission()) {
                        // The item is looked up by the holder's position at tap time rather than
                        // captured from this bind, and the tap is ignored when no item is found
                        // there.
                        MainListResponse.DataBean bean = adapter.getItem(helper.getLayoutPosition());
                        if (bean == null) {
                            return;
                        }
                        BroadcastActivity.startActivity(mContext, bean.getIlId());
                    }
                }
            });


        }
    }


    @Override
    public void showToast(String message) {
        // Errors reported by the presenter also end the refresh spinner and the progress dialog,
        // so the screen does not stay stuck loading; a failed later page is asked for again on
        // the next load more.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (page > 1) {
            page--;
            adapter.loadMoreFail();
        }
        hideLoadProgress();
        baseShowToast(message);
    }


    /**
     * Request code sent with the camera and microphone request and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PUSH = 0;

    /**
     * 申请推流权限
     *
     * @return 摄像头和录音权限均已授予时为 true，否则发起申请并返回 false
     */
    private boolean getPushPermission() {
        boolean requestPushPermission = true;
        int cameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
        int recordAudioPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        if (!(cameraPermission == PackageManager.PERMISSION_GRANTED
                && recordAudioPermission == PackageManager.PERMISSION_GRANTED)) {
            requestPushPermission = false;
        }
        if (!requestPushPermission) {
            this.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_PUSH);
        }
        return requestPushPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean showReminder = false;
        switch (requestCode) {
            case REQUEST_PUSH: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    showReminder = true;
                }
                break;
            }
        }
        if (showReminder) {
            baseShowToast("未获取到音视频设备权限，请前往获取权限");
        }
    }

}
