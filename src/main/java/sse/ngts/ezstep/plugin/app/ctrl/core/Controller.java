/*
 * Combines the context, business and control contracts into one controller type. It also exposes
 * four collaborators: the collector, injector, requester and responsor.
 */
package sse.ngts.ezstep.plugin.app.ctrl.core;

import sse.ngts.ezstep.plugin.app.ctrl.core.collector.Collector;
import sse.ngts.ezstep.plugin.app.ctrl.core.injector.Injector;
import sse.ngts.ezstep.plugin.app.ctrl.core.requester.Requester;
import sse.ngts.ezstep.plugin.app.ctrl.core.responsor.Responsor;

/**
 * <p>
 * 后台组件的逻辑抽象
 * </p>
 */
public interface Controller extends IControllerContext, IControllerBiz,
		IControllerCtrl {
	public Collector getCollector();

	public Injector getInjector();

	public Requester getRequester();

	public Responsor getResponsor();
}
