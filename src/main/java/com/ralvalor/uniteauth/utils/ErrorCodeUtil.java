/*
 * Maps numeric error codes from network calls, the server, the identity provider and the PIN check
 * to user-facing text. Local codes are negative and resolve to string resources through the
 * application context. Server codes come from a static table, which isServerErrCode also uses to
 * tell them apart. Two values are set from outside and read later: the identity provider's
 * message, returned for its one code, and the PIN error code that getPinErrorMsg interprets. Both
 * are static, so the last value set is shared by all callers.
 */
package com.ralvalor.uniteauth.utils;

import android.content.Context;
import android.util.SparseArray;

import com.ralvalor.uniteauth.ApplicationContext;
import com.ralvalor.uniteauth.R;

import java.net.SocketTimeoutException;

public class ErrorCodeUtil {

    private ErrorCodeUtil() {}

    /**
     * Classifies a failed request. It returns -11 when the cause is a SocketTimeoutException or
     * the exception text contains timeout, and -10 otherwise. Both map to network messages in
     * getErrorMsg.
     */
    public static int getErrorCode(Exception e) {
        int error = -10;
        if (e.getCause() instanceof SocketTimeoutException || e.toString().contains("timeout")) {
            error = -11;
        }
        return error;
    }

    /**
     * Not in serverErrCodeMap, so isServerErrCode is false for it and getErrorMsg answers it with
     * idpErrorMsg instead.
     */
    private static final int IDP_ERROR = 16914;
    // idp的错误描述
    private static String idpErrorMsg;
    // VHSMPin的错误代码
    private static int pinErrorCode;

    /**
     * Maps server codes to Chinese descriptions. Keys are appended in ascending order, which
     * SparseArray.append handles without a search, and lookups find a key by binary search.
     */
    private static SparseArray<String> serverErrCodeMap = new SparseArray<>();
    private static final int INVALID_AUTHORIZE_ID = 16929;
    static {
        // 1 请求参数错误
        serverErrCodeMap.append(16385, "缺少必要请求参数");
        serverErrCodeMap.append(16386, "非法请求参数");
        serverErrCodeMap.append(16387, "请求方法不支持");
        serverErrCodeMap.append(16388, "服务内部异常");
        // 2 应用验证错误
        serverErrCodeMap.append(16897, "应用未注册");
        serverErrCodeMap.append(16898, "应用包名不匹配");
        serverErrCodeMap.append(16899, "包公钥签名不匹配");
        serverErrCodeMap.append(16900, "挑战值无效");
        serverErrCodeMap.append(16901, "证书未录入资产库");
        serverErrCodeMap.append(16902, "验签失败");
        serverErrCodeMap.append(16903, "未知授权模式");
        serverErrCodeMap.append(16904, "授权码无效");
        serverErrCodeMap.append(16905, "应用密钥不一致");
        serverErrCodeMap.append(16906, "无效的刷新凭证");
        serverErrCodeMap.append(16907, "证书状态异常");
        serverErrCodeMap.append(16908, "无效的授权凭证");
        // 2 应用网关错误
        serverErrCodeMap.append(16912, "应用被停用");
        // 3 业务服务错误
        serverErrCodeMap.append(16913, "idp未注册");
        // 3 IDP服务错误
        serverErrCodeMap.append(16915, "用户已认证");
        serverErrCodeMap.append(16916, "用户名或密码错误");
        serverErrCodeMap.append(16917, "人员安全卡不匹配");
        serverErrCodeMap.append(16918, "安全卡不存在");
        serverErrCodeMap.append(16919, "认证状态已过期");
        serverErrCodeMap.append(16920, "应用信息有误，请核对后重试");
        serverErrCodeMap.append(16921, "scope不合法，无法识别或其他错误");
        // 3 USH服务错误
        serverErrCodeMap.append(16928, "response_type不匹配");
        serverErrCodeMap.append(INVALID_AUTHORIZE_ID, "invalid_authorize_id");
        // 3 漫游认证
        serverErrCodeMap.append(16930, "漫游认证未开启");
    }

