/*
 * Backs a RecyclerView list of video records, one row per record, showing its time, duration, size
 * and a play button, with a single selection. Rows whose video file exists in the "data" store can
 * be played and, while selectable is true, tapped to select. select keeps the one selectedRecord
 * in step with each record's selected flag and reports the choice through RecordActionListener.
 * addRecords preselects the first playable record, and getSelectedRecord returns the current
 * choice.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Md5Util;
import xin.lance.android.utils.StringUtils;

public class VideoRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks to the hosting screen: onItemSelected gets the bound position with the record, and
     * onPlay gets the record whose play button was tapped.
     */
    interface RecordActionListener {
        void onItemSelected(int position, VideoRecord record);
        void onPlay(VideoRecord record);
    }

    class RecordViewHolder extends RecyclerView.ViewHolder {
        View rowView;
        TextView timeText;
        TextView sizeText;
        TextView timeLimitText;
        ImageButton playButton;
        TextView notFoundLabel;
        public RecordViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            timeText = itemView.findViewById(R.id.recordTime);
            sizeText = itemView.findViewById(R.id.recordSize);
            timeLimitText = itemView.findViewById(R.id.recortTimeLimit);
            playButton = itemView.findViewById(R.id.buttonPlay);
            notFoundLabel = itemView.findViewById(R.id.video_not_found);
        }

        /**
         * Resets every view of the row, including listeners, because holders are reused across
         * positions. The position is captured at bind time and passed to select. A null record
         * leaves the row as it was last bound.
         */
        void bind(final int position, final VideoRecord record) {
            if (record == null) return;

            String time = record.getRecordTime();
            if (time == null) {
                time = "0";
            }
            timeText.setText(time);

            Integer seconds = record.getVideoFileTimes();
            if (seconds == null) {
                seconds = 0;
            }
            timeLimitText.setText(CommonUtils.formatSeconds(seconds));

            // Uses the same unit steps as the upload screen: bytes are divided by 1024, dropping
            // the remainder. For example, 3,221,225,472 bytes is 3,145,728 KB, then 3072 MB, which
            // is not below 1024, so "3GB" is shown.
            Long size = 0L;
            if (record.getVideoFileSize() != null) {
                size = record.getVideoFileSize() / 1024;
            }

            if (size < 1024) {
                sizeText.setText(String.valueOf(size) + "KB");
            } else {
                size = size / 1024;
                if (size < 1024) {
                    sizeText.setText(String.valueOf(size) + "MB");
                } else {
                    size = size / 1024;
                    sizeText.setText(String.valueOf(size) + "GB");
                }
            }

            // The background follows the record's own selected flag, which select and addRecords
            // maintain.
            if (record.isSelected()) {
                rowView.setBackgroundResource(R.drawable.bkg_video_item_selected);
            } else {
                rowView.setBackgroundResource(R.drawable.bkg_video_item_enable);
            }

            boolean enabled;
            if (isPlayable(record)) {
                enabled = true;
                if (StringUtils.isEmpty(record.getPhotoMd5())) {
                    Glide.with(rowView).clear(playButton);
                    playButton.setBackgroundResource(R.drawable.bkg_black_radius_10);
                    playButton.setImageResource(R.drawable.ic_video);
                } else {
                    String imagePath = FileManager.getInstance().getFilePath(record.getPhotoMd5(), "data");
                    Glide.with(rowView).load(imagePath).centerCrop().into(playButton);
                }
                notFoundLabel.setVisibility(View.GONE);
                playButton.setEnabled(true);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        play(record);
                    }
                });
            } else {
                enabled = false;
                Glide.with(rowView).clear(playButton);
                playButton.setBackgroundResource(R.drawable.bkg_light_grey_radius_10);
                playButton.setImageResource(R.drawable.transparent);
                playButton.setEnabled(false);

                notFoundLabel.setVisibility(View.VISIBLE);
            }

            // A row is made clickable only when selection is on and its video file exists.
            if (selectable && enabled) {
                rowView.setClickable(true);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(position, record);
                    }
                });
            } else {
                rowView.setClickable(false);
            }
        }
    }

    /**
     * List owned by the adapter; addRecords appends to it and clearRecords empties it.
     */
    private List<VideoRecord> records;
    private VideoRecord selectedRecord;
    private RecordActionListener listener;
    /**
     * When true, addRecords preselects a playable record and playable rows respond to taps.
     */
    private boolean selectable = true;

    public VideoRecordAdapter() {
        this.records = new ArrayList<>();
    }

    /**
     * A record is playable when its video file, named by the MD5 of the record's video MD5, exists
     * in the "data" store.
     */
    private boolean isPlayable(VideoRecord record) {
        String videoMd5 = Md5Util.md5(record.getVideoFileMd5());
        if (FileManager.getInstance().exists(videoMd5, "data")) return true;
        return false;
    }

    /**
     * Tapping the record already selected does nothing. Otherwise the old record's flag is
     * cleared, the new one is set and reported, and notifyDataSetChanged rebinds every row so both
     * backgrounds change.
     */
    private void select(int position, VideoRecord record) {
        if (record == selectedRecord) return;

        if (this.selectedRecord != null) this.selectedRecord.setSelected(false);
        this.selectedRecord = record;
        this.selectedRecord.setSelected(true);
        if (listener != null) listener.onItemSelected(position, record);

        notifyDataSetChanged();
    }

    private void play(VideoRecord record) {
        if (listener != null) listener.onPlay(record);
    }

    /**
     * After appending, scans the whole list from the start, including records from earlier calls,
     * and marks the first playable record as selected without calling onItemSelected.
     */
    public void addRecords(List<VideoRecord> records) {
        this.records.addAll(records);
        if (selectable) {
            for (int i=0; i<this.records.size(); i++) {
                VideoRecord videoRecord = this.records.get(i);
                if (isPlayable(videoRecord)) {
                    if (selectedRecord != null) selectedRecord.setSelected(false);
                    videoRecord.setSelected(true);
                    selectedRecord = videoRecord;
                    break;
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Empties the list without notifying the RecyclerView; selectedRecord keeps its value.
     */
    public void clearRecords() {
        this.records.clear();
    }

    public VideoRecord getSelectedRecord() {
        return selectedRecord;
    }

    public int getItemCount() {
        return records.size();
    }

    /**
     * Every row uses the same view type, so each holder is a RecordViewHolder and the cast in
     * onBindViewHolder holds.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    public void setListener(RecordActionListener listener) {
        this.listener = listener;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoRecord record = records.get(position);
        RecordViewHolder recordViewHolder = (RecordViewHolder) holder;
        recordViewHolder.bind(position, record);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.exam_item_record,
                    parent, false);
        return new RecordViewHolder(v);
    }
}
