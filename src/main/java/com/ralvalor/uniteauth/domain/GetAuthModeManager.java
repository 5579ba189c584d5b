/*
 * Asks the server for the authentication mode that applies to a request and stores it in
 * AuthModeUtil, returning 0 on success or an int error code.
 */
package com.ralvalor.uniteauth.domain;

import com.google.gson.Gson;
import com.ralvalor.uniteauth.data.ApiGen;
import com.ralvalor.uniteauth.data.net.model.GetAuthModeRequest;
import com.ralvalor.uniteauth.data.net.model.GetAuthModeResponse;
import com.ralvalor.uniteauth.data.net.model.UASResponseBean;
import com.ralvalor.uniteauth.utils.AuthModeUtil;
import com.ralvalor.uniteauth.utils.ErrorCodeUtil;

/**
 * 获取链接调起方（client_id）的鉴权方式
 */
public class GetAuthModeManager {

    /**
     * 从云端获取鉴权方式并保存
     * @return int 0 成功
     *               其他 服务器错误码或网络错误码
     */
    public int getSchemeAuthMode(GetAuthModeRequest request) {
        try {
            UASResponseBean uasResponseBean = ApiGen.getUnitAuthApi().getSchemeAuthMode(request);
            Gson gson = new Gson();
            if (uasResponseBean.isIsSuccess()) {
                // The info payload has no fixed type, so it is written back to JSON and read as
                // GetAuthModeResponse.
                GetAuthModeResponse authModeResponse = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), GetAuthModeResponse.class);
                // A response the store rejects is reported as -107 even though the server call
                // succeeded.
                if (!AuthModeUtil.getInstance().saveAuthModeResponse(authModeResponse)) {
                    return -107;
                }
                return 0;
            }
            return UserPwdLoginManager.getErrCode(uasResponseBean);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, network or parsing, becomes an error code instead of propagating.
            return ErrorCodeUtil.getErrorCode(e);
        }
    }
}
