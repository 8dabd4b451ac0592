/*
 * Starts one Redis queue listener per account of the current environment, each on its own pooled
 * thread with its own consumer instance, loaded by class name. Each listener loops without end: it
 * resolves the Redis URL from system properties, opens a client, blocks on BRPOP, decodes each
 * popped payload into an MRPEvent, installs the event's request context and hands the event to the
 * consumer. Connection or decoding failures are caught and logged without repeating the same
 * message, and the outer loop then reconnects.
 */
package kd.mmc.mrp.framework.service;

import java.util.Iterator;
import java.util.List;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.mq.MRPMQManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class MRPCalcEventListener implements Runnable {
	private static Log logger = LogFactory.getLog(MRPCalcEventListener.class);
	private static String REAL_CONSUMER_CLASS_NAME = "kd.mmc.mrp.calcnode.framework.mq.consumer.MRPCalcNodeConsumer";

	@Override
	public void run() {
		List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
		Iterator<Account> accountIter = accounts.iterator();
		while (accountIter.hasNext()) {
			Account account = accountIter.next();
			MRPRedisChannel channel = new MRPRedisChannel(account, createMessageConsumer());
			channel.start();
		}
	}

	private MessageConsumer createMessageConsumer() {
		try {
			// The class is loaded by name, so there is no compile-time reference to the consumer
			// class here; any load or instantiation failure is logged and yields null.
			return (MessageConsumer) Class.forName(REAL_CONSUMER_CLASS_NAME).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			logger.error("mrprunner-warning: failed to init mrp consumer.", e);
		}
		return null;
	}

	private static class MRPRedisChannel {
		private Account account;
		private MessageConsumer consumer;
		private String redis_calc_queue_name;
		/**
		 * Last logged failure, kept so that the same message is not logged again.
		 */
		private Throwable preError;

		public MRPRedisChannel(Account account, MessageConsumer consumer) {
			this.account = account;
			this.consumer = consumer;
			String accountId = account.getAccountId();
			String tenantId = account.getTenantId();
			String debugTag = System.getProperty("mq.debug.queue.tag");
			this.redis_calc_queue_name = String.format("", new Object[] { accountId, tenantId, debugTag });
		}

		public void start() {
			ThreadPools.executeOnceIncludeRequestContext(
					String.format("mrp-redis-calc-event-consumer-%s(%s)-%s", new Object[] { this.account.getAccountName(),
							this.account.getAccountNumber(), this.account.getTenantId() }),
					new Runnable() {
						public void run() {
							while (MRPCalcEventListener.MRPRedisChannel.this.isRun()) {
								try {
									String configKey = CacheConfigKeys.getSessionlessConfigKey("");
									String url = System.getProperty(configKey);
									// Falls back to the sessionless key built from null when no
									// property is set for the first key.
									if (url == null) {
										configKey = CacheConfigKeys.getSessionlessConfigKey(null);
										url = System.getProperty(configKey);
									}
									JedisClient client = RedisFactory.getJedisClient(url);Throwable primaryError = null;
									try {
										while (MRPCalcEventListener.MRPRedisChannel.this.isRun()) {
											// Blocks for up to 10 seconds; a timeout returns null,
											// and the inner loop polls again.
											List<String> cmds = client.brpop(10, new String[] {
													MRPCalcEventListener.MRPRedisChannel.this.redis_calc_queue_name });
											if (cmds != null)
											{
												// BRPOP returns the queue name and then the value,
												// so index 1 is the payload; ISO-8859-1 turns each
												// char from 0 to 255 into one byte of the same value
												// before decoding.
												MRPEvent event = (MRPEvent) MRPRedisStore
														.decode(cmds.get(1).getBytes("iso8859-1"));
												// The request context is set from the event before
												// dispatch, so the consumer runs under the context
												// the event carries.
												RequestContext.set(event.getCtx());
												MRPCalcEventListener.MRPRedisChannel.this.consumer.onMessage(event,
														event.getEventId(), true, MRPMQManager.REDIS_EMPTY_ACKER);
											} } } catch (Throwable listenError) { primaryError = listenError; throw listenError;
									} finally {
										// Closes the client on every exit; if closing fails after
										// a listen failure, the close error is attached as
										// suppressed instead of masking the first one.
										if (client != null)
										{
											if (primaryError != null) try { client.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError);
											} else client.close();
										}
									}
								} catch (Throwable e)
								{
									// Example: three failures in a row with the same message are
									// logged once; a failure with a different message is logged
									// again and becomes the new reference.
									if (MRPCalcEventListener.MRPRedisChannel.this.preError == null) {
										MRPCalcEventListener.MRPRedisChannel.this.preError = e;
										MRPCalcEventListener.logger.error("mrprunner-redis-listening-failed.", e);
									}
									else {
										String preMsg = MRPCalcEventListener.MRPRedisChannel.this.preError.getMessage();
										String msg = e.getMessage();
										if (!StringUtils.equals(preMsg, msg)) {
											MRPCalcEventListener.MRPRedisChannel.this.preError = e;
											MRPCalcEventListener.logger.error("mrprunner-redis-listening-failed.", e);
										}
									}
								}
							}
						}
					});
		}

		private boolean isRun() {
			return true;
		}
	}
}
