package sse.ngts.ezstep.plugin.app.ctrl.def;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import sse.ngts.common.core.dispose.Disposable;
import sse.ngts.common.core.internalmonitor.DumpPiece;
import sse.ngts.common.core.internalmonitor.InternalMonitorListener;
import sse.ngts.common.core.internalmonitor.InternalMonitorManager;
import sse.ngts.common.core.model.Entity;
import sse.ngts.common.core.util.FileUtil;
import sse.ngts.common.core.util.TimeUtils;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.ref.RefManager;
import sse.ngts.ezstep.core.CustomLevel;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.PBU.Status;
import sse.ngts.ezstep.core.model.SubscribedPBU;
import sse.ngts.ezstep.core.model.entity.ExecReport;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.bcast.BcastStmManager;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;
import sse.ngts.ezstep.plugin.app.ctrl.core.injector.AbstractInjector;
import sse.ngts.ezstep.plugin.database.IPersistence;
import sse.ngts.ezstep.plugin.database.jdbc.JDBCPersistence;

/**
 * 将控制器的响应/广播写入数据库模块
 *
 */
public class DefaultInjector extends AbstractInjector implements InternalMonitorListener, Disposable {
    private static final Logger log = Logger.getLogger(DefaultInjector.class);

    public final static int DEFAULT_RESPONSE_LIMIT = 100;
    public static final int MAX_FAIL_COUNT = 3;

    /**
     * 未入库成功的响应参考列表
     */
    private List<Entity> reInjectReqRespList = new ArrayList<>();

    /**
     * 未入库成功的成交回报参考列表
     */
    private List<Entity> reInjectExecReportList = new ArrayList<>();

    /**
     * 持久化模块
     */
    private IPersistence persistence = null;

    /**
     * 未入库成功的订阅成交回报列表，按订阅PBU分组
     */
    private Map<String, List<Entity>> reInjectSubscribedExecReportMap = new HashMap<>();
    
    /**
     * 本地应答序号，本地有序递增
     */
    private int localRespNum;
    private Map<String, Long> latestExecRptIds = new ConcurrentHashMap<>();
    
    public DefaultInjector(Controller controller){
        super(controller);
    }

	@Override
	public boolean connect() throws Throwable {
    	if(this.getController().getPbu() == null) {
    		throw new IllegalArgumentException("The PBU is null!");
    	}
    	if(EzStepConfig.getInstance().getPersistenceMethod().equalsIgnoreCase("JDBC")){
    		this.persistence = JDBCPersistence.getInstance();
    	}
    	persistence.connect(this.getController().getPbu());
    	// Registers this injector for monitor dumps. It is removed again in disconnect and
    	// dispose.
    	InternalMonitorManager.addListener(this);
    	return true;
	}
	
	@Override
	public boolean disconnect() throws Throwable {
    	if(this.getController().getPbu() == null){
    		throw new IllegalArgumentException("The PBU is null!");
    	}
    	// The PBU is checked before this, so a null PBU throws even when nothing is connected.
    	if (null != persistence) {
    		persistence.disconnect(getController().getPbu());
			persistence = null;
    	}
    	InternalMonitorManager.removeListener(this);
    	return true;
	}
	
	@Override
	public int nextLocalRespNum() {
	    // Pre-increment, so the first number after reset or after setting 0 is 1.
	    return ++localRespNum;
	}
	
    @Override
    public void setLocalRespNum(int localRespNum) {
		this.localRespNum = localRespNum;
	}
    
    @Override
    public long nextExecReportId(String memberId) {
    	Long latestIdObj = latestExecRptIds.get(memberId);
    	long latestId = (latestIdObj == null) ? 0L : latestIdObj.longValue();
    	++latestId;
        latestExecRptIds.put(memberId, latestId);
        return latestId;
    }

    @Override
    public void setExecReportId(String memberId, long latestId) {
    	// Non-positive IDs are ignored. The stored ID for a member is only ever raised, never
    	// lowered.
    	if (latestId > 0){
    		Long latestIdObj = latestExecRptIds.get(memberId);
        	if(latestIdObj == null || latestIdObj.intValue() < latestId){
        		latestExecRptIds.put(memberId, latestId);
        	}
    	}
    }

