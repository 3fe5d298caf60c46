/*
 * Base activity for the app's screens: it builds a custom action bar, blocks screen capture unless
 * the build is debuggable, sends the user to login when auto-login applies, requests runtime
 * permissions on each resume, and reacts to session logout with a dialog. Subclasses change this
 * behaviour through overridable hooks such as isActionBarHidden, hasBackButton, hasRightButton,
 * isLoginRequired and onLicenseAccepted. The upgrade flow runs showUpgradeDialog, then
 * startDownload, which queues the file with DownloadManager and registers a DownloadObserver; each
 * change notification reads queryDownloadProgress and then updates the progress dialog, installs
 * the APK or shows the exit dialog. Dialogs are created on first use and reused afterwards. The
 * paused flag, set by onPause and cleared by onResume, decides whether a logout shows a dialog or
 * finishes the activity.
 */
package cn.ixvito.android.yyk.ui;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.ixvito.android.imageselector.utils.FileUriUtils;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.presenter.UpgradePresenter;
import cn.ixvito.android.yyk.remote.response.UpgradeResult;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.ui.login.MobileLoginActivity;
import cn.ixvito.android.yyk.widget.NoticeDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import xin.lance.android.common.BatteryModule;
import xin.lance.android.common.ReceiverManager;
import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.ToastUtil;

public abstract class BaseActivity extends AppCompatActivity implements ApiClient.OnLogoutListener {
	private static final String logTag = BaseActivity.class.getName();
	/**
	 * Registered with descendants included, so a change to any download row below this URI reaches
	 * the observer.
	 */
	public static final Uri downloadsUri = Uri.parse("content://downloads/my_downloads");

	/**
	 * These three views are assigned only when onCreate reaches the custom action bar setup; after
	 * an auto-login redirect or with a hidden action bar they stay null.
	 */
	private TextView titleView;
	private ImageButton exitButton;
	private Button rightButton;

	private boolean rightButtonVisible = false;

	/**
	 * Holds the result last passed to showUpgradeDialog; the upgrade button reads it at click
	 * time.
	 */
	private UpgradeResult upgradeInfo;
	private NoticeDialog upgradeDialog;
	private NoticeDialog downloadDialog;
	private NoticeDialog tokenExpiredDialog;
	private NoticeDialog licenseDialog;
	private NoticeDialog exitDialog;

	/**
	 * Obtained in onCreate and used by queryDownloadProgress.
	 */
	private DownloadManager downloadManager;
	/**
	 * At most one observer is registered at a time; startDownload and unregisterDownloadObserver
	 * clear the previous one.
	 */
	private DownloadObserver downloadObserver;

	/**
	 * True between onPause and onResume; showTokenExpiredDialog finishes the activity instead of
	 * showing a dialog while this is set.
	 */
	private boolean paused = false;

	/**
	 * Watches one queued download, identified by its id, and keeps the file path that will be
	 * installed once the download succeeds.
	 */
	private class DownloadObserver extends ContentObserver {
		private File file;
		private long downloadId;

		public DownloadObserver(Handler handler, File oFile, long id) {
			super(handler);
			file = oFile;
			downloadId = id;
		}

		@Override
		public void onChange(boolean selfChange) {
			// result holds bytes downloaded so far, total bytes and the DownloadManager status, in
			// that order.
			int[] result = queryDownloadProgress(downloadId);
			// The 100L literal makes the multiplication long, so large byte counts do not overflow
			// int; for example 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
			int progress = (int) (result[0] * 100L / result[1]);
			Logger.debugWithTag(logTag, "download changed " + progress + " " + result[2]);
			// The observer is unregistered before installing, so later notifications for the same
			// row do not start the install again; statuses other than success or failure only
			// refresh the percentage.
			if (result[2] == DownloadManager.STATUS_SUCCESSFUL) {
				unregisterDownloadObserver();
				installApk(file);
			} else if (result[2] == DownloadManager.STATUS_FAILED) {
				unregisterDownloadObserver();
				showExitDialog(getString(R.string.error_code_socket));
			} else {
				showDownloadProgress(progress);
			}
		}
	}

