/*
 * Keeps one MINA TCP connection from a local address to a server and turns the traffic on it into
 * platform chain events. Outgoing requests get a sequence number. They are either written at once
 * or batched into a shared package, and they are recorded in a pending map keyed by message ID. A
 * synchronous sender then waits on its request object until the I/O thread matches a reply,
 * removes the entry and wakes it. Each connect creates a fresh handler and marks the previous one
 * deserted, and losing the session clears the pending map. init must run first, since it sets
 * addresses, timeout and package and opens the session.
 */
package sse.ngts.common.plugin.csconn.ud;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.UnresolvedAddressException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.mina.common.CloseFuture;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.transport.socket.nio.SocketConnector;

import sse.ngts.common.core.ISession;
import sse.ngts.common.core.exception.TimeOutException;
import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.plugin.csconn.CsConnCfg;
import sse.ngts.common.plugin.csconn.CsConnEID;
import sse.ngts.common.plugin.csconn.CsConnErrCode;
import sse.ngts.common.plugin.csconn.CsConnection;
import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;
import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgData;
import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgListData;
import sse.ngts.common.plugin.csconn.mktdata.NibbleParser;
import sse.ngts.common.plugin.csconn.mktdata.PubMsg;
import sse.ngts.common.plugin.csconn.msg.BeNetMsg;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgBcast;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgMgt;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.BeNetPackage;
import sse.ngts.common.plugin.csconn.msg.BeNetReqRspPairMsg;
import sse.ngts.common.plugin.csconn.msg.LSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.MSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.VSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.util.BeNetUtils;

/**
 * UD连接器，<br>
 * 接受消息，分发消息
 */
public class BeNetConnector extends AbstractUDConnector
{
    private static final Logger log = Logger.getLogger(BeNetConnector.class);

    /**
     * One filter instance, built in the constructor, is put at the head of the filter chain of
     * every new session in sessionCreated.
     */
    private ProtocolCodecFilter codecFilter;

    /**
     * Receives MINA callbacks for one connection attempt. connect creates a new instance each
     * time, and once deserted is set the instance mostly just logs. That way, callbacks from a
     * superseded or late socket neither reach processMessage nor fire creation or loss events.
     */
    private class BeNetIoHandler extends IoHandlerAdapter
    {
        /**
         * Set by connect, by init on failure, or after a timed-out connect; nothing on the same
         * instance clears it again.
         */
        private boolean deserted = false;

        public void exceptionCaught(IoSession ioSession, Throwable cause)
                throws Exception
        {
            // A deserted session is closed on any error; a live one is closed only for I/O
            // failures.
            boolean disconnectNeeded = false;
            if (deserted)
            {
                BeNetConnector.log.error(session.getName()+" Exception caught for deserted session: "
                                + ioSession, cause);
                disconnectNeeded = true;
            }

            // Codec exceptions that wrap a cause are unwrapped, so a socket error raised while
            // decoding is treated as an IOException below and closes the connection.
            if ((cause instanceof ProtocolCodecException || cause instanceof ProtocolDecoderException) && cause.getCause() != null)
            {
                cause = cause.getCause();
            }
            
            if (cause instanceof IOException)
            {
                SocketAddress remoteAddress = ioSession.getRemoteAddress();
                BeNetConnector.log.error(session.getName()+" socket exception (" + remoteAddress
                        + "): " + cause.getMessage(), cause);
                disconnectNeeded = true;
            }
            else if (cause instanceof ProtocolCodecException)
            {
                BeNetConnector.log.error(session.getName()+" protocol handler exception: "
                        + cause.getMessage(), cause);
            }
            else
            {
                BeNetConnector.log.error(session.getName()+" protocol handler exception: "
                        + cause.getMessage(), cause);
            }

            // For a live handler, the close leads to sessionClosed, which clears pending requests
            // and fires the lost event.
            if (disconnectNeeded)
            {
                ioSession.close();
                BeNetConnector.log.info(session.getName()+" Auto close UD connection as exceptionCaught: "
                    + ((cause != null)? cause.getMessage() : "cause is null"));
            }
            
            
            InetSocketAddress cs = null;
            InetSocketAddress client = null;

            // The exception event fires in every case, deserted sessions included, with the
            // possibly unwrapped cause as payload. The text names the local host, then the server
            // host and port.
            SocketAddress saCS = ioSession.getRemoteAddress();
            if(saCS instanceof InetSocketAddress)
                cs = (InetSocketAddress)saCS;

            SocketAddress addr = ioSession.getLocalAddress();
            if(addr instanceof InetSocketAddress)
                client = (InetSocketAddress)addr;

            /**
             * 通知平台
             */
            String txt  =   (((client != null) && (client.getAddress() != null))? client.getAddress().getHostAddress() : "")
                            + (((cs != null) && (cs.getAddress() != null))? cs.getAddress().getHostAddress() + "," + cs.getPort() : "");

            String msg =    txt +
                            ")之间的连接上捕捉到异常";
            Event event = new SimpleEvent(CsConnEID.EID_UD_EX_CAUGHT,
                                            cause, session.getName(), msg);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
        }