    /**
     * 重置注入器状态，本地序号等
     */
    @Override
    public void reset() {
        // Reset also drops every pending retry and the persistence module. connect must run again
        // before the next inject.
        localRespNum = 0;
        latestExecRptIds.clear();
    	persistence = null;
    	reInjectReqRespList.clear();
    	reInjectExecReportList.clear();
    	reInjectSubscribedExecReportMap.clear();
    }

    /**
     * 将控制器的入库队列中的响应/广播入库数据库
     */
    @Override
    public boolean inject() throws Throwable {
    	//获取开始的时间
    	long t_ = System.nanoTime();
    	boolean hasInjected = false;
    	
    	hasInjected |= injectResponse();
    	//获取注入应答的时间
    	long t1 = (System.nanoTime() - t_)/1000/1000;
    	int rspqs = this.getController().getResponseQueue().size();
    	
    	// When more than DEFAULT_RESPONSE_LIMIT responses are still waiting, broadcasts are
    	// skipped this round so that responses get written first.
    	if (rspqs > DEFAULT_RESPONSE_LIMIT) {
    		log.log(CustomLevel.CUSTOM_LEVEL, "rpqslmt "+rspqs+" : "+t1);
    		return hasInjected;
    	}
    	
    	hasInjected |= injectBroadcast();
    	//获取注入广播的时间
    	long t2 = (System.nanoTime() - t_)/1000/1000;
    	rspqs = this.getController().getResponseQueue().size();
    	
    	// The response queue is checked again because it can grow while broadcasts are being
    	// written.
    	if (rspqs > DEFAULT_RESPONSE_LIMIT) {
    		log.log(CustomLevel.CUSTOM_LEVEL, "rpqslmt2 "+rspqs+" : "+t1+" "+t2);
    		return hasInjected;
    	}
    	
    	hasInjected |= injectSubscribedBroadcast();
    	//获取全部的时间
    	long t3 = (System.nanoTime() - t_)/1000/1000;
    	log.log(CustomLevel.CUSTOM_LEVEL, "[ijt : "+t1+" "+t2+" "+t3+"]");
    	
    	return hasInjected;
    }

