/*
 * Base for collectors that belong to one Controller. The constructor refuses a null controller.
 * putToRequestQueue is the shared way for subclasses to hand order requests to that controller's
 * request queue, and it skips requests that are already queued or waiting for resend.
 */
package sse.ngts.ezstep.plugin.app.ctrl.core.collector;

import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;

/**
 * BusinessProcessingUnit消息收集器实现抽象类 <br>
 * 所有与外围接口系统交互的消息报文及相关数据均被封装为内部定义的实体对象。
 */
public abstract class AbstractCollector implements Collector {

    /**
     * 构造函数
     * 
     * @param controller
     */
    public AbstractCollector(Controller controller) {
        if (controller == null) {
            throw new IllegalArgumentException("The Controller is null!!");
        }
        this.controller = controller;
    }

    @Override
    public Controller getController() {
        return controller;
    }

    /**
     * 将报单代理放入 RequestQueue，内部方法。
     * 
     * @param req
     * @return
     */
    public boolean putToRequestQueue(ReqResp req) {
        // A null request is refused with false instead of an exception.
        if (req == null) {
            return false;
        } else {
            // A duplicate, found by contains on the request queue and on the pending-resend
            // collection, is reported as true so callers count it as handled. It is still never
            // queued a second time.
            if (getController().getRequestQueue().contains(req)
                    || getController().getPendingResendOrds().contains(req)) {
                return true; // filter
            } else {
                // The result is whatever offer reports for the new request.
                return getController().getRequestQueue().offer(req); // put a new order proxy
            }
        }
    }

    private Controller controller;
}
