/*
 * Displays log entries in a RecyclerView as one text row each and reports row taps to an
 * ItemClickListener. The adapter keeps its own list, which setRecords replaces wholesale. Every
 * row uses a single layout, so each holder is an ItemViewHolder.
 */
package cn.ixvito.android.yyk.ui.collector;

import app.collector.data.LogItem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.ixvito.android.yyk.R;

import java.util.ArrayList;
import java.util.List;

public class CollectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Owned by the adapter; setRecords copies into it, so later changes to the caller's list do
     * not show until setRecords is called again.
     */
    private List<LogItem> records = new ArrayList<>();

    private ItemClickListener listener;

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setRecords(List<LogItem> records) {
        this.records.clear();
        // A null argument throws NullPointerException here, after the old rows were already
        // cleared.
        this.records.addAll(records);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Only one view type exists, which is what lets onBindViewHolder cast every holder to
     * ItemViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder item = (ItemViewHolder) holder;
        item.bind(position, records.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.collect_item, parent, false);
        return new ItemViewHolder(view);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView textView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            textView = itemView.findViewById(R.id.text);
        }

        void bind(int position, final LogItem item) {
            // Each row reads time | type | name | upload followed by a newline.
            StringBuffer strBuff = new StringBuffer();
            strBuff.append(item.time).append(" | ").
                    append(item.type).append(" | ").
                    append(item.name).append(" | ").
                    append(item.upload).append("\n");
            textView.setText(strBuff.toString());
            textView.setClickable(true);
            // A new listener is set on each bind, so a recycled holder reports the item it now
            // shows rather than the one it was first bound to. The adapter's listener field is
            // read at click time, so a listener set after binding still takes effect.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRecordClick(item);
                    }
                }
            });
        }
    }

    interface ItemClickListener {
        void onRecordClick(LogItem item);
    }
}
