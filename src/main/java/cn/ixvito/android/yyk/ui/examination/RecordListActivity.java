/*
 * Shows the recorded exam videos for one exam group and lets the user pick one to upload, play one
 * back, or, for test exams, clear the local caches. onCreate reads the exam and type extras, wires
 * the views and attaches this screen to a shared VideoUploadPresenter. The first onResume starts a
 * load through that presenter. Its callbacks then fill the list (showVideoInfo), report failure
 * (showError) or react to cache deletion (onEmpty). For the "test" type, only records whose video
 * file is still on disk are listed, and the right button offers to delete them and reload.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.presenter.VideoRecordView;
import cn.ixvito.android.yyk.presenter.VideoUploadPresenter;
import cn.ixvito.android.yyk.remote.entity.EntityExamFormal;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;
import cn.ixvito.android.yyk.remote.response.VideoRecordListResult;
import cn.ixvito.android.yyk.ui.BaseActivity;
import cn.ixvito.android.yyk.ui.aspect.RecordListAspect;
import cn.ixvito.android.yyk.widget.NoticeDialog;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.Md5Util;
import xin.lance.android.utils.ToastUtil;

/**
 * 视频录制结果列表，提供上传入口。
 */

public class RecordListActivity extends BaseActivity implements VideoRecordView, VideoRecordAdapter.RecordActionListener {

    private final static String TAG = RecordListActivity.class.getName();

    // Join points handed to RecordListAspect, built once when the class loads
    private static final Factory JP_FACTORY = new Factory("RecordListActivity.java", RecordListActivity.class);
    private static final JoinPoint.StaticPart JP_ON_RIGHT_BUTTON_CLICK = makeSJP("1", "onRightButtonClick", "", "", 223);
    private static final JoinPoint.StaticPart JP_ON_EXIT_CLICK = makeSJP("2", "onExitClick", "", "", 199);
    private static final JoinPoint.StaticPart JP_RECORD_LIST_CLEAN = makeSJP("2", "recordListClean", "", "", 252);
    private static final JoinPoint.StaticPart JP_RECORD_LIST_CLEAN_ALERT = makeSJP("2", "recordListCleanAlert", "", "", 232);
    private static final JoinPoint.StaticPart JP_ON_ITEM_SELECTED = makeSJP("1", "onItemSelected", "int:cn.ixvito.android.yyk.remote.entity.VideoRecord", "position:item", 266);
    private static final JoinPoint.StaticPart JP_ON_PROGRESS_CHANGED = makeSJP("1", "onProgressChanged", "int", "count", 315);
    private static final JoinPoint.StaticPart JP_ON_UPLOAD_CONFIRM_CLICK = makeSJP("2", "onUploadConfirmClick", "", "", 209);
    private static final JoinPoint.StaticPart JP_SHOW_VIDEO_INFO = makeSJP("1", "showVideoInfo", "cn.ixvito.android.yyk.remote.response.VideoRecordListResult", "records", 280);
    private static final JoinPoint.StaticPart JP_SHOW_ERROR = makeSJP("1", "showError", "xin.lance.android.mvp.ConnectException", "e", 271);
    private static final JoinPoint.StaticPart JP_START_LOAD_RECORD_LIST = makeSJP("2", "startLoadRecordList", "java.lang.Long:java.lang.String", "groupId:examType", 259);

    private static JoinPoint.StaticPart makeSJP(String modifiers, String name, String types, String names, int line) {
        return JP_FACTORY.makeSJP("method-execution", JP_FACTORY.makeMethodSig(modifiers, name,
                "cn.ixvito.android.yyk.ui.examination.RecordListActivity", types, names, "", "void"), line);
    }

    private LinearLayout bodyPanel;

    private LinearLayout bottomPanel;

    private RecyclerView recyclerView;

    private VideoRecordAdapter adapter;

    private Button submitButton;

    private Button exitButton;

    private TextView loadingText;

    private VideoUploadPresenter presenter;

    /**
     * Holds the list last received in onSuccess, after filtering for "test". It is null until the
     * first success and is the list passed to deleteRecordCaches by both the clean action and
     * onRecordLoaded.
     */
    private List<VideoRecord> records;

    private RelativeLayout mastView;
    private TextView mastViewText;

    private OSSAsyncTask uploadTask;

    private EntityExamFormal examFormal;

    private String examType;

    /**
     * Starts true so the first onResume loads. It is cleared when a load starts, so returning from
     * the confirm or preview screen does not reload. showError sets it again so the next resume
     * retries.
     */
    private boolean needsLoad = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are required. If either is missing, the activity finishes before
        // setContentView, leaving the views, adapter and presenter null, which is why onDestroy
        // checks them.
        examFormal = (EntityExamFormal) getIntent().getSerializableExtra("EntityExamFormal");
        examType = (String) getIntent().getSerializableExtra("ExamType");
        if (examFormal == null || examType == null) {
            ToastUtil.showShortRes(this, R.string.warm6);
            finish();
            return;
        }
        setContentView(R.layout.activity_record_list);
        bottomPanel = findViewById(R.id.bottomPanel);
        bodyPanel = findViewById(R.id.body);
        recyclerView = findViewById(R.id.list);
        mastView = findViewById(R.id.mastView);
        mastViewText = findViewById(R.id.mastViewText);

