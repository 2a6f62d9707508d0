/*
 * Gives AbstractUDConnector's abstract methods fixed results: init and both send methods do
 * nothing, connect and closeSession return null, close and isConnected return false, and both
 * activity timestamps are zero.
 */
package sse.ngts.common.plugin.csconn.fast.ud;

import org.apache.mina.common.CloseFuture;
import org.apache.mina.common.IoSession;

import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;
import sse.ngts.common.plugin.csconn.ud.AbstractUDConnector;

/**
 * 有数业务使用的UD连接插件
 */
public class FastUDConnector extends AbstractUDConnector {

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public IoSession connect() throws Exception {
        return null;
    }

    @Override
    public void init(String host, String local, int missId, byte envNo, int timeout)
            throws Exception {

    }

    @Override
    public void sendDirectly(BeNetPkgData pkgData) {

    }

    @Override
    public void sendPackage() {

    }

    @Override
    public CloseFuture closeSession() {
        return null;
    }

    /**
     * Zero comes back for both the read and the write time, since no traffic passes through this
     * connector.
     */
    @Override
    public long getLastReadTime() {
        return 0L;
    }

    @Override
    public long getLastWriteTime() {
        return 0L;
    }

    @Override
    public boolean isConnected() {
        return false;
    }
}
