/*
 * Declares the app's HTTP endpoints for Retrofit; each method returns a Call that does nothing
 * until the caller executes or enqueues it, and paths resolve against the Retrofit base URL. Two
 * auth headers are in use: "Authorization" for connection, user, device and user-group calls, and
 * "X-Authorization" for referral, voucher, payment and Dalipay calls. Login, register, the device
 * fraud and trial checks, FAQs, subscription plans and USDT settings send no auth header.
 * updateUsage alone sends form-encoded fields instead of a JSON body and returns a raw OkHttp
 * ResponseBody, which the caller has to close.
 */
package com.taldelio.app.api;

import com.taldelio.app.models.ApiResponse;
import com.taldelio.app.models.ChangePasswordRequest;
import com.taldelio.app.models.CheckinRequest;
import com.taldelio.app.models.CheckinResponse;
import com.taldelio.app.models.ConnectionRequest;
import com.taldelio.app.models.ConnectionResponse;
import com.taldelio.app.models.DalipayOrderRequest;
import com.taldelio.app.models.DalipayOrderResponse;
import com.taldelio.app.models.DalipayQueryRequest;
import com.taldelio.app.models.DalipayQueryResponse;
import com.taldelio.app.models.DeviceFraudCheckResponse;
import com.taldelio.app.models.DeviceLimitResponse;
import com.taldelio.app.models.DeviceListResponse;
import com.taldelio.app.models.DeviceTrialStatusResponse;
import com.taldelio.app.models.DisconnectRequest;
import com.taldelio.app.models.LoginRequest;
import com.taldelio.app.models.LoginResponse;
import com.taldelio.app.models.PaymentHistoryResponse;
import com.taldelio.app.models.PaymentIntentRequest;
import com.taldelio.app.models.PaymentIntentResponse;
import com.taldelio.app.models.PaymentReceiptRequest;
import com.taldelio.app.models.PaymentReceiptResponse;
import com.taldelio.app.models.ReferralInfoResponse;
import com.taldelio.app.models.RegisterRequest;
import com.taldelio.app.models.RegisterResponse;
import com.taldelio.app.models.RemoveDeviceRequest;
import com.taldelio.app.models.ServerListResponse;
import com.taldelio.app.models.SubscriptionPlansResponse;
import com.taldelio.app.models.SubscriptionResponse;
import com.taldelio.app.models.UsageStatsResponse;
import com.taldelio.app.models.UsdtSettingsResponse;
import com.taldelio.app.models.UserGroupResponse;
import com.taldelio.app.models.UserProfileResponse;
import com.taldelio.app.models.VoucherApplyRequest;
import com.taldelio.app.models.VoucherApplyResponse;
import com.taldelio.app.models.VoucherHistoryResponse;
import com.taldelio.app.models.VoucherListResponse;
import com.taldelio.app.models.VoucherValidationRequest;
import com.taldelio.app.models.VoucherValidationResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Header values are sent exactly as given; Retrofit adds no scheme prefix, so any such prefix must
 * already be part of the token string.
 */
public interface ApiService {
    
    // 登录
    @POST("api/login")
    Call<LoginResponse> login(@Body LoginRequest request);
    
    // 注册
    @POST("api/register")
    Call<RegisterResponse> register(@Body RegisterRequest request);
    
    // 获取服务器列表
    @GET("user_group_api/get_available_servers/{user_id}")
    Call<ServerListResponse> getServers(@Header("Authorization") String token, @Path("user_id") String userId);
    
    // 记录连接开始
    @POST("api/connection/connect")
    Call<ConnectionResponse> recordConnect(
        @Header("Authorization") String token,
        @Body ConnectionRequest request
    );
    
    // 记录连接断开
    @POST("api/connection/disconnect")
    Call<ApiResponse> recordDisconnect(
        @Header("Authorization") String token,
        @Body DisconnectRequest request
    );
    
    // 发送心跳
    @POST("api/connection/heartbeat")
    Call<ApiResponse> sendHeartbeat(@Header("Authorization") String token, @Body ConnectionRequest request);
    
    // 获取用户信息
    @GET("api/user/profile")
    Call<UserProfileResponse> getUserProfile(@Header("Authorization") String token);
    
    // 检查订阅状态
    @GET("api/user/subscription")
    Call<SubscriptionResponse> checkSubscription(@Header("Authorization") String token);
    
    // 更改密码
    @POST("api/user/password/change")
    Call<ApiResponse> changePassword(
        @Header("Authorization") String token,
        @Body ChangePasswordRequest passwordRequest
    );
    
    // 每日签到
    @POST("api/user/checkin")
    Call<CheckinResponse> processCheckin(
        @Header("Authorization") String token,
        @Body CheckinRequest request
    );
    
    // 获取设备列表
    @GET("api/user/devices")
    Call<DeviceListResponse> getUserDevices(@Header("Authorization") String token);
    
    // 移除设备
    @POST("api/user/devices/remove")
    Call<ApiResponse> removeDevice(
        @Header("Authorization") String token,
        @Body RemoveDeviceRequest request
    );
    
    // 设备限制检查相关API
    @GET("user_api/device_fraud_check")
    Call<DeviceFraudCheckResponse> checkDeviceFraud(
        @Query("device_id") String deviceId
    );
    
