package sse.ngts.ezstep.plugin.app.ctrl;

import org.junit.BeforeClass;

/** 平台0（BMP）上PBU的工作，替身CS用环境号7 */
public class BmpPbuJobsTest extends PbuJobsBase {
	@BeforeClass
	public static void up() throws Exception {
		up(7, 0, "001", "002");
	}
}
