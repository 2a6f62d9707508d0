/*
 * Event passed along a Chain: a numeric id, a payload, an owner object and a text.
 */
package sse.ngts.common.core.framework.chain;

public interface Event {
	int getId();

	Object getData();

	Object getOwner();

	String getTxt();
}
