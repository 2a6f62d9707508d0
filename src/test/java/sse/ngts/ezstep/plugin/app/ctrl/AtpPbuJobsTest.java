package sse.ngts.ezstep.plugin.app.ctrl;

import org.junit.BeforeClass;

/** 平台1（ATP）上PBU的工作，替身CS用环境号8 */
public class AtpPbuJobsTest extends PbuJobsBase {
	@BeforeClass
	public static void up() throws Exception {
		up(8, 1, "003", "004");
	}
}
