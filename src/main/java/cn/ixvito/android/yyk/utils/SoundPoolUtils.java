/*
 * Plays short sounds through one shared SoundPool, both from raw resources preloaded by init and
 * from files that FileManager finds by key under "tmp". Sample ids are cached in soundIdsByRes by
 * resource and in soundIdsByPath by key. currentPlay records the sample and stream last started,
 * so each play stops the previous stream first. loadVideoSync registers its load in pendingLoads
 * and waits through TaskDispatcher until LoadCompleteListener reports that sample, while loadVideo
 * and playVideo load without waiting. Raw sounds need the context set by init, and stopCurrent
 * uses soundPool without creating it.
 */
package cn.ixvito.android.yyk.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Pair;

import cn.ixvito.android.yyk.R;

import lib.task.sync.core.SyncTask;
import lib.task.sync.core.TaskDispatcher;
import lib.task.sync.core.TaskResult;
import lib.task.sync.core.TaskStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Logger;

public class SoundPoolUtils {
    private static final SoundPoolUtils instance = new SoundPoolUtils();
    /**
     * Null until ensureSoundPool runs.
     */
    private SoundPool soundPool;
    private String tag = "SoundPoolUtils";
    private Context context;
    /**
     * first is the sample id and second the stream id returned by play; null when no stream is
     * tracked.
     */
    private Pair<Integer, Integer> currentPlay;

    public static SoundPoolUtils getInstance(){
        return instance;
    }

    /**
     * Maps a resource id to its sample id; loadRawSounds fills five entries and playRaw adds the
     * rest on first use.
     */
    private Map<Integer, Integer> soundIdsByRes = new HashMap<>();
    /**
     * Maps a video key to its sample id; the entry is added as soon as the load starts, before
     * decoding ends, and callers synchronize on this map.
     */
    private Map<String, Integer> soundIdsByPath = new HashMap<>();
    /**
     * Maps a sample id back to its video key, only for loads that loadVideoSync waits on; the
     * listener removes the entry when it reports.
     */
    private Map<Integer, String> pendingLoads = new HashMap<>();

    private void loadRawSounds(){
        int soundId = soundPool.load(context, R.raw.p1, 1);
        soundIdsByRes.put(R.raw.p1, soundId);
        soundId = soundPool.load(context, R.raw.p2, 1);
        soundIdsByRes.put(R.raw.p2, soundId);
        soundId = soundPool.load(context, R.raw.p3, 1);
        soundIdsByRes.put(R.raw.p3, soundId);

        soundId = soundPool.load(context, R.raw.exam_start_3, 1);
        soundIdsByRes.put(R.raw.exam_start_3, soundId);

        soundId = soundPool.load(context, R.raw.face_recofintion, 1);
        soundIdsByRes.put(R.raw.face_recofintion, soundId);
    }

    /**
     * Stops only when the tracked sample is soundId; for example, with currentPlay (4, 9), soundId
     * 4 stops stream 9 and clears the pair, while soundId 5 leaves it alone.
     */
    private void stopIfPlaying(int soundId) {
        if(currentPlay == null){
            return;
        }
        if(currentPlay.first == soundId){
            stopStream(currentPlay.second);
            currentPlay = null;
        }
    }