        public void messageReceived(IoSession ioSession, Object message)
                throws Exception
        {
            // Messages arriving on a deserted handler are dropped before any processing.
            if (deserted)
            {
                BeNetConnector.log.error(session.getName()+" Message received " + message
                                + " for deserted session: " + ioSession);
                return;
            }
            
            // The transaction-code check runs only when debug is on and leaves out two specific
            // codes from debug logging.
            if(log.isDebugEnabled() && debugDueToTxnCod(message))
            {
                BeNetConnector.log.debug(session.getName()+" received message: " + message);
            }

            processMessage(ioSession, message);
        }

        public void messageSent(IoSession ioSession, Object message)
                throws Exception
        {
            // Unlike the other callbacks, this one does not return for a deserted handler; it only
            // logs either way.
            if (deserted)
            {
                BeNetConnector.log.error(session.getName()+" Message sent " + message
                                + " for deserted session: " + ioSession);
            }
            
            if(log.isDebugEnabled() && debugDueToTxnCod(message))
            {
                BeNetConnector.log.debug(session.getName()+" sent message: " + message);
            }
        }

        @Override
        public void sessionClosed(IoSession ioSession) throws Exception
        {
            if (deserted)
            {
                BeNetConnector.log.error(session.getName()+" deserted session closed: "
                                + ioSession);
                return;
            }
            // Pending requests are discarded first, so replies that still arrive for them only
            // produce not-found warnings.
            refresh();

            InetSocketAddress cs = null;
            InetSocketAddress client = null;

            SocketAddress saCS = ioSession.getRemoteAddress();
            if(saCS instanceof InetSocketAddress)
                cs = (InetSocketAddress)saCS;

            SocketAddress addr = ioSession.getLocalAddress();
            if(addr instanceof InetSocketAddress)
                client = (InetSocketAddress)addr;

            BeNetConnector.log.info(session.getName()+" Session closed, "
                                + saCS + "[" + reconnect + "]");
            // The gaps show how long the connection was idle in each direction. They are computed
            // from the timestamps of the connector's iosession field.
            BeNetConnector.log.info(session.getName()+" Read TimeGap = "
                                + (System.currentTimeMillis() - getLastReadTime()));
            BeNetConnector.log.info(session.getName()+" Write TimeGap = "
                                + (System.currentTimeMillis() - getLastWriteTime()));
            super.sessionClosed(ioSession);

            /**
             * 通知平台
             */
            String txt = "(" +
                            (((client != null) && (client.getAddress() != null))? client.getAddress().getHostAddress() : "") + 
                            "->" + 
                            (((cs != null) && (cs.getAddress() != null))? cs.getAddress().getHostAddress() + ":" + cs.getPort() : "");
            String msg =    txt + ")之间的连接已断开";
            BeNetConnector.log.warn(session.getName()+"," + msg);

            // While the owning connection reports that it is connecting, no lost event fires, so
            // the loss does not start a second reconnect. A connector built without a CsConnection
            // always fires it.
            if (csconn != null && csconn.isConnecting())
            {
                BeNetConnector.log.info(session.getName()+", 正在连接中, 不需要在UD_LOST时自动重连。");
            }
            else
            {
                // Listeners get the reconnect flag, which close and the kick-out message set to
                // false and every connect sets back to true.
                Map map = new HashMap();
                map.put("reconnect", reconnect);
                map.put("errorCode", CsConnErrCode.FE_ERROR_CONN);
                Event event = new SimpleEvent(CsConnEID.EID_UD_LOST, map,
                                session.getName(), msg);
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
            }
        }
        
