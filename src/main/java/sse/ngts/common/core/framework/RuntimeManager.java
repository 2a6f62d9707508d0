/*
 * Singleton that keeps the current Application in a volatile field, so every thread sees the one
 * most recently set.
 */
package sse.ngts.common.core.framework;

/**
 * 持有运行中的应用，任何线程都可经由它退出应用。
 */
public class RuntimeManager {
	private static final RuntimeManager instance = new RuntimeManager();
	private volatile Application application;

	public static RuntimeManager getInstance() {
		return instance;
	}

	private RuntimeManager() {
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public void exitApplication(int status) {
		// Before any application is set, exiting falls back to System.exit with the same status.
		if (application != null) {
			application.exit(status);
		} else {
			System.exit(status);
		}
	}
}
