/*
 * Single-method contract; callers such as DisposeUtil call dispose on objects that implement it.
 */
package sse.ngts.common.core.dispose;

/**
 * 不再使用时需释放资源（如注销监听）的对象。
 */
public interface Disposable {
	void dispose();
}