    /**
     * Needs both the auth token and the device id, which is sent as the device_id query parameter.
     */
    @GET("user_api/device_limit")
    Call<DeviceLimitResponse> checkDeviceLimit(
        @Header("Authorization") String token,
        @Query("device_id") String deviceId
    );
    
    // 检查设备试用使用情况
    @GET("api/device/check-trial-usage")
    Call<DeviceTrialStatusResponse> checkDeviceTrialUsage(
        @Query("device_hash") String deviceHash
    );

    // 用户组相关接口
    @GET("api/user_groups/check")
    Call<UserGroupResponse> checkUserGroup(@Header("Authorization") String token);
    
    /**
     * Takes only the token and returns the same ServerListResponse as getServers, which also needs
     * a user id in its path; the path prefix here is user_groups_api, while getServers and
     * updateUsage use user_group_api.
     */
    @GET("user_groups_api/get_available_nodes")
    Call<ServerListResponse> getAvailableNodes(@Header("Authorization") String token);
    
    /**
     * The body is an untyped map serialized by the converter, so its key names are fixed by the
     * callers, not by this signature.
     */
    @POST("user_groups_api/update_premium_time")
    Call<ApiResponse> updatePremiumTime(
        @Header("Authorization") String token,
        @Body Map<String, Object> data
    );
    
    /**
     * The reply is parsed as the generic ApiResponse, so any premium-time value must be read from
     * that type's fields.
     */
    @GET("user_groups_api/get_premium_time")
    Call<ApiResponse> getPremiumTime(@Header("Authorization") String token);
    
    /**
     * Returns parsed statistics, unlike updateUsage above, which posts usage as form fields.
     */
    @GET("user_groups_api/get_usage_stats")
    Call<UsageStatsResponse> getUsageStats(@Header("Authorization") String token);

    // 更新用户使用统计数据
    @POST("user_group_api/update_usage")
    @FormUrlEncoded
    Call<ResponseBody> updateUsage(
        @Header("Authorization") String token,
        @Field("user_id") String userId,
        @Field("bytes_used") long bytesUsed,
        @Field("time_used_seconds") int timeUsedSeconds,
        @Field("is_high_speed") int isHighSpeed
    );

    // 常见问题列表
    @GET("faq_api/list")
    Call<FAQApiService.FAQResponse> getFAQs();

    // 推荐系统相关接口
    @GET("referral_api/info")
    Call<ReferralInfoResponse> getReferralInfo(@Header("X-Authorization") String authorization);
    
    // 代金券相关接口
    @POST("voucher_api/validate")
    Call<VoucherValidationResponse> validateVoucher(
        @Header("X-Authorization") String authorization,
        @Body VoucherValidationRequest request
    );
    
    /**
     * Voucher listing and history take only the X-Authorization header, with no query parameters.
     */
    @GET("voucher_api/available")
    Call<VoucherListResponse> getAvailableVouchers(@Header("X-Authorization") String authorization);
    
    /**
     * Past redemptions come back as a VoucherHistoryResponse, separate from the available list.
     */
    @GET("voucher_api/history")
    Call<VoucherHistoryResponse> getVoucherHistory(@Header("X-Authorization") String authorization);
    
    /**
     * redeemVoucher and applyVoucher post the same body type to the same path and parse the same
     * response, so either one sends an identical request.
     */
    @POST("voucher_api/apply")
    Call<VoucherApplyResponse> redeemVoucher(
        @Header("X-Authorization") String authorization,
        @Body VoucherApplyRequest request
    );
    
    // 应用代金券
    @POST("voucher_api/apply")
    Call<VoucherApplyResponse> applyVoucher(
        @Header("X-Authorization") String authorization,
        @Body VoucherApplyRequest request
    );
    
    // 获取支付历史记录
    @GET("payment_api/history")
    Call<PaymentHistoryResponse> getPaymentHistory(
        @Header("X-Authorization") String authorization
    );
    
    // 支付相关接口
    @POST("payment_api/create_payment_intent")
    Call<PaymentIntentResponse> createPaymentIntent(
        @Header("X-Authorization") String authorization,
        @Body PaymentIntentRequest request
    );

    // 订阅方案列表接口
    @GET("api/subscription/plans")
    Call<SubscriptionPlansResponse> getSubscriptionPlans();

    // USDT设置接口
    @GET("payment_api/get_usdt_settings")
    Call<UsdtSettingsResponse> getUsdtSettings();
    
    // 提交支付收据
    @POST("payment_api/submit_receipt")
    Call<PaymentReceiptResponse> submitPaymentReceipt(
        @Header("X-Authorization") String authorization,
        @Body PaymentReceiptRequest request
    );

    // 创建Dalipay订单
    @POST("dalipay_api/create_order")
    Call<DalipayOrderResponse> createDalipayOrder(
        @Header("X-Authorization") String authorization,
        @Body DalipayOrderRequest request
    );

    // 查询Dalipay订单
    @POST("dalipay_api/query_order")
    Call<DalipayQueryResponse> queryDalipayOrder(
        @Header("X-Authorization") String authorization,
        @Body DalipayQueryRequest request
    );
}
