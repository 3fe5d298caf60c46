/*
 * Declares the exam-side backend endpoints as Retrofit methods. ApiClient builds it on the token
 * client, so each request gets the session's access_token, and a token error code in any reply
 * forces a logout. Form-encoded methods send their arguments as POST fields, and Retrofit omits
 * any field whose argument is null. Methods returning Call are run by the caller through execute
 * or enqueue, while Observable methods go through the RxJava2 call adapter.
 */
package cn.ixvito.android.yyk.api;

import cn.ixvito.android.yyk.remote.response.BaseResult;
import cn.ixvito.android.yyk.remote.response.CommonInfoResult;
import cn.ixvito.android.yyk.remote.response.ExamFormalResult;
import cn.ixvito.android.yyk.remote.response.ExamSignSaveResult;
import cn.ixvito.android.yyk.remote.response.ExamStatResult;
import cn.ixvito.android.yyk.remote.response.ExamVideoRecordResult;
import cn.ixvito.android.yyk.remote.response.RecordDetailResult;
import cn.ixvito.android.yyk.remote.response.SdtAspectDetailResult;
import cn.ixvito.android.yyk.remote.response.SdtEnrolResult;
import cn.ixvito.android.yyk.remote.response.SimpleResult;
import cn.ixvito.android.yyk.remote.response.StsPolicyResult;
import cn.ixvito.android.yyk.remote.response.VideoRecordListResult;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public interface ExamService {

    /**
     * Stores a key and value with a duration field. The read side, UserService.getCache, goes
     * through the client without the token.
     */
    @FormUrlEncoded
    @POST("app/cache/set.htm")
    Call<BaseResult> setCache(@Field("key") String key, @Field("value") String value, @Field("duration") Long durationSecs);


    // 考试统计
    @FormUrlEncoded
    @POST("app/exam/stat.htm")
    Observable<ExamStatResult> getStatistics(@Field("school_code") String schoolCode);

    /**
     * Sends the file as one multipart part, plus each map entry as its own part named by its key.
     */
    @Multipart
    @POST("app/exam/video/snap/upload.htm")
    Call<SimpleResult> uploadSnapshot(@Part MultipartBody.Part file, @PartMap Map<String, RequestBody> paramMap);

    /**
     * Shares its path with updateVideoRecord; the server tells them apart only by the fields sent.
     * record_id and the video file metadata appear only in the update.
     */
    @FormUrlEncoded
    @POST("app/exam/video/record.htm")
    Call<ExamVideoRecordResult> saveVideoRecord(@Field("ly_group_id") Long lyGroupId, @Field("record_type") String recordType, @Field("p_md5") String pMd5, @Field("upload_flag") Integer uploadFlag, @Field("parent_record_id") Long parentRecordId);

    /**
     * Has no parameters, so it sends an empty POST body. The token interceptor still appends
     * access_token to the URL, because that step does not depend on the body.
     */
    @POST("app/sts/policy/get.htm")
    Call<StsPolicyResult> getStsPolicy();

    // 获取通用信息
    // schoolCode 学校代码
    @FormUrlEncoded
    @POST("app/common/info.htm?v=2")
    Observable<CommonInfoResult> getCommonInfo(@Field("school_code") String schoolCode);

    // 保存签名
    // schoolId 学校Id
    // dataUrl 签名数据
    @FormUrlEncoded
    @POST("app/exam/sign/save.htm")
    Observable<ExamSignSaveResult> saveSign(@Field("school_id") Long schoolId, @Field("data_url") String dataUrl);

    /**
     * Null arguments are left out of the form, so callers can send only the fields they have.
     */
    @FormUrlEncoded
    @POST("app/exam/video/record.htm")
    Call<ExamVideoRecordResult> updateVideoRecord(
            @Field("record_id") Long recordId, // 视频记录Id
            @Field("ly_group_id") Long lyGroupId, // 考级分组Id
            @Field("video_file_md5") String videoFileMd5, // 视频文件的MD5
            @Field("video_file_size") Long videoFileSize, // 视频文件字节数
            @Field("video_file_times") Long videoFileTimes, // 视频文件时长
            @Field("record_type") String recordType, // 记录类型
            @Field("p_md5") String pMd5, // 参数MD5
            @Field("skip_face_secs") Long skipFace,
            @Field("skip_prepare_secs") Long skipConfirm,
            @Field("upload_flag") Integer uploadFlag,
            @Field("parent_record_id") Long parentRecordId
    );

    @FormUrlEncoded
    @POST("app/std/aspect/detail.htm")
    Observable<SdtAspectDetailResult> getAspectDetail(@Field("aspect_id") Long aspectId);

    /**
     * Also parameterless like getStsPolicy, but it calls a separate path.
     */
    @POST("app/log/sts/policy/get.htm")
    Call<StsPolicyResult> getLogStsPolicy();

    /**
     * 获取考试分组信息
     *
     * @param lyGroupId 考级分组Id
     * @param schoolId  学校Id
     * @param examType  考试类型
     */
    @FormUrlEncoded
    @POST("app/exam/formal.htm")
    Observable<ExamFormalResult> getFormalExam(@Field("ly_group_id") Long lyGroupId,
                                      @Field("school_id") Long schoolId,
                                      @Field("exam_type") String examType);

    /*
    * 获取考试视频记录
    * 参数
    * ly_group_id 考级分组Id
    * exam_type 考试类型
    * */
    @FormUrlEncoded
    @POST("app/exam/video/record/list.htm")
    Observable<VideoRecordListResult> getVideoRecordList(@Field("ly_group_id") Long lyGroupId, @Field("exam_type") String examType);

    /**
     * Returns Call rather than Observable, so the caller decides whether to run it synchronously.
     */
    @FormUrlEncoded
    @POST("app/exam/video/record/detail.htm")
    Call<RecordDetailResult> getVideoRecordDetail(@Field("record_id") Long recordId);

    /**
     * Its argument is sent as the school_code form field, the same field getStatistics and
     * getCommonInfo use.
     */
    @FormUrlEncoded
    @POST("app/std/enrol.htm")
    Observable<SdtEnrolResult> enrol(@Field("school_code") String schoolCode);
}