	/**
	 * 从控制器取应答入库，处理存储失败的应答
	 * 
	 * @return
	 * @throws Throwable
	 */
	private boolean injectResponse() throws Throwable {
		if (this.getController().getResponseQueue().size() <= 0) {
			return false;
		}

		boolean hasInjected = false;
		//暂存从控制器队列中拿出来的应答
		ReqResp resp = null;
		// Each call writes at most respIterator batches of up to dbRespDumpUnit responses each.
		for (int i = 0; i < EzStepConfig.getInstance().getRespIterator(); i++) {
			//暂存已经批量从控制器队列中拿出来的应答
			List<Entity> tempList = new ArrayList<Entity>();
			final long t_ = System.nanoTime();
			for (int j = 0; j < EzStepConfig.getInstance().getDbRespDumpUnit(); j++) {
				//登出或控制器停止，则直接结束
				if (this.getController().getStatus() == Status.LOGOUT || 
                    this.getController().getStatus() == Status.STOP) {
					return false;
				}
				resp = null;
				//优先从自己的未入库应答参考队列中获取
				if (reInjectReqRespList.size() > 0) {
					// Earlier failures are retried before anything new is taken. They were put
					// back at the head with their local response number already set, so they keep
					// their number and their order.
					resp = (ReqResp) reInjectReqRespList.remove(0);
					tempList.add(resp);
				} else {
					//从自己的应答队列中拿一条应答
					resp = this.takeOrderFromResponseQueue();
					//如果应答为null，认为控制器应答队列已经空，跳出
					if (resp == null) {
						break;
					}
					//记录请求数据库中应答来自本机第几个应答
					resp.setLocalRespNum(this.nextLocalRespNum());
					//将记录收集起来批量写表
					tempList.add(resp);
				}
			}
			//遍历结束后，还是没有需要入库的应答，结束
			if (tempList.isEmpty()) {
				return hasInjected;
			}
			int successCount = 0;
			long t1 = 0L;
			long t2 = 0L;
			// A failed batch insert falls back to writing one by one. The finally block runs
			// whether or not that fallback throws, so rows that were not written still go back to
			// the retry list.
			try {
				//已经放入应答入库队列，这里仅仅写库
				persistence.update(getController().getPbu(), tempList);
				t1 = (System.nanoTime() - t_)/1000/1000;
				successCount = tempList.size();
				//成功更新数据库，将缓存从控制器拿出来的应答清空
				tempList.clear();
			} catch (Exception e) {
				//失败入库
				log.error(getController().getName() + " batch update ReqResp has exception, so execute one by one, size=" + tempList.size(), e);
				//逐个执行入库应答
				successCount = injectEntityOneByOne(tempList);
			} finally {
				t2 = (System.nanoTime() - t_)/1000/1000;
				//成功入库了
				if (successCount > 0) {
					hasInjected = true;
                    // Order count, confirm count and units sent all advance by the number of rows
                    // actually written, not by the batch size.
                    int injectedReqRespCnt = getController().getPbu().getOrderCount() + successCount;
                    getController().getPbu().setOrderCount(injectedReqRespCnt);
                    injectedReqRespCnt = getController().getPbu().getConfirmCount() + successCount;
                    getController().getPbu().setConfirmCount(injectedReqRespCnt);
                    int unitSent = getController().getPbu().getUnitSent() + successCount;
                    getController().getPbu().setUnitSent(unitSent);
					log.info("inject RespList count=" + successCount + ",left " + getController().getResponseQueue().size() + " in ResponseQueue");
				}
				//失败入库的应答
				if (tempList.size() > 0) {
					//放回未入库应答参考列表，下次优先重试
					reInjectReqRespList.addAll(0, tempList);
				}
				final long t3 = (System.nanoTime() - t_)/1000/1000;
				log.log(CustomLevel.CUSTOM_LEVEL, "[ijtrp : "+t1+" "+t2+" "+t3+"]");

			}
		}
		hasInjected = true;
		return hasInjected;
	}

	/**
	 * 逐个执行写库操作，失败次数达到MAX_FAIL_COUNT - 1时抛出异常
	 * 
	 * @param tempList
	 * @return
	 * @throws Throwable
	 */
	private int injectEntityOneByOne(List<Entity> tempList) throws Throwable {
		if (tempList == null || tempList.size() == 0) {
			return 0;
		}
		log.info(getController().getName() + " inject entity one by one, size = " + tempList.size());
		//数据库写表成功的记录条数
		int success = 0;
		//数据库写表失败的记录条数
		int failure = 0;
		
		while (!tempList.isEmpty()) {
			Entity entity = null;
			try {
				//获取一个即将写入数据库的请求
				entity = tempList.get(0);
				if (entity instanceof ReqResp) {
					//更新表
					persistence.update(getController().getPbu(), entity);
				} else {
					persistence.saveOrUpdate(getController().getPbu(), entity);
				}
				//干掉写表成功的记录
				tempList.remove(0);
				//成功写表记录+1
				success++;
			} catch (Throwable t) {
				log.error(getController().getName() + " inject entity one by one has exception," + entity, t);
				//失败写表记录+1
				failure++;
				//当失败写表记录到达阈值
				if (failure >= MAX_FAIL_COUNT - 1) {
					log.error(getController().getName() + " inject entity one by one exceed the MAX_FAIL_COUNT="
							+ MAX_FAIL_COUNT);
					throw t;
				}
			}
		}
		//返回成功写表的记录条数
		log.info(getController().getName() + " inject response one by one succeed, size = " + success);
		return success;
	}

