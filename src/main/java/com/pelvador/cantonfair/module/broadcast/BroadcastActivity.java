/*
 * Runs the host side of a live stream: it captures camera and microphone into a VHLivePusher and
 * uses Tencent IM to read and send chat and control messages for the stream's group. Setup fetches
 * the live info through the presenter, and getBroadcastInfoFinish stores the room id, access token
 * and group id, logs into IM and joins the group. The start button asks the presenter to start,
 * and starPlayFinish then starts the pusher and announces "stream_start" to the group. Incoming
 * group messages pass through MsgLister into chatHashMap (history per user) and newListData (one
 * entry per conversation, newest first), and both go to ChatListDialog. The reSendPlayMsg flag
 * makes later info responses act as resume checks after onPause and onResume, not as a new setup.
 */
package com.pelvador.cantonfair.module.broadcast;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMGroupEventListener;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupTipsElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMUserStatusListener;
import com.tencent.imsdk.TIMValueCallBack;
import com.pelvador.cantonfair.R;
import com.pelvador.cantonfair.base.BaseActivity;
import com.pelvador.cantonfair.base.UserManger;
import com.pelvador.cantonfair.data.ChatMsgData;
import com.pelvador.cantonfair.data.GoodsListResponse;
import com.pelvador.cantonfair.data.LiveInfoResponse;
import com.pelvador.cantonfair.module.broadcast.present.BroadcastPresent;
import com.pelvador.cantonfair.module.broadcast.present.IBroadcastContract;
import com.pelvador.cantonfair.utils.net.NetBroadcastReceiver;
import com.pelvador.cantonfair.utils.net.NetUtil;
import com.pelvador.cantonfair.widget.ChatListDialog;
import com.pelvador.cantonfair.widget.EndDialog;
import com.pelvador.cantonfair.widget.OutDialog;
import com.pelvador.cantonfair.widget.ProDialog;
import com.pelvador.lss.push.VHLivePusher;
import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.push.VHAudioCapture;
import com.pelvador.push.VHLivePushConfig;
import com.pelvador.push.VHVideoCaptureView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * des 主播V页面，推流专用
 */

public class BroadcastActivity extends BaseActivity implements IBroadcastContract.IBroadcastView {

    /**
     * Preview view that is also the pusher's video source, since it is passed into the
     * VHLivePusher constructor in getPush.
     */
    private VHVideoCaptureView captureView;
    /**
     * Created once in getPush; many handlers treat resumeAble() as a sign that a session exists
     * and ignore input otherwise.
     */
    private VHLivePusher pusher;
    private NetUtil netUtil;
    private ImageView ivClose;
    private TIMConversation conversation;
    private IBroadcastContract.IBroadcastPresent broadcastPresent;
    /**
     * Set true on the START state and false on STOP by the pusher listener.
     */
    private boolean isPublishing = false;
    /**
     * Read from the "ilID" intent extra and sent as "il_id" in every request map.
     */
    private String ilID; // 直播id
    /**
     * Filled from the first live info response: roomId and playToken go to pusher.start, and
     * chatId is the group id used to filter incoming messages and to quit the group.
     */
    private String roomId, chatId,playToken;
    /**
     * Request codes tell onRequestPermissionsResult whether the camera-plus-microphone request for
     * starting or the camera-only request for switching came back.
     */
    private static final int REQUEST_PUSH = 0;
    private static final int REQUEST_CAMERA = 1;
    /**
     * Chat history per conversation, keyed by the other user's id (target id or sender); each list
     * is appended in arrival order.
     */
    private HashMap<String, List<ChatMsgData>> chatHashMap = new HashMap<>();
    /**
     * One entry per conversation, newest first; updateChatList replaces an entry and moves it to
     * index 0.
     */
    private List<ChatMsgData> newListData = new ArrayList<>();
    private RecyclerView chatRecyclerView;
    /**
     * Lists group members whose join tips arrive.
     */
    private OnlineAdapter onlineAdapter;
    private MsgLister listener;
    private ImageView ivCamera, ivChat, ivPro;
    private TextView tvName, tvNum, tvStar;
    private ImageView ivAvatar;
    /**
     * One-based goods page: reset to 1 on open and refresh and incremented by loadMore, and any
     * value other than 1 tells the dialog to add to what it shows.
     */
    private int proPage = 1;
    private VHAudioCapture mAudioCapture;
    private OutDialog outDialog;
    /**
     * Replaced by the server welcome text; rows bound before that use this default.
     */
    private String welcome = "欢迎";
    /**
     * False until the first live info is handled; after that getBroadcastInfoFinish only restarts
     * or resumes.
     */
    private boolean reSendPlayMsg = false;
    /**
     * Null until the first info response, so the start button ignores clicks until then.
     */
    private LiveInfoResponse liveInfoResponse = null;

