/*
 * Base for requesters that belong to one Controller. It holds the sync settings and looks up the
 * connection to the trading host. getCsConnection asks the shared CsConnMgr for the connection
 * that belongs to the controller's PBU and passes create through. setSync stores the flag and the
 * wait interval together.
 */
package sse.ngts.ezstep.plugin.app.ctrl.core.requester;

import sse.ngts.common.plugin.csconn.CsConnMgr;
import sse.ngts.common.plugin.csconn.ICsConnection;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;

/**
 * 与交易平台主机的请求发送器实现抽象类。<br>
 * 
 */
public abstract class AbstractRequester implements Requester {

    /**
     * 构造函数
     * 
     * @param controller
     */
    public AbstractRequester(Controller controller) {
        if (controller == null) {
            throw new IllegalArgumentException("The controller is null!!");
        }

        this.controller = controller;
    }

    @Override
    public Controller getController() {
        return this.controller;
    }

    @Override
    public ICsConnection getCsConnection(boolean create) {
        // The connection is looked up on every call, so a changed PBU on the controller leads to a
        // different connection.
        return CsConnMgr.getInstance().getCsConn(getController().getPbu(), create);
    }

    @Override
    public void setSync(boolean isSync, int syncInterval) {
        this.isSync = isSync;
        this.waitPeriodInterval = syncInterval;
    }

    @Override
    public boolean isSync() {
        return this.isSync;
    }

    @Override
    public int getWaitPeriodInterval() {
        return this.waitPeriodInterval;
    }

    private Controller controller = null;
    /**
     * Until setSync is called, the requester reports synchronous mode with a wait interval of 50,
     * as returned by getWaitPeriodInterval.
     */
    private boolean isSync = true;
    private int waitPeriodInterval = 50;

}
