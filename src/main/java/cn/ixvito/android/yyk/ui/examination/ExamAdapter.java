/*
 * Builds a RecyclerView list that mixes school rows (view type 1) and subject rows (view type 2),
 * with an optional header row at position 0 (view type 0). Rows come from a flat list of
 * ExamAdapterItem whose itemType selects the holder, and when a header view is present every
 * adapter position is one more than its data index. The school and subject holders shape each row
 * from index fields that the caller fills in: subjectIndex and subjectCount pick the row's rounded
 * corners, and aspectIndex and aspectCount pick the grey frame. Button taps are forwarded to an
 * optional ExamAdapterListener with the bound item.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.remote.entity.Group;
import cn.ixvito.android.yyk.remote.entity.School;

import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.StringUtils;

public class ExamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag used by the debug line in SubjectViewHolder.bind.
     */
    private final static String TAG = ExamAdapter.class.getName();

    /**
     * When non-null, it adds one extra row at position 0, and getItemCount, getItemViewType and
     * toDataPosition all shift by one.
     */
    private View headerView;
    private List<ExamAdapterItem> items = new ArrayList<>();
    /**
     * Passed to Glide.with so that icon loads are tied to this view's lifecycle.
     */
    private RecyclerView recyclerView;
    /**
     * May be null; each notify method checks it and otherwise drops the tap.
     */
    private ExamAdapterListener listener;

    /**
     * Bound into the header row; while it is null the header keeps whatever text its layout
     * already has.
     */
    private HeaderInfo headerInfo;

    public ExamAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    private void notifyFormalExam(SubjectItem item) {
        if (listener != null) {
            listener.onFormalExam(item);
        }
    }

    private void notifySchoolSign(SchoolItem item) {
        if (listener != null) {
            listener.onSchoolSign(item);
        }
    }

    private void notifyTestExam(SubjectItem item) {
        if (listener != null) {
            listener.onTestExam(item);
        }
    }

    /**
     * Appends to the existing rows rather than replacing them, then refreshes the whole list.
     */
    public void addItems(List<ExamAdapterItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, 5 items plus a header give 6 rows.
        return headerView == null ? items.size() : items.size() + 1;
    }

    /**
     * Position 0 with a header returns type 0; otherwise the item's own itemType is returned. For
     * example, with a header, position 3 reads items.get(2).
     */
    @Override
    public int getItemViewType(int position) {
        List<ExamAdapterItem> l;
        if (headerView == null) {
            l = items;
        } else {
            if (position == 0) {
                return 0;
            } else  {
                l = items;
                position --;
            }
        }
        ExamAdapterItem item = l.get(position);
        return item.itemType;
    }

    /**
     * Empties the data without notifying the RecyclerView; the views catch up only when a later
     * call such as addItems notifies.
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * Uses the holder's layout position instead of the bind argument; for example, layout position
     * 1 with a header maps to data index 0.
     */
    public int toDataPosition(RecyclerView.ViewHolder holder) {
        int position = holder.getLayoutPosition();
        return headerView != null ? position - 1 : position;
    }

    public void setListener(ExamAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the test, formal-exam and school-sign buttons, each receiving the row's item.
     */
    interface ExamAdapterListener {
        void onTestExam(SubjectItem item);
        void onFormalExam(SubjectItem item);
        void onSchoolSign(SchoolItem item);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The view type must match the holder's class before binding, so a holder of the wrong
        // kind is left unbound.
        if (getItemViewType(position) == 0 && holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder)holder).bind(headerInfo);
        } else if (getItemViewType(position) == 1 && holder instanceof SchoolViewHolder) {
            // The cast relies on itemType 1 only ever being set by SchoolItem and itemType 2 only
            // by SubjectItem, which their constructors guarantee.
            SchoolItem item = (SchoolItem) items.get(toDataPosition(holder));
            ((SchoolViewHolder)holder).bind(item);
        } else if (getItemViewType(position) == 2 && holder instanceof SubjectViewHolder) {
            SubjectItem item = (SubjectItem) items.get(toDataPosition(holder));
            ((SubjectViewHolder)holder).bind(item);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 gives a header holder only while headerView exists; any other type except 1,
        // including 0 without a header, inflates a subject row.
        if (headerView != null && viewType == 0) {
            return new HeaderViewHolder(headerView);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.exam_item_school, parent, false);
            return new SchoolViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.exam_item_subject, parent, false);
            return new SubjectViewHolder(view);
        }
    }

    /**
     * One subject row, itemType 2, holding a snapshot of the Group's fields taken at construction
     * plus the position data that the caller supplies.
     */
    public static class SubjectItem extends ExamAdapterItem {
        public String subjectName;
        public String examStartTime;
        public String examEndTime;
        public String simulateEndTime;
        public String simulateStartTime;
        public Boolean isFinishExam;
        public Long groupId;
        public Long schoolId;
        public String schoolName;
        public Boolean showPromise;
        public Boolean isSign;
        public Boolean testFlag;
        public Boolean formalFlag;
        public String mockExamStatus;
        public Integer aspectIndex;
        public String aspectName;
        public Integer aspectCount;
        public String needRelateRecord;
        public String config;
        public Boolean isAllowSubmit;
        public String formal_start_date_show;
        public String formal_end_date_show;
        public String simulate_start_date_show;
        public String simulate_end_date_show;
        /**
         * The false default is always overwritten by the constructor argument, which may be null.
         */
        public Boolean aspectComplete = false;
        public Boolean showTime;

        /**
         * group must be non-null. bind unboxes isFinishExam, testFlag, formalFlag, isAllowSubmit,
         * aspectComplete, showTime, aspectIndex and aspectCount, so all of these need non-null
         * values before a row is displayed.
         */
        public SubjectItem(Group group, String config, boolean isSign, int schoolIndex, int subjectIndex, int subjectCount,
                           String mockExamStatus, int aspectIndex, Integer aspectCount, String needRelateRecord, Boolean aspectComplete, Boolean showTime) {
            this.itemType = 2;
            this.subjectName = group.show_group_name;
            this.examStartTime = group.exam_start_time;
            this.examEndTime = group.exam_end_time;
            this.simulateEndTime = group.simulate_end_time;
            this.simulateStartTime = group.simulate_start_time;
            this.isFinishExam = group.is_finish_exam;
            this.groupId = group.ly_group_id;
            this.schoolId = group.school_id;
            this.schoolName = group.school_name;
            this.showPromise = group.is_show_promise;
            this.testFlag = group.test_flag;
            this.formalFlag = group.formal_flag;
            this.aspectName = group.aspect_name;
            this.isAllowSubmit = group.is_allow_submit;
            this.formal_start_date_show = group.formal_start_date_show;
            this.formal_end_date_show = group.formal_end_date_show;
            this.simulate_start_date_show = group.simulate_start_date_show;
            this.simulate_end_date_show = group.simulate_end_date_show;
            this.config = config;

            // These inherited indices drive the row background in bind: the last subject, where
            // subjectIndex + 1 equals subjectCount, gets rounded bottom corners.
            this.schoolIndex = schoolIndex;
            this.subjectIndex = subjectIndex;
            this.subjectCount = subjectCount;
            this.isSign = isSign;

            this.mockExamStatus = mockExamStatus;
            this.aspectIndex = aspectIndex;
            this.aspectCount = aspectCount;
            this.needRelateRecord = needRelateRecord;
            this.aspectComplete = aspectComplete;
            this.showTime = showTime;
        }

        @Override
        public String toString() {
            // Diagnostic text built from the subject, time, flag and aspect fields.
            return "SubjectItem{" +
                    "subjectName='" + subjectName + '\'' +
                    ", examStartTime='" + examStartTime + '\'' +
                    ", examEndTime='" + examEndTime + '\'' +
                    ", simulateEndTime='" + simulateEndTime + '\'' +
                    ", simulateStartTime='" + simulateStartTime + '\'' +
                    ", isFinishExam=" + isFinishExam +
                    ", groupId=" + groupId +
                    ", schoolId=" + schoolId +
                    ", schoolName='" + schoolName + '\'' +
                    ", showPromise=" + showPromise +
                    ", isSign=" + isSign +
                    ", testFlag=" + testFlag +
                    ", formalFlag=" + formalFlag +
                    ", mockExamStatus='" + mockExamStatus + '\'' +
                    ", aspectIndex=" + aspectIndex +
                    ", aspectName='" + aspectName + '\'' +
                    ", aspectCount=" + aspectCount +
                    ", needRelateRecord='" + needRelateRecord + '\'' +
                    ", config='" + config + '\'' +
                    '}';
        }
    }

    /**
     * One school header row, itemType 1; subjectCount stays at its default of 0 because the
     * constructor never sets it.
     */
    public static class SchoolItem extends ExamAdapterItem {
        public String schoolName;
        public Boolean isSign;
        public Long schoolId;
        String icon;
        public Boolean showTime;

        public String formal_start_date_show;
        public String formal_end_date_show;
        public String simulate_start_date_show;
        public String simulate_end_date_show;

        /**
         * Note the argument order, subjectIndex before schoolIndex.
         */
        public SchoolItem(School school, int subjectIndex, int schoolIndex,
                          boolean showTime, String formal_start_date_show,
                          String formal_end_date_show,
                          String simulate_start_date_show,
                          String simulate_end_date_show) {
            this.itemType = 1;
            this.schoolName = school.schoolName;
            // bind unboxes isSign, so the School must supply a non-null value.
            this.isSign = school.isSign;
            this.schoolId = school.schoolId;
            this.icon = school.smallSchoolIcon;
            this.schoolIndex = schoolIndex;
            this.subjectIndex = subjectIndex;

            this.showTime = showTime;
            this.formal_start_date_show = formal_start_date_show;
            this.formal_end_date_show = formal_end_date_show;
            this.simulate_start_date_show = simulate_start_date_show;
            this.simulate_end_date_show = simulate_end_date_show;
        }

        @Override
        public String toString() {
            return "SchoolItem{" +
                    "itemType=" + itemType +
                    ", schoolIndex=" + schoolIndex +
                    ", subjectIndex=" + subjectIndex +
                    ", subjectCount=" + subjectCount +
                    ", schoolName='" + schoolName + '\'' +
                    ", icon='" + icon + '\'' +
                    ", isSign=" + isSign +
                    ", schoolId=" + schoolId +
                    ", showTime=" + showTime +
                    ", formal_start_date_show='" + formal_start_date_show + '\'' +
                    ", formal_end_date_show='" + formal_end_date_show + '\'' +
                    ", simulate_start_date_show='" + simulate_start_date_show + '\'' +
                    ", simulate_end_date_show='" + simulate_end_date_show + '\'' +
                    '}';
        }
    }

    /**
     * Shared base for rows; itemType selects the view type and holder, and the class is
     * Serializable so that item instances can be serialized.
     */
    public static class ExamAdapterItem implements Serializable {
        int itemType;
        int schoolIndex;
        int subjectIndex;
        int subjectCount;
    }

    /**
     * Text for the header's three blocks, each made of a title and two detail lines.
     */
    static class HeaderInfo {
        String title1;
        String detail1a;
        String detail1b;
        String title2;
        String detail2a;
        String detail2b;
        String title3;
        String detail3a;
        String detail3b;
    }

    /**
     * Holder for a subject row; it keeps references to the time, title, button and aspect views of
     * the inflated subject layout.
     */
    class SubjectViewHolder extends RecyclerView.ViewHolder {
        Button testButton;
        Button examButton;
        TextView groupNameView;
        TextView startTimeView;
        TextView endTimeView;
        TextView testStartTimeView;
        TextView testEndTimeView;
        TextView startTimeTitleView;
        TextView endTimeTitleView;
        TextView testStartTimeTitleView;
        TextView testEndTimeTitleView;
        TextView completeView;
        TextView aspectNameView;
        View partitionView, frameView;
        View rootView;
        TextView aspectCompleteView;

        public SubjectViewHolder(@NonNull View itemView) {
            super(itemView);

            // If handed the header view, it returns with every view field null, so bind must not
            // be called on such a holder.
            if (itemView == headerView) return;
            rootView = itemView;
            testButton = itemView.findViewById(R.id.buttonTextExam);
            examButton = itemView.findViewById(R.id.buttonExam);
            groupNameView = itemView.findViewById(R.id.textGroupName);
            startTimeView = itemView.findViewById(R.id.examStartTime);
            endTimeView = itemView.findViewById(R.id.examEndTime);
            testStartTimeView = itemView.findViewById(R.id.testExamStartTime);
            testEndTimeView = itemView.findViewById(R.id.testExamEndTime);
            endTimeTitleView = itemView.findViewById(R.id.examEndTimeTitle);
            startTimeTitleView = itemView.findViewById(R.id.examStartTimeTitle);
            testEndTimeTitleView = itemView.findViewById(R.id.testExamEndTimeTitle);
            testStartTimeTitleView = itemView.findViewById(R.id.testExamStartTimeTitle);
            completeView = itemView.findViewById(R.id.examComplete);
            frameView = itemView.findViewById(R.id.subjectFrame);
            partitionView = itemView.findViewById(R.id.partition);
            aspectNameView = itemView.findViewById(R.id.textAspectName);
            aspectCompleteView = itemView.findViewById(R.id.labelAspectComplete);
        }

        void bind(SubjectItem item) {
            if (item == null) return;
            Logger.debugWithTag(TAG, "subjectCount:"  + item.subjectCount + " subjectIndex:" +  item.subjectIndex);

            // For example, with subjectCount 3 the row at subjectIndex 2 gets the bottom-rounded
            // white background and rows 0 and 1 get the plain one.
            rootView.setBackgroundResource(item.subjectCount == item.subjectIndex + 1 ? R.drawable.bkg_white_bottom_radius_10 : R.drawable.bkg_white);
            if (item.aspectComplete) {
                aspectCompleteView.setVisibility(View.VISIBLE);
            } else {
                aspectCompleteView.setVisibility(View.GONE);
            }

            // Aspect framing: a lone aspect (index 0, count 1) is fully rounded with its name;
            // with several, the first is top-rounded with its name, the last is bottom-rounded,
            // and the middle ones are plain. For count 3, index 0 is top, 1 is plain and 2 is
            // bottom.
            if (item.aspectIndex == 0 && item.aspectCount == 1) {
                frameView.setBackgroundResource(R.drawable.bkg_light_grey_radius_10);
                partitionView.setVisibility(View.VISIBLE);
                aspectNameView.setVisibility(View.VISIBLE);
                aspectNameView.setText(CommonUtils.toHtml(item.aspectName));
            } else if (item.aspectCount == item.aspectIndex + 1) {
                frameView.setBackgroundResource(R.drawable.bkg_light_grey_bottom_radius_10);
                partitionView.setVisibility(View.VISIBLE);
                aspectNameView.setVisibility(View.GONE);
                // On non-first aspect rows the complete label is hidden even when aspectComplete
                // is set, so it shows only beside the aspect name.
                aspectCompleteView.setVisibility(View.GONE);
            } else if (item.aspectIndex == 0) {
                frameView.setBackgroundResource(R.drawable.bkg_light_grey_top_radius_10);
                partitionView.setVisibility(View.GONE);
                aspectNameView.setVisibility(View.VISIBLE);
                aspectNameView.setText(CommonUtils.toHtml(item.aspectName));
            } else {
                frameView.setBackgroundResource(R.drawable.bkg_light_grey);
                partitionView.setVisibility(View.GONE);
                aspectNameView.setVisibility(View.GONE);
                aspectCompleteView.setVisibility(View.GONE);
            }

            groupNameView.setText(item.subjectName);

            startTimeView.setText(item.formal_start_date_show);
            endTimeView.setText(item.formal_end_date_show);
            testStartTimeView.setText(item.simulate_start_date_show);
            testEndTimeView.setText(item.simulate_end_date_show);

            // All four time values and their four titles are shown or hidden together; the texts
            // above are set in either case.
            if (item.showTime) {
                startTimeView.setVisibility(View.VISIBLE);
                endTimeView.setVisibility(View.VISIBLE);
                testStartTimeView.setVisibility(View.VISIBLE);
                testEndTimeView.setVisibility(View.VISIBLE);
                endTimeTitleView.setVisibility(View.VISIBLE);

                startTimeTitleView.setVisibility(View.VISIBLE);
                testEndTimeTitleView.setVisibility(View.VISIBLE);
                testStartTimeTitleView.setVisibility(View.VISIBLE);
                
            } else {
                startTimeView.setVisibility(View.GONE);
                endTimeView.setVisibility(View.GONE);
                testStartTimeView.setVisibility(View.GONE);
                testEndTimeView.setVisibility(View.GONE);
                endTimeTitleView.setVisibility(View.GONE);

                startTimeTitleView.setVisibility(View.GONE);
                testEndTimeTitleView.setVisibility(View.GONE);
                testStartTimeTitleView.setVisibility(View.GONE);
            }

            // A finished exam hides both buttons and shows the complete label. Otherwise the test
            // button follows testFlag, and the exam button appears when formalFlag or
            // isAllowSubmit is true.
            if (item.isFinishExam) {
                testButton.setVisibility(View.GONE);
                examButton.setVisibility(View.GONE);
                completeView.setVisibility(View.VISIBLE);
            } else {
                completeView.setVisibility(View.GONE);
                if (item.testFlag) {
                    testButton.setVisibility(View.VISIBLE);
                    // Listeners are set again on every bind, so a recycled holder reports its
                    // current item rather than a previous one.
                    testButton.setOnClickListener(v -> notifyTestExam(item));
                } else {
                    testButton.setVisibility(View.GONE);
                }

                if (item.formalFlag || item.isAllowSubmit) {
                    examButton.setVisibility(View.VISIBLE);
                    examButton.setOnClickListener(v -> notifyFormalExam(item));
                } else {
                    examButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Holder for a school row; it keeps references to the name, sign button, icon and time views
     * of the inflated school layout.
     */
    class SchoolViewHolder extends RecyclerView.ViewHolder {
        Button signButton;
        ConstraintLayout timeFrame;
        TextView schoolNameView, timeView, testTimeView;
        ImageView iconView;

        public SchoolViewHolder(@NonNull View itemView) {
            super(itemView);
            if (itemView == headerView) return;
            signButton = itemView.findViewById(R.id.buttonSign);
            schoolNameView = itemView.findViewById(R.id.textGroupName);
            iconView = itemView.findViewById(R.id.icon);
            testTimeView = itemView.findViewById(R.id.testExamTimeTitle);
            testTimeView = itemView.findViewById(R.id.testExamTime);
            timeView = itemView.findViewById(R.id.examTimeTitle);
            timeView = itemView.findViewById(R.id.examTime);
            timeFrame = itemView.findViewById(R.id.timeFrame);
        }

        void bind(SchoolItem item) {
            if (item == null) return;

            schoolNameView.setText(item.schoolName);
            // The sign button appears only while the school is not signed and reports the item to
            // notifySchoolSign.
            if (!item.isSign) {
                signButton.setVisibility(View.VISIBLE);
                signButton.setOnClickListener(v -> notifySchoolSign(item));
            } else {
                signButton.setVisibility(View.GONE);
            }
            // An empty or null icon URL hides the icon; otherwise Glide loads it into iconView.
            if (StringUtils.isEmpty(item.icon)) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setVisibility(View.VISIBLE);
                Glide.with(recyclerView)
                        .load(item.icon)
                        .centerCrop()
                        .into(iconView);
            }

            // Each time line is the start and end joined by a hyphen, for example "A-B", where A
            // and B are the start and end values.
            if (item.showTime) {
                timeFrame.setVisibility(View.VISIBLE);
                testTimeView.setText(item.simulate_start_date_show + "-" + item.simulate_end_date_show);
                timeView.setText(item.formal_start_date_show + "-" + item.formal_end_date_show);
            } else {
                timeFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Header holder whose three blocks reuse the same child ids, so each lookup is scoped to its
     * own item container.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        ViewGroup item1, item2, item3;
        TextView keyView1, intr1View1, intr2View1;
        TextView keyView2, intr1View2, intr2View2;
        TextView keyView3, intr1View3, intr2View3;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            item1 = itemView.findViewById(R.id.item1);
            keyView1 = item1.findViewById(R.id.key);
            intr1View1 = item1.findViewById(R.id.intr1);
            intr2View1 = item1.findViewById(R.id.intr2);
            item2 = itemView.findViewById(R.id.item2);
            keyView2 = item2.findViewById(R.id.key);
            intr1View2 = item2.findViewById(R.id.intr1);
            intr2View2 = item2.findViewById(R.id.intr2);
            item3 = itemView.findViewById(R.id.item3);
            keyView3 = item3.findViewById(R.id.key);
            intr1View3 = item3.findViewById(R.id.intr1);
            intr2View3 = item3.findViewById(R.id.intr2);
        }

        void bind(HeaderInfo headerInfo) {
            // A null headerInfo leaves the texts that were previously shown.
            if (headerInfo == null) return;

            this.keyView1.setText(headerInfo.title1);
            this.intr1View1.setText(headerInfo.detail1a);
            this.intr2View1.setText(headerInfo.detail1b);
            this.keyView2.setText(headerInfo.title2);
            this.intr1View2.setText(headerInfo.detail2a);
            this.intr2View2.setText(headerInfo.detail2b);
            this.keyView3.setText(headerInfo.title3);
            this.intr1View3.setText(headerInfo.detail3a);
            this.intr2View3.setText(headerInfo.detail3b);
        }
    }
}