    /**
	 * 从控制器取广播入库
	 */
    private boolean injectBroadcast() throws Throwable {
    	if (this.getController().getBroadcastQueue().size() <= 0) {
    		return false;
    	}
    	
        for (int i = 0;i < EzStepConfig.getInstance().getBrdcastIterator();i++) {
        	//临时列表，用来批量往数据库写表
        	List<Entity> tempList = new ArrayList<Entity>();
        	for(int j = 0;j < EzStepConfig.getInstance().getDbTrdDumpUnit();j++) {
        		//登出或控制器停止，则直接结束
				if (this.getController().getStatus() == Status.LOGOUT ||
                    this.getController().getStatus() == Status.STOP) {
					return false;
				}
    			
        		//优先从插入数据库的参考成交回报拿数据
        		if(reInjectExecReportList.size() > 0) {
    				// Retried reports keep the ID they were given the first time. Only reports
    				// fresh from the queue get a new ID.
    				ExecReport e = (ExecReport) reInjectExecReportList.remove(0);
    				tempList.add(e);
        		}else {
            		ExecReport e = this.takeOrderFromBroadcastQueue();
	            	
	            	if(e == null) {
	            		//队列中没有成交回报了，认为是控制器广播队列空，结束循环
	            		break;
	            	}
	            	else {
	            		//置成交回报ID
	            		e.setId(this.nextExecReportId(getController().getPbu().getMemberId() + getController().getPbu().getMemberId()));
	            		//逐条从控制器广播队列拿出来，写表
	            		tempList.add(e);
	            	}
        		}
        	}
        	

            int successCount = 0;
        	//执行插入数据库操作
        	try {
				persistence.insert(getController().getPbu(), tempList);
				successCount = tempList.size();
				tempList.clear();
        	}catch(Exception e){
        		log.error(getController().getName() + " batch insert Broadcast exception, execute one by one, size =" + tempList.size(), e);
        		successCount = injectEntityOneByOne(tempList);
        	}finally{
                if (successCount > 0) {
                    int injectedBcastCnt = getController().getPbu().getTradeCount() + successCount;
                    getController().getPbu().setTradeCount(injectedBcastCnt);
                    log.debug("injectBroadcast count=" + successCount + "/ left " + getController().getBroadcastQueue().size() + " in BroadcastQueue");
                    // Any successful write clears this controller's busy flag in BcastStmManager.
                    BcastStmManager.getInstance().setBusyFlg(getController().getName(), false);
                }
    			
        		if(tempList.size() > 0) {
    				reInjectExecReportList.addAll(0,tempList);
        		}
        	}
        }
        
        return true;
    }

