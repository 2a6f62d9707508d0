/*
 * Registers the application with the runtime manager, initializes it with the command-line
 * arguments, then starts it.
 */
package sse.ngts.ezstep.plugin.app;

import sse.ngts.common.core.framework.RuntimeManager;

/**
 * 启动入口：java -jar ezstep-1.0.jar [-M]（-M 无人值守模式）
 */
public class EzStepMain {
	public static void main(String[] args) {
		EzStepApp app = new EzStepApp();
		RuntimeManager.getInstance().setApplication(app);
		app.init(args);
		app.start();
	}
}
