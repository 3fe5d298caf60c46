/*
 * Home screen listing the signed-in school's enrolment options. onCreateView builds the list and
 * attaches a SchoolEnrolPresenter. Each onResume asks the presenter to loadEnrol unless a load is
 * already running, and the SchoolView callbacks switch between the list and a loading or error
 * label. On completion, loadSchools flattens the presenter's schools into EnrolAdapter rows. The
 * question button opens help content chosen from presenter data, and subject clicks arrive through
 * onSubjectClick.
 */
package cn.ixvito.android.yyk.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.presenter.SchoolEnrolPresenter;
import cn.ixvito.android.yyk.presenter.SchoolView;
import cn.ixvito.android.yyk.remote.entity.Account;
import cn.ixvito.android.yyk.remote.entity.Enrol;
import cn.ixvito.android.yyk.remote.entity.SdtEnrol;

import java.util.ArrayList;
import java.util.List;

import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.StringUtils;
import xin.lance.android.utils.ToastUtil;

public class HomeFragment extends Fragment implements EnrolAdapter.SubjectClickListener, SchoolView {
    private SchoolEnrolPresenter presenter;

    private ImageButton questionButton;
    private ImageView schoolLogo;
    private RecyclerView list;
    private EnrolAdapter adapter;
    private TextView loadingView;

    /**
     * Builds the rows as a school header followed by its subjects. For two schools with 2 and 1
     * subjects it yields five rows: header, subject(0,0,2), subject(0,1,2), header,
     * subject(1,0,1). Each school's enrolArr must be non-null, since its size is read directly. A
     * null school list returns early and leaves the current rows in place.
     */
    private void loadSchools() {
        List<EnrolAdapter.EnrolAdapterItem> items = new ArrayList<>();
        List<SdtEnrol> schoolList = presenter.getSchoolList();
        if (schoolList == null) {
            return;
        }
        int schoolSize = schoolList.size();
        for(int i = 0; i < schoolSize; i++) {
            SdtEnrol sdtEnrol = schoolList.get(i);
            List<Enrol> enrolArr = sdtEnrol.enrolArr;
            int subjectSize = enrolArr.size();
            EnrolAdapter.SchoolItem schoolItem = new EnrolAdapter.SchoolItem(sdtEnrol,
                    i, -1,
                    subjectSize);
            items.add(schoolItem);

            for (int j = 0; j < subjectSize; j++) {
                Enrol enrol = enrolArr.get(j);
                EnrolAdapter.SubjectItem subjectItem =
                        new EnrolAdapter.SubjectItem(enrol,
                                i,
                                j,
                                subjectSize);

                items.add(subjectItem);
            }
        }

        // Clearing first is needed because addItems appends. The single notify happens inside
        // addItems.
        adapter.clearItems();
        adapter.addItems(items);
    }


    /**
     * Sets the session's schoolName as the activity title when there is one. With no session or an
     * empty name, the title set in onCreateView stays.
     */
    private void showTitle() {
        Account account = ApiClient.getInstance().getSession();
        if (account == null) {
            return;
        }
        if (!StringUtils.isEmpty(account.schoolName)) {
            getActivity().setTitle(account.schoolName);
        }
    }
    /**
     * Picks the help source in a fixed order. A non-empty major name opens BrowserActivity.
     * Otherwise a non-null school name is sent to QuestionActivity as its content extra, and if
     * neither exists a short toast is shown. A school name that is empty but not null still opens
     * QuestionActivity.
     */
    private void openQuestion() {
        String majorName = presenter.getProblemUrl();
        if (!StringUtils.isEmpty(majorName)) {
            BrowserActivity.start(getContext(), getString(R.string.title_problem), majorName);
            return;
        }
        String schoolName = presenter.getProblemText();
        if (schoolName != null) {
            Intent intent = new Intent(getContext(), QuestionActivity.class).putExtra("content", schoolName);
            startActivity(intent);
        } else {
            ToastUtil.showShort(getContext(), "未找到常见问题");
        }
    }

    private void refresh() {
        loadSchools();
    }

    @Override
    public void showLoading(boolean show) {
        // Unlike AspectDetailActivity, a false value here does reveal the list.
        if (show) {
            list.setVisibility(View.GONE);
            loadingView.setText(R.string.loading);
            loadingView.setVisibility(View.VISIBLE);

        } else {
            list.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showError(ConnectException exception) {
        exception.showToast(getActivity());

        list.setVisibility(View.GONE);
        // The error text takes the loading label's place while the list stays hidden.
        loadingView.setText(exception.getMessage());
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSubjectClick(EnrolAdapter.SubjectItem subjectItem) {
        // Puts the clicked item under the "SubjectItem" key, which AspectDetailActivity reads back
        // with getSerializableExtra.
        Intent intent = new Intent(getContext(), AspectDetailActivity.class);
        intent.putExtra("SubjectItem", subjectItem);
        startActivity(intent);
    }

    @Override
    public void onCompleted() {
        // The rows are rebuilt before the list is revealed.
        refresh();
        list.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lifecycle logs include the instance's toString, so separate fragment instances can
        // be told apart in the log.
        Logger.debugWithTag(HomeFragment.class.getSimpleName(), "onActivityCreated " + this);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.debugWithTag(HomeFragment.class.getSimpleName(), "onAttach " + this);
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        Logger.debugWithTag(HomeFragment.class.getSimpleName(), "onAttachFragment " + this);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debugWithTag(HomeFragment.class.getSimpleName(), "onCreateView " + this);
        getActivity().setTitle(R.string.title_home);

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        questionButton = view.findViewById(R.id.question);
        schoolLogo = view.findViewById(R.id.school_logo);

        loadingView = view.findViewById(R.id.loading);
        // The adapter gets the RecyclerView so that school icons load through Glide tied to it.
        adapter = new EnrolAdapter(list);
        adapter.setSubjectClickListener(this);
        list.setAdapter(adapter);

        questionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQuestion();
            }
        });
        // The presenter is attached after the views exist, because its callbacks touch list and
        // loadingView.
        presenter = PresenterRegistry.get(SchoolEnrolPresenter.class);
        presenter.attach(this);
        showTitle();
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debugWithTag(HomeFragment.class.getSimpleName(), "onDestroy " + this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debugWithTag(HomeFragment.class.getSimpleName(), "onDestroyView " + this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debugWithTag(HomeFragment.class.getSimpleName(), "onDetach " + this);

    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debugWithTag(HomeFragment.class.getSimpleName(), "onPause " + this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debugWithTag(HomeFragment.class.getSimpleName(), "onResume " + this);
        // This reads the session without a null check, so a session must exist by this point. An
        // empty logo URL hides the logo.
        String url = ApiClient.getInstance().getSession().largeSchoolIcon;
        if (StringUtils.isEmpty(url)) {
            schoolLogo.setVisibility(View.GONE);
        } else {
            schoolLogo.setVisibility(View.VISIBLE);
            Glide.with(this).load(url).into(schoolLogo);
        }
        // Does not start another loadEnrol while the presenter reports that one is in progress.
        if (presenter.isLoading()) {
            return;
        }
        presenter.loadEnrol();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debugWithTag(HomeFragment.class.getSimpleName(), "onStart " + this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debugWithTag(HomeFragment.class.getSimpleName(), "onStop " + this);
    }
}
