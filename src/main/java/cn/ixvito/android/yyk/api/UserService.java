/*
 * Declares the endpoints that ApiClient serves on its plain client. None of these requests carry
 * access_token, and a token error code in their replies does not force a logout. Login, SMS code
 * and scan decryption return Observables, while the cache read and file download return Calls.
 */
package cn.ixvito.android.yyk.api;

import cn.ixvito.android.yyk.remote.response.BaseResult;
import cn.ixvito.android.yyk.remote.response.CacheResult;
import cn.ixvito.android.yyk.remote.response.LoginResult;
import cn.ixvito.android.yyk.remote.response.StdScanDecryptResult;
import cn.ixvito.android.yyk.remote.response.UpgradeResult;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface UserService {
    @FormUrlEncoded
    @POST("app/std/login.htm")
    Observable<LoginResult> login(@Field("cert_id") String certId, @Field("std_name") String stdName, @Field("std_mobile") String stdMobile, @Field("school_code") String schoolCode);

    /**
     * @param certId  证件号码
     * @param stdName 姓名
     * @param phone   手机号
     * @param code    验证码
     */
    @FormUrlEncoded
    @POST("app/std/sms/login/v2.htm")
    Observable<LoginResult> smsLogin(@Field("cert_id") String certId, @Field("std_name") String stdName, @Field("phone") String phone, @Field("code") String code);

    // 请求短信验证码
    // phone 手机号
    // requestKey 请求秘钥
    @FormUrlEncoded
    @POST("app/std/sms/get.htm")
    Observable<BaseResult> getSmsCode(@Field("phone") String phone, @Field("request_key") String requestKey);

    /**
     * An absolute URL passed here replaces the base URL. The body comes back raw, without the Gson
     * converter, though the logging interceptor still copies up to 1 MiB of it into the log.
     */
    @GET
    Call<ResponseBody> getFile(@Url String url);

    /**
     * Reads values written by ExamService.setCache.
     */
    @FormUrlEncoded
    @POST("app/cache/get.htm")
    Call<CacheResult> getCache(@Field("key") String key);


    @FormUrlEncoded
    @POST("app/std/scan/decrypt.htm")
    Observable<StdScanDecryptResult> decryptScan(@Field("encrypt_json") String encryptJson);

    /**
     * Sent as a GET with package_name in the query string, unlike the form posts above.
     */
    @GET("app/update/info.htm")
    Observable<UpgradeResult> getUpdateInfo(@Query("package_name") String packageName);
}
