/*
 * Checks that when the CS side accepts a connection only after the connector's timeout, init
 * throws, and the socket accepted later is closed by the client without any data. A server with a
 * backlog of 1 is first filled with plain sockets until a connect times out, so the connector's
 * own connect has to wait in the queue.
 */
package sse.ngts.common.plugin.csconn.ud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import sse.ngts.common.core.ISession;

public class BeNetConnectorTest {

	/** CS在超时之后才接受连接：init报失败，之后建立的连接随即关闭 */
	@Test(timeout = 30000)
	public void connectionAcceptedAfterTheTimeoutIsClosed() throws Exception {
		int envNo = 60;
		// The server listens on 10006 + 60 * 100 = 16006, the port this test expects the connector
		// to use for env number 60.
		ServerSocket server = new ServerSocket(10006 + envNo * 100, 1, null);
		List<Socket> fillers = new ArrayList<Socket>();
		try {
			// 占满接受队列：之后的连接要等CS接受
			while (true) {
				Socket s = new Socket();
				try {
					s.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 300);
				} catch (SocketTimeoutException e) {
					s.close();
					break;
				}
				fillers.add(s);
			}
			ISession session = new ISession() {
				public String getName() {
					return "12345001001";
				}
			};
			try {
				// The connector gets the same 300 ms timeout and should give up while its
				// connection still waits in the queue.
				new BeNetConnector(session).init("127.0.0.1", "127.0.0.1", 1, (byte) envNo, 300);
				fail("connected though the CS had not accepted");
			} catch (Exception expected) {
			}
			List<Integer> ports = new ArrayList<Integer>();
			for (Socket s : fillers) {
				ports.add(s.getLocalPort());
			}
			Socket late;
			// Keeps accepting and skips sockets whose remote port belongs to a filler, until the
			// connector's late connection appears.
			do {
				late = server.accept();
			} while (ports.contains(late.getPort()));
			late.setSoTimeout(10000);
			// read returns -1 within 10 seconds only if the connector has closed its side.
			assertEquals(-1, late.getInputStream().read());
			late.close();
		} finally {
			for (Socket s : fillers) {
				s.close();
			}
			server.close();
		}
	}
}
