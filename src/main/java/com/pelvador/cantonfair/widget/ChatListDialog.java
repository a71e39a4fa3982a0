/*
 * Dialog that lists the latest message of each conversation and opens a ChatDialog for a
 * conversation when its row is tapped. showId and chatDialog track the open conversation;
 * chatHashMap maps user IDs to message lists. setMsgData refreshes both the list and any open
 * ChatDialog from that map. Text sent in the inner dialog is forwarded to this dialog's
 * SendMsgListener. The inner dialog's close callback dismisses this list as well, while its back
 * callback only forgets the open conversation.
 */
package com.pelvador.cantonfair.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelvador.cantonfair.R;
import com.pelvador.cantonfair.base.BaseDialog;
import com.pelvador.cantonfair.data.ChatMsgData;
import com.pelvador.cantonfair.utils.BaseUtil;

import java.util.HashMap;
import java.util.List;

public class ChatListDialog extends BaseDialog {
    private RecyclerView recyclerView;
    private ChatListAdapter adapter;
    private ChatDialog chatDialog;
    private Activity activity;
    /**
     * User ID of the open ChatDialog, or null when none is open. It is set on a row tap and
     * cleared by both close callbacks.
     */
    private String showId = null;
    private SendMsgListener sendMsgListener;
    /**
     * Message lists keyed by user ID. setMsgData replaces the whole map.
     */
    private HashMap<String, List<ChatMsgData>> chatHashMap = new HashMap<>();
    private Context mContext;

    public ChatListDialog(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ChatListDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        init();
    }

    public ChatListDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
        init();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setSendMsgListener(SendMsgListener sendMsgListener) {
        this.sendMsgListener = sendMsgListener;
    }

    /**
     * Null or empty data is ignored entirely, so neither the map nor the open ChatDialog is
     * updated either.
     */
    public void setMsgData(List<ChatMsgData> data, HashMap<String, List<ChatMsgData>> chatHashMap) {
        if (data == null || data.size() == 0)
            return;
        adapter.setNewData(data);
        // With the reversed layout, position 0 sits at the bottom, so scrolling to the last index
        // moves toward the top of the list.
        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
        this.chatHashMap = chatHashMap;
        // The open chat is reloaded from the new map. A user missing from the map yields null,
        // which clears that chat's list.
        if (!TextUtils.isEmpty(showId))
            chatDialog.setMsgData(chatHashMap.get(showId));
    }

    /**
     * 初始化
     */
    private void init() {
        setContentView(R.layout.dialog_chat_list);
        recyclerView = findViewById(R.id.recycle_view);
        adapter = new ChatListAdapter();
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        // Together, these make items fill from the bottom, with position 0 lowest on screen.
        manager.setStackFromEnd(true);
        manager.setReverseLayout(true);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }


    class ChatListAdapter extends BaseQuickAdapter<ChatMsgData, BaseViewHolder> {

        public ChatListAdapter() {
            super(R.layout.item_chat_list);
        }

        @Override
        protected void convert(BaseViewHolder helper, final ChatMsgData info) {
            ImageView imageView = helper.getView(R.id.iv_avatar);
            Glide.with(mContext).load(info.getUserAvatar()).apply(new RequestOptions().transforms(new CircleCrop()).placeholder(R.drawable.ic_avatar).error(R.drawable.ic_avatar)).into(imageView);
            helper.setText(R.id.tv_name, info.getUserNickName());
            helper.getView(R.id.tv_tag).setVisibility(View.GONE);
            helper.setText(R.id.tv_time, BaseUtil.timestamp2Date(info.getTime()));
            helper.setText(R.id.tv_context, info.getText_content());
            // The click listener is set again on every bind, so a recycled row opens the
            // conversation it currently shows.
            helper.getView(R.id.rl_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showId = info.getUserId();
                    // Each tap creates a new ChatDialog. setActivity comes before show so that its
                    // keyboard listener is in place.
                    chatDialog = new ChatDialog(mContext);
                    chatDialog.setActivity(activity);
                    chatDialog.setOnCloseListener(new ChatDialog.OnCloseListener() {
                        @Override
                        public void finishClick() {
                            ChatListDialog.this.dismiss();
                            chatDialog = null;
                            showId = null;
                        }

                        @Override
                        public void dismissClick() {
                            // Only the tracking state is cleared, so later setMsgData calls stop
                            // updating a dialog that is already dismissed.
                            chatDialog = null;
                            showId = null;
                        }
                    });

                    chatDialog.setSendMsgListener(new ChatDialog.SendMsgListener() {
                        @Override
                        public void onClick(String msg) {
                            if (sendMsgListener != null)
                                sendMsgListener.onClick(msg);
                        }
                    });

                    // A peer with no map entry gives null, which clears the list; ChatDialog then
                    // sends nothing.
                    chatDialog.setMsgData(chatHashMap.get(showId));
                    chatDialog.show();
                }
            });
        }
    }

    public interface SendMsgListener {
        void onClick(String msg);
    }
}
