/*
 * Shows a block of help text passed in the "content" extra, rendered as HTML through
 * CommonUtils.toHtml into the commitment view. A missing extra makes it call finish, and the
 * BaseActivity overrides make it require login and show a back button.
 */
package cn.ixvito.android.yyk.ui.home;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.BaseActivity;

import xin.lance.android.utils.CommonUtils;

public class QuestionActivity extends BaseActivity {
    private TextView commitmentView;

    private String content;

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        content = getIntent().getStringExtra("content");

        if (content == null) {
            finish();
        }

        setContentView(R.layout.activity_question);
        commitmentView = findViewById(R.id.commitment);
        commitmentView.setText(CommonUtils.toHtml(content));
    }
}
