/*
 * Retrofit declaration of the server endpoints; ApiManager.getApiService builds the
 * implementation. Each method returns an rx Observable that sends its request when subscribed.
 * Relative paths resolve against the base URL. @QueryMap puts the signed params in the query
 * string, while @FormUrlEncoded with @FieldMap sends them as a form body. Methods without an
 * Authorization header can be called before login. downloadFile takes a full URL through @Url
 * instead of a path.
 */
package com.nortania.nobali.utils.client;

import com.nortania.nobali.response.AppUpdateResponse;
import com.nortania.nobali.response.ApplyDeviceBean;
import com.nortania.nobali.response.BaseResponse;
import com.nortania.nobali.response.BreathReportResponse;
import com.nortania.nobali.response.ConfigInfoBean;
import com.nortania.nobali.response.FaceVerifyBean;
import com.nortania.nobali.response.HistoryBreathReportResponse;
import com.nortania.nobali.response.MyShareSuccessResponse;
import com.nortania.nobali.response.PopUpResponse;
import com.nortania.nobali.response.ProvinceDataBean;
import com.nortania.nobali.response.ReportStatusResponse;
import com.nortania.nobali.response.SourceFromBean;
import com.nortania.nobali.response.UploadFileResponse;
import com.nortania.nobali.response.UserInfoResponse;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;
import rx.Observable;

/**
 * 服务器接口。params 都是 HttpParamsUtil.getSignParams 签过名的参数, authorization 是 "Bearer " + token
 */
public interface ApiService {

    /*========== 验证码 ==========*/

    // 图片验证码: 图片在body里, 提示语(URL编码)在 Msg 头里
    @GET("api/captcha/image")
    Observable<Response<ResponseBody>> getGraphicCode(@QueryMap Map<String, String> params);

    // 校验图片验证码, 正确时给手机发短信验证码
    @FormUrlEncoded
    @POST("api/captcha/verify")
    Observable<BaseResponse> codeUuidVerify(@FieldMap Map<String, String> params);

    /*========== 用户 ==========*/

    @FormUrlEncoded
    @POST("api/user/login")
    Observable<UserInfoResponse> login(@FieldMap Map<String, String> params);

    /**
     * Uses the same form POST and UserInfoResponse type as login, so both logins can share one
     * response handler.
     */
    @FormUrlEncoded
    @POST("api/user/loginByWx")
    Observable<UserInfoResponse> loginByWx(@FieldMap Map<String, String> params);

    /**
     * Form POST without an Authorization header; the response is a UserInfoResponse, the same type
     * as the login calls.
     */
    @FormUrlEncoded
    @POST("api/user/wechatBindPhone")
    Observable<UserInfoResponse> loginWechatBindPhoneNumber(@FieldMap Map<String, String> params);

    /**
     * Called without a token, yet parsed as UserInfoResponse like the login calls.
     */
    @FormUrlEncoded
    @POST("api/user/register")
    Observable<UserInfoResponse> register(@FieldMap Map<String, String> params);

    /**
     * No Authorization header; the result is parsed as UserInfoResponse.
     */
    @FormUrlEncoded
    @POST("api/user/resetPassword")
    Observable<UserInfoResponse> resetPassword(@FieldMap Map<String, String> params);

    /**
     * GET with the token header and query params; its body is parsed as ReportStatusResponse, not
     * UserInfoResponse.
     */
    @GET("api/user/info")
    Observable<ReportStatusResponse> getUserInfo(@Header("Authorization") String authorization, @QueryMap Map<String, String> params);

    /**
     * Form POST with the token; only the BaseResponse code comes back.
     */
    @FormUrlEncoded
    @POST("api/user/update")
    Observable<BaseResponse> updateUserInfo(@Header("Authorization") String authorization, @FieldMap Map<String, String> params);

    // 同意患者声明
    @FormUrlEncoded
    @POST("api/user/declaration")
    Observable<BaseResponse> updatePatientDeclarationInfo(@Header("Authorization") String authorization, @FieldMap Map<String, String> params);

    // 注销账号
    @FormUrlEncoded
    @POST("api/user/delete")
    Observable<BaseResponse> userDelete(@Header("Authorization") String authorization, @FieldMap Map<String, String> params);

    /**
     * Public GET that needs no token; the body is parsed as SourceFromBean.
     */
    @GET("api/channel/list")
    Observable<SourceFromBean> getChannelInfo(@QueryMap Map<String, String> params);

    /*========== 问卷和报告 ==========*/

    @FormUrlEncoded
    @POST("api/report/question")
    Observable<BaseResponse> uploadReport(@Header("Authorization") String authorization, @FieldMap Map<String, String> params);