    /**
     * Built-in codes resolve to string resources, and some share one message: -10 and -132 both
     * give the network error. Other codes fall to the table or to the unknown text with the code;
     * for example, 12345 gives 未知错误（12345）. If IDP_ERROR arrives before setIdpErrorMsg is called,
     * the result is null.
     */
    public static String getErrorMsg(int errorCode) {
        Context context = ApplicationContext.getContext();
        String errMsg = "未知错误（" + errorCode + "）";
        switch (errorCode) {
            case -10:
            case -132:
                errMsg = context.getString(R.string.uac_net_error);
                break;
            case -11:
            case -121:
                errMsg = context.getString(R.string.uac_net_timeout);
                break;
            case -111:
                errMsg = context.getString(R.string.uac_app_id_null);
                break;
            case -110:
                errMsg = context.getString(R.string.uac_challenge_sign_fail);
                break;
            case -106:
                errMsg = context.getString(R.string.uac_get_cert_sn_fail);
                break;
            case -105:
                errMsg = context.getString(R.string.uac_info_chip_init);
                break;
            case -109:
            case -114:
            case -115:
                // 这几种超时都显示PIN码超时
                errMsg = context.getString(R.string.uac_pin_timeout);
                break;
            default:
                if (errorCode == IDP_ERROR) {
                    errMsg = idpErrorMsg;
                } else if (isServerErrCode(errorCode)) {
                    errMsg = serverErrCodeMap.get(errorCode);
                }
                break;
        }
        return errMsg;
    }

    public static int getPinErrorCode() {
        return pinErrorCode;
    }

    /**
     * Stored statically and read later by getPinErrorMsg, so it must be set before that message is
     * requested.
     */
    public static void setPinErrorCode(int pinErrorCode) {
        ErrorCodeUtil.pinErrorCode = pinErrorCode;
    }

    public static String getIdpErrorMsg() {
        return idpErrorMsg;
    }

    /**
     * Stored statically and returned by getErrorMsg for IDP_ERROR.
     */
    public static void setIdpErrorMsg(String idpErrorMsg) {
        ErrorCodeUtil.idpErrorMsg = idpErrorMsg;
    }

    /**
     * True only for keys of serverErrCodeMap, so IDP_ERROR and every negative code are excluded.
     */
    public static boolean isServerErrCode(int errorCode) {
        return serverErrCodeMap.indexOfKey(errorCode) >= 0;
    }

    public static boolean isInvalidScope(int errorCode) {
        return errorCode == 16921;
    }

    public static boolean isUnsupportedResponseType(int errorCode) {
        return errorCode == 16928;
    }

    public static boolean isPasswordError(int errorCode) {
        return errorCode == 16916;
    }

    public static boolean isIdpError(int errorCode) {
        return errorCode == IDP_ERROR;
    }

    /**
     * These are the two codes that getErrorMsg and getPinErrorMsg treat as a network timeout and a
     * network error.
     */
    public static boolean isVHSMNetworkError(int errorCode) {
        return errorCode == -121
                || errorCode == -132;
    }

    public static boolean isAuthorizeIdInvalid(int errorCode) {
        return errorCode == INVALID_AUTHORIZE_ID;
    }

    /**
     * 根据错误码获取PIN相关的错误信息
     */
    public static String getPinErrorMsg() {
        Context context = ApplicationContext.getContext();
        String errMsg;
        // A positive code is the number of tries left. Above 3, the plain wrong-password text is
        // shown; from 1 to 3 the count is added, so 2 yields the tries-left message with 2. 0 and
        // any unlisted code, such as -5, reach the final branch, which formats the code into the
        // verify-PIN error text.
        if (pinErrorCode > 0) {
            // 当密码错误时，错误码代表还剩几次机会
            if (pinErrorCode > 3) {
                errMsg = context.getString(R.string.uac_security_password_error);
            } else {
                errMsg = context.getString(R.string.uac_security_password_error_left,
                        pinErrorCode + "");
            }
        } else if (pinErrorCode == -10
                || pinErrorCode == -16) {
            // 安全卡锁死
            errMsg = context.getString(R.string.uac_pin_lock);
        } else if (pinErrorCode == -31
                || pinErrorCode == -32) {
            // PIN丢失
            errMsg = context.getString(R.string.uac_pin_lost);
        } else if (pinErrorCode == -132) {
            // 网络错误
            errMsg = context.getString(R.string.uac_net_error);
        } else if (pinErrorCode == -121) {
            // 网络超时
            errMsg = context.getString(R.string.uac_vhsm_net_timeout);
        } else {
            // 未知错误
            errMsg = context.getString(R.string.uac_verify_pin_error, pinErrorCode);
        }
        return errMsg;
    }
}
