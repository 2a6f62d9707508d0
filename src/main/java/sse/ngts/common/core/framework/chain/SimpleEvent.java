/*
 * Immutable Event whose four values are fixed in the constructor.
 */
package sse.ngts.common.core.framework.chain;

public class SimpleEvent implements Event {
	private final int id;
	private final Object data;
	private final Object owner;
	private final String txt;

	public SimpleEvent(int id, Object data, Object owner, String txt) {
		this.id = id;
		this.data = data;
		this.owner = owner;
		this.txt = txt;
	}

	public int getId() {
		return id;
	}

	public Object getData() {
		return data;
	}

	public Object getOwner() {
		return owner;
	}

	public String getTxt() {
		return txt;
	}

	@Override
	public String toString() {
		// Prints the id, owner and text but not the data payload; Chain puts this text in its
		// failure log.
		return "Event[" + id + "," + owner + "," + txt + "]";
	}
}
