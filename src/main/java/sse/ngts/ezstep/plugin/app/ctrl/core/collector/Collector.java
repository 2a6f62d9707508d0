package sse.ngts.ezstep.plugin.app.ctrl.core.collector;

import java.util.Date;

import sse.ngts.common.core.model.Entity;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;

/**
 * BusinessProcessingUnit消息收集器接口定义 <br>
 * <br>
 * 所有与外围接口系统交互的消息报文及相关数据均被封装为内部定义的实体对象。
 */
public interface Collector {

    /**
     * 获取BusinessProcessingUnit消息收集器所属的Controller
     * 
     * @return the controller which the NGTS collector belonged to
     */
    Controller getController();

    /**
     * 连接到数据库
     * 
     * @return 连接成功返回true；否则false
     * @throws Throwable 连接失败
     */
    boolean connect() throws Throwable;

    /**
     * 与数据库断开连接
     * 
     * @return 断开成功返回true；否则false
     * @throws Throwable 断开失败
     */
    boolean disconnect() throws Throwable;

    /**
     * 收集报单代理
     * 
     * @return 收集成功返回true；否则false
     * @throws Throwable 收集失败
     */
    boolean collect() throws Throwable;

    /**
     * 重置收集器
     */
    void reset();

    /**
     * 预启动检查
     * 
     * @return 通过返回null，否则返回信息文本描述
     * @throws Throwable 检查失败
     */
    String preCheck() throws Throwable;

    /**
     * 
     * @param pbu
     * @param entityClass
     * @param tradeDate
     * @return
     * @throws Throwable
     */
    int countByTrdDate(PBU pbu, Class<? extends Entity> entityClass, Date tradeDate)
            throws Throwable;

}
