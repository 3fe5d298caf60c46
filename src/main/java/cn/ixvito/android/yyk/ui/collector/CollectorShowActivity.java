/*
 * Shows locally stored collector log entries for one chosen day and lets the user upload them. The
 * shared calendar holds the chosen day; picking a date updates it and calls refreshList, which
 * writes the day into the text field and queries LogProvider. Tapping a row appends that row's
 * type to the field text and requeries with a type filter. Uploads go through LogUploadPresenter,
 * and the uploading flag blocks repeat requests until the presenter calls onRefreshed or
 * onRefreshError; a success also reloads the list.
 */
package cn.ixvito.android.yyk.ui.collector;

import app.collector.data.LogItem;
import app.collector.data.LogProvider;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.presenter.LogUploadPresenter;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.presenter.RefreshView;
import cn.ixvito.android.yyk.ui.BaseActivity;

import java.util.Calendar;
import java.util.List;

import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.DateUtils;
import xin.lance.android.utils.ToastUtil;

public class CollectorShowActivity extends BaseActivity implements CollectorAdapter.ItemClickListener, RefreshView {
    private TextView emptyText;
    private Button submitButton;
    private EditText dateEdit;
    private RecyclerView recyclerView;
    private CollectorAdapter adapter;
    private LogUploadPresenter presenter;

    /**
     * Starts at the current moment and is the only store of the chosen day; the picker opens on it
     * and refreshList formats it.
     */
    final Calendar calendar = Calendar.getInstance();

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // DatePicker and Calendar both count months from zero, so month is stored unchanged.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            // Rewrites the field with the bare date, which also clears any type filter added by a
            // row click.
            refreshList();
        }
    };

    /**
     * Set before uploadNow and cleared only in the two presenter callbacks, so further taps are
     * ignored while a request is pending.
     */
    boolean uploading = false;

    private void showRecords(List<LogItem> records) {
        // On null or empty results the adapter keeps its previous rows; they are only hidden
        // behind the empty message.
        if (records == null || records.size() == 0) {
            emptyText.setText("未发现任何日志记录");
            emptyText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setRecords(records);
        }
    }

    private void uploadLogs() {
        if (uploading) {
            return;
        }
        uploading = true;
        presenter.uploadNow();
    }

    // The query text is either "date" or "date;type"
    private List<LogItem> queryRecords(String date) {
        // split drops trailing empty strings, so "d;" yields one element and is passed whole to
        // readLogs, and "d;a;b" yields three and is also read unfiltered; only exactly one
        // separator followed by a non-empty type filters on c_type.
        String[] arr = date.split(";");
        if (arr.length == 2) {
            String selection = "c_type = ?";
            String[] selectionArgs = new String[]{arr[1]};
            return LogProvider.readLogsWithSelection(getContentResolver(), arr[0], selection, selectionArgs);
        }
        return LogProvider.readLogs(getContentResolver(), date);
    }

    private void showDatePicker() {
        new DatePickerDialog(CollectorShowActivity.this,
                dateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))
                .show();
    }

    private void refreshList() {
        String date = DateUtils.format(calendar.getTime(), DateUtils.dateCompactFormat);
        dateEdit.setText(date);
        List<LogItem> records = queryRecords(date);
        showRecords(records);
    }

    @Override
    public boolean isAlive() {
        // Reports false once the activity is finishing or already destroyed.
        return !isDestroyed() && !isFinishing();
    }

    @Override
    public void onRefreshError(ConnectException e) {
        uploading = false;
        e.showToast(this);
    }

    @Override
    public void onRefreshed() {
        uploading = false;
        ToastUtil.showShort(this, "日志上传成功");
        refreshList();
    }

    @Override
    public void onRecordClick(final LogItem item) {
        String date = dateEdit.getText().toString();
        // Any earlier type suffix is cut off first, so successive row clicks replace the filter
        // instead of stacking: field text d;a plus a row of type b becomes d;b.
        if (date.contains(";")) {
            date = date.split(";")[0];
        }
        date = date + ";" + item.type;
        dateEdit.setText(date);
        showRecords(queryRecords(date));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collector_show);
        emptyText = findViewById(R.id.loading);// reuse this.
        submitButton = findViewById(R.id.submit);
        dateEdit = findViewById(R.id.date);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new CollectorAdapter();
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);
        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadLogs();
            }
        });

        // The list opens on the calendar's day, today, until another date is picked.
        presenter = PresenterRegistry.get(LogUploadPresenter.class);
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bound on every resume so presenter callbacks reach this screen; unbinding happens only
        // in onDestroy.
        presenter.attach(this);
    }
}
