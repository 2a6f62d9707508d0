/*
 * Writes one placeholder request-response record into the ReqResp table of each selected PBU's
 * database, and only for PBUs that are stopped and whose table is empty. The call is rejected
 * first if any PBU has a running controller. Next it swaps in the given database password,
 * connects and counts rows for every PBU before inserting anything, so a non-empty table stops the
 * whole batch before any insert. Connections are closed and original passwords restored in the
 * finally block whether the work succeeds or not.
 */
package sse.ngts.ezstep.plugin.app.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sse.ngts.common.plugin.csconn.ref.RefManager;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.ctrl.ControllerMgr;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;
import sse.ngts.ezstep.plugin.database.IPersistence;
import sse.ngts.ezstep.plugin.database.jdbc.JDBCPersistence;

public class DBMaintenanceService {
	
	private static final Logger log =  Logger.getLogger(DBMaintenanceService.class);

	/**
	 * @param reqnum  reqnum 插入数据库的编号
	 * @param password  password 登入数据库的密码
	 * @param pbus  pbus为本次待执行插入空记录的PBU组
	 * @return  true 执行成功
	 * @throws Exception 执行失败
	 */
	public boolean insertDBEmptyRecordInReqResp(List<PBU> pbus, String password, long reqnum) throws Exception {
		// A null list is rejected, while an empty list passes every loop and returns true without
		// touching any database.
		if(pbus==null){
			throw new Exception("请选择一个需要强制注销的PBU。");
		}
		for(PBU pbu :pbus){
			Controller ctrl = ControllerMgr.getController(pbu, false);
			if (ctrl != null && ctrl.isRunning()) {
				throw new Exception("PBU【" + pbu.getName() +"】是运行状态的，不能执行插入空记录操作");
			}

		}
		Map<String,String> oldPassword = new HashMap<String,String>(); //pbu对应的数据库密码
		IPersistence persistence = null;
		try {
			// A persistence is chosen only when the configured method is "JDBC", compared ignoring
			// case.
			if(EzStepConfig.getInstance().getPersistenceMethod().equalsIgnoreCase("JDBC")) {
				persistence = JDBCPersistence.getInstance();
			}
			for(PBU pbu : pbus){
				String old= pbu.getPbuConfig().getBrokerConn().getPassword();
				// Saved before the swap so the finally block can put the PBU's own password back.
				oldPassword.put(pbu.getName(), old);
				pbu.getPbuConfig().getBrokerConn().setPassword(password);
				persistence.connect(pbu);
				if (persistence.count(pbu, ReqResp.class) > 0) {
					throw new Exception("PBU【" + pbu.getName() +"】的请求响应表ReqResp中有数据，禁止插入空记录操作");
				}
			}
			for(PBU pbu : pbus){
				// Every PBU gets a record with the same id, reqnum, status "E" and empty
				// identifying text fields.
				ReqResp r= new ReqResp();
				r.setId(reqnum);
				r.setOrdStatus("E");
				 r.setReqID("");
			 	 r.setReff("");
				 r.setPbu("");
				 r.setSecurityID("");
				 // The timestamp is the trade date format from RefManager when available,
				 // otherwise the current time.
				 if(RefManager.getInstance().getTradeDateFormat() == null){
					 r.setTimeStamp(new Date());
				 }else{
					 r.setTimeStamp(RefManager.getInstance().getTradeDateFormat());
				 }
				persistence.insert(pbu, r);
			}
		}catch (Throwable e) {
			log.error("执行插入空记录操作失败:",e);
			throw new Exception("执行插入空记录操作失败:" + e.getMessage(),e);
		}finally{
			for(PBU pbu : pbus){
				// Each PBU gets its own try, so a failed disconnect or restore does not stop the
				// others from being restored.
				try{
					persistence.disconnect(pbu);
					// Only PBUs whose password was saved are restored, meaning those reached
					// before a failure.
					if(oldPassword.get(pbu.getName())!=null)
					pbu.getPbuConfig().getBrokerConn().setPassword(oldPassword.get(pbu.getName())); //还原为原来的用户密码
				}catch(Throwable e){
					log.error(e.getMessage(), e);
				}
			}
		}
		return true;
	}
}
