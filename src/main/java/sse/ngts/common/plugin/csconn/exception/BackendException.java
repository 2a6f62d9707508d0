/*
 * Carries an error returned by the exchange backend as a message plus a numeric code, where -1
 * means no code. getCode folds the login and connection-manager rejections into one code, getText
 * turns known codes into a Chinese description, and getMessage joins the code with that text.
 * isBizPwdFail picks out the password failures, so callers can tell them from other backend
 * errors.
 */
package sse.ngts.common.plugin.csconn.exception;

import sse.ngts.common.plugin.csconn.msg.Telegram;

/**
 * 核心交易所返回的异常
 */
public class BackendException extends Exception {

    private static final long serialVersionUID = 8264456673039652209L;

    /**
     * 交易单元不存在
     */
    private static final int ERCD_MEMB_NOT_EXIST = 10270;

    /**
     * IP白名单检查
     */
    private static final int ERCD_IP_WHITE_LIST = 13394;

    /**
     * 错误口令
     */
    private static final int ERCD_INVALID_PWD = 10004;

    /**
     * 用户不存在
     */
    private static final int ERCD_USER_NOT_FOUND = 10002;

    /**
     * 交易员未激活
     */
    private static final int ERCD_LOGIN_OPER_INACTIVE = 13374;

    /**
     * 新口令不符合要求
     */
    private static final int ERCD_INVALID_NEW_PWD = 13408;

    /**
     * Stays -1 for the no-argument, message-only and cause-only constructors; getMessage treats -1
     * as "no code" and falls back to plain exception text.
     */
    private int code = -1;

    public BackendException() {
        this(null, -1);
    }

    /**
     * Only this constructor leaves code at -1 while keeping a cause; Throwable then sets the
     * detail message to cause.toString(), so getMessage returns that string.
     */
    public BackendException(Throwable cause) {
        super(cause);
    }

    public BackendException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public BackendException(String msg) {
        this(msg, -1);
    }

    public BackendException(int code) {
        this(null, code);
    }

    /**
     * Login and connection-manager rejections all collapse to 1014, and any other code, including
     * -1, 2000 and ERCD_INVALID_NEW_PWD, passes through unchanged; getMessage and getText still
     * use the raw code.
     */
    public int getCode() {
        switch (code) {
            case ERCD_INVALID_PWD:
            case ERCD_MEMB_NOT_EXIST:
            case ERCD_USER_NOT_FOUND:
            case ERCD_IP_WHITE_LIST:
            case ERCD_LOGIN_OPER_INACTIVE:
            case Telegram.CM_COOKIE_DISCON_PARTNER:
            case Telegram.CM_INVALID_COOKIE:
            case Telegram.CM_ERROR_TERMINATOR:
            case Telegram.CM_ERROR:
            case Telegram.CM_NO_CONMAN_AVAILABLE:
            case Telegram.CM_INVALID_CALLER:
            case Telegram.CM_INVALID_NODE:
            case Telegram.CM_ALREADY_CONNECTED:
            case Telegram.CM_CONNECTION_MISMATCH:
            case Telegram.CM_NOT_CONNECTED:
            case Telegram.CM_INVALID_REQUEST:
            case Telegram.CM_NEED_COOKIE:
                return 1014;
            default:
                return code;
        }
    }

    @Override
    public String getMessage() {
        String msg = null;
        // With a code, the result is the code, a comma, then getText; for example new
        // BackendException("login", 10004) yields "10004,login,口令不正确", and an unknown code 99 with
        // no message yields "99,".
        if (code != -1) {
            msg = code + "," + getText();
        }
        if (msg == null) {
            // Reached only when code is -1: prefer the constructor message, then the cause's
            // message, and finally an empty string so the result is not null.
            if (super.getMessage() == null) {
                if (getCause() == null) {
                    msg = "";
                } else {
                    msg = getCause().getMessage();
                }
            } else {
                msg = super.getMessage();
            }
        }
        return msg;
    }

    public String getText() {
        String msg = "";
        switch (code) {
            case ERCD_MEMB_NOT_EXIST:
                msg = "该交易单元不存在";
                break;
            case ERCD_IP_WHITE_LIST:
                msg = "用户IP不在IP白名单内";
                break;
            case ERCD_LOGIN_OPER_INACTIVE:
                msg = "交易员未激活";
                break;
            case ERCD_INVALID_NEW_PWD:
                msg = "新口令不合法";
                break;
            case ERCD_INVALID_PWD:
                msg = "口令不正确";
                break;
            case ERCD_USER_NOT_FOUND:
                msg = "用户不存在";
                break;
            case Telegram.CM_COOKIE_DISCON_PARTNER:
                msg = "该用户已经登录，请稍候重试";
                break;
            case Telegram.CM_INVALID_COOKIE:
            case Telegram.CM_NEED_COOKIE:
                msg = "该用户已经登录";
                break;
            case Telegram.CM_ERROR_TERMINATOR:
                msg = "非法终端";
                break;
            case Telegram.CM_ALREADY_CONNECTED:
                msg = "该用户已经登录，请稍候重试";
                break;
            case Telegram.CM_ERROR:
                msg = "该交易单元不可用";
                break;
            case Telegram.CM_NO_CONMAN_AVAILABLE:
                msg = "交易所服务不可用，请稍候重试";
                break;
            case 2000:
                msg = "与交易所的网络连接出错";
                break;
            case Telegram.CM_INVALID_REQUEST:
                msg = "非法请求";
                break;
            default:
                msg = "";
                break;
        }
        // The constructor message, when present, is put before the code text and joined by a
        // comma, so an unknown code with message "x" gives "x,".
        return super.getMessage() != null ? super.getMessage() + "," + msg : msg;
    }

    /**
     * Only a wrong password and a rejected new password count; user-not-found, an inactive trader
     * and every connection-manager code return false.
     */
    public boolean isBizPwdFail() {
        switch (code) {
            case ERCD_INVALID_PWD:
            case ERCD_INVALID_NEW_PWD:
                return true;
            default:
                return false;
        }
    }
}
