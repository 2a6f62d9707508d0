/*
 * Tests the MonitorLogWriter singleton. It logs once for each of two PBUs, then sets the private
 * today field to an earlier day through reflection. One more message for the first PBU must also
 * replace the appender of the second PBU's logger. The files written under the real date are
 * deleted afterwards.
 */
package sse.ngts.ezstep.plugin.app.monitor;

import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.lang.reflect.Field;

import org.apache.log4j.Logger;
import org.junit.Test;

import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.model.LogObject;

/** 监控日志：系统日志和各PBU的日志每天一个文件 */
public class MonitorLogWriterTest {

	/** 换日后每个PBU的日志都重开到新一天的文件，不只是换日后第一条信息的那个 */
	@Test
	public void everyPbuLogReopensWhenTheDayChanges() throws Exception {
		MonitorLogWriter w = MonitorLogWriter.getInstance();
		w.printLog(log("99995009001"));
		w.printLog(log("99996009001"));
		// Keeps the second PBU's current appender, so an identity check can show it was replaced.
		Object before = Logger.getLogger("MonitorLog.99996009001").getAllAppenders().nextElement();
		Field today = MonitorLogWriter.class.getDeclaredField("today");
		today.setAccessible(true);
		String day = (String) today.get(w);
		today.set(w, "20000101"); // 前一天写的日志
		w.printLog(log("99995009001"));
		assertNotSame(before, Logger.getLogger("MonitorLog.99996009001").getAllAppenders().nextElement());
		for (String pbu : new String[] { "99995009001", "99996009001" }) {
			// Removes the log files these PBU ids created under the real date.
			new File(EzStepConfig.getInstance().getMonitorSysLogDir() + day + "_" + pbu + ".log").delete();
		}
	}

	private static LogObject log(String pbu) {
		return LogObject.convertFromEvent(new SimpleEvent(200001111, null, pbu, "text"));
	}
}
