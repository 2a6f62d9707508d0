/*
 * Quartz job that requests a database clear for all configured PBUs. It puts the PBU list, the
 * pub_data connection password and two clear flags into a map, then hands the work to a
 * WaitDialogProgress. The background step fires event 200000021 carrying that map; done then reads
 * result and message, which the event handlers must write back into the same map, and fires event
 * 200001111 with a success or failure text.
 */
package sse.ngts.ezstep.plugin.app.schedule.quartz.jobs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.plugin.view.ui.swing.thread.TimeConsumeJob;
import sse.ngts.common.plugin.view.ui.swing.thread.WaitDialogProgress;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.BrokerDbConn;
import sse.ngts.ezstep.core.model.PBU;

/**
 * 每日定时清理数据库
 */
public class DailyClearJob implements Job {
	private static final Logger log = Logger.getLogger(DailyClearJob.class);
	
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		try {
			// Both flags are fixed to true, so every scheduled run requests clearing of both
			// databases.
			boolean isPubDataClear = true;//是否清理pub_data数据库
			boolean isExternalRefDataClear = true;//是否清理external_ref_data数据库
			
			// Copying into a new list gives the event a snapshot of which PBUs are configured; the
			// PBU objects themselves are shared.
			List<PBU> targetPBUs = new ArrayList<PBU>();
			targetPBUs.addAll(PbuConfigManager.getInstance().getPbus());
			BrokerDbConn db = PbuConfigManager.getInstance().getPubDataDbConnection();
			final Map<String, Object> map = new HashMap<String, Object>();
			map.put("pbus", targetPBUs);
			map.put("password", db.getPassword());
			map.put("isPubDataClear", isPubDataClear);
			map.put("isExternalRefDataClear", isExternalRefDataClear);
			final WaitDialogProgress progress = new WaitDialogProgress();
			progress.startJob(new TimeConsumeJob() {
				@Override
				public Object doInBackground(){
					// 数据库清理事件
					Event event = new SimpleEvent(200000021, map, DailyClearJob.this, null);
					ChainServiceImpl.getInstance().getChain().fireEvent(event);
					return map;
				}
				
				@Override
				public void done() {
					// Ends quietly unless progress.get() yields a Map, such as the map
					// doInBackground returns.
					if (progress.get() == null || !(progress.get() instanceof Map)) {
						return;
					}
					// A missing result means no handler recorded an outcome; this is only logged
					// and no result event is fired.
					if (map.get("result") == null) {
					    log.error("操作失败，出现未知错误");
						return;
					}
					// The casts require the handlers to store a Boolean under result and a String
					// under message.
					boolean result = (Boolean) map.get("result");//true为成功
					String message = (String) map.get("message");
					// 清理结果展示事件
					if (result == true) {
						Event event = new SimpleEvent(200001111, null, null, "数据库备份清理操作成功。清理前备份的数据位于EzTEP目录：./archive/");
						ChainServiceImpl.getInstance().getChain().fireEvent(event);
					} else {
						Event event = new SimpleEvent(200001111, null, null, "操作失败:" + message);
						ChainServiceImpl.getInstance().getChain().fireEvent(event);
					}
				}
			}, "正在进行数据库日初清理...");
			
		} catch (Exception e) {
			log.error("start daily clear job fail. ", e);
		}
	}
	
}
