/*
 * Sends telegrams to a CS MD server over a fresh MINA socket connection for each call and, for
 * synchronous telegrams, waits for a reply. init stores the server and local addresses and the
 * timeout, and derives the port from the environment number; it must run before send. send holds
 * lock while it connects, writes and waits. The IO thread delivering messageReceived takes the
 * same lock to store the reply in msgRecvd and notify, and sessionClosed notifies so that a waiter
 * stops when the link drops. The IoHandler callbacks also log and fire chain events when sessions
 * are created, fail or close.
 */
package sse.ngts.common.plugin.csconn.md;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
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
import sse.ngts.common.plugin.csconn.msg.Telegram;
import sse.ngts.common.plugin.csconn.util.BeNetUtils;

/**
 *	提供信息发布连接功能。
 */
public class MDConnector extends IoHandlerAdapter implements IMDConnector {

	private static final Logger log = Logger.getLogger(MDConnector.class);

	/**
	 * Starts a new named thread for every task, so connection IO runs on threads named MD_NET plus
	 * the session name and a counter; session A gives MD_NETA_1, MD_NETA_2, and so on.
	 */
	class MiddlemanThreadExecutor implements Executor {
		private final String prefix = "MD_NET";
		private final AtomicInteger threadId = new AtomicInteger(0);
		private String name;

		private MiddlemanThreadExecutor(String name) {
			this.name = name;
		}

		@Override
		public void execute(Runnable command) {
			new Thread(command, getNewThreadName()).start();
		}

		private String getNewThreadName() {
			return prefix + name + "_" + threadId.incrementAndGet();
		}
	}
	/**
	 * A single codec filter instance, added to each new session when it is created.
	 */
	private ProtocolCodecFilter codecFilter;

	private byte envNo = 0x00;
	private String host = null;
	private String local = null;
	private Object lock = new Object();
	private Executor mdExecutor = null;
	// 送到服务器后，返回的结果
	private Telegram msgRecvd = null;
	/**
	 * Default only until init recomputes it from the environment number.
	 */
	private int port = 10005;
	//对应的Session
	private ISession session;
	/**
	 * In milliseconds; used both as the connect wait and as the sync reply wait.
	 */
	private int timeout = 50;
	
	public MDConnector(ISession session) {
		this.session = session;
		mdExecutor = new MiddlemanThreadExecutor(session.getName());
		codecFilter = new ProtocolCodecFilter(new MDCodecFactory());
	}
	
	/**
	 *	尝试连接到发布点
	 */
	private IoSession connect() throws Exception {
		//准备连接参数
		SocketConnector sc = new SocketConnector(1, mdExecutor);
		// One IO processor thread is drawn from mdExecutor; the MANUAL thread model adds no
		// executor filter, so handler callbacks run on that IO thread.
		IoServiceConfig isc = sc.getDefaultConfig();
		isc.setThreadModel(ThreadModel.MANUAL);
	
		InetSocketAddress svraddr = new InetSocketAddress(host, port);
		// Port 0 binds the local address to any free port.
		InetSocketAddress cltaddr = new InetSocketAddress(local, 0);
		//connect it
		ConnectFuture future = null;
		try {
			future = sc.connect(svraddr, cltaddr, this);
		} catch ( Exception e ) { 
			// Socket errors are rethrown carrying only their message, and an unresolvable host
			// gets a readable message; anything else propagates unchanged.
			if ( e.getCause() instanceof SocketException ) 
				throw  new Exception(e.getCause().getMessage());
			if ( e instanceof UnresolvedAddressException ) {
				throw new Exception( "IP地址格式不正确，无法解析");
			}
			throw e;
		}
		// Waits at most timeout ms. The connect attempt may still finish afterwards, so
		// CLOSE_LATE_SESSION is attached as a listener to a future that is not yet connected.
		future.join(timeout);
		if (!future.isConnected()) {
			future.addListener(BeNetUtils.CLOSE_LATE_SESSION);
		}
		
		try {
			// getSession gives null while the connect is still pending, which send turns into a
			// connection error; it throws RuntimeIOException if the attempt failed.
			return future.getSession();
		} catch (RuntimeIOException ex) {
			throw ex;
		}
	}
	