    /**
     * The id must be passed here because initView reads it from the intent before any request is
     * built.
     */
    public static void startActivity(Context mContext, String ilId) {
        Intent intent = new Intent(mContext, BroadcastActivity.class);
        intent.putExtra("ilID", ilId);
        mContext.startActivity(intent);
    }

    /**
     * Shared by the info, like-count, start and end requests, which all send only "il_id".
     */
    private Map<String, String> getBroadcastInfo() {
        Map<String, String> param = new HashMap<>();
        param.put("il_id", ilID);
        return param;
    }
    /**
     * For example, with proPage 3 the map holds the live id and page "3".
     */
    private Map<String, String> getProInfo() {
        Map<String, String> param = new HashMap<>();
        param.put("il_id", ilID);
        param.put("page",String.valueOf(proPage));
        return param;
    }
    /**
     * Builds the product-push request only; type is fixed at "3001", and goods_id and
     * screen_second come from the chosen item.
     */
    private Map<String, String> sendMsg(GoodsListResponse.DataBean dataBean) {
        Map<String, String> param = new HashMap<>();
        param.put("il_id", ilID);
        param.put("client", "android");
        param.put("type", "3001");
        param.put("goods_id", String.valueOf(dataBean.getBcgId()));
        param.put("screen_second", dataBean.getTime());
        return param;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set and the presenter created before super.onCreate, because the
        // overridden initView finds views and initEvent calls broadcastPresent.
        setContentView(R.layout.activity_broadcast);
        new BroadcastPresent(this);
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the host is streaming.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        netUtil = new NetUtil();
        netUtil.open(mContext, new NetBroadcastReceiver.NetChangeListener() {
            @Override
            public void onChangeListener(int code) {
                // Code -1 is handled as a lost network: a resumable pusher is stopped and the
                // start button is shown again so the host can restart.
                if (code == -1) {
                    if (pusher != null && pusher.resumeAble()) {
                        pusher.stop();
                    }
                    tvStar.setVisibility(View.VISIBLE);
                    baseShowToast("网络断开链接");
                }
            }
        });
    }

