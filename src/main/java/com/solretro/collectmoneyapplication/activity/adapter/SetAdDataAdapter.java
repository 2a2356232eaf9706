/*
 * Shows an editable list of ad text strings, one EditText row for each entry, and writes edits
 * straight into mList. getList returns that same list, so the caller reads what was typed. Each
 * bind swaps the EditText's TextWatcher, which is kept in the view tag, for a new one. The new
 * watcher stores the trimmed text, cut to 30 characters, at the holder's position. When the device
 * cid is neither 0 nor 1, an input filter also strips text that matches the RegularUtils.getLetter
 * pattern and limits length while typing. addAd appends an empty entry, and deletion is handed to
 * the listener.
 */
package com.solretro.collectmoneyapplication.activity.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.RegularUtils;
import com.solretro.collectmoneyapplication.utils.SP;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetAdDataAdapter extends RecyclerView.Adapter<SetAdDataAdapter.ViewHolder> {

    /**
     * The cid is read from SP once, when the adapter is created.
     */
    private int mCid = SP.getInstance().getDeviceCid();

    /**
     * This stays null when the cid is 0 or 1, which turns the input filter off.
     */
    private String mRegular;
    private List<String> mList;
    private OnItemClickListener listener;
    private Context mContext;

    public SetAdDataAdapter(Context context, List<String> list, OnItemClickListener listener) {
        this.mList = list;
        this.listener = listener;
        this.mContext = context;
        if (mCid != 1 && mCid != 0) {
            mRegular = RegularUtils.getLetter();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_set_ad_data, parent, false);
        return new ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        String adData = mList.get(position);
        holder.et_ad_data.setText(adData);
        // The delete icon is hidden while the list has one entry or none, so the last entry cannot
        // be removed from here.
        if (mList.size() <= 1) {
            holder.img_ad_data_delete.setVisibility(View.GONE);
        } else {
            holder.img_ad_data_delete.setVisibility(View.VISIBLE);
        }
        holder.img_ad_data_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener receives the position captured at this bind, not one read at
                    // click time.
                    listener.onItemDelete(position);
                }
            }
        });

        holder.et_ad_data.clearFocus();
        // The tag holds the watcher from the previous bind of this holder. Removing it keeps a
        // single watcher on each EditText.
        if (holder.et_ad_data.getTag() instanceof TextWatcher) {
            holder.et_ad_data.removeTextChangedListener((TextWatcher) holder.et_ad_data.getTag());
        }
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text is trimmed and then cut to its first 30 characters; for example, 35 typed
                // characters are stored as 30. Only the stored copy is cut, and the EditText keeps
                // showing what was typed.
                String addressText = s.toString().trim();
                if (!TextUtils.isEmpty(addressText)) {
                    if (addressText.length() > 30) {
                        addressText = addressText.substring(0, 30);
                    }
                }
                // The position is read when the text changes, so the edit lands on the row the
                // holder currently shows.
                mList.set(holder.getLayoutPosition(), addressText);
                L.i("输入文字:" + addressText + " || " + holder.getLayoutPosition());

            }
        };
        // When mRegular is empty, no filter is set here.
        if (!TextUtils.isEmpty(mRegular)) {
            holder.et_ad_data.setFilters(new InputFilter[]{
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            L.i("setFilters:" + start + " || " + end + "||" + dest + "||" + dstart + "||" + dend);
                            // The pattern is compiled again on every filter call.
                            Pattern emoji = Pattern.compile(mRegular);
                            Matcher emojiMatcher = emoji.matcher(source.toString().trim());
                            String finalSource=emojiMatcher.replaceAll("").trim();
                            // dest.length() counts the whole current text, including any part
                            // being replaced. For example, with 25 characters present and 10
                            // pasted, 30 - 25 = 5 characters are kept. At 30 or more, nothing is
                            // inserted, and with empty dest the whole stripped source is accepted.
                            if(!TextUtils.isEmpty(dest)){
                                if(dest.length()<30){
                                    return finalSource.substring(0, Math.min(30 - dest.length(), finalSource.length()));
                                }else{
                                    return "";
                                }
                            }
                            return finalSource;
                        }
                    }
            });
        }
        // The new watcher is added and then tagged, so the next bind can find it and remove it.
        holder.et_ad_data.addTextChangedListener(textWatcher);
        holder.et_ad_data.setTag(textWatcher);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Appends an empty entry and rebinds every row, which also refreshes the delete-icon
     * visibility and the positions captured by the delete click handlers.
     */
    public void addAd() {
        L.i("添加广告数据");
        mList.add("");
        notifyDataSetChanged();
    }

    /**
     * Returns the live list that the watchers edit, not a copy.
     */
    public List<String> getList() {
        return mList;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_ad_data_delete;
        EditText et_ad_data;

        ViewHolder(View view, final OnItemClickListener listener) {
            super(view);
            et_ad_data = view.findViewById(R.id.et_ad_data);
            img_ad_data_delete = view.findViewById(R.id.img_ad_data_delete);
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(getLayoutPosition());
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onItemDelete(int position);
    }
}