    // 上传录音文件
    @Multipart
    @POST("api/file/upload")
    Observable<UploadFileResponse> upload(@Header("Authorization") String authorization, @PartMap Map<String, RequestBody> parts, @QueryMap Map<String, String> params);

    /**
     * Form POST to the same path that getBreathReport reads with GET; only the HTTP method tells
     * them apart.
     */
    @FormUrlEncoded
    @POST("api/report/breath")
    Observable<BaseResponse> postBreathReport(@Header("Authorization") String authorization, @FieldMap Map<String, String> params);

    /**
     * GET counterpart of postBreathReport; the body is parsed as BreathReportResponse.
     */
    @GET("api/report/breath")
    Observable<BreathReportResponse> getBreathReport(@Header("Authorization") String authorization, @QueryMap Map<String, String> params);

    /**
     * Token-protected GET whose parameters go in the query string.
     */
    @GET("api/report/history")
    Observable<HistoryBreathReportResponse> getHistoryBreathReport(@Header("Authorization") String authorization, @QueryMap Map<String, String> params);

    /**
     * Form POST with the token; the outcome is read from the BaseResponse code.
     */
    @FormUrlEncoded
    @POST("api/report/delete")
    Observable<BaseResponse> historyBreathReportDelete(@Header("Authorization") String authorization, @FieldMap Map<String, String> params);

    // 下载文件(录音), fileUrl 是完整地址
    @Streaming
    @GET
    Observable<ResponseBody> downloadFile(@Url String fileUrl, @QueryMap Map<String, String> params);

    /*========== 设备申请和试用申请 ==========*/

    @GET("api/apply/device/list")
    Observable<ApplyDeviceBean> getUsersDeviceApplyList(@Header("Authorization") String authorization, @QueryMap Map<String, String> params);

    /**
     * Shares ApplyDeviceBean with getUsersDeviceApplyList, so one parser serves both lists.
     */
    @GET("api/apply/try/list")
    Observable<ApplyDeviceBean> getUsersTryApplyList(@Header("Authorization") String authorization, @QueryMap Map<String, String> params);

    /**
     * Form POST with the token that returns only a BaseResponse.
     */
    @FormUrlEncoded
    @POST("api/apply/device/save")
    Observable<BaseResponse> usersDeviceApplySave(@Header("Authorization") String authorization, @FieldMap Map<String, String> params);

    /**
     * Trial counterpart of usersDeviceApplySave, with the same signature.
     */
    @FormUrlEncoded
    @POST("api/apply/try/save")
    Observable<BaseResponse> usersTryApplySave(@Header("Authorization") String authorization, @FieldMap Map<String, String> params);

    /**
     * Form POST with the token; the BaseResponse code reports the outcome.
     */
    @FormUrlEncoded
    @POST("api/apply/device/update")
    Observable<BaseResponse> usersDeviceApplyUpdate(@Header("Authorization") String authorization, @FieldMap Map<String, String> params);

    /**
     * Trial counterpart of usersDeviceApplyUpdate.
     */
    @FormUrlEncoded
    @POST("api/apply/try/update")
    Observable<BaseResponse> usersTryApplyUpdate(@Header("Authorization") String authorization, @FieldMap Map<String, String> params);

    // 申请理由列表
    @GET("api/config/info")
    Observable<ConfigInfoBean> getConfigInfo(@QueryMap Map<String, String> params);

    /**
     * Public GET with no Authorization header; the body is parsed as ProvinceDataBean.
     */
    @GET("api/region/all")
    Observable<ProvinceDataBean> getProvinceCityAreaAllInfo(@QueryMap Map<String, String> params);

    /*========== 人脸认证和推荐 ==========*/

    @GET("api/face/token")
    Observable<FaceVerifyBean> getFaceVerifyToken(@Header("Authorization") String authorization, @QueryMap Map<String, String> params);

    /**
     * Form POST with the token that returns only a BaseResponse.
     */
    @FormUrlEncoded
    @POST("api/face/save")
    Observable<BaseResponse> awardFaceSave(@Header("Authorization") String authorization, @FieldMap Map<String, String> params);

    /**
     * Token-protected GET whose body is parsed as MyShareSuccessResponse.
     */
    @GET("api/share/list")
    Observable<MyShareSuccessResponse> getShareSuccessData(@Header("Authorization") String authorization, @QueryMap Map<String, String> params);

    /*========== app ==========*/

    @GET("api/app/version")
    Observable<AppUpdateResponse> getAppInfo(@QueryMap Map<String, String> params);

    /**
     * Unlike getAppInfo, this GET sends the token header.
     */
    @GET("api/popup")
    Observable<PopUpResponse> getPopupData(@Header("Authorization") String authorization, @QueryMap Map<String, String> params);
}
