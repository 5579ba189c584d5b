/*
 * Eagerly created singleton that fetches the authentication mode for an appId from the server and
 * saves it through AuthModeUtil. The server call is synchronous, so getAuthMode blocks its caller.
 * It returns 0 on success, a local code for save failures and one known server error, the server's
 * own code otherwise, and an ErrorCodeUtil code for exceptions.
 */
package com.ralvalor.uniteauth.domain;

import com.google.gson.Gson;
import com.ralvalor.uniteauth.data.ApiGen;
import com.ralvalor.uniteauth.data.net.model.ErrInfoBean;
import com.ralvalor.uniteauth.data.net.model.GetAuthModeResponse;
import com.ralvalor.uniteauth.data.net.model.UASResponseBean;
import com.ralvalor.uniteauth.utils.AuthModeUtil;
import com.ralvalor.uniteauth.utils.ErrorCodeUtil;
import com.ralvalor.uniteauth.utils.UacConstant;

public class AuthModeManager {

    private static AuthModeManager instance = new AuthModeManager();

    private AuthModeManager() {

    }

    public static AuthModeManager getInstance() {
        return instance;
    }


    /**
     * 从云端更新鉴权方式
     * @param appId
     * @return int 0 成功
     *               <0 错误
     */
    public int getAuthMode(String appId){
        try {
            //1.调用接口，获取返回结果
            UASResponseBean uasResponseBean = ApiGen.getUnitAuthApi().getAuthMode(appId, UacConstant.CLIENT_TYPE);
            //2.验证返回结果，并获取返回冗余信息
            Gson gson = new Gson();
            if (uasResponseBean.isIsSuccess()){
                // getInfo is turned into JSON and parsed again to get a typed GetAuthModeResponse.
                GetAuthModeResponse authModeResponse = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), GetAuthModeResponse.class);
                boolean isSaveSuccess = AuthModeUtil.getInstance().saveAuthModeResponse(authModeResponse);
                if (!isSaveSuccess){
                    // The server succeeded but saving locally failed.
                    return -107;
                }
                return 0;
            } else {
                ErrInfoBean errInfoBean = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), ErrInfoBean.class);
                //说明包为非法
                if (errInfoBean.getErrCode() == 16897) {
                    // 16897 becomes -8, the same mapping VerifyPkgThread uses.
                    return -8;
                }
                //3.如果失败，返回
                return errInfoBean.getErrCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a null response, is turned into an error code by
            // ErrorCodeUtil.
            return ErrorCodeUtil.getErrorCode(e);
        }
    }

}
