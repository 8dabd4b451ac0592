// Stand-in for the platform queue consumer: hands a queue's messages (copied) to its MessageConsumers on a thread pool.
package kd.bos.mq.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

/**
 * Creates one MessageConsumer per declared class and runs each delivery on a daemon pool: a
 * serialized copy, when the message is Serializable, goes round-robin to a consumer under the
 * publisher's request context. Deny redelivers the original as a resend, ack and discard do
 * nothing, and once stopped, pending tasks are skipped.
 */
public class Consumer {
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "mq-consumer");
		t.setDaemon(true);
		return t;
	});
	private final List<MessageConsumer> consumers = new ArrayList<>();
	private final AtomicInteger next = new AtomicInteger();
	private volatile boolean stopped;

	Consumer(QueueDef def) {
		for (ConsumerDef cd : def.getConsumers()) {
			try {
				consumers.add((MessageConsumer) Class.forName(cd.getClassName()).getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** One consumer in turn gets a copy of the message, with the publisher's request context; deny delivers it again. */
	void deliver(Object message, String id, boolean resend) {
		RequestContext ctx = RequestContext.get();
		Object copy = copy(message);
		POOL.execute(() -> {
			if (stopped) {
				return;
			}
			RequestContext.set(ctx);
			MessageConsumer consumer = consumers.get(Math.floorMod(next.getAndIncrement(), consumers.size()));
			consumer.onMessage(copy, id, resend, new MessageAcker() {
				@Override
				public void ack(String messageId) {
				}

				@Override
				public void deny(String messageId) {
					deliver(message, messageId, true);
				}

				@Override
				public void discard(String messageId) {
				}
			});
		});
	}

	private static Object copy(Object message) {
		if (!(message instanceof Serializable)) {
			return message;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
				out.writeObject(message);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
				return in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public void $$stop() {
		stopped = true;
	}
}
