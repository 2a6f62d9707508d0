/*
 * Runs one background timer that regularly pushes per-PBU status to the event chain. The lazily
 * created singleton schedules two tasks on one named timer as soon as it is constructed. The first
 * task walks every running controller and fires events with the trading phase description, record
 * and count figures, and a logout-allowed signal. The second fires a bare refresh event at the
 * configured monitor interval. The first task also counts its runs, so each PBU's sent-unit total
 * is reported and reset only once per configured number of runs.
 */
package sse.ngts.ezstep.plugin.app.schedule.timer;

import java.util.Collection;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.timer.SimpleTimer;
import sse.ngts.common.core.timer.SimpleTimerTask;
import sse.ngts.common.plugin.csconn.ref.GTSManager;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.plugin.app.bcast.BcastStmManager;
import sse.ngts.ezstep.plugin.app.ctrl.ControllerMgr;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;

public class UIDaemon {
    
    /**
     * Created by the first getInstance call; because the constructor starts both timers, that
     * first call is what begins publishing.
     */
    private static UIDaemon instance = null;
    
    private SimpleTimer timer = new SimpleTimer("EzTimer-UIDaemon");
    
    public static UIDaemon getInstance() {
        if (instance == null) {
            instance = new UIDaemon();
        }
        return instance;
    }
    
    /**
     * Both tasks start with zero delay, so the first status and monitor events fire right after
     * construction.
     */
    private UIDaemon() {
        
        timer.schedule(new PbuStatusUpdateTask(), 0, DaemonConst.PERIOD_PBU_STATUS_UPDATE_TASK);
        
        timer.schedule(new MonitorTask(), 0, EzStepConfig.getInstance().getMonitorRefreshInterval());
    }
    
    private static class PbuStatusUpdateTask extends SimpleTimerTask {
        
        /**
         * A run counter shared by all controllers within one run and compared against the
         * configured unit-sent update interval.
         */
        private int intervalCntForUnitSent = 0;
        
        @Override
        public void run() {
            
            // Incremented before the empty check, so runs still count while no controller is
            // running. With an interval of 3, runs 1 and 2 only count and run 3 reports and
            // resets.
            intervalCntForUnitSent ++;
            
            Collection<Controller> controllers = ControllerMgr.getRunningControllers();
            if (controllers == null || controllers.size() <= 0) {
                return;
            }
            
            for (Controller ctrl : controllers) {
                
                String name = ctrl.getName();
                
                // The phase is read again for each controller from the shared GTS data.
                int phase = GTSManager.getInstance().getGtsData().getTradingPhase();
                Event event = new SimpleEvent(200001126, 
                        GTSManager.getInstance().getGtsData().getTradingPhaseDesc(phase), name, null);
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
                
                // The logout-allowed event fires only when the phase equals 5, the broadcast
                // streams for the PBU's member all report EOS, and the controller's injector is
                // not busy.
                if (phase == 5 && BcastStmManager.getInstance().isAllEOS(ctrl.getPbu().getMemberId())) {
                	if(false==ctrl.getInjector().isBusy())
                	{
                		Event e = new SimpleEvent(200000011, PBU.Work.CAN_LOGOUT, ctrl.getName(), null);
                        ChainServiceImpl.getInstance().getChain().fireEvent(e);
                	}
                }
                
                event = new SimpleEvent(200000013, ctrl.getPbu().getMaxRecNum(), name, null);
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
                
                event = new SimpleEvent(200001129, ctrl.getPbu().getOrderCount(), name, null);
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
                
                event = new SimpleEvent(200001127, ctrl.getPbu().getConfirmCount(), name, null);
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
                
                event = new SimpleEvent(200001128, ctrl.getPbu().getTradeCount(), name, null);
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
                
                if (intervalCntForUnitSent >= EzStepConfig.getInstance().getUIUnitSentUpdInterval()) {
                    event = new SimpleEvent(200001130, ctrl.getPbu().getUnitSent(), name, null);
                    ChainServiceImpl.getInstance().getChain().fireEvent(event);
                    // Zeroed after reporting, so each report carries the units sent since the
                    // previous report, which with an interval of 3 covers three runs.
                    ctrl.getPbu().setUnitSent(0);
                }
            }
            
            // The reset comes after the loop so every controller in this run gets its unit-sent
            // event. When there are no controllers, the early return skips it, so the counter
            // keeps growing and the next run with controllers reports at once.
            if (intervalCntForUnitSent >= EzStepConfig.getInstance().getUIUnitSentUpdInterval()) {
                intervalCntForUnitSent = 0;
            }
            
        }
        
    }
    
    private static class MonitorTask extends SimpleTimerTask {
        
        @Override
        public void run() {
            
            // The event carries no payload or name; listeners learn only that a refresh tick
            // happened.
            Event event = new SimpleEvent(200000004, null, null, null);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
            
        }
        
    }
    
}
