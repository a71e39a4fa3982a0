/*
 * Chat detail dialog that shows one conversation's messages in a RecyclerView and lets the user
 * send text. A placeholder text view opens the keyboard on the real input. The keyboard listener
 * installed by setActivity then moves the send bar above the keyboard and swaps which of the two
 * is visible. Sending builds a ChatMsgData addressed to the first message's userId, fills in the
 * current user's details and passes its string form to SendMsgListener, without adding it to the
 * list. The close and back buttons both hide the keyboard and dismiss. They tell OnCloseListener
 * apart through finishClick and dismissClick.
 */
package com.pelvador.cantonfair.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelvador.cantonfair.R;
import com.pelvador.cantonfair.base.BaseDialog;
import com.pelvador.cantonfair.base.UserManger;
import com.pelvador.cantonfair.data.ChatMsgData;
import com.pelvador.cantonfair.utils.BaseUtil;
import com.pelvador.cantonfair.utils.KeyBoardUtils;
import com.pelvador.cantonfair.utils.SoftKeyBoardListener;

import java.util.List;

/**
 * 聊天详情
 */

public class ChatDialog extends BaseDialog {
    private OnCloseListener onCloseListener;
    private LinearLayout sendMessage;
    private RecyclerView recyclerView;
    private ChatAdapter adapter;
    private TextView tv_chat;
    private EditText et_chat2;
    private Activity activity;
    private SendMsgListener mListener;
    private Context mContext;
    /**
     * Character limit enforced in afterTextChanged.
     */
    private int maxCount = 100;

    public ChatDialog(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ChatDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        init();
    }