	@Override
	public void exceptionCaught(IoSession ioSession, Throwable cause) throws Exception {
		boolean disconnectNeeded = false;

		//解码异常，这时抽取出原始异常
		if (cause instanceof ProtocolDecoderException && cause.getCause() != null) {
			cause = cause.getCause();
		}
		
		//自动回收
		if (cause instanceof IOException) {
			SocketAddress remoteAddress = ioSession.getRemoteAddress();
			log.error(session.getName() + " socket exception (" + remoteAddress + "): ", cause);
			disconnectNeeded = true;
		} else if (cause instanceof ProtocolCodecException) {
			log.error(session.getName() + " protocol handler exception: ", cause);
		} else {
			log.error(session.getName() + " protocol handler exception: ", cause);
		}
		
		// Only an IOException sets this, so codec errors and other errors are logged but leave the
		// connection open.
		if (disconnectNeeded) {
			ioSession.close();
			log.info(session.getName() + " Auto close MD connection as exceptionCaught");
		}
		
		//fire event
		InetSocketAddress cs = null;
		InetSocketAddress client = null;
		SocketAddress saCS = ioSession.getRemoteAddress();
		if (saCS instanceof InetSocketAddress) cs = (InetSocketAddress)saCS;
		SocketAddress saClient = ioSession.getLocalAddress();
		if (saClient instanceof InetSocketAddress) client = (InetSocketAddress)saClient;
		// Without a local InetSocketAddress, the event text is just unknown local address;
		// otherwise it names the local address and the server address and port.
		String msg = (client == null)?"unknown local address":client.getAddress().getHostAddress() + "与CS MD(" + cs.getAddress().getHostAddress() + "," + cs.getPort() + ")之间的连接上捕捉到异常";
		Event event = new SimpleEvent(CsConnEID.EID_MD_EXCP_CAUGHT, cause, session.getName(), msg);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
	}

	@Override
	public void init(String host, String localIp, byte envNo, int timeout) {
		this.host = host;
		this.local = localIp;
		this.envNo = envNo;
		// Each environment number shifts the port by 100; for example, envNo 2 gives 10005 + 200 =
		// 10205.
		this.port = 10005 + this.envNo * 100;
		this.timeout = timeout;
	}

	//---- interface org.apache.mina.common.IoHandler ----
	@Override
	public void messageReceived(IoSession ioSession, Object message) throws Exception {
		log.debug(session.getName() + " received message:" + message);
		processMessage(ioSession, message);
	}

	public void processMessage(IoSession ioSession, Object message) throws Exception {
		if (message instanceof Telegram) {
			// Taking lock while send waits works because lock.wait releases it; storing the
			// telegram ends send's wait loop.
			synchronized (lock) {
				msgRecvd = (Telegram)message;
				lock.notifyAll();	//表示发送已经完成
			}
		} else {
			log.warn(session.getName() + " invalid msg type " + message);
		}
	}
	
	@Override
	public void messageSent(IoSession ioSession, Object message) throws Exception {
		log.debug(session.getName() + " sent message: " + message);
	}

	// ---- END OF interface org.apache.mina.common.IoHandler