    /**
     * 将订阅PBU的成交回报写入各自对应的数据库表，未写入的回报留待下次重试
     */
    private boolean injectSubscribedBroadcast() throws Throwable {
        int successCount = 0;
        boolean hasInjected = false;
        if (this.getController().getSubscribedBroadcastMap() == null ||
            this.getController().getSubscribedBroadcastMap().isEmpty()) {
            return false;
        }
        
        List<Entity> tempList = new ArrayList<Entity>();
        
        for (String pbukey : this.getController().getSubscribedBroadcastMap().keySet()) {
            List<Entity> reInjectList = null;
            //优先从插入数据库的参考成交回报拿数据
            if (this.reInjectSubscribedExecReportMap.containsKey(pbukey)) {
                reInjectList = reInjectSubscribedExecReportMap.get(pbukey);
            } else {
                reInjectList = new ArrayList<Entity>();
                this.reInjectSubscribedExecReportMap.put(pbukey, reInjectList);
            }

            // The per-PBU limits are the same as for the PBU's own broadcasts: brdcastIterator
            // batches of up to dbTrdDumpUnit reports.
            for (int i = 0;i < EzStepConfig.getInstance().getBrdcastIterator();i++) {
                for (int j = 0;j < EzStepConfig.getInstance().getDbTrdDumpUnit();j++) {
                    if (this.getController().getStatus() == Status.LOGOUT || 
                        this.getController().getStatus() == Status.STOP) {
                        return false;
                    }
                    
                    if (reInjectList.size() > 0) {
                        tempList.add(reInjectList.remove(0));
                    } else {
                        Queue<Entity> q = this.getController().getSubscribedBroadcastMap().get(pbukey);
                        Entity entity = q.poll();
                        if (entity != null) {
                        	//本机构ID + 订阅PBU键
                            entity.setId(this.nextExecReportId(getController().getPbu().getMemberId() + pbukey));
                            tempList.add(entity);
                        }
                    }
                }

                if (tempList.size() > 0) {
                    String pbuTable = "";
                    try {
                        // The target table is looked up from the subscribed PBU whose member ID
                        // matches the key.
                        List<SubscribedPBU> list = getController().getPbu().getSubscribedPBU();
                        for(SubscribedPBU pbu : list){
                            if(pbu.getMemberId().equals(pbukey)){
                                pbuTable = pbu.getDbtable();
                                break;
                            }
                        }
                        persistence.insert(getController().getPbu(), tempList, pbuTable);
                        hasInjected = true;
                        successCount = tempList.size();
                        tempList.clear();
                    } catch (Exception e) {
                        log.error(getController().getName() + " insert Subscribed ExecReport has exception, size=" + tempList.size(), e);
                        successCount = injectSubscribedOneByOne(tempList, pbuTable);
                    }
                    finally {
                        if (successCount > 0) {
                            log.debug("injectSubscribedBroadcast count=" + successCount);
                            BcastStmManager.getInstance().setBusyFlg(getController().getName(), false);
                        }
                        
                        if (tempList.size() > 0) {
                        	//未写入的回报放回重试列表
                            reInjectList.addAll(0, tempList);
                        }
                    }
                }
            }
        }
        
        return hasInjected;
    }
    
    /**
     * 逐个执行插入订阅成交回报操作，失败的回报移到列表末尾，
     * 失败次数达到MAX_FAIL_COUNT - 1时抛出异常
     * 
     * @param tempList
     * @return
     * @throws Throwable
     */
    private int injectSubscribedOneByOne(List<Entity> tempList, String pbuTable) throws Throwable {
        if (tempList == null || tempList.size() == 0) {
            return 0;
        }
        log.info(getController().getName() + " inject Subsribed ExecReport one by one, size = " + tempList.size());
        int success = 0;
        int failure = 0;
        while (!tempList.isEmpty()) {
            Entity entity = null;
            try {
                entity = tempList.remove(0);
                persistence.insert(getController().getPbu(), entity, pbuTable);
                success++;
            } catch (Throwable t) {
                log.error(getController().getName() + " inject Subsribed ExecReport one by one has exception, pub_num="
                    + (entity == null ? "" : entity.getId()), t);
                failure++;
                // The failed report goes to the tail so the rest can still be tried. The second
                // failure rethrows with tempList still holding the unwritten reports, including
                // this one.
                tempList.add(entity);
                if (failure >= MAX_FAIL_COUNT - 1) {
                    log.error(getController().getName() + " inject Subsribed ExecReport one by one exceed the MAX_FAIL_COUNT=" + MAX_FAIL_COUNT);
                    throw t;
                }
            }
        }
        log.info(getController().getName() + " inject Subsribed ExecReport one by one succeed, size = " + success);
        return success;
    }

    /*
	 * 清空当前PBU的ReqResp表和ExecReport表
	 */
	@Override
	public void dailyClear() throws Throwable {
		PBU pbu = this.getController().getPbu();
		try {
			// ReqResp is truncated before ExecReport. If the first truncate fails, the second is
			// not attempted, and the error is rethrown with the PBU name.
			persistence.truncate(pbu, ReqResp.class);
			log.info(pbu.getName() + " "+ReqResp.class.getSimpleName()+"清理成功");
			persistence.truncate(pbu, ExecReport.class);
			log.info(pbu.getName() + " "+ExecReport.class.getSimpleName()+"清理成功");
		}catch(Throwable e){
			throw new Throwable(pbu.getName() + "清理时失败", e);
		}
	}