	/**
	 * Above Android M the APK is passed as a content URI from FileUriUtils together with a read
	 * grant; on M and older a plain file URI is used. Any exception from startActivity is printed
	 * and swallowed.
	 */
	private void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			uri = FileUriUtils.getUriForFile(this, file);
		} else {
			uri = Uri.fromFile(file);
		}

		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Safe to call repeatedly: the field is nulled after the first unregister, so later calls do
	 * nothing.
	 */
	private void unregisterDownloadObserver() {
		if (downloadObserver != null) {
			getContentResolver().unregisterContentObserver(downloadObserver);
			downloadObserver = null;
		}
	}

	/**
	 * Does nothing once the activity is destroyed or finishing. A paused activity is finished
	 * instead of showing a dialog. Otherwise the dialog is reused and shown only if it is not
	 * already visible, so repeated logout callbacks do not stack dialogs.
	 */
	private void showTokenExpiredDialog() {
		if (!isDestroyed() && !isFinishing()) {
			if (paused) {
				Logger.debugWithTag(logTag, getClass().getName() + " checkTokenExipredDialog 2");
				finish();
			} else {
				Logger.debugWithTag(logTag, getClass().getName() + " checkTokenExipredDialog 3");
				if (tokenExpiredDialog == null) {
					tokenExpiredDialog = createTokenExpiredDialog();
				}

				if (!tokenExpiredDialog.isShowing()) {
					tokenExpiredDialog.show();
				}
			}
		} else {
			Logger.debugWithTag(logTag, getClass().getName() + " checkTokenExipredDialog 1");
		}
	}

	/**
	 * Accepting saves license_accept so that checkLicense later skips the dialog, then calls
	 * onLicenseAccepted; declining finishes the activity. The dialog is not cancelable, so the
	 * user has to pick one of the two buttons.
	 */
	private NoticeDialog createLicenseDialog() {
		NoticeDialog.NoticeDialogBuilder noticeDialogBuilder = new NoticeDialog.NoticeDialogBuilder(this);
		noticeDialogBuilder.setTitleRes(R.string.title_license);
		noticeDialogBuilder.setMessageText(CommonUtils.toHtml(getResources().getString(R.string.license)));
		noticeDialogBuilder.setPositiveButtonRes(R.string.accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ConfigStore.putBoolean(getContentResolver(), "license_accept", true);
				onLicenseAccepted();
			}
		});
		noticeDialogBuilder.setNegativeButtonRes(R.string.not_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		noticeDialogBuilder.setCancelableValue(false);

		return noticeDialogBuilder.create();
	}

	public boolean isActionBarHidden() {
		return false;
	}

	public boolean isAlive() {
		return !isDestroyed() && !isFinishing();
	}

	/**
	 * When this returns false, onCreate sets FLAG_SECURE on the window.
	 */
	public boolean allowsScreenCapture() {
		return CommonUtils.isDebuggable(this);
	}

	/**
	 * Only an EditText can count as touched outside; a null or non-EditText view returns false, so
	 * dispatchTouchEvent keeps the keyboard open. The bounds come from the view's window location
	 * and the comparisons are strict, so with left 100 and width 200 only an x strictly between
	 * 100 and 300 is inside, and x = 100 counts as outside.
	 */
	public boolean isTouchOutside(View view, MotionEvent event) {
		if (view != null && (view instanceof EditText)) {
			int[] location = {0, 0};
			view.getLocationInWindow(location);
			int left = location[0], top = location[1], bottom = top + view.getHeight(), right = left + view.getWidth();
			return !((event.getX() > left) && (event.getX() < right) && (event.getY() > top) && (event.getY() < bottom));
		}

		return false;
	}

	protected void onLicenseAccepted() {

	}

	public boolean shouldCheckPermissions() {
		return true;
	}

	/**
	 * True only when the screen needs login, the stored auto_login flag is set and ApiClient has
	 * no session; in that case onCreate redirects to the login screen.
	 */
	protected boolean shouldAutoLogin() {
		return isLoginRequired() && ConfigStore.getBoolean(getContentResolver(), "auto_login", false) && ApiClient.getInstance().getSession() == null;
	}

	public void onRightButtonClick() {

	}

	/**
	 * Showing the button attaches a listener that forwards to onRightButtonClick, and hiding it
	 * removes the listener. rightButton must already have been set by onCreate.
	 */
	public void setRightButtonVisible(boolean v) {
		rightButtonVisible = v;
		if (rightButtonVisible) {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRightButtonClick();
				}
			});
		} else {
			rightButton.setVisibility(View.GONE);
			rightButton.setOnClickListener(null);
		}
	}

	public void setRightButtonText(int id) {
		if (rightButton != null) {
			rightButton.setText(id);
		}
	}

	public boolean hasBackButton() {
		return true;
	}

	public boolean hasRightButton() {
		return false;
	}

	/**
	 * When unabled is true, clicking the message's button finishes the activity; otherwise the
	 * message is informational only.
	 */
	protected void showBatteryWarning(int status, int level, boolean unabled) {
		if (unabled) {
			NoticeDialog.showMessageWithListener(this, R.string.battery_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {
			NoticeDialog.showMessage(this, R.string.battery_confirm);
		}
	}

	/**
	 * The available storage is formatted into the message as a number followed by MB, for example
	 * 1500MB; unabled decides whether dismissing the message finishes the activity.
	 */
	protected void showStorageWarning(Long storage, boolean unabled) {
		if (unabled) {
			NoticeDialog.showMessageTextWithListener(this, getResources().getString(R.string.stroage_confirm, storage + "MB"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {
			NoticeDialog.showMessageText(this, getResources().getString(R.string.stroage_confirm, storage + "MB"));
		}
	}

	/**
	 * The result is stored before the dialog is built or refreshed, because the upgrade button
	 * reads upgradeInfo. A visible dialog is dismissed and shown again with the new version name
	 * and notes.
	 */
	protected void showUpgradeDialog(UpgradeResult result) {
		upgradeInfo = result;
		if (upgradeDialog == null) {
			upgradeDialog = createUpgradeDialog();
		}

		if (upgradeDialog.isShowing()) {
			upgradeDialog.dismiss();
		}

		upgradeDialog.setSubTitle(result.upgrade.versionName);
		upgradeDialog.setMessage(CommonUtils.toHtml(result.upgrade.updateInfo));
		upgradeDialog.show();
	}

	/**
	 * The message is set before showing, so a reused dialog always shows the latest text.
	 */
	public void showExitDialog(String message) {
		if (exitDialog == null) {
			exitDialog = createExitDialog();
		}

		exitDialog.setMessage(message);

		if (exitDialog.isShowing()) {
			exitDialog.hide();
		}

		exitDialog.show();
	}

	/**
	 * Called on each download change; the percentage text is updated each time, and the dialog is
	 * shown only when it is not already visible.
	 */
	protected void showDownloadProgress(int progress) {
		if (downloadDialog == null) {
			downloadDialog = createDownloadDialog();
		}

		downloadDialog.setMessage(progress + "%");
		if (downloadDialog.isShowing()) {
		} else {
			downloadDialog.show();
		}
	}

	protected void goToMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	protected void goToLogin() {
		Intent intent = new Intent(this, MobileLoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Only ACTION_DOWN runs the keyboard check followed by the normal dispatch. Other actions go
	 * straight to the window's view hierarchy and fall back to onTouchEvent when no view consumes
	 * them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			View v = getCurrentFocus();

			if (isTouchOutside(v, event)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// v is non-null here because isTouchOutside returns false for a null view.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}

			return super.dispatchTouchEvent(event);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}

	/**
	 * Warns only when the last known battery state is discharging or not charging and the level is
	 * below 80. For example, not charging at 75 warns and returns true, while charging at 10
	 * returns false. No battery info yet also returns false.
	 */
	protected boolean checkBatteryLevel(boolean unable) {
		BatteryModule module = ReceiverManager.getModule(BatteryModule.class);
		BatteryModule.BatteryInfo info = module.getLastInfo();
		if (info != null && (info.status == BatteryManager.BATTERY_STATUS_DISCHARGING || info.status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) && info.level < 80) {
			showBatteryWarning(info.status, info.level, unable);
			return true;
		}
		return false;
	}

	/**
	 * The order matters: the secure flag, logout listener, download manager and paused reset are
	 * set before the auto-login redirect or hidden-action-bar return can end this method early,
	 * and both early returns leave the action bar views null.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!allowsScreenCapture()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		ApiClient.getInstance().addLogoutListener(this);

		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		paused = false;

		if (shouldAutoLogin()) {
			goToLogin();
			return;
		}

		if (isActionBarHidden()) {
			if (getSupportActionBar() != null) {
				getSupportActionBar().hide();
			}
			return;
		}

		// The custom view fills the whole action bar and replaces the default title.
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.action_bar, null);
		titleView = mCustomView.findViewById(android.R.id.title);
		exitButton = mCustomView.findViewById(R.id.buttonExit);
		rightButton = mCustomView.findViewById(R.id.buttonRight);

		titleView.setText(getTitle());

		getSupportActionBar().setCustomView(mCustomView, layoutParams);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		getSupportActionBar().setElevation(0);

		// The back button goes through onBackPressed, so a subclass override of back handling also
		// applies to this button.
		if (hasBackButton()) {
			exitButton.setVisibility(View.VISIBLE);
			exitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseActivity.this.onBackPressed();
				}
			});
		} else {
			exitButton.setVisibility(View.GONE);
		}

		// The right button's initial state comes from the hasRightButton hook.
		rightButtonVisible = hasRightButton();
		setRightButtonVisible(rightButtonVisible);
	}

	/**
	 * Removing the listener stops ApiClient from calling onLogout on a destroyed activity, and any
	 * active download observer is unregistered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debugWithTag(logTag, getClass().getName() + " onDestroy");
		ApiClient.getInstance().removeLogoutListener(this);
		unregisterDownloadObserver();
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		Logger.debugWithTag(logTag, getClass().getName() + " onPause");
	}

	/**
	 * Any denied permission shows a toast and finishes the activity, whatever the request code. An
	 * empty grantResults array leaves allGranted true, so nothing happens.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		boolean allGranted = true;

		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
				break;
			}
		}

		if (!allGranted) {
			ToastUtil.showRes(this, R.string.permissions_not_granted, Toast.LENGTH_LONG);
			finish();
		}

	}

	/**
	 * With acceptance already stored, onLicenseAccepted runs at once; otherwise the reused license
	 * dialog is dismissed if visible and shown again.
	 */
	protected void checkLicense() {
		if (ConfigStore.getBoolean(getContentResolver(), "license_accept", false)) {
			onLicenseAccepted();
		} else {
			if (licenseDialog == null) {
				licenseDialog = createLicenseDialog();
			}
			if (licenseDialog.isShowing()) {
				licenseDialog.dismiss();
			}
			licenseDialog.show();
		}
	}

	public boolean isLoginRequired() {
		return true;
	}

	/**
	 * From Android M on, only the permissions among camera, audio recording, phone state and
	 * storage read that are not yet granted are requested, under request code 0x10. If all four
	 * are granted, nothing is requested.
	 */
	protected void requestRequiredPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean needCameraPermission = checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
			boolean needRecordPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
			boolean needPhonePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
			boolean needStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

			if (needCameraPermission || needRecordPermission || needPhonePermission || needStoragePermission) {
				List<String> permissionList = new ArrayList<>();

				if (needCameraPermission) {
					permissionList.add(Manifest.permission.CAMERA);
				}

				if (needRecordPermission) {
					permissionList.add(Manifest.permission.RECORD_AUDIO);
				}

				if (needPhonePermission) {
					permissionList.add(Manifest.permission.READ_PHONE_STATE);
				}

				if (needStoragePermission) {
					permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}

				requestPermissions(permissionList.toArray(new String[]{}), 0x10);
			}
		}
	}

	/**
	 * The threshold is 2048 MB, so 1500 MB available triggers the warning and returns true, while
	 * 4096 MB returns false.
	 */
	protected boolean checkStorageSpace(boolean unable) {
		long storage = CommonUtils.getAvailableStorageMb(this);

		if (storage < 2048) {
			showStorageWarning(storage, unable);
			return true;
		}
		return false;
	}

	/**
	 * Permissions are requested again on every resume, so a denial that finishes the activity is
	 * checked each time the screen returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (shouldCheckPermissions()) {
			requestRequiredPermissions();
		}

		Logger.debugWithTag(logTag, getClass().getName() + " onResume");
		paused = false;
	}

	/**
	 * Both setTitle overloads keep the custom title view in step with the activity title once the
	 * action bar has been built.
	 */
	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);

		if (titleView != null) {
			titleView.setText(titleId);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);

		if (titleView != null) {
			// A null title is shown as empty text.
			titleView.setText((title == null) ? "" : title);
		}
	}

	/**
	 * runOnUiThread lets ApiClient call this from any thread, because the dialog work has to run
	 * on the UI thread.
	 */
	@Override
	public void onLogout() {
		Logger.debugWithTag(logTag, getClass().getName() + " tokenExpired");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.debugWithTag(logTag, getClass().getName() + " tokenExpired");
				showTokenExpiredDialog();
			}
		});
	}

	/**
	 * Passes the refresh flag to UpgradePresenter.checkUpgrade with this activity as context.
	 */
	public void updateLoginSession(boolean refresh) {
		PresenterRegistry.get(UpgradePresenter.class).checkUpgrade(this, refresh);
	}

	/**
	 * Built with only an exit button; the dialog is not cancelable, so closing it always finishes
	 * the activity.
	 */
	protected NoticeDialog createExitDialog() {
		NoticeDialog.NoticeDialogBuilder noticeDialogBuilder = new NoticeDialog.NoticeDialogBuilder(this);
		noticeDialogBuilder.setTitleRes(R.string.notice);
		noticeDialogBuilder.setPositiveButtonRes(R.string.exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		noticeDialogBuilder.setCancelableValue(false);

		return noticeDialogBuilder.create();
	}

	/**
	 * The only button calls goToLogin, which also finishes this activity.
	 */
	protected NoticeDialog createTokenExpiredDialog() {
		NoticeDialog.NoticeDialogBuilder noticeDialogBuilder = new NoticeDialog.NoticeDialogBuilder(this);
		noticeDialogBuilder.setTitleRes(R.string.notice);
		noticeDialogBuilder.setMessageRes(R.string.message_token_exipred);
		noticeDialogBuilder.setPositiveButtonRes(R.string.exit_login, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goToLogin();
			}
		});

		noticeDialogBuilder.setCancelableValue(false);

		return noticeDialogBuilder.create();
	}

	/**
	 * The upgrade button starts the download with the stored version name as the file name;
	 * cancelling finishes the activity.
	 */
	protected NoticeDialog createUpgradeDialog() {
		NoticeDialog.NoticeDialogBuilder noticeDialogBuilder = new NoticeDialog.NoticeDialogBuilder(this);
		noticeDialogBuilder.setTitleRes(R.string.title_app_upgrade);
		noticeDialogBuilder.setPositiveButtonRes(R.string.button_upgrade, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startDownload(upgradeInfo.upgrade.versionName, upgradeInfo.upgrade.downloadUrl);
			}
		});
		noticeDialogBuilder.setNegativeButtonRes(R.string.cancel_exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		noticeDialogBuilder.setCancelableValue(false);

		return noticeDialogBuilder.create();
	}

	/**
	 * Holds only a cancel button, which finishes the activity; progress text is set by
	 * showDownloadProgress.
	 */
	protected NoticeDialog createDownloadDialog() {
		NoticeDialog.NoticeDialogBuilder noticeDialogBuilder = new NoticeDialog.NoticeDialogBuilder(this);
		noticeDialogBuilder.setTitleRes(R.string.title_app_downloading);
		noticeDialogBuilder.setNegativeButtonRes(R.string.cancel_exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		noticeDialogBuilder.setCancelableValue(false);

		return noticeDialogBuilder.create();
	}

	/**
	 * The file is named from the given name plus .apk inside the app-specific external Downloads
	 * directory.
	 */
	public void startDownload(String fileName, String url) {
		String extension = ".apk";

		fileName = fileName + extension;

		DownloadManager systemDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);

		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setTitle(fileName);
		request.setMimeType("application/vnd.android.package-archive");
		// 设置下载的路径
		File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File file = new File(downloadDir, fileName);
		// A name that resolves outside the download directory, for example one containing "../",
		// is logged and the download is not queued.
		if (!isInsideFolder(downloadDir, file)) {
			Logger.debugWithTag(logTag, "download path rejected " + fileName);
			return;
		}
		// An earlier file with the same name is removed before queueing, so the file later passed
		// to installApk is the one this download writes.
		if (file.exists()) {
			file.delete();
		}

		request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);

		// 将下载请求加入下载队列
		long id = systemDownloadManager.enqueue(request);

		// Any observer from an earlier download is dropped before the new one is registered.
		unregisterDownloadObserver();
		downloadObserver = new DownloadObserver(new Handler(), file, id);

		getContentResolver().registerContentObserver(downloadsUri, true, downloadObserver);
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links before comparing. The trailing
	 * separator keeps /x/dl from matching /x/dl2/a.apk, and the directory itself is not counted as
	 * inside. A null directory falls back to the current directory, and an IOException returns
	 * false.
	 */
	private static boolean isInsideFolder(File dir, File file) {
		try {
			String base = (dir == null ? new File("") : dir).getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns {bytes so far, total bytes, status}. When the id has no row, it returns {-1, -1, 0}.
	 * The cursor is closed in finally even if a column lookup throws.
	 */
	public int[] queryDownloadProgress(long downloadId) {
		int[] progress = {-1, -1, 0};
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
		Cursor cursor = null;

		try {
			cursor = downloadManager.query(query);
			if (cursor != null && cursor.moveToFirst()) {
				progress[0] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				progress[1] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				progress[2] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return progress;
	}
}
