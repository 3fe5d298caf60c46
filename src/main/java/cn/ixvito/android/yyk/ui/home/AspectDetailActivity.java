/*
 * Shows the exam details for one subject picked on the home list. onCreate reads the serialized
 * SubjectItem, builds the views and attaches an AspectDetailPresenter, and every onResume calls
 * loadAspectDetail with that item's aspect_id. The presenter reports back through the
 * AspectDetailView callbacks:
 * showLoading and showError hide the content behind the loading label, while onCompleted pulls the
 * loaded ExamInfo in through bindDetail and then reveals the header, subject label and list.
 * onDestroy detaches, cancels the load and drops the presenter, so nothing may use it after that
 * point.
 */
package cn.ixvito.android.yyk.ui.home;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.presenter.AspectDetailPresenter;
import cn.ixvito.android.yyk.presenter.AspectDetailView;
import cn.ixvito.android.yyk.remote.entity.EnrolTimeInfo;
import cn.ixvito.android.yyk.remote.entity.ExamInfo;
import cn.ixvito.android.yyk.ui.BaseActivity;

import java.util.Date;

import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.DateUtils;

public class AspectDetailActivity extends BaseActivity implements AspectDetailView {
    private AspectDetailPresenter presenter;
    private EnrolAdapter.SubjectItem subjectItem;

    private TextView loadingView;
    private LinearLayout headView;

    private AspectAdapter aspectAdapter;
    private RecyclerView aspectList;
    private TextView enrollTimeView;
    private TextView examTimeView;
    private TextView examSubjectView;

    /**
     * Copies the presenter's current ExamInfo into the views. If the info or any of aspect,
     * examTime or itemArr is null, it returns without touching anything, so the text and rows from
     * an earlier bind stay as they were.
     */
    private void bindDetail() {
        ExamInfo examInfo = presenter.getAspectDetail();
        if (examInfo == null || examInfo.aspect == null || examInfo.examTime == null || examInfo.itemArr == null) {
            return;
        }
        EnrolTimeInfo info = examInfo.aspect;
        // Both ranges are parsed with dateTimeFormat and rendered again with minuteFormat. Each
        // start and end pair then fills the two arguments of the time_from_to string.
        Date enrollStart = DateUtils.parse(info.enrolStartTime,
                DateUtils.dateTimeFormat);
        Date enrollEnd = DateUtils.parse(info.enrolEndTime,
                DateUtils.dateTimeFormat);
        String enrollStartString = DateUtils.format(
                enrollStart,
                DateUtils.minuteFormat);

        String enrollEndString = DateUtils.format(
                enrollEnd,
                DateUtils.minuteFormat);

        Date examStart = DateUtils.parse(examInfo.examTime.examStartTime,
                DateUtils.dateTimeFormat);
        Date examEnd = DateUtils.parse(examInfo.examTime.examEndTime,
                DateUtils.dateTimeFormat);
        String examStartString = DateUtils.format(
                examStart,
                DateUtils.minuteFormat);

        String examEndString = DateUtils.format(
                examEnd,
                DateUtils.minuteFormat);

        String enrollTime = getResources().getString(R.string.time_from_to, enrollStartString, enrollEndString);
        String examTime = getResources().getString(R.string.time_from_to, examStartString, examEndString);
        enrollTimeView.setText(enrollTime);
        examTimeView.setText(examTime);

        // addAspects appends, so the list is emptied first; without this, every repeated
        // completion would duplicate the rows.
        aspectAdapter.clearAspects();
        aspectAdapter.addAspects(examInfo.itemArr);
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    public boolean isAlive() {
        return !isDestroyed() && !isFinishing();
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    /**
     * Only the true case is handled, so a false call changes nothing. The content is made visible
     * in onCompleted instead.
     */
    @Override
    public void showLoading(boolean show) {
        if (show) {
            loadingView.setText(R.string.loading);
            loadingView.setVisibility(View.VISIBLE);
            headView.setVisibility(View.INVISIBLE);
            examSubjectView.setVisibility(View.GONE);
            aspectList.setVisibility(View.GONE);
        }
    }

    @Override
    public void showError(ConnectException exception) {
        exception.showToast(this);
        // The error message replaces the loading text, so one label shows either progress or
        // failure.
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setText(exception.getMessage());
        headView.setVisibility(View.INVISIBLE);
        examSubjectView.setVisibility(View.GONE);
        aspectList.setVisibility(View.GONE);
    }

    @Override
    public void onCompleted() {
        // The rows are bound before the views are revealed, so they are already filled when they
        // appear.
        bindDetail();
        loadingView.setVisibility(View.GONE);
        headView.setVisibility(View.VISIBLE);
        examSubjectView.setVisibility(View.VISIBLE);
        aspectList.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one HomeFragment uses when it packs the clicked item.
        subjectItem = (EnrolAdapter.SubjectItem) getIntent().getSerializableExtra("SubjectItem");
        if (subjectItem == null) {
            finish();
        }
        setContentView(R.layout.activity_aspect_detail);
        loadingView = findViewById(R.id.loading);
        enrollTimeView = findViewById(R.id.label_enroll_time);
        examTimeView = findViewById(R.id.label_exam_time);
        examSubjectView = findViewById(R.id.label_exem_subject2);
        headView = findViewById(R.id.head);

        aspectList = findViewById(R.id.list);
        aspectList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        aspectAdapter = new AspectAdapter();
        aspectList.setAdapter(aspectAdapter);
        // The presenter is attached only after every view exists, because its callbacks write to
        // those views.
        presenter = PresenterRegistry.get(AspectDetailPresenter.class);
        presenter.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detach(this);
        presenter.cancelLoad();
        presenter = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so returning to the screen repeats the login for the same
        // aspect_id and refreshes the details through onCompleted.
        presenter.loadAspectDetail(subjectItem.aspect_id);
    }

}
