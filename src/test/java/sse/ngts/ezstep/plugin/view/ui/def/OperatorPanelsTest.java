/*
 * Empties the shared PBU list of PbuConfigManager and checks that both operator panels' perform(2)
 * returns false. The finally block restores the list.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.PBU;

/** 插入空记录、强制注销对话框：没有PBU信息时只有提示面板 */
public class OperatorPanelsTest {

	@Test
	public void okWithoutPbusLeavesDialogOpen() {
		List<PBU> pbus = PbuConfigManager.getInstance().getPbus();
		// A copy taken before clearing, so the shared list is refilled even if an assertion fails.
		List<PBU> saved = new ArrayList<PBU>(pbus);
		pbus.clear();
		try {
			assertFalse(new DBInsertEmptyRecordPanel().perform(2));
			assertFalse(new ForceLogoutPanel().perform(2));
		} finally {
			pbus.addAll(saved);
		}
	}
}
