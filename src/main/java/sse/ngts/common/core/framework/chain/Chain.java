/*
 * Keeps handlers by name in registration order and passes each fired event to all of them in turn.
 * A synchronous chain runs on the caller's thread. An asynchronous chain submits every event to a
 * cached pool of daemon threads, so two async events can be processed at the same time and out of
 * order. Registration and dispatch hold the chain's lock only briefly.
 */
package sse.ngts.common.core.framework.chain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * 处理器链。同步链在调用者线程上按注册顺序把事件交给每个处理器；
 * 异步链立即返回，在另一线程上做同样的事。
 */
public class Chain {
	private static final Logger log = Logger.getLogger(Chain.class);

	private final String name;
	private final Map<String, Handler> handlers = new LinkedHashMap<String, Handler>();
	private final ExecutorService executor;

	public Chain(String name, boolean async) {
		this.name = name;
		if (async) {
			final AtomicInteger count = new AtomicInteger();
			executor = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					// Threads are named after the chain with a running count, for example
					// AsyncChain-1 and AsyncChain-2; as daemon threads they don't keep the JVM
					// alive at exit.
					Thread t = new Thread(r, Chain.this.name + "-" + count.incrementAndGet());
					t.setDaemon(true);
					return t;
				}
			});
		} else {
			executor = null;
		}
	}

	/**
	 * 在链尾加入处理器；同名的处理器被替换。
	 */
	public synchronized void addLast(String handlerName, Handler handler) {
		// Removing first matters: put on an existing key would keep that key's old place in the
		// LinkedHashMap, but remove then put moves the replacement handler to the end.
		handlers.remove(handlerName);
		handlers.put(handlerName, handler);
	}

	public synchronized List<String> getHandlerNames() {
		return new ArrayList<String>(handlers.keySet());
	}

	public void fireEvent(final Event event) {
		if (executor == null) {
			process(event);
		} else {
			executor.execute(new Runnable() {
				public void run() {
					process(event);
				}
			});
		}
	}

	private void process(Event event) {
		List<Handler> list;
		// The handler list is copied under the lock, so handlers run without holding it, and a
		// registration made during a run only affects later events.
		synchronized (this) {
			list = new ArrayList<Handler>(handlers.values());
		}
		for (Handler handler : list) {
			// A failing handler is logged and the loop goes on, so the handlers after it still see
			// the event.
			try {
				handler.processEvent(event);
			} catch (Throwable t) {
				log.error(name + " handler " + handler.getClass().getName() + " failed on " + event, t);
			}
		}
	}
}
