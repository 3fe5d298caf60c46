/*
 * Plays a locally stored video, named by the hashed "md5" extra, in a VideoView with standard
 * media controls, and records in ConfigStore that the video has been previewed. onCreate resolves
 * the file and sets up playback, which starts by itself once the player is prepared. onResume
 * writes the preview flag that RelateUploadActivity checks before it offers an upload.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.ui.BaseActivity;

import java.io.File;

import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.ToastUtil;

public class VideoPreviewActivity extends BaseActivity {

    private VideoView videoView;
    private File videoFile;
    private String videoMd5;

    /**
     * Calls start only when nothing is playing; both the tap listener and the prepared listener
     * use this.
     */
    private void startPlayback() {
        if (!videoView.isPlaying()) {
            videoView.start();
        }
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        videoMd5 = intent.getStringExtra("md5");
        // A missing extra, or a file that is not found, shows a not-found toast and asks the
        // activity to close.
        if (videoMd5 == null) {
            ToastUtil.showShortRes(this, R.string.video_not_found);
            finish();
            return;
        }

        videoFile = FileManager.getInstance().getFile(videoMd5, "data");
        if (!videoFile.exists()) {
            ToastUtil.showShortRes(this, R.string.video_not_found);
            finish();
            return;
        }

        setContentView(R.layout.activity_video_preview);
        videoView = findViewById(R.id.video);

        //控制条
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.fromFile(videoFile));

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPlayback();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                startPlayback();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The file reference is dropped unless the activity is being recreated for a configuration
        // change.
        if (!isChangingConfigurations()) {
            videoFile = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //标记当前视频已预览
        if (videoMd5 != null) {
            ConfigStore.putBoolean(getContentResolver(), videoMd5, true);
        }
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }
}