    @Override
    protected void initView() {
        // ilID has to be set before getBroadcastInfo or getProInfo builds a map.
        ilID = getIntent().getStringExtra("ilID");
        ivClose = findViewById(R.id.iv_close);
        captureView = findViewById(R.id.captureView);
        chatRecyclerView = findViewById(R.id.recycle_view);
        chatRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        onlineAdapter = new OnlineAdapter();
        chatRecyclerView.setAdapter(onlineAdapter);
        // Creates the pusher around captureView before the camera mode is set.
        getPush();
        //设置采集画面方向
        captureView.setCameraDrawMode(1);
        captureView.switchCamera();
        ivCamera = findViewById(R.id.iv_camera);
        ivChat = findViewById(R.id.iv_chat);
        ivPro = findViewById(R.id.iv_pro);
        tvName = findViewById(R.id.tv_name);
        tvNum = findViewById(R.id.tv_num);
        ivAvatar = findViewById(R.id.iv_avatar);
        tvStar = findViewById(R.id.tv_star);

        // If the camera permission is missing, a request is sent and the switch happens in
        // onRequestPermissionsResult.
        ivCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getPushPermission(true)){
                    return;
                }
                if (captureView != null) {
                    captureView.switchCamera();
                }
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWindow();
            }
        });
        //延迟设置开播点击事件
        tvStar.postDelayed(new Runnable() {
            // Clicks on the start button do nothing until this listener is attached 500 ms after
            // initView.
            @Override
            public void run() {
                tvStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starting needs both camera and microphone; after a grant,
                        // onRequestPermissionsResult calls performClick and re-enters this
                        // handler.
                        if (!getPushPermission(false)){
                            return;
                        }
                        // Without the first info response there is no room id or token to push
                        // with.
                        if (liveInfoResponse == null){
                            return;
                        }
                        // The presenter's success calls starPlayFinish, which starts the pusher;
                        // the loading view is hidden by the pusher state, an error or showToast.
                        broadcastPresent.starPlay(getBroadcastInfo());
                        showLoadProgress();
                    }
                });
            }
        },500);
        initEvent();
    }
    private void initEvent() {
        ivPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The product list only opens while a session is resumable.
                if (pusher == null || !pusher.resumeAble()) {
                    return;
                }
                // Opening the list starts again from page 1 so the dialog replaces its data.
                proPage = 1;
                broadcastPresent.getGoodList(getProInfo());
            }
        });

        // Built once and reused; its send callback below stays bound to this activity.
        if (chatListDialog == null) {
            chatListDialog = new ChatListDialog(this);
            chatListDialog.setActivity(this);
            chatListDialog.setSendMsgListener(new ChatListDialog.SendMsgListener() {
                @Override
                public void onClick(final String msg) {
                    final TIMMessage timMessage = new TIMMessage();
                    //添加文本内容
                    TIMTextElem elem = new TIMTextElem();
                    elem.setText(msg);
                    //将elem添加到消息
                    if (timMessage.addElement(elem) != 0) {
                        Log.e("timMessage", "addElement failed");
                        return;
                    }
                    // conversation is set only after the group join succeeds; until then the
                    // send fails.
                    if (conversation == null) {
                        showToast("发送失败");
                        return;
                    }
                    conversation.sendMessage(timMessage, new TIMValueCallBack<TIMMessage>() {//发送消息回调
                        @Override
                        public void onError(int code, String desc) {
                            Log.e("timMessage", "sendMessage failed" + desc);
                            // Error code 80001 is only logged, with no toast; every other code
                            // shows a failure toast.
                            if (code != 80001) {
                                showToast("发送失败");
                            }
                        }

                        @Override
                        public void onSuccess(TIMMessage msgcall) {
                            // The text sent is parsed again as ChatMsgData so the host's own
                            // message is stored like incoming ones, with the server timestamp as
                            // its time.
                            ChatMsgData chatMsgData = JSON.parseObject(msg, ChatMsgData.class);
                            chatMsgData.setTime(String.valueOf(msgcall.timestamp()));
                            // Appends to that user's history, or starts a new list for a user seen
                            // for the first time.
                            String key = chatMsgData.getUserId();
                            if (chatHashMap.containsKey(key)) {
                                List<ChatMsgData> listData = chatHashMap.get(key);
                                listData.add(chatMsgData);
                                chatHashMap.replace(key, listData);
                            } else {
                                List<ChatMsgData> listData = new ArrayList<>();
                                listData.add(chatMsgData);
                                chatHashMap.put(key, listData);
                            }
                            // Moves this conversation to the top of the dialog's list.
                            updateChatList(chatMsgData);
                        }
                    });
                }
            });
        }
        ivChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chat only opens while a session is resumable.
                if (pusher == null || !pusher.resumeAble()) {
                    return;
                }
                chatListDialog.show();
            }
        });
        // Registered here and removed in onDestroy so the IM manager drops this activity.
        listener = new MsgLister();
        TIMManager.getInstance().addMessageListener(listener);

        // First info and like-count requests; getBroadcastInfoFinish hides the loading view this
        // shows.
        broadcastPresent.getBroadcastInfo(getBroadcastInfo());
        broadcastPresent.getLikeNum(getBroadcastInfo());
        showLoadProgress();
    }

    /**
     * Matches the message against existing entries by target id first, then by sender. For
     * example, with list [A, B] and a message from B with no target id, B's entry is removed and
     * the message goes in at index 0, giving [B', A]. A target match keeps the old entry's
     * nickname and avatar, while a sender match uses the message's own. Only the first match is
     * handled; an unmatched message is added only when it has no target id, though its history is
     * still in chatHashMap.
     */
    private void updateChatList(ChatMsgData msg) {
        if (msg != null) {
            Log.e("msg", msg.toString());
            String joinId = msg.getTarget_id();
            if (newListData.size() > 0) {
                //已有同一会话的条目时，替换并移到列表顶部
                for (int i = 0; i < newListData.size(); i++) {
                    ChatMsgData item = newListData.get(i);
                    String userId = item.getUserId();
                    if (!TextUtils.isEmpty(joinId) && joinId.equals(userId)) {
                        newListData.remove(item);
                        msg.setUserNickName(item.getUserNickName());
                        msg.setUserAvatar(item.getUserAvatar());
                        newListData.add(0, msg);
                        // The dialog gets the list and the full history map together on every
                        // change.
                        chatListDialog.setMsgData(newListData, chatHashMap);
                        return;
                    }else if (userId.equals(msg.getRoom_join_id())) {
                        newListData.remove(item);
                        msg.setUserNickName(msg.getNick_name());
                        msg.setUserAvatar(msg.getAvatar());
                        newListData.add(0, msg);
                        chatListDialog.setMsgData(newListData, chatHashMap);
                        return;
                    }
                }
            }
            // A message with a target id but no existing entry does not create a new conversation
            // row.
            if (TextUtils.isEmpty(joinId)) {
                msg.setUserNickName(msg.getNick_name());
                msg.setUserAvatar(msg.getAvatar());
                newListData.add(0, msg);
            }
            chatListDialog.setMsgData(newListData, chatHashMap);
        }
    }

    /**
     * Only types "3002" and "3003" act; other types, null data or an empty type are ignored.
     */
    private void dealCustomMsg(ChatMsgData chatMsgData) {
        if (chatMsgData != null && !TextUtils.isEmpty(chatMsgData.getType())) {
            Log.e("timMessage", "getType" + chatMsgData.getType());
            switch (chatMsgData.getType()) {
                case "3002":
                    // Type 3002 carries a like count, shown like the count from getLikeNumFinish.
                    tvNum.setText(String.format("%s个赞", chatMsgData.getLikeNumber()));
                    break;
                case "3003":
                    // outDialog is shared with getBroadcastInfoError, so whichever path builds it
                    // first sets its title and listener.
                    if (outDialog == null) {
                        outDialog = new OutDialog(mContext);
                        outDialog.setOnExitClickListener(new OutDialog.OnExitClickListener() {
                            @Override
                            public void onClick() {
                                finish();
                            }
                        });
                    }
                    outDialog.show();
                    break;
            }
        }
    }

    /**
     * Login status 1 counts as logged in and skips straight to the group join.
     */
    private void initIm(final LiveInfoResponse resp) {
        if (TIMManager.getInstance().getLoginStatus() != 1) {
            TIMManager.getInstance().login(UserManger.getUserResponseId(), resp.getUserSig(), new TIMCallBack() {
                @Override
                public void onError(int code, String desc) {
                    Log.e("TIMManager", "login failed. code: " + code + " errmsg: " + desc);
                    // Only code 6208 retries, by calling initIm again with the same response; any
                    // other error is logged and the group is never joined, so conversation stays
                    // null.
                    if (code == 6208) {
                        initIm(resp);
                    }
                }

                @Override
                public void onSuccess() {
                    initUserIm(resp);
                }
            });
        } else {
            initUserIm(resp);
        }
    }

    /**
     * Sets listeners and disables storage on the IM config, then applies to join the stream's
     * group.
     */
    private void initUserIm(final LiveInfoResponse resp) {
        TIMUserConfig userConfig = new TIMUserConfig()
                .setUserStatusListener(new TIMUserStatusListener() {
                    @Override
                    public void onForceOffline() {
                        //被其他终端踢下线
                        Log.e("TIMManager", "onForceOffline");
                    }

                    @Override
                    public void onUserSigExpired() {
                    }
                })
                .setGroupEventListener(new TIMGroupEventListener() {
                    @Override
                    public void onGroupTipsEvent(TIMGroupTipsElem tipsElem) {

                        // Tips with no operator or an empty nickname are dropped, so every row
                        // shown has a name.
                        if (tipsElem.getOpUserInfo() == null || TextUtils.isEmpty(tipsElem.getOpUserInfo().getNickName())) {
                            return;
                        }
                        //去掉自己，添加其他人
                        if (!UserManger.getUserResponseId().equals(tipsElem.getOpUserInfo().getIdentifier())) {
                            // The tips type is matched by its string form; only join tips add a
                            // row, and the list scrolls to the newest.
                            if ("Join".equals(tipsElem.getTipsType() + "")) {
                                onlineAdapter.addData(tipsElem.getOpUserInfo());
                                chatRecyclerView.smoothScrollToPosition(onlineAdapter.getItemCount() - 1);
                            }
                        }
                    }

                });
        userConfig.disableStorage();
        TIMManager.getInstance().setUserConfig(userConfig);
        // The group id comes from the live info, and the join reason is empty.
        TIMGroupManager.getInstance().applyJoinGroup(resp.getGroupId(), "", new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.e("TIMManager", "applyJoinGroup  errmsg: " + desc);
            }

            @Override
            public void onSuccess() {
                // Sending chat or custom messages works only from here on, when conversation is
                // set.
                conversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, resp.getGroupId());

            }
        });

    }

    private void getPush() {
        // The pusher is built only once, even if getPush is called again.
        if (pusher == null) {
            mAudioCapture = new VHAudioCapture();
            VHLivePushConfig config = new VHLivePushConfig(2);
            config.screenOri = 1;//横竖屏
            config.streamType = 1;
            pusher = new VHLivePusher(captureView, mAudioCapture, config);
            pusher.setListener(new VHPlayerListener() {
                @Override
                public void onStateChanged(Constants.State state) {
                    // BUFFER and IDLE show loading, STOP shows the start button again, and START
                    // hides it; other states are ignored.
                    switch (state) {
                        case BUFFER:
                        case IDLE:
                            showLoadProgress();
                            break;
                        case STOP:
                            isPublishing = false;
                            hideLoadProgress();
                            tvStar.setVisibility(View.VISIBLE);
                            break;
                        case START:
                            baseShowToast("连接成功!");
                            isPublishing = true;
                            hideLoadProgress();
                            tvStar.setVisibility(View.GONE);
                            break;
                    }
                }

                @Override
                public void onError(int what, int code, String msg) {
                    // Any push error hides loading, shows the SDK message and offers the start
                    // button again.
                    hideLoadProgress();
                    baseShowToast(msg);
                    tvStar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onEvent(int code, String msg) {

                }

            });
        }
    }
    /**
     * Returns true only when the permissions are already granted; otherwise it sends a request and
     * returns false, and the result arrives in onRequestPermissionsResult. isSwitch true checks
     * the camera alone.
     */
    private boolean getPushPermission(boolean isSwitch){
        if (!isSwitch) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_PUSH);
            } else {
                return true;
            }
        } else {
            //单独请求切换摄像头权限
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            } else {
                return true;
            }
        }
        return false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Coming back with a resumable session fetches the info again; since reSendPlayMsg is set
        // by then, getBroadcastInfoFinish decides between restart and resume.
        if (pusher!= null && pusher.resumeAble()){
            showLoadProgress();
            broadcastPresent.getBroadcastInfo(getBroadcastInfo());
        }else{
            tvStar.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PUSH) {
            // Both grants are needed, in the order requested; performClick then runs the start
            // handler again, which now passes the permission check.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (captureView != null) {
                    captureView.changeCamera(1);
                }
                tvStar.performClick();
            } else {
                baseShowToast("未获取到音视频设备权限，请前往获取权限");
            }
        } else if (requestCode == REQUEST_CAMERA) {
            // The camera-only request has one result, and the switch runs only if it is granted.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (captureView != null) {
                    captureView.switchCamera();
                }
            } else {
                baseShowToast("未获取到视频设备权限，无法切换摄像头");
            }
        }

    }


    /**
     * Sends the message's toString() text as bytes in a custom element to the group; it does
     * nothing before the group is joined, and errors are only logged.
     */
    private void setCustomMsg(final ChatMsgData chatMsgData) {
        final TIMMessage timMessage = new TIMMessage();
        //添加自定义内容
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(chatMsgData.toString().getBytes());
        //将elem添加到消息
        if (timMessage.addElement(elem) != 0) {
            Log.e("timMessage", "addElement failed");
            return;
        }
        if (conversation == null) {
            return;
        }
        conversation.sendMessage(timMessage, new TIMValueCallBack<TIMMessage>() {//发送消息回调
            @Override
            public void onError(int code, String desc) {
                Log.e("timMessage", "sendMessage failed" + desc);
            }

            @Override
            public void onSuccess(TIMMessage msgcall) {
                Log.d("timMessage", "sendMessage onSuccess" + chatMsgData.getType());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only a pusher in START and tells the group with a "stream_over" message; onResume
        // later checks whether to resume.
        if (pusher != null && pusher.getState() == Constants.State.START) {
            pusher.pause();
            ChatMsgData chatMsgData = new ChatMsgData();
            chatMsgData.setType("stream_over");
            setCustomMsg(chatMsgData);
        }
    }

    /**
     * 开始推流，
     */
    public void startBroadcast() {
        if (pusher.getState() == Constants.State.START) {
            pusher.pause();
        } else {
            if (pusher.resumeAble()) {
                pusher.resume();
            } else {
                pusher.start(roomId, playToken);
            }
        }
    }

    @Override
    public void getGoodListFinish(GoodsListResponse listResponse) {
        // The dialog is built once; refresh resets to page 1, loadMore asks for the next page, and
        // an item click sends that product through pushPro.
        if (proDialog == null) {
            proDialog = new ProDialog(mContext);
            proDialog.setRefreshListener(new ProDialog.RefreshListener() {
                @Override
                public void onRefresh() {
                    proPage = 1;
                    broadcastPresent.getGoodList(getProInfo());
                }

                @Override
                public void loadMore() {
                    proPage++;
                    broadcastPresent.getGoodList(getProInfo());
                }
            });
            proDialog.setOnItemClickListener(new ProDialog.OnItemClickListener() {
                @Override
                public void onItemClick(GoodsListResponse.DataBean dataBean) {
                    broadcastPresent.pushPro(sendMsg(dataBean));
                }
            });
        }
        // The second argument is true for any page after the first.
        proDialog.setData(listResponse.getData(), proPage != 1);
        proDialog.show();
    }

    private EndDialog endDialog;
    private ProDialog proDialog;
    private ChatListDialog chatListDialog;

    @Override
    public void getBroadcastInfoFinish(LiveInfoResponse liveInfoResponse) {
        if (liveInfoResponse != null) {
            if (reSendPlayMsg){
                if (liveInfoResponse.getBroadcastStatus() == 2){
                    broadcastPresent.starPlay(getBroadcastInfo());
                }else {
                    pusher.resume();
                    ChatMsgData chatMsgData = new ChatMsgData();
                    chatMsgData.setType("stream_start");
                    setCustomMsg(chatMsgData);
                }
                return;
            }
            roomId = liveInfoResponse.getRoomId();
            chatId = liveInfoResponse.getGroupId();
            playToken = liveInfoResponse.getAccessToken();
            tvName.setText(liveInfoResponse.getSellerName());
            Glide.with(mContext).load(liveInfoResponse.getSellerBrandPic()).apply(new RequestOptions().transforms(new CircleCrop()).placeholder(R.drawable.ic_avatar)
                            .error(R.drawable.ic_avatar)).into(ivAvatar);
            tvStar.setVisibility(View.VISIBLE);
            welcome = liveInfoResponse.getWelcome();
            initIm(liveInfoResponse);
            reSendPlayMsg = true;
            this.liveInfoResponse = liveInfoResponse;
        }
        // Loading is hidden in every case, even when the response is null.
        hideLoadProgress();
    }

    @Override
    public void getBroadcastInfoError(String msg) {
        if (!reSendPlayMsg && liveInfoResponse == null){
            if (outDialog == null) {
                outDialog = new OutDialog(mContext);
                outDialog.setTitle(msg);
                outDialog.setOnExitClickListener(new OutDialog.OnExitClickListener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                });
            }
            outDialog.show();
        }else {
            showToast(msg);
        }

    }

    @Override
    public void getLikeNumFinish(String msg) {
        // The presenter's text is shown with the like suffix.
        tvNum.setText(msg + "个赞");
    }

    @Override
    public void starPlayFinish() {
        startBroadcast();
        ChatMsgData chatMsgData = new ChatMsgData();
        chatMsgData.setType("stream_start");
        setCustomMsg(chatMsgData);
    }

    @Override
    public void endPlayFinish() {
        hideLoadProgress();
        finish();
    }

    @Override
    public void setPresenter(IBroadcastContract.IBroadcastPresent presenter) {
        this.broadcastPresent = presenter;
    }

    @Override
    public void showToast(String msg) {
        hideLoadProgress();
        baseShowToast(msg);
    }

    /**
     * Handles each new IM message in two stages: a kick-out check for one-to-one messages, then
     * chat and control handling for messages in the stream's group.
     */
    class MsgLister implements TIMMessageListener {

        @Override
        public boolean onNewMessages(List<TIMMessage> msgs) {

            // A message or element that fails a filter is skipped and the rest of the batch is
            // handled; returning false still lets other listeners see the messages.
            for (int k = 0; k < msgs.size(); k++) {
                TIMMessage msg = msgs.get(k);
                TIMConversation msgConversation = msg.getConversation();
                // For one-to-one messages only the first element is checked, as a kick-out notice.
                if (msgConversation.getType() == TIMConversationType.C2C) {
                    TIMElem elem = msg.getElement(0);
                    if (elem.getType() == TIMElemType.Custom) {
                        TIMCustomElem timCustomElem = (TIMCustomElem) elem;
                        String msgText = new String(timCustomElem.getData());
                        if (!msgText.contains("{")) {
                            continue;
                        }
                        ChatMsgData msgData = parseChatMsg(msgText);
                        // The kick-out applies only when its old token and target id both match
                        // the current user; the user is logged out and the rest of the batch is
                        // dropped.
                        if (msgData != null && "user_kickout".equals(msgData.getType()) && TextUtils.equals(UserManger.getUserResponseToken(), msgData.getOld_token()) && TextUtils.equals(UserManger.getUserResponseId(), msgData.getTarget_id())) {
                            baseShowToast("您已在其他地方登录!");
                            UserManger.liveOut();
                            return false;
                        }
                    }
                }
                // Messages from any conversation other than the stream's group are skipped.
                if (TextUtils.isEmpty(chatId) || !chatId.equals(msgConversation.getPeer())) {
                    continue;
                }
                for (int i = 0; i < msg.getElementCount(); i++) {
                    TIMElem elem = msg.getElement(i);
                    TIMElemType type = elem.getType();
                    String from = msg.getSender();
                    if (type == TIMElemType.Text) {
                        TIMTextElem timTextElem = (TIMTextElem) elem;
                        String msgText = timTextElem.getText();
                        // Chat text that has no brace is not JSON and is skipped.
                        if (!msgText.contains("{")) {
                            continue;
                        }
                        ChatMsgData chatMsgData = parseChatMsg(msgText);
                        // Only parsed messages of type "text" are chat lines.
                        if (chatMsgData == null || !"text".equals(chatMsgData.getType())) {
                            continue;
                        }
                        // The key is the target id when present, otherwise the sender; for sender
                        // "u1" with no target, the key is "u1".
                        String key = "";

                        if (!TextUtils.isEmpty(chatMsgData.getTarget_id())) {
                            key = chatMsgData.getTarget_id();
                        } else {
                            key = from;
                        }
                        chatMsgData.setUserId(key);
                        // The sender id stored here is what updateChatList matches against
                        // existing entries.
                        chatMsgData.setRoom_join_id(from);
                        chatMsgData.setTime(String.valueOf(msg.timestamp()));
                        chatMsgData.setNick_name(msg.getSenderNickname());
                        if (chatHashMap.containsKey(key)) {
                            List<ChatMsgData> listData = chatHashMap.get(key);
                            listData.add(chatMsgData);
                            chatHashMap.replace(key, listData);
                        } else {
                            List<ChatMsgData> listData = new ArrayList<>();
                            listData.add(chatMsgData);
                            chatHashMap.put(key, listData);
                        }
                        updateChatList(chatMsgData);
                    } else if (type == TIMElemType.Custom) {
                        // Custom elements carry control messages, which get sender, nickname and
                        // time before dealCustomMsg reads them.
                        TIMCustomElem timCustomElem = (TIMCustomElem) elem;
                        String msgText = new String(timCustomElem.getData());
                        if (!msgText.contains("{")) {
                            continue;
                        }
                        ChatMsgData msgData = parseChatMsg(msgText);
                        if (msgData == null) {
                            continue;
                        }
                        msgData.setRoom_join_id(from);
                        msgData.setNick_name(msg.getSenderNickname());
                        msgData.setTime(String.valueOf(msg.timestamp()));
                        dealCustomMsg(msgData);
                    }
                }

            }
            return false;
        }

    }

    /**
     * Returns null when the text fails to parse, and each caller skips null.
     */
    private ChatMsgData parseChatMsg(String text) {
        try {
            return JSON.parseObject(text, ChatMsgData.class);
        } catch (JSONException e) {
            Log.e("timMessage", "parse message failed", e);
            return null;
        }
    }

    /**
     * 退出房间
     */
    private void closeWindow() {
        // A resumable session asks for confirmation; confirming sends endPlay, and endPlayFinish
        // closes the activity. Otherwise it closes at once.
        if (pusher != null && pusher.resumeAble()) {
            if (endDialog == null) {
                endDialog = new EndDialog(mContext);
                endDialog.setOnExitClickListener(new EndDialog.OnExitClickListener() {
                    @Override
                    public void onClick() {
                        showLoadProgress();
                        broadcastPresent.endPlay(getBroadcastInfo());
                    }
                });
            }
            endDialog.show();
        } else {
            finish();
        }

    }

    /**
     * Each row shows a joined user's nickname and the welcome text current when the row is bound.
     */
    class OnlineAdapter extends BaseQuickAdapter<TIMUserProfile, BaseViewHolder> {
        public OnlineAdapter() {
            super(R.layout.item_chat_online);
        }

        @Override

        protected void convert(BaseViewHolder holder, final TIMUserProfile item) {
            holder.setText(R.id.tv_name, item.getNickName());
            holder.setText(R.id.tv_wel, " " + welcome);
        }
    }

    //点击返回按钮
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the same close path as the close button and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWindow();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes the presenter, releases the pusher, leaves the group, removes the message
        // listener and releases the network receiver.
        super.onDestroy();
        broadcastPresent.unSubscribe();
        if (pusher != null) {
            pusher.release();
        }
        //退出群聊
        TIMGroupManager.getInstance().quitGroup(chatId, null);
        TIMManager.getInstance().removeMessageListener(listener);
        //移除网络监听广播
        netUtil.release(mContext);
    }
}
