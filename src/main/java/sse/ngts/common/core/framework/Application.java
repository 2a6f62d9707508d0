/*
 * Base class for the running application. Subclasses implement init, start and exit, and
 * RuntimeManager.exitApplication calls exit with the status. The name and version are plain
 * settable fields.
 */
package sse.ngts.common.core.framework;

/**
 * 应用基类：启动程序创建其子类，交给RuntimeManager，再调用init和start。
 */
public abstract class Application {
	private String name;
	private String version;

	public abstract void init(String[] args);

	public abstract void start();

	public abstract void exit(int status);

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
