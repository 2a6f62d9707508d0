/*
 * Quartz job that requests login for every configured PBU, with no filtering by status. For each
 * PBU it attaches the PbuConfig looked up by name and fires event 200000001 with a map holding the
 * PBU, the operation type QUARTZ and this job as trigger.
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
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.PbuConfig;

/**
 * 自动批量登录pbu
 */
public class PbuLoginJob implements Job {
    private static final Logger log = Logger.getLogger(PbuLoginJob.class);

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
    	List<PBU> lists = new ArrayList<PBU>();
        lists.addAll(PbuConfigManager.getInstance().getPbus());
        // lists is always non-null here, so only an empty configuration reaches the else branch.
        if (lists != null && lists.size() > 0) {
        	for (PBU pbu : lists) {
        		PbuConfig config = PbuConfigManager.getInstance().getPbuConfig(pbu.getName());
        		// The event therefore carries the config currently held by PbuConfigManager for
        		// this name.
        		pbu.setPbuConfig(config);
        		log.info(pbu.getName() + " auto batch login start....");
        		Map<String, Object> map = new HashMap<String, Object>();
        		map.put("pbu", pbu);
    			map.put("operationType", "QUARTZ");
    			map.put("trigger", this);
    			
        		// pbu登录事件
        		Event event = new SimpleEvent(200000001, map, pbu.getName(), null);
        		ChainServiceImpl.getInstance().getChain().fireEvent(event);
        	}
        } else {
        	log.info("pbu自动登录：无pbu");
        }
    }
}