        exitButton = findViewById(R.id.buttonExit);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new VideoRecordAdapter();
        recyclerView.setAdapter(adapter);
        submitButton = findViewById(R.id.submit);
        loadingText = findViewById(R.id.loading);
        // The presenter comes from a registry rather than being created here, so attach links
        // it to this screen as its callback target. onDestroy must undo this with detach.
        presenter = PresenterRegistry.get(VideoUploadPresenter.class);
        presenter.attach(this);

        // The bottom panel stays hidden until onSuccess shows records or the user selects an item.
        bottomPanel.setVisibility(View.GONE);

        // Only the exact value "formal" gets the formal label; every other type, including "test",
        // gets the test label in the same format string.
        setTitle("formal".equals(examType) ? getResources().getString(R.string.button_record_list2, getResources().getString(R.string.exam_type_formal)) : getResources().getString(R.string.button_record_list2, getResources().getString(R.string.exam_type_test)));
        adapter.setListener(this);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUploadConfirmClick();
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitClick();
            }
        });
        // The mask is shown only by setRefreshing(true) and nothing in this class hides it again.
        mastView.setVisibility(View.GONE);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate may have finished early without creating the presenter and adapter
        if (presenter != null) {
            presenter.detach(this);
            // Detaching first means any work cancelled here no longer calls back into this
            // finishing activity.
            presenter.cancel();
            presenter = null;
        }
        if (adapter != null) {
            adapter.setListener(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsLoad) {
            needsLoad = false;
            startLoadRecordList(examFormal.group.ly_group_id, examType);
        }
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    private List<VideoRecord> filterExistingRecords(List<VideoRecord> records) {
        List<VideoRecord> result = new ArrayList<>();
        for (VideoRecord record : records) {
            // A record is kept when a file named by the MD5 of its stored video MD5 exists under
            // "data". For example, three records with one such file give a one-element result.
            if (FileManager.getInstance().exists(Md5Util.md5(record.getVideoFileMd5()), "data")) {
                result.add(record);
            }
        }
        // The input list is emptied, so callers must keep the returned list, as onSuccess does.
        records.clear();
        return result;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        Logger.debugWithTag(TAG, "setUploading " + refreshing);
        if (refreshing) {
            mastView.setVisibility(View.VISIBLE);
        }
    }

    private void onExitClick() {
        RecordListAspect.getInstance().onExitClick(Factory.makeJP(JP_ON_EXIT_CLICK, this, this));
        // A running upload task is cancelled before leaving; in every case the activity finishes.
        if (uploadTask != null && !uploadTask.isCompleted() && !uploadTask.isCanceled()) {
            uploadTask.cancel();
            finish();
        } else {
            finish();
        }
    }

    private void onUploadConfirmClick() {
        RecordListAspect.getInstance().onUploadConfirmClick(Factory.makeJP(JP_ON_UPLOAD_CONFIRM_CLICK, this, this));
        VideoRecord record = adapter.getSelectedRecord();
        // The submit button does nothing until a record is selected in the adapter.
        if (record == null) {
            return;
        }
        Intent intent = new Intent(this, UploadConfirmActivity.class);
        intent.putExtra("VideoRecord", record);
        intent.putExtra("EntityExamFormal", examFormal);
        intent.putExtra("ExamType", examType);
        startActivity(intent);
    }

    @Override
    public void onRightButtonClick() {
        RecordListAspect.getInstance().onCleanClick(Factory.makeJP(JP_ON_RIGHT_BUTTON_CLICK, this, this));
        Logger.debugWithTag(TAG, "onRightButtonClick");
        // Only the "test" type offers cleaning; for other types the right button click is just
        // logged.
        if ("test".equals(examType)) {
            recordListCleanAlert();
        }
    }

    private void recordListCleanAlert() {
        RecordListAspect.getInstance().onCleanAlert(Factory.makeJP(JP_RECORD_LIST_CLEAN_ALERT, this, this));
        NoticeDialog.NoticeDialogBuilder builder = new NoticeDialog.NoticeDialogBuilder(this);
        builder.setTitle(R.string.notice);
        builder.setMessage(R.string.clean_confirm);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recordListClean();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }


    private void recordListClean() {
        RecordListAspect.getInstance().onClean(Factory.makeJP(JP_RECORD_LIST_CLEAN, this, this));
        // Deletes the caches for the whole current list; the presenter reports back through
        // onEmpty, which reloads the list for "test".
        presenter.deleteRecordCaches(records);
    }


    private void startLoadRecordList(Long groupId, String examType) {
        RecordListAspect.getInstance().onLoadStart(Factory.makeJP(JP_START_LOAD_RECORD_LIST, this, this, groupId, examType), groupId, examType);
        // The group id comes from examFormal. Results come back through showLoading, showVideoInfo or
        // showError.
        presenter.startUpload(examFormal.group.ly_group_id, examType);
    }

    @Override
    public void onItemSelected(int position, VideoRecord item) {
        RecordListAspect.getInstance().onItemSelect(Factory.makeJP(JP_ON_ITEM_SELECTED, this, this, Conversions.intObject(position), item), position, item);
        bottomPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void showError(ConnectException e) {
        RecordListAspect.getInstance().onLoadFailed(Factory.makeJP(JP_SHOW_ERROR, this, this, e), e);
        // Re-arms needsLoad so leaving and returning to the screen retries the load.
        needsLoad = true;
        bodyPanel.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(e.getMessage());
    }

    @Override
    public void showVideoInfo(VideoRecordListResult records) {
        RecordListAspect.getInstance().onLoadSuccess(Factory.makeJP(JP_SHOW_VIDEO_INFO, this, this, records));
        Logger.debugWithTag(TAG, "onSuccess");
        // The adapter is cleared first so a reload, such as after cleaning, replaces the rows
        // instead of appending to them. A null result leaves the list empty and the panels
        // unchanged.
        adapter.clearRecords();
        if (records != null) {
            this.records = records.getRecords();
            if ("test".equals(examType)) {
                this.records = filterExistingRecords(this.records);
            }
            // The list can be empty after filtering even when the server returned records. In that
            // case the empty message replaces the list and the clean button is hidden.
            if (this.records.size() == 0) {
                Logger.debugWithTag(TAG, "onSuccess " + this.records.size());
                bodyPanel.setVisibility(View.GONE);
                loadingText.setVisibility(View.VISIBLE);
                bottomPanel.setVisibility(View.GONE);
                setRightButtonVisible(false);
                loadingText.setText(R.string.empty);
            } else {
                if ("test".equals(examType)) {
                    setRightButtonText(R.string.clean);
                    setRightButtonVisible(true);
                }
                Logger.debugWithTag(TAG, "onSuccess2");
                adapter.addRecords(this.records);
                bottomPanel.setVisibility(View.VISIBLE);
                bodyPanel.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onProgressChanged(int count) {
        RecordListAspect.getInstance().onReUpload(Factory.makeJP(JP_ON_PROGRESS_CHANGED, this, this, Conversions.intObject(count)), (Integer) Conversions.intObject(count));
    }

    @Override
    public void onDownloadStarted(String url, int progress, int max) {
    }

    @Override
    public void onDownloadProgress(String url, int progress, int max) {
    }

    @Override
    public void onPlay(VideoRecord record) {
        // Uses the same naming as filterExistingRecords. The preview screen receives the hashed
        // file name, not the record's own MD5.
        String md5 = Md5Util.md5(record.getVideoFileMd5());
        if (!FileManager.getInstance().getFile(md5, "data").exists()) {
            ToastUtil.showShortRes(this, R.string.video_not_found);
            return;
        }
        Intent intent = new Intent(this, VideoPreviewActivity.class);
        intent.putExtra("md5", md5);
        startActivity(intent);

    }

    @Override
    public void onDetailError(ConnectException e) {

    }

    @Override
    public boolean isAlive() {
        // Reports the activity as gone once it is finishing, not only after it is destroyed.
        return !isDestroyed() && !isFinishing();
    }

    @Override
    public void onRecordLoaded(VideoRecord record) {
        Logger.debugWithTag(TAG, "onUploadSuccess:" + record);
        // After a record finishes loading, a "test" exam discards the local caches of every listed
        // record before the screen closes.
        if ("test".equals(examType)) {
            presenter.deleteRecordCaches(this.records);
        }
        finish();
    }

    @Override
    public void onListError(final ConnectException e) {
        e.printStackTrace();
        Logger.debugWithTag(TAG, "onUploadFailed");
        // The text update is posted with runOnUiThread because this callback may arrive off the
        // main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mastViewText.setText(e.getMessage());
            }
        });
    }

    @Override
    public void onEmpty() {
        Logger.debugWithTag(TAG, "onDeleteCacheSuccess");
        // For "test", cache deletion leads to a fresh load whose onSuccess shows what remains. For
        // other types, the screen closes on the main thread.
        if ("test".equals(examType)) {
            presenter.startUpload(examFormal.group.ly_group_id, examType);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    public void onRecordProgress(VideoRecord record, final long finished, final long total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows raw counts, for example "上传进度：512/1024" when 512 of 1024 units are done.
                mastViewText.setText("上传进度：" + finished + "/" + total);
            }
        });
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public void showLoading(boolean loading) {
        // A false value changes nothing here; showVideoInfo or showError set the final visibility of
        // the panels.
        if (loading) {
            bodyPanel.setVisibility(View.GONE);
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText(R.string.loading);
        }
    }

}
