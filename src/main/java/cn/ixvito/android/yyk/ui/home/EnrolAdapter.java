/*
 * Backs the home list with one flat list of rows in which school headers are followed by their
 * subjects. Each row is an EnrolAdapterItem whose itemType picks the holder. Type 1 gives a
 * SchoolViewHolder with a name and an optional icon. Type 2 gives a SubjectViewHolder whose
 * background marks the last subject of its group and whose clicks go to the registered
 * SubjectClickListener. The RecyclerView passed to the constructor is kept for image loading.
 * Callers replace the content by calling clearItems and then addItems.
 */
package cn.ixvito.android.yyk.ui.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.remote.entity.Enrol;
import cn.ixvito.android.yyk.remote.entity.SdtEnrol;

import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import xin.lance.android.utils.StringUtils;

public class EnrolAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The class is Serializable so a SubjectItem can travel in an Intent extra. itemType is 1 for
     * school rows and 2 for subject rows. subjectIndex and subjectCount let a subject row tell
     * whether it is the last one in its group.
     */
    public static class EnrolAdapterItem implements Serializable {
        int schoolIndex;
        int subjectIndex;
        int subjectCount;
        int itemType;
    }

    public static class SubjectItem extends EnrolAdapterItem {
        public Long school_id;
        public Long enrol_id;
        public Long agent_id;
        public Long category_id;
        public String agent_name;
        public Long aspect_id;
        public String aspect_name;
        public String school_name;
        public String enrol_time;
        public String category_name;
        public Integer std_batch;

        /**
         * Copies the Enrol fields into public fields, so the item can be handed to another screen
         * without the Enrol object itself.
         */
        public SubjectItem(Enrol subject, int schoolIndex, int subjectIndex, int subjectCount) {
            itemType = 2;
            this.school_id = subject.schoolId;
            this.enrol_id = subject.enrolId;
            this.agent_id = subject.agentId;
            this.category_id = subject.categoryId;
            this.agent_name = subject.agentName;
            this.aspect_id = subject.aspectId;
            this.school_name = this.aspect_name = subject.aspectName;
            this.enrol_time = subject.enrolTime;
            this.category_name = subject.categoryName;
            this.school_name = subject.schoolName;
            this.std_batch = subject.stdBatch;
            this.schoolIndex = schoolIndex;
            this.subjectIndex = subjectIndex;
            this.subjectCount = subjectCount;
        }
    }

    public static class SchoolItem extends EnrolAdapterItem {
        public String schoolName;
        public String icon;

        /**
         * In this constructor's parameter order, subjectIndex comes before schoolIndex.
         */
        public SchoolItem(SdtEnrol school, int subjectIndex, int schoolIndex, int subjectCount) {
            itemType = 1;
            this.schoolName = school.schoolName;
            this.icon = school.smallSchoolIcon;
            this.schoolIndex = schoolIndex;
            this.subjectIndex = subjectIndex;
            this.subjectCount = subjectCount;
        }
    }

    class SchoolViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;

        public SchoolViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.textGroupName);
            iconView = itemView.findViewById(R.id.icon);
        }

        void bind(SchoolItem item) {
            if (item == null) {
                return;
            }
            nameView.setText(item.schoolName);
            // An empty icon URL hides the image view. Otherwise the view is made visible again,
            // which matters because a recycled holder may have hidden it for an earlier row.
            if (StringUtils.isEmpty(item.icon)) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setVisibility(View.VISIBLE);
                // Glide is tied to the adapter's RecyclerView rather than to the row view.
                Glide.with(recyclerView)
                        .load(item.icon)
                        .centerCrop()
                        .into(iconView);
            }
        }
    }

    class SubjectViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        View itemView;

        public SubjectViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.textGroupName);
        }

        void bind(SubjectItem subjectItem) {
            if (subjectItem == null) {
                return;
            }
            nameView.setText(subjectItem.aspect_name);
            // Only the last row of a group gets the bottom background. With subjectCount 3, only
            // subjectIndex 2 satisfies 3 == 2 + 1.
            if (subjectItem.subjectCount == subjectItem.subjectIndex + 1) {
                itemView.setBackgroundResource(R.drawable.selector_bkg_enrol_item_bottom);
            } else {
                itemView.setBackgroundResource(R.drawable.selector_bkg_enrol_item);
            }
            // The listener is set again on every bind because holders are recycled and must report
            // the item they show now. The listener field is read at click time, so a listener set
            // later still takes effect.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (subjectClickListener != null) {
                        subjectClickListener.onSubjectClick(subjectItem);
                    }
                }
            });

        }
    }

    private List<EnrolAdapterItem> items = new ArrayList<>();
    private SubjectClickListener subjectClickListener;
    public RecyclerView recyclerView;

    public EnrolAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }


    /**
     * Appends the rows and notifies once. Pair it with clearItems to replace the content.
     */
    public void addItems(List<EnrolAdapterItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Sends no notification, so the RecyclerView only refreshes on the next addItems call.
     */
    public void clearItems() {
        this.items.clear();
    }

    public void setSubjectClickListener(SubjectClickListener subjectClickListener) {
        this.subjectClickListener = subjectClickListener;
    }

    public interface SubjectClickListener {
        void onSubjectClick(SubjectItem subjectItem);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both the stored type and the holder class are checked before casting, so a mismatched
        // pair is left unbound instead of throwing.
        if (getItemViewType(position) == 1 && holder instanceof SchoolViewHolder) {
            SchoolItem item = (SchoolItem) items.get(position);
            ((SchoolViewHolder) holder).bind(item);
        } else if (getItemViewType(position) == 2 && holder instanceof SubjectViewHolder) {
            SubjectItem item = (SubjectItem) items.get(position);
            ((SubjectViewHolder) holder).bind(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 1 gets a subject row.
        if (viewType == 1) {
            View groupItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.enrol_item_school, parent, false);
            return new SchoolViewHolder(groupItem);
        } else {
            View groupItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.enrol_item_subject, parent, false);
            return new SubjectViewHolder(groupItem);
        }
    }
}
