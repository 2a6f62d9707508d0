/*
 * Calls dispose only when the object is Disposable; null and all other objects are ignored.
 */
package sse.ngts.common.core.dispose;

public class DisposeUtil {
	/**
	 * 对象是Disposable时释放之
	 */
	public static void fireAllDisposable(Object obj) {
		if (obj instanceof Disposable) {
			((Disposable) obj).dispose();
		}
	}
}
