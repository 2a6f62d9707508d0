package sse.ngts.ezstep.plugin.app.ctrl.core.responsor;

import sse.ngts.common.core.biz.ngts.IResp;
import sse.ngts.common.plugin.csconn.msg.BrdcastMsg;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;
import sse.ngts.ezstep.plugin.app.ctrl.core.IControllerCs;

/**
 * 交易平台返回报文响应处理器接口定义。<br>
 * 
 */
public interface Responsor extends IControllerCs {

    /**
     * 获取所属的Controller
     * 
     * @return the controller which the responsor belonged to
     */
    Controller getController();

    /**
     * 重置处理器
     */
    void reset();

    /**
     * 响应处理
     * 
     * @param resp 应答消息
     */
    void processResponse(IResp resp);

    /**
     * 广播处理
     * 
     * @param msg 广播消息
     */
    void processBroadcast(BrdcastMsg msg);

    /**
     * pubdata消息处理
     * 
     * @param msg 广播消息
     */
    void processPubData(BrdcastMsg msg);

}
