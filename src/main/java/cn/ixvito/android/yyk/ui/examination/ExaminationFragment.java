/*
 * Shows the examination screen: a header with three enrolment counts, then a list of schools, each
 * followed by its exam subjects grouped by aspect, all read from the ExamStatPresenter's
 * EnrolResult. onResume starts a load unless one is already running, and the presenter reports
 * back through the LoadingView callbacks. onCompleted rebuilds the header and list, while
 * showError swaps them for the error text. Taps in the list come back through ExamAdapterListener
 * and pass checks on signature, allowed flags and mock-exam status before ExamNoticeActivity or
 * SignatureActivity is started. Lifecycle and click steps are also reported to ExaminationAspect
 * with prebuilt join points.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.presenter.ExamStatPresenter;
import cn.ixvito.android.yyk.presenter.LoadingView;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.remote.entity.Account;
import cn.ixvito.android.yyk.remote.entity.EnrolResult;
import cn.ixvito.android.yyk.remote.entity.Group;
import cn.ixvito.android.yyk.remote.entity.School;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.ui.aspect.ExaminationAspect;
import cn.ixvito.android.yyk.ui.signature.SignatureActivity;
import cn.ixvito.android.yyk.widget.NoticeDialog;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.StringUtils;
import xin.lance.android.utils.ToastUtil;

public class ExaminationFragment extends Fragment implements ExamAdapter.ExamAdapterListener, LoadingView {

    // Join points handed to ExaminationAspect, built once when the class loads
    private static final Factory JP_FACTORY = new Factory("ExaminationFragment.java", ExaminationFragment.class);
    /**
     * Each static part names one method of this class with its parameter types and names joined by
     * colons, e.g. noticeSign's "java.lang.String:java.lang.Long" and "schoolName:schoolId"; an
     * empty string means the method takes no parameters.
     */
    private static final JoinPoint.StaticPart JP_PROFORM_EXAM_CLICK = makeSJP("2", "proformExamClick", "cn.ixvito.android.yyk.ui.examination.ExamAdapter$SubjectItem", "subjectItem", 220);
    private static final JoinPoint.StaticPart JP_PROFORM_TEST_EXAM_CLICK = makeSJP("2", "proformTestExamClick", "cn.ixvito.android.yyk.ui.examination.ExamAdapter$SubjectItem", "subjectItem", 284);
    private static final JoinPoint.StaticPart JP_START_LOAD = makeSJP("2", "startLoad", "", "", 303);
    private static final JoinPoint.StaticPart JP_ON_COMPLETED = makeSJP("1", "onCompleted", "", "", 335);
    private static final JoinPoint.StaticPart JP_SHOW_ERROR = makeSJP("1", "showError", "xin.lance.android.mvp.ConnectException", "e", 326);
    private static final JoinPoint.StaticPart JP_ON_RESUME = makeSJP("1", "onResume", "", "", 447);
    private static final JoinPoint.StaticPart JP_ON_PAUSE = makeSJP("1", "onPause", "", "", 441);
    private static final JoinPoint.StaticPart JP_NOTICE_SIGN = makeSJP("2", "noticeSign", "java.lang.String:java.lang.Long", "schoolName:schoolId", 199);
    private static final JoinPoint.StaticPart JP_NOTICE_TEST_EXAM_FIRST = makeSJP("2", "noticeTestExamFirst", "", "", 212);

    /**
     * Every join point built here is a method-execution of a void method declared in this class
     * with an empty exception list, so only the modifiers, name and parameters vary between them.
     */
    private static JoinPoint.StaticPart makeSJP(String modifiers, String name, String types, String names, int line) {
        return JP_FACTORY.makeSJP("method-execution", JP_FACTORY.makeMethodSig(modifiers, name,
                "cn.ixvito.android.yyk.ui.examination.ExaminationFragment", types, names, "", "void"), line);
    }

    /**
     * Created in onCreateView together with examList, loadingText and examHeadView; every method
     * that touches these assumes the view has already been built.
     */
    private ExamAdapter examAdapter;
    private RecyclerView examList;
    /**
     * Taken from PresenterRegistry and attached in onCreateView, then detached and set to null in
     * onDestroy; it holds the EnrolResult and remark that the binding and signature methods read.
     */
    private ExamStatPresenter presenter;
    private TextView loadingText;
    private RelativeLayout examHeadView;

    /**
     * Reports whether a non-empty SCHOOL_CODE is stored in ConfigStore, read through the
     * activity's content resolver; it is false while no activity is attached.
     */
    private boolean hasSchoolCode() {
        if (getActivity() == null) {
            return false;
        }
        String schoolCode = ConfigStore.getString(getActivity().getContentResolver(),
                            "SCHOOL_CODE");
        return !StringUtils.isEmpty(schoolCode);
    }

    /**
     * Fills the three header cells item1 to item3, which share the key/intr1/intr2 layout, so the
     * same ids are looked up inside each cell: the count goes in key, and a unit word plus a
     * caption (schools applied, majors applied, exams completed) go in intr1 and intr2. enrolStat
     * is read without a null check, so this runs only after a successful load.
     */
    private void bindSchoolStats() {
        EnrolResult enrolResult = presenter.getExamStat();

        ViewGroup e = examHeadView.findViewById(R.id.item1);
        TextView key = e.findViewById(R.id.key);
        TextView intr1 = e.findViewById(R.id.intr1);
        TextView intr2 = e.findViewById(R.id.intr2);

        ViewGroup e2 = examHeadView.findViewById(R.id.item2);
        TextView key2 = e2.findViewById(R.id.key);
        TextView intr21 = e2.findViewById(R.id.intr1);
        TextView intr22 = e2.findViewById(R.id.intr2);

        ViewGroup e3 = examHeadView.findViewById(R.id.item3);
        TextView key3 = e3.findViewById(R.id.key);
        TextView intr31 = e3.findViewById(R.id.intr1);
        TextView intr32 = e3.findViewById(R.id.intr2);

        key.setText(String.valueOf(enrolResult.enrolStat.schoolNum));
        intr1.setText("所");
        intr2.setText("报考学校");

        key2.setText(String.valueOf(enrolResult.enrolStat.aspectNum));
        intr21.setText("个");
        intr22.setText("报考专业");

        key3.setText(String.valueOf(enrolResult.enrolStat.completeNum));
        intr31.setText("次");
        intr32.setText("完成考试");
    }

    /**
     * Flattens the schools into one adapter list: a SchoolItem per school, followed by its
     * SubjectItems grouped by aspect name. For example, groups [A finished, B finished, A
     * unfinished] yield the school row, then A's two subjects with aspectIndex 0 and 1,
     * aspectCount 2 and aspectComplete false, then B's one subject with aspectComplete true. A
     * null schoolArr returns early, leaving the previous rows in the adapter.
     */
    private void buildExamList() {
        List<ExamAdapter.ExamAdapterItem> items = new ArrayList<>();

        EnrolResult enrolResult = presenter.getExamStat();
        List<School> arr = enrolResult.schoolArr;
        if (arr == null) {
            return;
        }

        int sizeArr = arr.size();

        ArrayMap<String, List<ExamAdapter.SubjectItem>> subjectMap = new ArrayMap<>();
        // This map is cleared per school, like subjectMap, so an aspect's completeness does not
        // carry over to later schools that share the same aspect name.
        ArrayMap<String , Boolean> completeMap = new ArrayMap<>();

        for (int j = 0; j < sizeArr; j ++) {
            School school = arr.get(j);
            // The four agent date strings are null when the school has no agent.
            items.add(new ExamAdapter.SchoolItem(school, j, -1,
                    school.isAgent(),
                    school.agent == null ? null : school.agent.formalStartDateShow,
                    school.agent == null ? null : school.agent.formalEndDateShow,
                    school.agent == null ? null : school.agent.simulateStartDateShow,
                    school.agent == null ? null : school.agent.simulateEndDateShow));

            List<Group> groupArr = school.groupArr;
            int sizeGroup = groupArr.size();

            for (int i = 0; i < sizeGroup; i ++) {
                final Group group = groupArr.get(i);
                String aspect = group.aspect_name;

                boolean isComplete = group.is_finish_exam;
                // The first group of an aspect in this school opens its list, and later groups of
                // the same aspect append to it in group order.
                if (!subjectMap.containsKey(aspect)) {
                    subjectMap.put(aspect, new ArrayList<ExamAdapter.SubjectItem>());
                }

                // Completeness starts from the first group's value and can flip from true to false
                // once any later group of the aspect is unfinished, never back, so an aspect is
                // complete only when all its groups are finished.
                if (!completeMap.containsKey(aspect)) {
                    completeMap.put(aspect, isComplete);
                }

                if (completeMap.get(aspect) && !isComplete) {
                    completeMap.put(aspect, isComplete);
                }

                // aspectIndex, aspectCount and aspectComplete are known only after all of the
                // school's groups are seen, so the pass below fills them in.
                subjectMap.get(aspect).add(new ExamAdapter.SubjectItem(
                        group, school.config, school.isSign, j,
                        i, sizeGroup, group.mock_exam_status, 0, 0, school.needRelateRecord, Boolean.FALSE,
                        !school.isAgent()));
            }

            // Aspects come out in the map's index order, which need not match the order the groups
            // arrived in.
            int size = subjectMap.size();
            for (int i = 0; i < size; i ++) {
                List<ExamAdapter.SubjectItem> subjects = subjectMap.get(subjectMap.keyAt(i));
                boolean isComplete = completeMap.get(subjectMap.keyAt(i));

                int sizeChild = subjects.size();

                for (int c = 0; c < sizeChild; c ++) {
                    ExamAdapter.SubjectItem subject = subjects.get(c);
                    subject.aspectIndex = c;
                    subject.aspectCount = sizeChild;
                    subject.aspectComplete = isComplete;
                    items.add(subject);
                }

                // Each list is emptied once its items are copied into items, so the next school
                // starts from empty aspect lists.
                subjects.clear();
            }

            subjectMap.clear();
            completeMap.clear();
        }

        completeMap.clear();
        // The adapter's rows are replaced wholesale on every rebuild.
        examAdapter.clearItems();
        examAdapter.addItems(items);
    }

    /**
     * Replaces the generic title set in onCreateView with the session account's school name when
     * there is one; otherwise the generic title stays.
     */
    private void updateTitle() {
        Account account = ApiClient.getInstance().getSession();
        if (account != null && !StringUtils.isEmpty(account.schoolName)) {
            getActivity().setTitle(account.schoolName);
        }
    }

    /**
     * 没有签名提示框
     */
    private void noticeSign(final String schoolName, final Long schoolId) {
        ExaminationAspect.getInstance().onNotSignAlert(Factory.makeJP(JP_NOTICE_SIGN, this, this, schoolName, schoolId));
        // Only a positive-click handler is given, and it goes straight to startSignature for the
        // same school.
        NoticeDialog.showConfirm(getActivity(), R.string.warm8, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startSignature(schoolName, schoolId);
            }
        });
    }

    /**
     * 没有模拟考试而要先做模拟考试提示框
     */
    private void noticeTestExamFirst() {
        ExaminationAspect.getInstance().onNotTestExamFirstAlert(Factory.makeJP(JP_NOTICE_TEST_EXAM_FIRST, this, this));
        // A plain message with no action attached.
        NoticeDialog.showMessage(getActivity(), R.string.test_exam_first_alert);
    }

    /**
     * 正式考试
     * @param subjectItem
     */
    private void proformExamClick(ExamAdapter.SubjectItem subjectItem) {
        // The checks run in a fixed order and the first failing one stops the launch: an unsigned
        // school asks for a signature, then a closed formal window without submit permission shows
        // a toast, then a mock-exam status of "InActive" asks for the mock exam first. An empty
        // mockExamStatus skips the third check.
        ExaminationAspect.getInstance().onFormalExamClick(Factory.makeJP(JP_PROFORM_EXAM_CLICK, this, this, subjectItem), subjectItem);
        if (!subjectItem.isSign) {
            noticeSign(subjectItem.schoolName, subjectItem.schoolId);
            return;
        }

        if (!subjectItem.formalFlag && !subjectItem.isAllowSubmit) {
            ToastUtil.showShortRes(getContext(), R.string.warm9);
            return;
        }

        if (!StringUtils.isEmpty(subjectItem.mockExamStatus)) {
            if ("InActive".equals(subjectItem.mockExamStatus)) {
                noticeTestExamFirst();
                return;
            }
        }

        Intent intent = new Intent(getContext(), ExamNoticeActivity.class);
        // The whole SubjectItem travels as an extra; "formal" here versus "test" in
        // proformTestExamClick is the only difference between the two launches.
        intent.putExtra("type", "formal");
        intent.putExtra("SubjectItem", subjectItem);
        startActivity(intent);
    }

    /**
     * Runs after a successful load; the header becomes visible only when no school code is stored.
     */
    private void proformOnSuccess() {
        refreshExamViews();
        examList.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.GONE);
        if (!hasSchoolCode()) {
            examHeadView.setVisibility(View.VISIBLE);
        } else {
            examHeadView.setVisibility(View.GONE);
        }
    }

    /**
     * 开始签署
     * @param schoolName
     * @param schoolId
     */
    private void startSignature(String schoolName, Long schoolId) {
        // A null remark means signature information was not obtained, so the signature screen is
        // not opened and a toast says fetching it failed.
        if (presenter.getRemark() == null) {
            ToastUtil.showShort(getContext(), "获取签名信息失败");
            return;
        }

        Intent intent = new Intent(getContext(), SignatureActivity.class);
        intent.putExtra("schoolName", schoolName);
        intent.putExtra("schoolId", schoolId);
        startActivity(intent);
    }

    /**
     * 模拟考试
     * @param subjectItem
     */
    private void proformTestExamClick(ExamAdapter.SubjectItem subjectItem) {
        ExaminationAspect.getInstance().onTestExamClick(Factory.makeJP(JP_PROFORM_TEST_EXAM_CLICK, this, this, subjectItem), subjectItem);
        // Mock exams check only testFlag, with no signature or mock-status check as in the formal
        // flow.
        if (!subjectItem.testFlag) {
            ToastUtil.showShortRes(getContext(), R.string.warm9);
            return;
        }

        Intent intent = new Intent(getContext(), ExamNoticeActivity.class);
        intent.putExtra("type", "test");
        intent.putExtra("SubjectItem", subjectItem);
        startActivity(intent);
    }

    private void refreshExamViews() {
        bindSchoolStats();
        buildExamList();
    }

    private void startLoad() {
        // The start is reported before the presenter is asked; results arrive later through
        // showLoading, showError and onCompleted.
        ExaminationAspect.getInstance().onExaminationListLoadStart(Factory.makeJP(JP_START_LOAD, this, this));
        presenter.loadExamStat();
    }

    @Override
    public void showLoading(boolean loading) {
        // Ignored while the fragment is detached, being removed or not visible, so late callbacks
        // leave the views untouched.
        if (!isActive()) {
            return;
        }
        if (loading) {
            examList.setVisibility(View.GONE);
            loadingText.setText(R.string.loading);
            loadingText.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the header's space; when loading ends the header is left as is, and
            // proformOnSuccess or showError then sets it.
            examHeadView.setVisibility(View.INVISIBLE);
        } else {
            examList.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.GONE);
        }
    }

    @Override
    public void showError(ConnectException e) {
        // Unlike showLoading this has no isActive check; it replaces the list with the exception's
        // message and hides the header completely.
        ExaminationAspect.getInstance().onExaminationListLoadFailed(Factory.makeJP(JP_SHOW_ERROR, this, this, e), e);
        e.showToast(getActivity());
        examList.setVisibility(View.GONE);
        loadingText.setText(e.getMessage());
        loadingText.setVisibility(View.VISIBLE);
        examHeadView.setVisibility(View.GONE);
    }

    @Override
    public void onCompleted() {
        ExaminationAspect.getInstance().onExaminationListLoadSuccess(Factory.makeJP(JP_ON_COMPLETED, this, this));
        proformOnSuccess();
    }

    @Override
    public void onFormalExam(ExamAdapter.SubjectItem subjectItem) {
        proformExamClick(subjectItem);
    }

    @Override
    public void onTestExam(ExamAdapter.SubjectItem subjectItem) {
        proformTestExamClick(subjectItem);
    }

    @Override
    public void onSchoolSign(ExamAdapter.SchoolItem schoolItem) {
        startSignature(schoolItem.schoolName, schoolItem.schoolId);
    }

    /**
     * True only while the fragment is attached, not being removed and visible.
     */
    public boolean isActive() {
        return !this.isDetached() && !this.isRemoving() && this.isVisible();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debugWithTag("ExaminatioonFragment", "onActivityCreated");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.debugWithTag("ExaminatioonFragment", "onAttach");
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        Logger.debugWithTag("ExaminatioonFragment", "onAttachFragment");
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debugWithTag("ExaminatioonFragment", "onConfigurationChanged");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debugWithTag("ExaminatioonFragment", "onCreateView");

        // updateTitle below replaces this title when the session has a school name.
        getActivity().setTitle(R.string.title_examination);

        View view = inflater.inflate(R.layout.fragment_examination, container, false);
        examList = view.findViewById(R.id.list);
        examHeadView = view.findViewById(R.id.examHeadView);
        loadingText = view.findViewById(R.id.loading);

        examList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        examAdapter = new ExamAdapter(examList);

        // The presenter is attached before the adapter listener is set and after the views are
        // found, since its callbacks use those views.
        presenter = PresenterRegistry.get(ExamStatPresenter.class);
        examList.setAdapter(examAdapter);

        presenter.attach(this);

        examAdapter.setListener(this);
        updateTitle();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debugWithTag("ExaminatioonFragment", "onDestroy");
        // Guarded because presenter is assigned only in onCreateView.
        if (presenter != null) {
            presenter.detach(this);
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debugWithTag("ExaminatioonFragment", "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debugWithTag("ExaminatioonFragment", "onDetach");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.debugWithTag("ExaminatioonFragment", "onLowMemory");
    }

    @Override
    public void onPause() {
        // Exit is reported before the framework's onPause, just as onResume reports enter before
        // its super call.
        ExaminationAspect.getInstance().onExaminationExit(Factory.makeJP(JP_ON_PAUSE, this, this));
        super.onPause();
        Logger.debugWithTag("ExaminatioonFragment", "onPause");
    }

    @Override
    public void onResume() {
        ExaminationAspect.getInstance().onExaminationEnter(Factory.makeJP(JP_ON_RESUME, this, this));
        super.onResume();
        Logger.debugWithTag("ExaminatioonFragment", "onResume");

        // Every resume reloads the stats unless a load is already in flight, so coming back from
        // the exam or signature screens refreshes the list.
        if (presenter.isLoading()) {
            return;
        }

        startLoad();
    }
}