        @Override
        public void sessionCreated(IoSession ioSession) throws Exception
        {
            if (deserted)
            {
                BeNetConnector.log.error(session.getName()+" deserted session created: "
                                + ioSession);
                return;
            }

            super.sessionCreated(ioSession);

            BeNetConnector.log.info(session.getName()+" Session "
                            + ioSession.getServiceAddress() + "-"
                            + ioSession.getLocalAddress() + " created");

            // Placing the codec first means later filters and this handler receive decoded objects
            // rather than raw bytes.
            ioSession.getFilterChain().addFirst("protocolCodecFilter", codecFilter);


            InetSocketAddress cs = null;
            InetSocketAddress client = null;

            SocketAddress saCS = ioSession.getRemoteAddress();
            if(saCS instanceof InetSocketAddress)
                cs = (InetSocketAddress)saCS;

            SocketAddress addr = ioSession.getLocalAddress();
            if(addr instanceof InetSocketAddress)
                client = (InetSocketAddress)addr;
            
            String txt  =   (((client != null) && (client.getAddress() != null))? client.getAddress().getHostAddress() : "")
                            + (((cs != null) && (cs.getAddress() != null))? cs.getAddress().getHostAddress() + "," + cs.getPort() : "");

            String msg =    txt +
                            ")之间的连接已建立";
            Event event = new SimpleEvent(CsConnEID.EID_UD_CREATED, null,
                            session.getName(), msg);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
        }
    }

    /**
     * Supplies threads to the MINA connector, starting a new named thread for each task. For
     * example, session name S1 gives UD_NETS1_1, then UD_NETS1_2.
     */
    class BeNetThreadExecutor implements Executor
    {
        private String name;
        private final String prefix = "UD_NET";
        private final AtomicInteger threadId = new AtomicInteger(0);

        private BeNetThreadExecutor(String name)
        {
            this.name = name;
        }

        @Override
        public void execute(Runnable command)
        {
            new Thread(command, getNewThreadName()).start();
        }

        private String getNewThreadName()
        {
            return prefix + name + "_" + threadId.incrementAndGet();
        }
    }

    /**
     * Handler of the latest connect attempt, kept so the next connect can mark it deserted.
     */
    private BeNetIoHandler ioHandler = null;
    /**
     * Current MINA session, assigned by init. The send paths and the read and write time getters
     * dereference it, so init must have succeeded before they run.
     */
    private IoSession iosession = null;
    private CsConnection csconn = null;
    /**
     * Guards netPkg and the lookups and removals on reqMap that run from both sender threads and
     * the I/O thread.
     */
    private Object lock = new Object();

    // 消息打包，缓存
    private BeNetPackage netPkg = null;
    /**
     * Carried in the lost event. close and the kick-out message set it to false, and each connect
     * sets it back to true.
     */
    private boolean reconnect = true;

    /**
     * 等待应答的请求，以消息ID为键
     */
    private Map<String,BeNetReqRspPairMsg> reqMap;

    /**
     * Shared across reconnects. Each sendAndMark takes the next value starting at 1, so numbers
     * keep rising for the connector's lifetime.
     */
    private AtomicLong sequenceNo = new AtomicLong(0L);

    private ISession session = null;

    private Executor udExecutor = null;
    
    /**
     * The pending map is concurrent because the I/O thread removes entries while sender threads
     * add them.
     */
    public BeNetConnector(ISession session)
    {
        this.session = session;
        codecFilter = new ProtocolCodecFilter(new BeNetCodecFactory());
        reqMap = new ConcurrentHashMap<String,BeNetReqRspPairMsg>();
        udExecutor = new BeNetThreadExecutor(session.getName());
    }

    /**
     * Keeping the CsConnection lets sessionClosed see whether a connect is already under way.
     */
    public BeNetConnector(ISession session, CsConnection cn)
    {
        this(session);
        csconn = cn;
    }

    /**
     * When the current package refuses the message, as when it is full, that package is written at
     * once and the message starts a fresh package with the same mission ID and environment number.
     * Otherwise the message waits for sendPackage or a later overflow, and it is never itself
     * written inside this method.
     */
    private void addMsgToPkg(BeNetPkgData bnpd)
    {
        if (null == bnpd)
            return;

        synchronized (lock)
        {
            if (netPkg == null)
            {
                netPkg = new BeNetPackage(getMissId(), getEnvNo());
            }

            if (!netPkg.addMessage(bnpd))
            {
                iosession.write(netPkg);
                netPkg = new BeNetPackage(getMissId(), getEnvNo());
                netPkg.addMessage(bnpd);
            }
        }
    }

    @Override
    public boolean close()
    {
        // Clearing reconnect before closing makes the lost event from the resulting sessionClosed
        // carry false.
        reconnect = false;
        refresh();

        CloseFuture future = null;
        if (iosession != null)
        {
            future = iosession.close();
        }
        else
        {
            future = null;
        }

        // With no session there is nothing to close, and the call counts as success.
        if (future == null)
            return true;

        // Waits at most the configured timeout; false means the close had not finished by then.
        future.join(getTimeout());

        return future.isClosed();
    }

