/*
 * Process-wide holder of the platform number, which CsConnHandlerImpl stores when it receives an
 * event with id 1 carrying an Integer.
 */
package sse.ngts.common.plugin.csconn;

public class CsConnContext {
	private static CsConnContext instance = null;
	
	private int platform = 0; 
	
	public static CsConnContext getInstance() {
		if (null == instance) {
			instance = new CsConnContext();
		}
		return instance;
	}
	
	private CsConnContext() {
	}
	
	public int getPlatform() {
		return platform;
	}
	
	public void setPlatform(int platform) {
		this.platform = platform;
	}
}
