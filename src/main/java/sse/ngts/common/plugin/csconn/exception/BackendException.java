package sse.ngts.common.plugin.csconn.exception;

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

    private int code = -1;

    public BackendException() {
        this(null, -1);
    }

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

    public int getCode() {
        switch (code) {
            case 10004:
            case 10270:
            case 10002:
            case 13394:
            case 13374:
            case 18:
            case 19:
            case 17:
            case 12:
            case 16:
            case 2:
            case 4:
            case 6:
            case 10:
            case 8:
            case 14:
            case 20:
                return 1014;
            default:
                return code;
        }
    }

    @Override
    public String getMessage() {
        String msg = null;
        if (code != -1) {
            msg = code + "," + getText();
        }
        if (msg == null) {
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
            case 10270:
                msg = "该交易单元不存在";
                break;
            case 13394:
                msg = "用户IP不在IP白名单内";
                break;
            case 13374:
                msg = "交易员未激活";
                break;
            case 13408:
                msg = "新口令不合法";
                break;
            case 10004:
                msg = "口令不正确";
                break;
            case 10002:
                msg = "用户不存在";
                break;
            case 18:
                msg = "该用户已经登录，请稍候重试";
                break;
            case 19:
            case 20:
                msg = "该用户已经登录";
                break;
            case 17:
                msg = "非法终端";
                break;
            case 6:
                msg = "该用户已经登录，请稍候重试";
                break;
            case 12:
                msg = "该交易单元不可用";
                break;
            case 16:
                msg = "交易所服务不可用，请稍候重试";
                break;
            case 2000:
                msg = "与交易所的网络连接出错";
                break;
            case 14:
                msg = "非法请求";
                break;
            default:
                msg = "";
                break;
        }
        return super.getMessage() != null ? super.getMessage() + "," + msg : msg;
    }

    public boolean isBizPwdFail() {
        switch (code) {
            case 10004:
            case 13408:
                return true;
            default:
                return false;
        }
    }
}
