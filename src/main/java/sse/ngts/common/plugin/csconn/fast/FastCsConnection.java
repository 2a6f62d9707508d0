/*
 * Fills the ICsConnection contract on AbstractCsConnection with fixed results: connect,
 * forceLogout and every submit overload send nothing and return false or null, getters return
 * null, zero or false, and setters discard their argument. The only field is the UD connector,
 * which getUDConnector exposes.
 */
package sse.ngts.common.plugin.csconn.fast;

import java.util.Map;

import sse.ngts.common.core.ISession;
import sse.ngts.common.core.exception.TimeOutException;
import sse.ngts.common.plugin.csconn.AbstractCsConnection;
import sse.ngts.common.plugin.csconn.HdrExtInfo;
import sse.ngts.common.plugin.csconn.fast.ud.FastUDConnector;
import sse.ngts.common.plugin.csconn.md.IMDConnector;
import sse.ngts.common.plugin.csconn.metadata.BeNetData;
import sse.ngts.common.plugin.csconn.msg.BeNetReqRspPairMsg;
import sse.ngts.common.plugin.csconn.ud.IUDConnector;

/**
 * 有数快速通道连接代理器
 */
public class FastCsConnection extends AbstractCsConnection {

    /**
     * Nothing in this class assigns it, so it stays null and getUDConnector returns null.
     */
    private FastUDConnector fastUDConnector = null;

    /**
     * Ignores the address table, timeouts, cookie and appId and returns false, so a caller that
     * treats the result as login success sees a failed connect.
     */
    @Override
    public boolean connect(String[][] links, int[] timeout, byte[] cookie, String appId) {
        return false;
    }

    /**
     * Returns false without throwing, although the signature allows an Exception, and sends no
     * logout request.
     */
    @Override
    public boolean forceLogout(String[][] links, int[] timeout, String appId)
            throws Exception {
        return false;
    }

    @Override
    public byte[] getCookie() {
        return null;
    }

    @Override
    public String getCsIP() {
        return null;
    }

    @Override
    public String getBizDate() {
        return null;
    }

    @Override
    public short getConnId() {
        return 0;
    }

    @Override
    public byte getEnvNo() {
        return 0;
    }

    @Override
    public String getLocalIP() {
        return null;
    }

    /**
     * No MD connector is supplied here; the result is null.
     */
    @Override
    public IMDConnector getMDConnector() {
        return null;
    }

    @Override
    public short getMissId() {
        return 0;
    }

    @Override
    public String getPassword() {
        return null;
    }

    /**
     * Returns null rather than an empty map, so code that iterates pending requests must check for
     * null first.
     */
    @Override
    public Map<String, BeNetReqRspPairMsg> getPendingReqMap() {
        return null;
    }

    @Override
    public int getQSize() {
        return 0;
    }

    @Override
    public int getRetryTimes() {
        return 0;
    }

    @Override
    public ISession getSession() {
        return null;
    }

    @Override
    public String getSuggestUpdVer() {
        return null;
    }

    @Override
    public int getTimeout() {
        // A zero timeout comes back whatever timeout was passed to connect or submit.
        return 0;
    }

    @Override
    public IUDConnector getUDConnector() {
        return fastUDConnector;
    }

    @Override
    public String getUsername() {
        return null;
    }

    /**
     * Always false, because connect never records a connection.
     */
    @Override
    public boolean isConnected() {
        return false;
    }

    /**
     * The cookie is dropped, so getCookie keeps returning null after this call; setEnvNo,
     * setPassword, setRetryTimes and setSession below also discard their argument.
     */
    @Override
    public void setCookie(byte[] cookie) {

    }

    @Override
    public void setEnvNo(byte envNo) {

    }

    @Override
    public void setPassword(String password) {

    }

    @Override
    public void setRetryTimes(int retryTimes) {

    }

    @Override
    public void setSession(ISession session) {

    }

    /**
     * Like the other five overloads, this returns null instead of a request/response pair and
     * throws nothing; needResponse, timeout and hdrExt have no effect.
     */
    @Override
    public BeNetReqRspPairMsg submit(short setId, short isix,
                                     short rid, long resubmitNo, byte[] reqData, boolean needResponse)
            throws TimeOutException {
        return null;
    }

    @Override
    public BeNetReqRspPairMsg submit(short setId, short isix,
                                     short rid, long resubmitNo, byte[] reqData, boolean needResponse,
                                     int timeout) throws TimeOutException, Exception {
        return null;
    }

    @Override
    public BeNetReqRspPairMsg submit(short setId, short isix,
                                     short rid, long resubmitNo, BeNetData reqData, boolean needResponse)
            throws TimeOutException {
        return null;
    }

    @Override
    public BeNetReqRspPairMsg submit(short setId, short isix,
                                     short rid, long resubmitNo, BeNetData reqData, boolean needResponse,
                                     int timeout) throws TimeOutException {
        return null;
    }

    @Override
    public BeNetReqRspPairMsg submit(short setId, short isix,
                                     short rid, long resubmitNo, HdrExtInfo hdrExt, byte[] reqData,
                                     boolean needResponse, int timeout) throws TimeOutException, Exception {
        return null;
    }

    @Override
    public BeNetReqRspPairMsg submit(short setId, short isix,
                                     short rid, long resubmitNo, HdrExtInfo hdrExt, BeNetData reqData,
                                     boolean needResponse, int timeout) throws TimeOutException {
        return null;
    }
}