    @Override
    public CloseFuture closeSession()
    {
        // Returns MINA's future without waiting, or null when there is no session. Unlike close,
        // it leaves reconnect and the pending map untouched.
        if (iosession != null)
        {
            return iosession.close();
        }

        return null;
    }

    @Override
    public IoSession connect() throws Exception
    {
        // A single I/O processor, whose threads come from BeNetThreadExecutor.
        SocketConnector sc = new SocketConnector(1, udExecutor);

        IoServiceConfig isc = sc.getDefaultConfig();
        // MANUAL keeps MINA from adding its own executor filter. Handler callbacks, and with them
        // processMessage and reply matching, therefore run on the I/O thread.
        isc.setThreadModel(ThreadModel.MANUAL);

        InetSocketAddress svraddr = new InetSocketAddress(getHost(),
                                        getHostPort());
        InetSocketAddress cltaddr = new InetSocketAddress(getLocalIp(),
                        getLocalPort());

        ConnectFuture future = null;
        // The previous handler is deserted before the new attempt, so callbacks still coming from
        // the old socket are ignored.
        if (ioHandler != null)
        {
            ioHandler.deserted = true;
        }
        try
        {
            ioHandler = new BeNetIoHandler();
            future = sc.connect(svraddr, cltaddr, ioHandler);
        }
        catch (Throwable e)
        {
            // e.g. an unparsable IP raises UnresolvedAddressException,
            // which is wrapped with a suitable exception

            if (e.getCause() instanceof SocketException)
            {
                // A socket error wrapped by the connector surfaces with only its own message.
                throw new Exception(e.getCause().getMessage());
            }

            if (e instanceof UnresolvedAddressException)
            {
                throw new Exception(session.getName()+" IP地址格式不正确，无法解析");
            }
            else
            {
                throw new Exception(e);
            }
        }

        // connect returns without blocking; this bounds the wait by the timeout set in init.
        future.join(getTimeout());
        // Reconnect is allowed again even when the attempt below fails.
        reconnect = true;
        if (!future.isConnected())
        {
            // 超时后才建立的连接无人使用，建立时即关闭
            ioHandler.deserted = true;
            future.addListener(BeNetUtils.CLOSE_LATE_SESSION);
        }

        IoSession iosession = null;
        try
        {
            // MINA throws RuntimeIOException here when the attempt failed with an error. A null
            // result makes init throw its cannot-connect exception.
            iosession = future.getSession();
        }
        catch (RuntimeIOException ex)
        {
            throw new Exception(ex);
        }

        return iosession;
    }