	@Override
	public DumpPiece outputDumpPiece() {
	    String prex = this.getController().getName() + "-" + this.getClass().getSimpleName() + "-";
	    DumpPiece dp = new DumpPiece();
	    dp.putProperty(prex+"busy", isBusy());
	    dp.putProperty(prex+"reInjectReqRespList.size", reInjectReqRespList.size());
	    dp.putProperty(prex+"reInjectExecReportList.size", reInjectExecReportList.size());
	    dp.putProperty(prex+"reInjectSubscribedExecReportMap.size", reInjectSubscribedExecReportMap.size());
	    // The confirm count is reported as the number of injected responses, and the trade count
	    // as the number of injected broadcasts.
	    dp.putProperty(prex+"injectedReqRespCnt", getController().getPbu().getConfirmCount());
	    dp.putProperty(prex+"injectedBcastCnt", getController().getPbu().getTradeCount());
	    return dp;
	}

	@Override
	public void dispose() {
	    InternalMonitorManager.removeListener(this);
	}
	
    /*
	 * 按每批5000条备份数据库ReqResp和ExecReport表到当前目录下archive下，
	 * 文件名格式为：ezstep_db_reqresp|execreport_PBU名_交易日期.txt
	 */
	@Override
	public void dailyBackup() throws Throwable {
		PBU pbu = this.getController().getPbu();
		// The reference trade date is used when it is valid; otherwise the local date names the
		// files.
		String tradeDateStr = ValidityUtil.isValid(RefManager.getInstance().getTradeDate())
				? RefManager.getInstance().getTradeDate() : TimeUtils.getLocalDateStr();
		try {
			String filename = "./archive/ezstep_db_reqresp_" + pbu.getName() + "_" + tradeDateStr+".txt";
			int maxID = persistence.getMaxReqNum(pbu);
			// Number of 5000-row batches, rounded up. For example, maxID 12001 gives 3 batches
			// with ranges (0,5000), (5000,10000) and (10000,12001); each range starts where the
			// previous one ended.
			int count = (maxID % 5000 == 0) ? (maxID / 5000) : (maxID / 5000 + 1);
			int fromReq = 0;
			int toReq = 0;
			// When the table has no rows, an empty file is still created if none exists, so every
			// trade date has a backup file.
			if(maxID == 0) {
				File f = new File(filename);
				if(!f.exists()) {
					f.createNewFile();
				}
			}else {
				while(count > 0 && maxID > 0) {
					count--;
					fromReq = toReq;
					toReq = ((5000 + toReq) > maxID) ? maxID : (5000 + toReq);
					List<List<?>> list = persistence.query(pbu, ReqResp.class, fromReq, toReq);
					// Empty batches write nothing to the file.
					if(list.size() > 0) {
						FileUtil.write(list, filename, true);
					}
				}
			}
			log.info(pbu.getName() + " "+ReqResp.class.getSimpleName()+"备份成功");
			
			filename = "./archive/ezstep_db_execreport_" + pbu.getName() + "_" + tradeDateStr+".txt";
			maxID = persistence.getMaxExecReportId(pbu);
			count = (maxID % 5000 == 0) ? (maxID / 5000) : (maxID / 5000 + 1);
			fromReq = 0;
			toReq = 0;
			if(maxID == 0) {
				File f = new File(filename);
				if(!f.exists()) {
					f.createNewFile();
				}
			}else {
				while(count > 0 && maxID > 0) {
					count--;
					fromReq = toReq;
					toReq = ((5000 + toReq) > maxID) ? maxID : (5000 + toReq);
					List<List<?>> list = persistence.query(pbu, ExecReport.class, fromReq, toReq);
					if(list.size() > 0) {
						FileUtil.write(list, filename, true);
					}
				}
			}
			log.info(pbu.getName() + " "+ExecReport.class.getSimpleName()+"备份成功");
		}catch(Throwable e){
			throw new Throwable(pbu.getName() + "备份失败", e);
		}
	}
}
