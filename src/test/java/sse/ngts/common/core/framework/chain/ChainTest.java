/*
 * Tests the event chain. Handlers on the synchronous chain run in insertion order before fireEvent
 * returns, and a handler that throws does not stop the handlers after it. A handler registered
 * through HandlerMgr also runs on the async chain, on a thread other than the caller's. Each test
 * uses its own event id, so handlers left on the shared singleton chain by earlier tests ignore
 * its events.
 */
package sse.ngts.common.core.framework.chain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ChainTest {

	/** 只处理给定事件号的处理器，把自己的名字加入data中的"trace" */
	private static Handler tracer(final int id, final String name, final boolean fail) {
		return new SimpleHandler() {
			@SuppressWarnings("unchecked")
			public boolean processEvent(Event event) throws Exception {
				// Events with other ids pass by untouched, because this handler stays on the
				// shared chain after its test ends.
				if (event.getId() != id) {
					return true;
				}
				Map<String, Object> map = (Map<String, Object>) event.getData();
				((List<String>) map.get("trace")).add(name);
				// The name is recorded before the throw, so the trace shows that the failing
				// handler ran even though it never sets result.
				if (fail) {
					throw new Exception("fails on purpose");
				}
				map.put("result", name);
				return true;
			}
		};
	}

	private static Map<String, Object> newData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("trace", new ArrayList<String>());
		return map;
	}

	@Test
	public void syncChainCallsHandlersInOrderAndResultsAreReadAfterFire() {
		Chain chain = ChainServiceImpl.getInstance().getChain();
		chain.addLast("t-first", tracer(990000001, "first", false));
		chain.addLast("t-second", tracer(990000001, "second", false));

		Map<String, Object> map = newData();
		chain.fireEvent(new SimpleEvent(990000001, map, "owner", null));

		assertEquals("[first, second]", map.get("trace").toString());
		// Both handlers overwrite result, and second ran last, so its value is what remains.
		assertEquals("second", map.get("result"));
	}

	@Test
	public void failingHandlerDoesNotStopTheNext() {
		Chain chain = ChainServiceImpl.getInstance().getChain();
		chain.addLast("t-fail", tracer(990000002, "fail", true));
		chain.addLast("t-after", tracer(990000002, "after", false));

		Map<String, Object> map = newData();
		chain.fireEvent(new SimpleEvent(990000002, map, null, null));

		assertEquals("[fail, after]", map.get("trace").toString());
		// result comes only from after, because fail threw before writing it.
		assertEquals("after", map.get("result"));
	}

	@Test
	public void asyncChainReturnsAtOnceAndRunsHandlersOnAnotherThread() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(1);
		final Thread[] ran = new Thread[1];
		// 插件处理器经HandlerMgr注册，同时在同步链和异步链上
		HandlerMgr.getInstance().registerHandler("t-async", new SimpleHandler() {
			public boolean processEvent(Event event) throws Exception {
				if (event.getId() == 990000003) {
					// Blocks until the test releases it, or for up to 5 seconds, so the test can
					// observe fireEvent returning while the handler is still waiting.
					release.await(5, TimeUnit.SECONDS);
					ran[0] = Thread.currentThread();
					done.countDown();
				}
				return true;
			}
		});

		ChainServiceImpl.getInstance().getAsyncChain().fireEvent(new SimpleEvent(990000003, null, null, null));
		// The handler is still blocked, so done stays unset for 100 ms, which shows the async
		// fireEvent did not wait for it.
		assertFalse(done.await(100, TimeUnit.MILLISECONDS));
		release.countDown();

		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The recorded thread differs from the test thread, so the handler ran elsewhere.
		assertNotSame(Thread.currentThread(), ran[0]);
	}
}
