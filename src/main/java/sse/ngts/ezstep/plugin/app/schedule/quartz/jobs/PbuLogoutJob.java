/*
 * Quartz job that requests logout for every configured PBU currently in RUN status. It copies the
 * configured list, drops entries whose status is not RUN, and then, for each PBU left, attaches
 * its PbuConfig and fires event 200000002 with the PBU, the operation type QUARTZ, this job as
 * trigger and a text naming the PBU.
 */
package sse.ngts.ezstep.plugin.app.schedule.quartz.jobs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.PbuConfig;

/**
 * 自动批量登出pbu
 */
public class PbuLogoutJob implements Job {
    private static final Logger log = Logger.getLogger(PbuLogoutJob.class);
    
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        List<PBU> lists = new ArrayList<PBU>();
        // Working on a copy lets iterator.remove drop PBUs without touching the list returned by
        // getPbus.
        lists.addAll(PbuConfigManager.getInstance().getPbus());
        Iterator<PBU> iterator = lists.iterator();
        while (iterator.hasNext()) {
        	PBU pbu = iterator.next();
        	// Status is read once here, so the run acts on this snapshot; for example three
        	// configured PBUs with one in RUN yield one event.
        	if (pbu.getStatus() != PBU.Status.RUN) {
        		iterator.remove();
        	}
        }
        // The else branch is reached when no PBU is in RUN, including when none are configured.
        if (lists != null && lists.size() > 0) {
        	for (PBU pbu : lists) {
        		PbuConfig config = PbuConfigManager.getInstance().getPbuConfig(pbu.getName());
        		pbu.setPbuConfig(config);
        		String txt = pbu.getName() + " auto batch logout";
        		Map<String, Object> map = new HashMap<String, Object>();
        		map.put("pbu", pbu);
        		map.put("operationType", "QUARTZ");
        		map.put("trigger", this);
        		
        		// pbu登出事件
        		Event event = new SimpleEvent(200000002, map, pbu.getName(), txt);
        		ChainServiceImpl.getInstance().getChain().fireEvent(event);
        	}
        	
        }else {
        	log.info("pbu自动注销：无pbu处于登录状态");
        }
    }
}
