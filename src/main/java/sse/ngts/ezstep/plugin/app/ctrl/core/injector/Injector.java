package sse.ngts.ezstep.plugin.app.ctrl.core.injector;

import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;

/**
 * 业务控制器向请求发起方发送报文的数据接口定义。
 * 
 */
public interface Injector {

    /**
     * 获取业务控制器
     * 
     * @return
     */
    Controller getController();

    /**
     * 获得下一个回复序号
     * 
     * @return
     */
    int nextLocalRespNum();

    /**
     * 设置本地回报号
     * 
     * @param localRespNum
     */
    void setLocalRespNum(int localRespNum);

    /**
     * 获得下一个执行回报标识
     * 
     * @param memberId
     * @return
     */
    long nextExecReportId(String memberId);

    /**
     * 设置执行回报标识
     * 
     * @param memid
     * @param number
     */
    void setExecReportId(String memid, long number);

    /**
     * 连接到数据库
     * 
     * @return 连接成功返回true；否则false
     */
    boolean connect() throws Throwable;

    /**
     * 与数据库断开连接
     * 
     * @return 断开成功返回true；否则false
     */
    boolean disconnect() throws Throwable;

    /**
     * 重置注入器
     */
    void reset();

    /**
     * 注入数据库
     * 
     * @return 注入成功返回true；否则false
     * @throws Throwable
     */
    boolean inject() throws Throwable;

    /**
     * 指示注入器当前是否正忙
     * 
     * @return
     */
    boolean isBusy();

    /**
     * 日终清理过期历史数据
     * 
     * @throws Throwable
     */
    void dailyClear() throws Throwable;

    /**
     * 日终备份当日申报数据到历史表
     * 
     * @throws Throwable
     */
    void dailyBackup() throws Throwable;

}