    class LoadCompleteListener implements SoundPool.OnLoadCompleteListener{
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            Logger.debugWithTag(tag, "video load complete "+sampleId+" "+status);
            // Loads started by loadVideo or init have no pending entry, so they finish silently.
            // A non-zero status is a failed load.
            if(pendingLoads.containsKey(sampleId)){
                String videoKey = pendingLoads.remove(sampleId);
                Logger.debugWithTag(tag, "video load complete setResult:"+videoKey);
                // The result is set under the video key, which is the same name loadVideoSync
                // gives its VideoLoadTask.
                TaskDispatcher.getInstance().setResult(videoKey, new VideoLoadResult(status == 0 ? TaskStatus.SUCCESS : TaskStatus.FAILURE, sampleId));
            }
        }
    }
    /**
     * Creates the pool once, with room for up to 16 streams; the listener is attached here, so
     * every sample loaded through the pool reports to it.
     */
    public void ensureSoundPool(){
        if(soundPool == null) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(16)
                    .setAudioAttributes(attributes)
                    .build();
            LoadCompleteListener listener = new LoadCompleteListener();
            soundPool.setOnLoadCompleteListener(listener);
        }
    }

    public void init(Context context){
        this.context = context;
        ensureSoundPool();
        loadRawSounds();
    }

    /**
     * Starts an asynchronous load and caches the sample id at once without waiting; it does
     * nothing when the key is already cached or the file is missing.
     */
    public void loadVideo(String videoKey) {
        ensureSoundPool();
        synchronized (soundIdsByPath){
            if(soundIdsByPath.containsKey(videoKey)){
                return;
            }
            File videoFile = FileManager.getInstance().getFile(videoKey, "tmp");
            if(videoFile.exists()){
                int soundId = soundPool.load(videoFile.getPath(), 1);
                soundIdsByPath.put(videoKey, soundId);
            }
        }
    }

    private static class VideoLoadResult implements TaskResult {
        private TaskStatus result;

        public VideoLoadResult(TaskStatus result) {
            this.result = result;
        }
        public VideoLoadResult(TaskStatus result, Integer soundId) {
            this.result = result;
        }

        public TaskStatus getResult() {
            return result;
        }
    }

    private class VideoLoadTask extends SyncTask<VideoLoadResult> {


        public VideoLoadTask(String taskName) {
            super(TaskDispatcher.getInstance(), taskName);
        }

        /**
         * Nothing to start here, because loadVideoSync has already begun the SoundPool load before
         * it calls execute.
         */
        @Override
        public void onStart() {

        }

        @Override
        public VideoLoadResult createResult(TaskStatus status) {
            return new VideoLoadResult(status);
        }
    }

    /**
     * Blocks until the listener sets the task result, if TaskDispatcher.execute waits for it. The
     * key is cached before the load finishes and dropped again after a failure.
     */
    public synchronized boolean loadVideoSync(String videoKey) {
        ensureSoundPool();
        synchronized (soundIdsByPath) {
            if (soundIdsByPath.containsKey(videoKey)) {
                Logger.debugWithTag(tag, "video exist "+videoKey);
                return true;
            }
            File videoFile = FileManager.getInstance().getFile(videoKey, "tmp");
            if (videoFile.exists()) {
                int soundId = soundPool.load(videoFile.getPath(), 1);
                soundIdsByPath.put(videoKey, soundId);
                // Registered before execute, so the listener can map this sample id back to the
                // key when the load finishes.
                pendingLoads.put(soundId, videoKey);
                TaskDispatcher dispatcher = TaskDispatcher.getInstance();
                VideoLoadTask task = new VideoLoadTask(videoKey);
                dispatcher.execute(task);
                // On success the key stays cached; on failure both entries are removed, so the
                // next call loads the file again.
                if(task.getResult().getResult().isSuccess()){
                    Logger.debugWithTag(tag, "video load success "+videoKey);
                    pendingLoads.remove(soundId);
                    return true;
                }else{
                    Logger.debugWithTag(tag, "video load failed "+videoKey);
                    soundIdsByPath.remove(videoKey);
                    pendingLoads.remove(soundId);
                }
            }else{
                Logger.debugWithTag(tag, "video not exist "+videoKey);
            }
        }
        return false;
    }

    /**
     * Loads resId on first use if init did not preload it, stops the current stream, then plays
     * the sample once at volume 1 on both channels, priority 0, loop 0 and rate 1.0.
     */
    public void playRaw(int resId) {
        ensureSoundPool();
        Logger.debugWithTag(tag, "play:"+resId);
        if(!soundIdsByRes.containsKey(resId)){
            // Needs the context that init sets.
            int soundId = soundPool.load(context, resId, 1);
            soundIdsByRes.put(resId, soundId);
        }
        stopCurrent();
        int soundId = soundIdsByRes.get(resId);
        stopIfPlaying(soundId);
        int streamId = soundPool.play(soundIdsByRes.get(resId), 1, 1, 0, 0, 1);
        currentPlay = new Pair<>(soundId, streamId);
    }

    /**
     * Loads the file when its key is not cached yet, then plays the cached sample under the same
     * rules as playRaw.
     */
    public void playVideo(String videoKey){
        ensureSoundPool();
        Logger.debugWithTag(tag, "play:"+videoKey);
        File videoFile = FileManager.getInstance().getFile(videoKey, "tmp");
        // When the file is missing and the key is not cached, there is nothing to play.
        if(!soundIdsByPath.containsKey(videoKey) && videoFile.exists()){
            loadVideo(videoKey);
        }else{
            Logger.error(tag, "video exists " + videoFile.getPath());
        }
        stopCurrent();
        Integer soundId = soundIdsByPath.get(videoKey);
        if(soundId == null){
            return;
        }
        stopIfPlaying(soundId);
        int streamId = soundPool.play(soundId, 1, 1, 0, 0, 1);
        currentPlay = new Pair<>(soundId, streamId);
    }

    public void stopCurrent(){
        // autoPause pauses every active stream on the pool, not only the tracked one; the tracked
        // stream is then stopped and forgotten.
        soundPool.autoPause();
        if(currentPlay != null) {
            soundPool.stop(currentPlay.second);
            currentPlay = null;
        }
    }

    /**
     * Pauses all streams like stopCurrent but stops only streamId and leaves currentPlay as it is,
     * which is why stopIfPlaying clears it itself.
     */
    public void stopStream(int streamId){
        soundPool.autoPause();
        soundPool.stop(streamId);
    }

    /**
     * Frees the sample and drops the key, so a later load reads the file again; keys that are not
     * cached are ignored.
     */
    public void unloadVideo(String videoKey) {
        synchronized (soundIdsByPath){
            if(soundIdsByPath.containsKey(videoKey)){
                int soundId = soundIdsByPath.get(videoKey);
                soundPool.unload(soundId);
                Logger.debugWithTag(tag, "video unload soundId:"+soundId);
                soundIdsByPath.remove(videoKey);
            }
        }
    }
}
