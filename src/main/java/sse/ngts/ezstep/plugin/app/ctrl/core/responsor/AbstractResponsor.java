/*
 * Base for responsors that belong to one Controller. It looks up the CS connection by the
 * controller's PBU and puts handled requests on the controller's response queue, which
 * AbstractInjector later polls.
 */
package sse.ngts.ezstep.plugin.app.ctrl.core.responsor;

import sse.ngts.common.plugin.csconn.CsConnMgr;
import sse.ngts.common.plugin.csconn.ICsConnection;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;

/**
 * 对外部请求报文响应处理器实现抽象类  
 * <br>
 */
public abstract class AbstractResponsor implements Responsor {
	/**
	 * 构造函数
	 */
	public AbstractResponsor(Controller controller) {
		if (controller == null) {
			throw new IllegalArgumentException("The controller is null!!");
		}
		
		this.controller = controller;
	}

	@Override
	public Controller getController() {
		return controller;
	}

	@Override
	public ICsConnection getCsConnection(boolean create) {
		return CsConnMgr.getInstance().getCsConn(getController().getPbu(), create);
	}
	
	/**
	 *  将报单放入ResponseQueue，内部方法。
	 */
	public boolean putOrderToResponseQueue(ReqResp req) {
		// A null request is refused with false. Other requests go straight to offer, with none of
		// the duplicate filtering used for the request queue.
		if (req == null) {
			return false;
		} else {
			return getController().getResponseQueue().offer(req);
		}
	} 
	
	/** 处理器所属的Controller */
	private Controller controller = null;
}