	@Override
	public Telegram send(Telegram tg) throws Exception {
		// Cleared before taking lock so that a reply left from an earlier call is not returned.
		msgRecvd = null;	//reset
		//make sure on same thread
		synchronized (lock) {
			IoSession iosession = null;
			
			try {
				//生成连接
				iosession = connect();
				// connect yields null when the connection did not complete within timeout.
				if (iosession == null) {
					throw new Exception(session.getName() + "无法连接指定服务器(" + local + "->" + host + ":" + port + ")");
				}
				
				if (tg.isSync() == true) {
					// 不在持有lock时等待写完成：应答可能先到，读线程取得lock才能保存它（下面按timeout等应答）
					boolean result = iosession.write(tg) != null;
					
					// write returns a WriteFuture that is never awaited, so this only checks that
					// a future came back, not that the bytes left.
					if (result == false) {
						throw new TimeOutException(session.getName() + " Timeout while sending telegram");
					}
					
					long startTime = System.currentTimeMillis();
					//此处应设定Timeout时间，防止无限制等待
					try {
						// Stops on a reply, on connection loss (sessionClosed notifies), or on
						// timeout; each wait lasts at most the configured check interval, so the
						// timeout is rechecked regularly.
						while (iosession != null && iosession.isConnected() && msgRecvd == null) {
							if (timeout(startTime, timeout)) {
								throw new TimeOutException(session.getName() + " MD send telegram(sync) timeout: " + timeout + " ms, " + session.getName() + ", " + tg);
							}
							
							try {
								lock.wait(CsConnCfg.getInstance().getChkTimeoutInterval());
							} catch (InterruptedException e) {
								// Restores the interrupt flag and leaves the loop; send then
								// returns whatever msgRecvd holds, possibly null.
								Thread.currentThread().interrupt();
								break;
							}
						}
					} catch (TimeOutException e) {
						// The finally block below closes the session again after this.
						iosession.close();
						log.info(session.getName() + " Auto close MD connection due to timeout");
						throw e;
					}
				} else {
					// Async: the write is not awaited and the finally block closes the session
					// right after, so the result is null unless a reply was already stored.
					iosession.write(tg);
				}
			} finally {
				if (iosession != null) {
					iosession.close();
					log.info(session.getName() + " Auto close MD connection");
				}
			}
		}
		
		// Read after releasing lock: this is the reply for a sync telegram, or null when none
		// arrived before the connection closed or the thread was interrupted.
		return msgRecvd;
	}
	private boolean timeout(long start, long timeout) {
		long gap = System.currentTimeMillis() - start;
		// A negative gap, where the clock moved backwards, counts as expired.
		if (gap < 0) return true;	//缺省按照超时处理
		
		// For example, start 1000, now 1050 and timeout 50 give a gap of 50, which reaches the
		// limit, so the call has timed out.
		return gap >= timeout;
	}
	
	@Override
	public void sessionClosed(IoSession ioSession) throws Exception {
		log.info(session.getName() + " " + ioSession.getServiceAddress() + " closed");
		// 如果是异常退出的话，这里就要主动唤醒
		synchronized (lock) {
			lock.notifyAll();
		}
		//fire event
		InetSocketAddress cs = null;
		InetSocketAddress client = null;
		SocketAddress saCS = ioSession.getRemoteAddress();
		if (saCS instanceof InetSocketAddress) cs = (InetSocketAddress)saCS;
		SocketAddress saClient = ioSession.getLocalAddress();
		if (saClient instanceof InetSocketAddress) client = (InetSocketAddress)saClient;
		String txt = "";
		// The event text holds the local address followed by the server address and port, or is
		// empty when the local address is unknown.
		if (client == null || client.getAddress() == null) {
			txt = "";
		} else {
			txt = client.getAddress().getHostAddress();
			if (cs != null && cs.getAddress() != null) txt += cs.getAddress().getHostAddress() + "," + cs.getPort();
		}
		String msg = txt + ")之间的连接已断开";
		Event event = new SimpleEvent(CsConnEID.EID_MD_LOST, null, session.getName(), msg);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
	}

	@Override
	public void sessionCreated(IoSession ioSession) throws Exception {
		log.info(session.getName() + " " + ioSession.getServiceAddress() + "-" +  ioSession.getLocalAddress() + " created");
		super.sessionCreated(ioSession);
		// Installed first in the chain so that every message of this session is framed by
		// MDCodecFactory before it reaches this handler.
		ioSession.getFilterChain().addFirst("protocolCodecFilter", codecFilter);
		//fire event
		InetSocketAddress cs = null;
		InetSocketAddress client = null;
		
		SocketAddress saCS = ioSession.getRemoteAddress();
		if (saCS instanceof InetSocketAddress) cs = (InetSocketAddress)saCS;
		SocketAddress saClient = ioSession.getLocalAddress();
		if (saClient instanceof InetSocketAddress) client = (InetSocketAddress)saClient;
		// Each part is left out when its address is unknown, so the text may be empty.
		String txt = ((client == null || client.getAddress() == null)?"":client.getAddress().getHostAddress()) + ((cs == null || cs.getAddress() == null)?"":cs.getAddress().getHostAddress() + "," + cs.getPort());
		String msg = txt + ")之间的连接已建立";
		Event event = new SimpleEvent(CsConnEID.EID_MD_CREATED, null, session.getName(), msg);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
	}
}
