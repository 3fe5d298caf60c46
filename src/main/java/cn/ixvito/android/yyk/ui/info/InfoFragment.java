/*
 * Shows the signed-in student's profile and routes taps on four controls to an upgrade check,
 * logout, cache clearing and the log collector. onCreateView inflates the layout, keeps four text
 * views, registers the fragment itself as the click listener, then reads the shared ApiClient
 * session twice: once to fill the profile fields and once to replace the activity title with the
 * school name. Logout goes through a confirmation dialog that clears that session before handing
 * control to the mobile login screen.
 */
package cn.ixvito.android.yyk.ui.info;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.remote.entity.Account;
import cn.ixvito.android.yyk.ui.collector.CollectorShowActivity;
import cn.ixvito.android.yyk.ui.login.MobileLoginActivity;
import cn.ixvito.android.yyk.widget.NoticeDialog;

import com.tencent.bugly.beta.Beta;

import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.StringUtils;
import xin.lance.android.utils.ToastUtil;

/**
 * 个人信息
 */
public class InfoFragment extends Fragment implements View.OnClickListener {
    private TextView userNameView;
    private TextView userCreditNoView;
    private TextView userMobileView;
    private TextView versionNameView;

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; an id that matches no case is ignored.
        int id = view.getId();
        switch (id) {
            case R.id.versionNameTitle:
                checkUpgrade();
                break;

            case R.id.buttonLogout:
                confirmLogout();
                break;

            case R.id.cleanCache:
                clearCache();
                break;
            case R.id.collectLog:
                openCollector();
                break;
        }
    }

    private void clearCache() {
        // Empties the directory FileManager knows as tmp, then shows a short confirmation toast.
        FileManager.getInstance().clearDir("tmp");
        ToastUtil.showShortRes(this.getActivity(), R.string.clean_cache_complete);
    }

    private void updateTitle() {
        // Reads the session set at login; the title set in onCreateView stays unless the session
        // carries a non-empty school name, which replaces it.
        Account account = ApiClient.getInstance().getSession();
        if (!StringUtils.isEmpty(account.schoolName)) {
            this.getActivity().setTitle(account.schoolName);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the generic info title first, so updateTitle, called at the end, can override it
        // with the school name.
        getActivity().setTitle(R.string.title_info);
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        // Kept in fields because fillUserInfo writes to them after inflation.
        this.userNameView = view.findViewById(R.id.userInfoName);
        this.userMobileView = view.findViewById(R.id.userInfoMobile);
        this.userCreditNoView = view.findViewById(R.id.userInfoCreditNo);
        this.versionNameView = view.findViewById(R.id.versionName);
        view.findViewById(R.id.buttonLogout).setOnClickListener(this);


        view.findViewById(R.id.cleanCache).setOnClickListener(this);
        view.findViewById(R.id.versionNameTitle).setOnClickListener(this);
        view.findViewById(R.id.collectLog).setOnClickListener(this);


        // Must run after the views are looked up, since fillUserInfo writes straight into those
        // fields.
        fillUserInfo();
        updateTitle();

        return view;
    }

    private void confirmLogout() {
        // Builds a two-button notice dialog; only the positive button has an effect, and cancel
        // just closes it.
        NoticeDialog.NoticeDialogBuilder dialogBuilder = new NoticeDialog.NoticeDialogBuilder(this.getActivity());
        dialogBuilder.setTitleRes(R.string.notice);
        dialogBuilder.setMessageRes(R.string.logout_confirm);
        dialogBuilder.setPositiveButtonRes(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Order matters: the session is cleared first, then the login screen is started
                // and the host activity is finished so that back does not return here.
                ApiClient.getInstance().clearSession();
                Intent intent = new Intent(InfoFragment.this.getActivity(), MobileLoginActivity.class);
                InfoFragment.this.startActivity(intent);
                InfoFragment.this.getActivity().finish();
            }
        });
        dialogBuilder.setNegativeButtonRes(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.show();
    }

    private void openCollector(){
        // Opens the log collector screen on top of the host activity without finishing it.
        Intent collector = new Intent(getActivity(),CollectorShowActivity.class);
        startActivity(collector);

    }

    private void fillUserInfo() {
        // Each profile field is written only when non-empty, so a blank session value leaves
        // whatever text the layout already shows; the version name is always written.
        Account account = ApiClient.getInstance().getSession();
        String name = account.stdName;
        String mobile = account.stdMobile;
        String certNo = account.certId;
        if (!StringUtils.isEmpty(certNo)) {
            this.userCreditNoView.setText(certNo);

        }
        if (!StringUtils.isEmpty(name)) {
            this.userNameView.setText(name);
        }
        if (!StringUtils.isEmpty(mobile)) {
            this.userMobileView.setText(mobile);
        }
        this.versionNameView.setText(CommonUtils.getVersionName(this.getActivity()));
    }


    private void checkUpgrade() {

        // Hands the upgrade check to the Bugly Beta SDK; nothing here waits for its result.
        Beta.checkUpgrade();

    }
}