    public ChatDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
        init();
    }

    /**
     * The keyboard helpers and the layout listener use this activity. Each call registers another
     * keyboard listener on the activity's decor view.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        keyboardListener();
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public void setSendMsgListener(SendMsgListener sendMsgListener) {
        mListener = sendMsgListener;
    }

    /**
     * The list is replaced before the empty check, so null or empty data clears it. Otherwise the
     * list scrolls to the last item, index 4 for five messages.
     */
    public void setMsgData(List<ChatMsgData> data) {
        adapter.setNewData(data);
        if (data == null || data.size() == 0)
            return;
        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * 监听软键盘
     */
    private void keyboardListener() {
        //输入法软弹出输入法，不改变布局
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        SoftKeyBoardListener.setListener(activity, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void onKeyboardChange(boolean isShow, int keyboardHeigh) {

                if (isShow) {
                    // Fresh params on each report: full width, 60 dp tall, bottom pinned to the
                    // parent's bottom, and margin set to the reported keyboard height. A height of
                    // 820 px places the bar 820 px above the parent's bottom.
                    ConstraintLayout.LayoutParams cl = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, BaseUtil.dip2px(mContext, 60));
                    cl.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    cl.bottomMargin = keyboardHeigh;
                    sendMessage.setLayoutParams(cl);
                    sendMessage.setVisibility(View.VISIBLE);
                    sendMessage.setFocusable(true);
                    tv_chat.setVisibility(View.GONE);
                } else {
                    // When the keyboard hides, the send bar disappears and the placeholder
                    // returns, ready to be tapped again.
                    sendMessage.setVisibility(View.GONE);
                    tv_chat.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 初始化
     */
    private void init() {
        setContentView(R.layout.dialog_chat);
        sendMessage = findViewById(R.id.layout_send_message);
        recyclerView = findViewById(R.id.recycle_view);
        adapter = new ChatAdapter();
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        tv_chat = findViewById(R.id.et_chat1);
        et_chat2 = findViewById(R.id.et_chat2);
        tv_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is requested before et_chat2 holds focus. The focusable flags are
                // set so that requestFocus can then move focus to the input.
                KeyBoardUtils.openKeyboard(et_chat2, activity);
                et_chat2.setFocusable(true);
                et_chat2.setFocusableInTouchMode(true);
                et_chat2.requestFocus();
            }
        });

        et_chat2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: a paste that brings the text to 130 characters is cut back to the first
                // 100, with the cursor at 100. setText runs this watcher again, but the length is
                // then 100, so it stops there.
                if (editable.length() > maxCount) {
                    et_chat2.setText(editable.subSequence(0, maxCount));
                    Selection.setSelection(et_chat2.getText(), maxCount); //游标显示到最后
                }
            }
        });

        findViewById(R.id.send_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is only whitespace is trimmed to empty and not sent; nor is any
                // while the dialog has no messages, since the peer ID comes from item 0.
                String msg = et_chat2.getText().toString().trim();
                if (TextUtils.isEmpty(msg) || adapter.getData().isEmpty())
                    return;
                // Sent messages carry role "1", which ChatAdapter shows with the host tag. Both
                // target and userId come from the first listed message; the sender's ID, name and
                // avatar come from UserManger.
                ChatMsgData data = new ChatMsgData();
                data.setText_content(msg);
                data.setType("text");
                data.setRole_name("1");
                ChatMsgData one = adapter.getData().get(0);
                data.setTarget_id(one.getUserId());
                data.setUserId(one.getUserId());
                data.setRoom_join_id(UserManger.getUserResponseId());
                data.setNick_name(UserManger.getUserResponseName());
                data.setAvatar(UserManger.getUserResponsePic());
                if (mListener != null) {
                    // The listener receives whatever ChatMsgData.toString produces, not the object
                    // itself.
                    mListener.onClick(data.toString());
                }
                // The input is cleared only after the listener has run. The list itself changes
                // only through setMsgData.
                KeyBoardUtils.hideSoftInput(et_chat2, activity);
                et_chat2.setText("");
            }
        });

        // Close reports finishClick, which ChatListDialog uses to dismiss itself too.
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyBoardUtils.hideSoftInput(et_chat2, activity);
                dismiss();
                if (onCloseListener != null) {
                    onCloseListener.finishClick();
                }

            }
        });

        // Back reports dismissClick, which leaves the conversation list open.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyBoardUtils.hideSoftInput(et_chat2, activity);
                dismiss();
                if (onCloseListener != null) {
                    onCloseListener.dismissClick();
                }
            }
        });
    }


    /**
     * Binds each message: circle-cropped avatar with a placeholder, name, formatted time and text.
     * Role "1" and role "3" each get a tag with their own background. Every other role hides the
     * tag, which resets views that are recycled from tagged rows.
     */
    class ChatAdapter extends BaseQuickAdapter<ChatMsgData, BaseViewHolder> {

        public ChatAdapter() {
            super(R.layout.item_chat_list);
        }

        @Override
        protected void convert(BaseViewHolder helper, ChatMsgData item) {
            ImageView imageView = helper.getView(R.id.iv_avatar);
            Glide.with(mContext).load(item.getAvatar()).apply(new RequestOptions().transforms(new CircleCrop()).placeholder(R.drawable.ic_avatar).error(R.drawable.ic_avatar)).into(imageView);
            helper.setText(R.id.tv_name, item.getNick_name());
            helper.setText(R.id.tv_time, BaseUtil.timestamp2Date(item.getTime()));
            helper.setText(R.id.tv_context, item.getText_content());
            if ("1".equals(item.getRole_name())) {
                helper.getView(R.id.tv_tag).setVisibility(View.VISIBLE);
                helper.getView(R.id.tv_tag).setBackgroundResource(R.drawable.shape_tag_lead);
                helper.setText(R.id.tv_tag, "主播");
            } else if ("3".equals(item.getRole_name())) {
                helper.getView(R.id.tv_tag).setVisibility(View.VISIBLE);
                helper.getView(R.id.tv_tag).setBackgroundResource(R.drawable.shape_tag_assistant);
                helper.setText(R.id.tv_tag, "助理");
            } else {
                helper.getView(R.id.tv_tag).setVisibility(View.GONE);
            }
        }
    }

    public interface OnCloseListener {
        void finishClick();

        void dismissClick();
    }

    public interface SendMsgListener {
        void onClick(String msg);
    }
}
