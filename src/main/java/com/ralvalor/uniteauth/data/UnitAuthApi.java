/*
 * Declares the authentication server's calls as synchronous Retrofit methods, each returning the
 * UASResponseBean envelope whose info the caller re-parses into the matching model. They block, so
 * they must run off the main thread; transport failures surface as exceptions, which
 * CertLoginManager turns into error codes.
 */
package com.ralvalor.uniteauth.data;

import com.ralvalor.uniteauth.data.net.model.CheckPkgRequest;
import com.ralvalor.uniteauth.data.net.model.GetAuthModeRequest;
import com.ralvalor.uniteauth.data.net.model.LoginRequest;
import com.ralvalor.uniteauth.data.net.model.UASResponseBean;

import java.util.Map;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * 认证服务器接口
 */
public interface UnitAuthApi {

    /** 获取应用的鉴权方式 */
    @GET("/uas/apps/{appId}/authmode")
    UASResponseBean getAuthMode(@Path("appId") String appId, @Query("clientType") String clientType);

    /** 链接调用：按client_id、redirect_uri、response_type、scope获取鉴权方式 */
    @POST("/uas/authmode")
    UASResponseBean getSchemeAuthMode(@Body GetAuthModeRequest request);

    /** 用会话获取授权码：appId、scope、clientType、state、sessionId */
    @POST("/uas/authcode")
    UASResponseBean getAuthCode(@Body Map<String, String> params);

    /**
     * CertLoginManager calls this first and has the card sign the returned challenge before
     * calling login.
     */
    @GET("/uas/challenge")
    UASResponseBean getChallenge();

    @POST("/uas/login")
    UASResponseBean login(@Body LoginRequest request);

    @POST("/uas/login/authorize")
    UASResponseBean loginByAuthorizeId(@Body LoginRequest request);

    /** 验证包名和包签名 */
    @POST("/uas/apps/{appId}/pkgsign")
    UASResponseBean checkPkgSign(@Path("appId") String appId, @Body CheckPkgRequest request);
}