    /**
     * Returns false only for a BeNetMsg whose transaction code matches one of the two listed
     * codes. Everything else, packages included, may be logged.
     */
    private boolean debugDueToTxnCod(Object message)
    {
        boolean result = true;

        if(message instanceof BeNetMsg)
        {
            byte[] txnCod = ((BeNetMsg)message).getTxnCod();
            if(BeNetUtils.cmpTxnCod("500000", txnCod))
            {
                result = false;
            }
            else if(BeNetUtils.cmpTxnCod("9C1_15", txnCod))
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * get the last read time
     * 
     * @return the last read time
     */
    @Override
    public long getLastReadTime()
    {
        return iosession.getLastReadTime();
    }

    /**
     * get the last write time
     * 
     * @return the last write time
     */
    @Override
    public long getLastWriteTime()
    {
        return iosession.getLastWriteTime();
    }

    @Override
    public void init(String host, String local, int missId, byte envNo,
                    int timeout) throws Exception
    {
        // Addresses, port, timeout and IDs must be set before connect reads them. The server port
        // is 10006 plus 100 per environment number, so envNo 3 gives 10306. The package is then
        // rebuilt to carry the new IDs.
        setHost(host);

        setLocalIp(local);

        // 服务端口由环境号决定
        setHostPort(10006 + (envNo * 100));

        setTimeout(timeout);
        setMissId(missId);
        setEnvNo(envNo);

        synchronized (lock)
        {
            netPkg = new BeNetPackage(missId, envNo);
        }

        try
        {
            // connect assigns the field; a null session becomes an exception here.
            iosession = connect();
            if (this.iosession == null)
            {
                throw new Exception(session.getName()+"无法连接指定服务器("+local+"->"+host+":"+getHostPort()+")");
            }
        }
        catch (Exception e)
        {
            // When no session is held, the exception is rethrown as is. Otherwise the held
            // session's handler is deserted and, if still connected, the session is closed and
            // dropped before rethrowing.
            if (this.iosession == null)
            {
                throw e;
            }

            BeNetIoHandler bnih = (BeNetIoHandler) (iosession.getHandler());
            if (bnih != null)
            {
                bnih.deserted = true;
            }

            if ((iosession != null) && iosession.isConnected())
            {
                iosession.close();
                iosession = null;
            }
            throw e;
        }
    }

    @Override
    public boolean isConnected()
    {
        // A closing session counts as disconnected, which also ends the wait loop in send.
        return ((iosession != null) && iosession.isConnected() && !iosession
                        .isClosing());
    }

    private void processBcast(BeNetMsgBcast bnm) throws Exception
    {
        // Only transaction types '5' and '7' are acted on; any other broadcast is ignored without
        // a log.
        switch (bnm.getTxnTyp())
        {
            // 交易信息广播
            case '5':
                processPubMsg(bnm);
                break;
            // 交易信息私有广播
            case '7':
                processPrivBcast(bnm);
                break;
            default:
                break;
        }
    }

    private void processPrivBcast(BeNetMsgBcast bnm)
    {
        // The recovered flag of the whole broadcast is copied onto every entry before it is passed
        // on.
        boolean isRecovered = bnm.isBcastRecovered();

        PrivStmMsgListData bcs = (PrivStmMsgListData) bnm.getData();
        for (PrivStmMsgData bc : bcs.getMsgList())
        {
            // 设置恢复数据标记
            bc.setRecovered(isRecovered);
            String bcstType = bc.getBcastType();

            // An entry with no broadcast type is skipped alone; the loop goes on with the next
            // one.
            if (null == bcstType)
            {
                log.warn(bnm.getSessionName()+" has illegal PrivStmMsgData, "
                                + "bcastType is null, so abandon it. "
                                + "PrivStmMsgData=" + bc);
                continue;
            }
            else if (bcstType.equals("X"))
            {
                // An entry of type X makes the whole message be parsed as public data and ends the
                // loop. Entries after it get no event of their own, while earlier ones have
                // already fired theirs.
                log.warn(bnm.getSessionName()+" has illegal PrivStmMsgData, "
                                + "PrivBcast's bcstType is BCAST_PUBLIC. "
                                + "PrivStmMsgData=" + bc);
                processPubMsg(bnm);
                break;
            }

            // Each valid entry fires its own broadcast event with the session name and the entry.
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("sessionId", bnm.getSessionName());
            map.put("data", bc);
            Event event = new SimpleEvent(CsConnEID.EID_BCAST_RCV, map,
                            session.getName(), null);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
        }
    }

    private void processPubMsg(BeNetMsgBcast bnm)
    {
        if (null == bnm.getData())
        {
            log.warn(bnm.getSessionName()+" has illegal PrivStmMsgData, "
                            + "data is null, so abandon it. PrivStmMsgData="
                            + bnm);
            return;
        }

        // The data is read as a run of nibble-encoded public messages. After each one, the parser
        // moves to the next byte boundary so the next message starts aligned.
        NibbleParser np = new NibbleParser(bnm.getData());
        PubMsg msg = null;
        try
        {
            while (np.remaining() > 0)
            {
                msg = new PubMsg(np);
                np.moveToNewByte();
                if (msg.isEndOfMsg()) // 结束标记就跳过
                    continue;

                Event event = new SimpleEvent(CsConnEID.EID_PUB_MSG_RCV, msg,
                                session.getName(), null);
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
            }
        }
        catch (Throwable t)
        {
            // Any failure stops parsing: messages already decoded have fired their events, and the
            // rest of the buffer is dropped.
            log.error(session.getName()+" Exception while processing publicMsg", t);
        }
    }

    /**
     * 处理收到的消息
     * 
     * @param ioSession
     * @param message
     * @throws Exception
     */
    public void processMessage(IoSession ioSession, Object message)
                    throws Exception
    {
        if (message instanceof BeNetMsg)
        {
            BeNetMsg msg = (BeNetMsg) message;
            // 给每条消息加上会话名
            msg.setSessionName(session.getName());
            // The category comes from the transaction code, not the Java class. The casts below
            // rely on the codec producing the matching class for each code.
            int type = BeNetMsg.tellTypeByTxnCod(msg.getTxnCod());
            if (BeNetMsg.TYPE_MANAGEMENT == type)
            {
                BeNetMsgMgt bmsg = (BeNetMsgMgt) msg;
                processMgtMsg(bmsg);
            }
            else if (BeNetMsg.TYPE_REQRESP == type)
            {
                BeNetMsgReqRsp bmsg = (BeNetMsgReqRsp) msg;
                int reqRespType = bmsg.getReqRespType();
                // A plain response completes a request, a multi-data chunk leaves it pending, and
                // a multi-response completes it.
                switch (reqRespType)
                {
                    case BeNetMsg.TYPE_REQUEST_RESPONSE:
                        processResponse(bmsg);
                        break;
                    case BeNetMsg.TYPE_REQUEST_MULTIPLE_DATA:
                        processMultiData(bmsg);
                        break;
                    case BeNetMsg.TYPE_REQUEST_MULTIPLE_RESPONSE:
                        processMultiResponse(bmsg);
                        break;
                    default:
                        log.warn(session.getName()+" Unknown Request Response Type: " + reqRespType+","+bmsg);
                }
            }
            else if (BeNetMsg.TYPE_BROADCAST == type)
            {
                processBcast((BeNetMsgBcast) msg);
            }
        }
        else if (message instanceof BeNetPackage)
        {
            // Every item of a received package is treated as a plain response, whatever its kind.
            BeNetPackage msg = (BeNetPackage) message;
            for (BeNetPkgData data : msg.getMessageList())
            {
                processResponse(data);
            }
        }
        else
        {
            log.warn(session.getName()+" invalid msg type " + message);
        }
    }

    private void processMgtMsg(BeNetMsgMgt bmsg)
    {
        Event event = null;
        // This one code disables automatic reconnect and fires a kick-out event; every other
        // management message is forwarded as a generic event.
        if (BeNetUtils.cmpTxnCod("9C1_16",
                        bmsg.getTxnCod()))
        {
            reconnect = false;// 登出后不再自动重连
            event = new SimpleEvent(CsConnEID.EID_KICKOUT_RCV, bmsg,
                            session.getName(), null);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
        }
        else
        {
            // 其他管理类消息,抛出事件
            event = new SimpleEvent(CsConnEID.EID_MGT_MSG_RCV, bmsg,
                            session.getName(), null);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
        }
    }

    /**
     * Called for each intermediate chunk. The pending entry is looked up but kept, and a clone
     * carrying this chunk is fired, so the original stays available for later chunks and the final
     * reply.
     */
    private void processMultiData(BeNetPkgData data)
    {
        BeNetReqRspPairMsg bnrrm = null;

        synchronized (lock)
        {
            bnrrm = reqMap.get(data.getMsgId());
        }

        if (bnrrm != null)
        {
            BeNetReqRspPairMsg copy = bnrrm.clone();
            copy.setBeNetRspMsg((BeNetMsgReqRsp) data);

            Event event = new SimpleEvent(CsConnEID.EID_MULDATA_RCV, copy,
                            session.getName(), null);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
        }
        else
        {
            log.warn(session.getName()+" Can not find request msg during processMultiData for " + data);
        }
    }

    /**
     * Removes the entry, then fires the final multi-data event and, for a sync request, also wakes
     * the waiting sender. An unknown ID is only logged.
     */
    private void processMultiResponse(BeNetPkgData data)
    {
        BeNetReqRspPairMsg bnrrm = null;

        synchronized (lock)
        {
            bnrrm = reqMap.remove(data.getMsgId());
        }

        if (bnrrm != null)
        {
            bnrrm.setBeNetRspMsg((BeNetMsgReqRsp) data);
            Event event = new SimpleEvent(CsConnEID.EID_MULDATA_RESP_RCV, bnrrm,
                            session.getName(), null);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);

            if (bnrrm.getRequest().isSync())
            {
                synchronized (bnrrm.getRequest())
                {
                    bnrrm.getRequest().notifyAll();
                }
            }
        }
        else
        {
            log.warn(session.getName()+" Can not find request msg during processMultiResponse for " + data);
        }
    }

    /**
     * Matches one reply to its pending request by message ID.
     */
    private void processResponse(BeNetPkgData msg)
    {
        BeNetReqRspPairMsg bnrrm = null;

        synchronized (lock)
        {
            bnrrm = reqMap.get(msg.getMsgId());
        }

        if (bnrrm == null)
        {
            log.warn(session.getName()+" Can not find request msg during processResponse for " + msg);
            return;
        }

        if (msg instanceof LSBeNetMsgReqRsp)
        {
            LSBeNetMsgReqRsp lsbnmrr = (LSBeNetMsgReqRsp) msg;

            // Bit 0 of the archive flag marks an interim reply. It is logged and the request stays
            // pending, so a later reply with the bit clear completes it; archFlg 3 is held back, 2
            // goes through.
            if ((lsbnmrr.getArchFlg() & 1) == 1)
            {
                log.warn(session.getName() + " received ARCH_PROCESSING msg"
                                + ", msgId=" + msg.getMsgId() + ":" + lsbnmrr);
                return;
            }
        }

        // The second lookup removes the entry. It can find nothing if another thread, such as a
        // timed-out send or refresh, removed it since the first check.
        synchronized (lock)
        {
            bnrrm = reqMap.remove(msg.getMsgId());
        }

        if (bnrrm == null)
        {
            log.warn(session.getName()+" Can not find request msg during processResponse for " + msg.getMsgId());
            return;
        }

        bnrrm.setBeNetRspMsg(msg);

        // A sync request is only woken, and its caller reads the reply from the pair. An async one
        // is announced by event instead; no request gets both.
        if (bnrrm.getRequest().isSync())
        {
            synchronized (bnrrm.getRequest())
            {
                bnrrm.getRequest().notifyAll();
            }
        }
        else
        {
            Event event = new SimpleEvent(CsConnEID.EID_RESP_RCV, bnrrm,
                            session.getName(), null);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
        }
    }

    /**
     * Drops every pending request and logs how many. Called by close and when a live session
     * closes.
     */
    private void refresh()
    {
        int size = 0;
        synchronized (lock)
        {
            size = reqMap.size();
            reqMap.clear();
        }
        log.info(session.getName()+" ReqMap is refreshed, " + size
                        + " requests removed");
    }

    /**
     * Uses the timeout given to init.
     */
    public BeNetReqRspPairMsg send(BeNetPkgData bnd) throws TimeOutException
    {
        return send(bnd, getTimeout());
    }

    /**
     * Returns null when not connected and for async sends. For sync sends it returns the pair,
     * which may lack a reply if the connection dropped or the thread was interrupted, so callers
     * should check isRespReceived.
     */
    public BeNetReqRspPairMsg send(BeNetPkgData bnd, long timeout)
                    throws TimeOutException
    {
        BeNetReqRspPairMsg msgRecvd = null;

        if (!isConnected())
        {
            return null;
        }

        // 同步请求才等待应答
        if (bnd.isSync())
        {
            BeNetReqRspPairMsg bnrrm = new BeNetReqRspPairMsg(bnd);

            // 应答可能先于sendAndMark返回到达,因此这里加synchronized,否则依赖于notifyAll
            synchronized (bnrrm.getRequest())
            {
                // Because the I/O thread must take the same monitor before notifyAll, it cannot
                // wake waiters before this thread reaches its wait. The bounded wait below also
                // catches any notify that comes earlier.
                sendAndMark(bnrrm);
            }
            // A packaged request sits in the buffer until flushed, so a sync caller flushes at
            // once rather than waiting for an overflow.
            if (bnd.isPackaged())
                sendPackage();

            long startTime = System.currentTimeMillis();

            // Each pass rechecks the deadline, then waits at most the configured check interval,
            // so a reply, a disconnect or a timeout is noticed within one interval.
            while (isConnected() && !bnrrm.isRespReceived())
            {
                if (timeout(startTime, timeout))
                {
                    synchronized (lock)
                    {
                        // Removing the entry on timeout means a late reply is only logged.
                        reqMap.remove(bnrrm.getMsgId());
                    }
                    throw new TimeOutException(session.getName()+" UD send(sync) timeout: "
                                    + timeout + " ms, " + session.getName()+", "
                                    + bnd);
                }

                try
                {
                    synchronized (bnrrm.getRequest())
                    {
                        bnrrm.getRequest().wait(
                                        CsConnCfg.getInstance()
                                                        .getChkTimeoutInterval());
                    }
                }
                catch (InterruptedException ex)
                {
                    // The interrupt flag is restored and the pair is returned as it stands.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            msgRecvd = bnrrm;
        }
        else
        {
            sendAndMark(bnd);
        }

        return msgRecvd;
    }

    private boolean timeout(long start, long timeout)
    {
        // Example: start 1000, now 1500 and timeout 500 give a gap of 500 and return true. A
        // negative gap, from the clock moving back, also counts as timed out.
        long gap = System.currentTimeMillis() - start;
        if (gap < 0)
            return true;
        return gap >= timeout;
    }

    private void sendAndMark(BeNetPkgData bnpd)
    {
        // An async request is wrapped in a fresh pair so it is numbered and tracked the same way
        // as a sync one.
        BeNetReqRspPairMsg bnrrm = new BeNetReqRspPairMsg(bnpd);
        sendAndMark(bnrrm);
    }

    private void sendAndMark(BeNetReqRspPairMsg bnrrm)
    {
        // Only an unpackaged BeNetMsgReqRsp is written straight away. The other three request
        // kinds always go into the package.
        if (bnrrm.getRequest() instanceof BeNetMsgReqRsp)
        {
            BeNetMsgReqRsp bnmrr = (BeNetMsgReqRsp) bnrrm.getRequest();
            bnmrr.setMsgSeqNo(sequenceNo.incrementAndGet());

            if (bnmrr.isPackaged())
            {
                addMsgToPkg(bnmrr);
            }
            else
            {
                // 先登记再发送：应答可能立即到达
                bnrrm.markSentTime();
                synchronized (lock)
                {
                    // Registering before the write means a reply that arrives at once already
                    // finds its entry.
                    reqMap.put(bnrrm.getMsgId(), bnrrm);
                }
                iosession.write(bnmrr);
                return;
            }
        }
        else if (bnrrm.getRequest() instanceof VSBeNetMsgReqRsp)
        {
            VSBeNetMsgReqRsp vsbnmrr = (VSBeNetMsgReqRsp) bnrrm.getRequest();
            vsbnmrr.setMsgSeqNo(sequenceNo.incrementAndGet());
            addMsgToPkg(vsbnmrr);
        }
        else if (bnrrm.getRequest() instanceof MSBeNetMsgReqRsp)
        {
            MSBeNetMsgReqRsp msbnmrr = (MSBeNetMsgReqRsp) bnrrm.getRequest();
            msbnmrr.setMsgSeqNo(sequenceNo.incrementAndGet());
            addMsgToPkg(msbnmrr);

        }
        else if (bnrrm.getRequest() instanceof LSBeNetMsgReqRsp)
        {
            LSBeNetMsgReqRsp msbnmrr = (LSBeNetMsgReqRsp) bnrrm.getRequest();
            msbnmrr.setMsgSeqNo(sequenceNo.incrementAndGet());
            addMsgToPkg(msbnmrr);

        }
        else
        {
            // Unknown request kinds are neither sent, numbered nor registered.
            log.warn("invalid msg type " + ",no real send action :" + bnrrm);
            return;
        }

        // Buffered requests are registered after being added to the package, which still comes
        // before their package is written.
        bnrrm.markSentTime();

        synchronized (lock)
        {
            reqMap.put(bnrrm.getMsgId(), bnrrm);
        }
    }

    public Map<String,BeNetReqRspPairMsg> getPendingReqMap()
    {
        // Returns the live map, so changes made by a caller affect reply matching.
        return reqMap;
    }

    /**
     * 直接发送, 不登记到等待应答的请求中
     * 
     * @param bnpd
     */
    @Override
    public void sendDirectly(BeNetPkgData bnpd)
    {
        // Sends without a sequence number or a pending entry, so replies to these cannot be
        // matched. Requests are tested before the BeNetMsg branch, so one that is also a BeNetMsg
        // still gets the packaging choice.
        if (bnpd instanceof BeNetMsgReqRsp)
        {
            BeNetMsgReqRsp bnmrr = (BeNetMsgReqRsp) bnpd;
            if (bnmrr.isPackaged())
            {
                addMsgToPkg(bnmrr);
            }
            else
            {
                iosession.write(bnmrr);
            }
        }
        else if (bnpd instanceof BeNetMsg)
        {
            BeNetMsg bnm = (BeNetMsg) bnpd;
            iosession.write(bnm);
        }
        else if (bnpd instanceof VSBeNetMsgReqRsp)
        {
            VSBeNetMsgReqRsp vsbnmrr = (VSBeNetMsgReqRsp) bnpd;
            addMsgToPkg(vsbnmrr);
        }
        else if (bnpd instanceof MSBeNetMsgReqRsp)
        {
            MSBeNetMsgReqRsp msbnmrr = (MSBeNetMsgReqRsp) bnpd;
            addMsgToPkg(msbnmrr);

        }
        else if (bnpd instanceof LSBeNetMsgReqRsp)
        {
            LSBeNetMsgReqRsp lsbnmrr = (LSBeNetMsgReqRsp) bnpd;
            addMsgToPkg(lsbnmrr);

        }
        else
        {
            // Any other payload goes to the session as it is, leaving encoding to the codec.
            iosession.write(bnpd);
        }
    }

    @Override
    public void sendPackage()
    {
        synchronized (lock)
        {
            // A missing or empty package is not written. After a write, a fresh package replaces
            // it so later messages never join one already sent.
            if (netPkg != null && netPkg.getMsgSize() > 0)
            {

                if (log.isDebugEnabled())
                {
                    log.debug(session.getName()+" send package ");
                }

                iosession.write(netPkg);

                netPkg = new BeNetPackage(getMissId(), getEnvNo());
            }
        }
    }
}
