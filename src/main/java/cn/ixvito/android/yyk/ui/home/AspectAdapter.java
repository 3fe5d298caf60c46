/*
 * Lists the exam items of one ExamInfo, showing each item's subjectName as the title and its
 * itemDesc as the subtitle. AspectDetailActivity refills it by calling clearAspects and then
 * addAspects, which appends and notifies once.
 */
package cn.ixvito.android.yyk.ui.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.remote.entity.ExamInfo;

import java.util.ArrayList;
import java.util.List;

public class AspectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows in display order; the adapter position indexes directly into this list.
     */
    private List<ExamInfo.ExamItem> aspects = new ArrayList<>();

    class AspectViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;

        public AspectViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.textGroupName);
            subtitleView = itemView.findViewById(R.id.textGroupSubName);
        }

        void bind(int pos, ExamInfo.ExamItem item) {
            if (item == null) {
                return;
            }
            titleView.setText(item.subjectName);
            subtitleView.setText(item.itemDesc);
        }
    }

    @Override
    public int getItemCount() {
        return aspects.size();
    }

    public void addAspects(List<ExamInfo.ExamItem> aspects) {
        this.aspects.addAll(aspects);
        notifyDataSetChanged();
    }

    public void clearAspects() {
        // Sends no notification; the addAspects call that follows triggers the redraw.
        this.aspects.clear();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast cannot fail, because there is a single view type (0) and onCreateViewHolder
        // always returns an AspectViewHolder.
        ExamInfo.ExamItem item = aspects.get(position);
        ((AspectViewHolder) holder).bind(position, item);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View groupItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.aspect_item, parent, false);
        return new AspectViewHolder(groupItem);
    }
}
