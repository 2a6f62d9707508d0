/*
 * Base for injectors that belong to one Controller and read outgoing messages from two of its
 * queues, responses and broadcast reports. isBusy reports whether either queue still holds items.
 * The two take methods remove the head of their queue through poll.
 */
package sse.ngts.ezstep.plugin.app.ctrl.core.injector;

import sse.ngts.ezstep.core.model.entity.ExecReport;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;

/**
 * 报单回报发送器实现抽象类。<br>
 * PBU每接收外围并处理完一个报文，则生成一个ExecReport对象，存入PBU的发送缓存队列中。
 * 
 */
public abstract class AbstractInjector implements Injector {

    /**
     * 构造函数
     * 
     * @param controller
     */
    public AbstractInjector(Controller controller) {
        if (controller == null) {
            throw new IllegalArgumentException("The controller is null!!");
        }

        this.controller = controller;
    }

    @Override
    public Controller getController() {
        return this.controller;
    }

    @Override
    public boolean isBusy() {
        // Returns false only when both queues are empty; one item in either queue makes the
        // injector busy.
        return getController().getResponseQueue().size() > 0 || getController().getBroadcastQueue().size() > 0;
    }

    /**
     * 从响应队列中取出回报，内部方法。
     * 
     * @return
     */
    public ReqResp takeOrderFromResponseQueue() {
        return getController().getResponseQueue().poll();
    }

    /**
     * 从广播队列中取出消息，内部方法。
     * 
     * @return
     */
    public ExecReport takeOrderFromBroadcastQueue() {
        return getController().getBroadcastQueue().poll();
    }

    private Controller controller;
}
