/*
 * Shows message records with a time, a title chosen by service type, optional feedback text and
 * reply text whose links open an in-app page. Feedback is parsed on demand from the record's JSON
 * service content by a Gson created on first use. The parsed object is stored back on the record,
 * so later binds reuse it. After the reply text is set, interceptHyperLink rewraps its URL spans
 * so that tapping a link starts WebViewActivity. Clicks and long clicks reach one listener from
 * both the whole row and the reply text.
 */
package com.solretro.collectmoneyapplication.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.WebViewActivity;
import com.solretro.collectmoneyapplication.bean.MessageInfoDataBean;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.collectmoneyapplication.view.CustomClickUrlSpan;
import com.solretro.httplibrary.bean.FeedbackMessageBean;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class MessageInfoDataAdapter extends RecyclerView.Adapter<MessageInfoDataAdapter.ViewHolder> {
    private List<MessageInfoDataBean> mList;
    private Context mContext;
    private OnItemClickListener listener;
    /**
     * Null until the first bind that needs parsing; one instance is then reused for every later
     * parse.
     */
    private Gson mGson;

    public MessageInfoDataAdapter(Context context, List<MessageInfoDataBean> list, OnItemClickListener listener) {
        this.mList = list;
        this.listener = listener;
        this.mContext = context;
    }

    @NonNull
    @Override
    public MessageInfoDataAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_message_log, viewGroup, false);
        return new MessageInfoDataAdapter.ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageInfoDataAdapter.ViewHolder holder, int position) {
        MessageInfoDataBean messageInfoDataBean = mList.get(position);
        String time = TimeUtil.getDateMinute(messageInfoDataBean.getCreateTime());
        holder.tv_message_time.setText(time);
        int serviceType = messageInfoDataBean.getServiceType();
        //标题
        String title = mContext.getString(serviceType == 0 ? R.string.system_message : R.string.feedback_message);
        holder.tv_item_message_title.setText(title);
        //反馈内容
        String replyFeedbackPrefix = serviceType == 0 ? "" : mContext.getString(R.string.feedback_message_prefix);
        String feedbackData = "";
        FeedbackMessageBean feedbackMessageBean = messageInfoDataBean.getFeedbackMessageBean();
        // Parsing happens only when the record has no cached bean. On a JsonSyntaxException the
        // trace is printed, the feedback stays empty and the cache stays null, so the next bind
        // tries again.
        if (feedbackMessageBean == null) {
            try {
                if (mGson == null) {
                    mGson = new Gson();
                }

                feedbackMessageBean = mGson.fromJson(messageInfoDataBean.getServiceContent(), FeedbackMessageBean.class);
                // Caching on the record means scrolling back to this row skips the JSON parse.
                messageInfoDataBean.setFeedbackMessageBean(feedbackMessageBean);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        if (feedbackMessageBean != null) {
            feedbackData = feedbackMessageBean.getFeedContent();
        }
        // The prefix is added even when the content is empty. A feedback message with no content
        // therefore still shows its prefix. A null content joined to the empty system prefix
        // becomes the text "null", which the check below catches.
        feedbackData = replyFeedbackPrefix + feedbackData;
        holder.tv_message_feedback.setText(feedbackData);
        // The view is hidden when the text is empty or exactly "null" in any case; otherwise it is
        // shown again, because a recycled row may have hidden it.
        if (TextUtils.isEmpty(feedbackData) || "null".equalsIgnoreCase(feedbackData)) {
            holder.tv_message_feedback.setVisibility(View.GONE);
        } else {
            holder.tv_message_feedback.setVisibility(View.VISIBLE);
        }

        //回复内容
        String replyDataPrefix = "";
        if (serviceType != 0) {
            replyDataPrefix = mContext.getString(R.string.reply_data_prefix);
        }
        String replayData = replyDataPrefix + messageInfoDataBean.getMsgContent();
        holder.tv_message_reply_data.setText(replayData);
        //处理拦截连接
        interceptHyperLink(holder.tv_message_reply_data);
        // These listeners capture the bind-time position, while the holder's row listeners read
        // the layout position at click time.
        holder.tv_message_reply_data.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onItemLongClick(position);
                }
                return true;
            }
        });
        holder.tv_message_reply_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onItemClick(position);
                }

            }
        });


    }

    private void interceptHyperLink(TextView tx) {
        // LinkMovementMethod is what lets clickable spans react to taps. It is set even when the
        // text holds no spans.
        tx.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = tx.getText();
        // Spans are rewritten only when getText returns a Spannable; plain text keeps just the
        // movement method.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) tx.getText();
            // The URL spans are collected before the copy is cleared, because clearing removes
            // them along with any other styling.
            URLSpan[] urlSpans = sp.getSpans(0, end, URLSpan.class);

            // The copy starts with all spans removed, so the default URL handling is gone and only
            // the custom spans below remain, at the same start and end offsets.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();// should clear old spans
            for (URLSpan urlSpan : urlSpans) {
                // A tap starts WebViewActivity through mContext with the link under "url" and the
                // user-help string under "title".
                CustomClickUrlSpan clickUrlSpan = new CustomClickUrlSpan(urlSpan.getURL(), (v, url) -> {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", mContext.getString(R.string.user_help));
                    mContext.startActivity(intent);
                });
                style.setSpan(clickUrlSpan, sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tx.setText(style);
        }

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_item_message_logo;
        TextView tv_message_time;
        TextView tv_item_message_title;
        TextView tv_message_feedback;
        TextView tv_message_reply_data;


        ViewHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            img_item_message_logo = itemView.findViewById(R.id.img_item_message_logo);
            tv_message_time = itemView.findViewById(R.id.tv_message_time);
            tv_item_message_title = itemView.findViewById(R.id.tv_item_message_title);
            tv_message_feedback = itemView.findViewById(R.id.tv_message_feedback);
            tv_message_reply_data = itemView.findViewById(R.id.tv_message_reply_data);
            //点击
            itemView.setOnClickListener((v) -> {
                if (listener != null) {
                    listener.onItemClick(getLayoutPosition());
                }
            });
            //长按
            itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onItemLongClick(getLayoutPosition());
                }
                return true;
            });


        }
    }

    /**
     * Positions come either from the bind-time capture on the reply text or from the layout
     * position on the row.
     */
    public interface OnItemClickListener {

        void onItemClick(int position);
        void onItemLongClick(int position);

    }
}
