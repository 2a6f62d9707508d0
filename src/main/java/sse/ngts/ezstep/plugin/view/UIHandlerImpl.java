/*
 * Handles chain events for the view plugin: for event 200000015 it takes the "gts" entry from the
 * event's Map data and stores it in UIDataPool. Any non-null event counts as processed.
 */
package sse.ngts.ezstep.plugin.view;

import java.util.Map;

import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleHandler;
import sse.ngts.common.core.reff.GTSData;

public class UIHandlerImpl extends SimpleHandler {

	@Override
	public boolean processEvent(Event event) throws Exception {
		if (event == null) {
			return false;
		}

		switch (event.getId()) {
		// transfer of UI data
		case 200000015:
			handleTransferData(event);
			break;
		}

		// True is returned for every non-null event, including ids that have no case above.
		return true;
	}

	private void handleTransferData(Event event) {
		// Data that is not a Map, or a Map with no "gts" entry, leaves the stored value unchanged;
		// a non-GTSData value fails the cast below with ClassCastException.
		if (event.getData() != null && event.getData() instanceof Map) {
			Map map = (Map) event.getData();

			Object obj = map.get("gts");
			if (null == obj) {
				return;
			}

			GTSData gts = (GTSData) obj;
			UIDataPool.getInstance().setGts(gts);
		}
	}

}
