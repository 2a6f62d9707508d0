package sse.ngts.common.plugin.csconn;

import java.util.Map;

import sse.ngts.common.core.ISession;
import sse.ngts.common.core.exception.TimeOutException;
import sse.ngts.common.plugin.csconn.md.IMDConnector;
import sse.ngts.common.plugin.csconn.metadata.BeNetData;
import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;
import sse.ngts.common.plugin.csconn.msg.BeNetReqRspPairMsg;
import sse.ngts.common.plugin.csconn.ud.IUDConnector;

/**
 * 通讯层接口
 */
public interface ICsConnection {

    /**
     * 登录，连接服务器
     */
    boolean connect(String[][] connects, int[] timeout, byte[] cookie, String appId);

    /**
     * 关闭连接
     * @return boolean
     */
    boolean close();

    /**
     * 是否已经连接
     * @return boolean
     */
    boolean isConnected();

    /**
     * 发送接口1
     * @return BeNetReqRspPairMsg
     */
    BeNetReqRspPairMsg submit(short setId, short isix, short rid, long resubmitNo, byte[] reqData, boolean needResponse) throws TimeOutException, Exception;

    /**
     * 发送接口2
     * @return BeNetReqRspPairMsg
     */
    BeNetReqRspPairMsg submit(short setId, short isix, short rid, long resubmitNo, byte[] reqData, boolean needResponse, int timeout) throws TimeOutException, Exception;

    /**
     * 发送接口3
     * @return BeNetReqRspPairMsg
     */
    BeNetReqRspPairMsg submit(short setId, short isix, short rid, long resubmitNo, BeNetData reqData, boolean needResponse) throws TimeOutException, Exception;

    /**
     * 发送接口4
     * @return BeNetReqRspPairMsg
     */
    BeNetReqRspPairMsg submit(short setId, short isix, short rid, long resubmitNo, BeNetData reqData, boolean needResponse, int timeout) throws TimeOutException, Exception;

    /**
     * 发送接口5
     * @param hdrExt 表头信息扩展字段
     * @return BeNetReqRspPairMsg
     */
    BeNetReqRspPairMsg submit(short setId, short isix, short rid, long resubmitNo, HdrExtInfo hdrExt, byte[] reqData, boolean needResponse, int timeout) throws TimeOutException, Exception;

    /**
     * 发送接口6
     * @param hdrExt 表头信息扩展字段
     * @return BeNetReqRspPairMsg
     */
    BeNetReqRspPairMsg submit(short setId, short isix, short rid, long resubmitNo, HdrExtInfo hdrExt, BeNetData reqData, boolean needResponse, int timeout) throws TimeOutException, Exception;

    /**
     * 直接发送
     * @param pkgData
     */
    void sendDirectly(BeNetPkgData pkgData);

    /**
     * 用户强制登出方法
     */
    boolean forceLogout(String[][] connects, int[] timeout, String appId) throws Exception;

    /**
     * 返回MD连接插件
     * @return IMDConnector
     */
    IMDConnector getMDConnector();

    /**
     * 返回UD连接插件
     * @return IUDConnector
     */
    IUDConnector getUDConnector();

    /**
     * 获取当前登录Username
     * @return String
     */
    String getUsername();

    /**
     * 设置当前登录password
     * @param password String
     */
    void setPassword(String password);

    /**
     * 当前登录的password
     * @return String
     */
    String getPassword();

    /**
     * 设置重试的次数
     * @param retryTimes
     */
    void setRetryTimes(int retryTimes);

    /**
     * 当前连接的重试次数
     * @return int
     */
    int getRetryTimes();

    /**
     * 当前设备环境类型
     * @return byte
     */
    byte getEnvNo();

    /**
     * 设置当前设备环境类型
     */
    public void setEnvNo(byte envNo);

    /**
     * 设置session
     * @param session
     */
    void setSession(ISession session);

    /**
     * 获取session
     * @return ISession
     */
    ISession getSession();

    /**
     * 当前登录的MissId
     * @return short
     */
    short getMissId();

    /**
     * 当前登录的ConnId
     * @return short
     */
    short getConnId();

    /**
     * 当前登录的Bizdate
     * @return String
     */
    String getBizDate();

    /**
     * 获取当前请求队列的深度
     * @return int
     */
    int getQSize();

    /**
     * 取得建议升级版本
     * @return String
     */
    String getSuggestUpdVer();

    /**
     * Cookie
     * @return byte[]
     */
    byte[] getCookie();

    /**
     * 设置Cookie
     */
    public void setCookie(byte[] cookie);

    /**
     * 获取pendingReqMap
     * @return Map<String, BeNetReqRspPairMsg>
     */
    Map<String, BeNetReqRspPairMsg> getPendingReqMap();

    /**
     * 获取包发送超时时间
     * @return int
     */
    int getTimeout();

    /**
     * 获取后台server地址
     * @return String
     */
    String getCsIP();

    /**
     * 获取本地ip
     * @return String
     */
    String getLocalIP();
}
