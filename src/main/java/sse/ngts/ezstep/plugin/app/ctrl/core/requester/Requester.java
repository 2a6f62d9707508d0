package sse.ngts.ezstep.plugin.app.ctrl.core.requester;

import java.util.List;

import sse.ngts.common.plugin.csconn.metadata.BcastSyncRespData;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;
import sse.ngts.ezstep.plugin.app.ctrl.core.IControllerCs;

/**
 * 与交易平台主机的请求发送器接口定义。<br>
 * 
 */
public interface Requester extends IControllerCs {

    /**
     * 获取业务控制器
     * 
     * @return
     */
    Controller getController();

    /**
     * 与交易平台进行登录交互
     * 
     * @return 变现是否成功，true:成功，false:未成功。
     */
    boolean login();

    /**
     * 与交易平台进行准备操作
     * 
     * @return boolean 变现是否成功，true:成功，false:未成功。
     */
    boolean prepareDataFromHost();

    /**
     * 与交易平台进行注销交互
     * 
     */
    void logout();

    /**
     * 重置请求发送器
     * 
     */
    void reset();

    /**
     * 与交易平台进行改密操作
     * 
     * @param oldPassword
     * @param newPassword
     * @return
     */
    boolean changePassword(String oldPassword, String newPassword);

    /**
     * 与交易平台进行心跳交互
     * 
     */
    void heartbeat();

    /**
     * 导出心跳交互的日志以便分析错误原因
     * 
     */
    void dumpHeartbeatLog();

    /**
     * 根据广播类型查询交易平台主机该广播类型的最新广播序号
     * 
     * @param pbuId
     * @param setId
     * @param bcastType
     * @return BcastSyncRespData 广播序号查询响应消息
     * @throws Exception
     */
    BcastSyncRespData fetchLatestBcastSeqNo(String pbuId, short setId, String bcastType) throws Exception;

    /**
     * 检测PBU与交易核心的连接
     * 
     */
    void checkCsConnection();

    /**
     * 指示是否PBU与交易核心的连接超时
     * 
     * @return
     */
    boolean isCsConnectionTimeout();

    /**
     * 关闭PBU与交易核心之间的会话
     * 
     */
    void closeCsSession();

    /**
     * 发送单条报单消息
     * 
     * @param req
     * @return 发送成功返回true
     * @throws Exception
     */
    boolean submit(ReqResp req) throws Exception;

    /**
     * 返回请求发起方的状态，是否为同步
     * 
     * @return
     */
    boolean isSync();

    /**
     * 设置请求发起方的同步状态
     * 
     * @param isSync
     * @param syncInterval
     */
    void setSync(boolean isSync, int syncInterval);

    /**
     * 获取同步查询回执消息的时间控制
     * 
     * @return
     */
    int getWaitPeriodInterval();

    /**
     * 发送报文请求。<br>
     * 请求包括：<br>
     * 用户登录，用户注销、心跳、单笔API申报、同步广播消息序列号、异步订阅广播消息、日期准备请求
     * 
     */
    void sendRequest();

    /**
     * 异步订阅广播消息
     * 
     * @param pbuId
     * @param setId
     * @param bcastType
     * @param fromSeqNo
     */
    void subscribeBCast(String pbuId, short setId, String bcastType, int fromSeqNo) throws Exception;

    /**
     * 查询是否可以委托其他PBU代发数据
     * 
     * @return
     * @throws Exception
     */
    List<String> queryAuthorizedPBUList() throws Exception;

    /**
     * 更新是否可以委托其他PBU代发数据
     * 
     * @throws Exception
     */
    void updateAuthorizedPBUList(List<String> pbuRoleList) throws Exception;

}
