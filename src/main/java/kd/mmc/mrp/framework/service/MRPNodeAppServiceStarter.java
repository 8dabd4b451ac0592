/*
 * Lifecycle service that, on start, runs a preparation worker on a pooled thread. The worker
 * clears one plan-order cache and then, for each account, loads system configuration and clears
 * unrelated RabbitMQ queues. When the system property mmc.mrp.redisConsumer.register is "true",
 * the service also launches MRPCalcEventListener on another thread.
 */
package kd.mmc.mrp.framework.service;

import java.util.Iterator;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.framework.mq.rabbit.RabbitMQEnvProvider;
import kd.mmc.mrp.integrate.KDCloudSysConfigProvider;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;

public class MRPNodeAppServiceStarter implements Service, AppStarter {
	private static final Log logger = LogFactory.getLog(MRPNodeAppServiceStarter.class);

	private boolean isStarted;

	public String getName() {
		return "MRPService";
	}

	public void start() {
		logger.info("--------------inited---------------");
		ThreadPools.executeOnceIncludeRequestContext("MRP-INIT-SERVICE", new MRPEnvPrepareWorker());

		String isRegisterRedis = System.getProperty("mmc.mrp.redisConsumer.register");
		if ("true".equals(isRegisterRedis)) {
			ThreadPools.executeOnceIncludeRequestContext("MRP-CALC-EVENT-SERVICE", new MRPCalcEventListener());
		}

		// Set as soon as the threads are submitted, not when their work finishes; stop leaves it
		// true.
		this.isStarted = true;
	}

	public void stop() {
		logger.info("--------------stop---------------");
	}

	public boolean isStarted() {
		return this.isStarted;
	}

	private static class MRPEnvPrepareWorker implements Runnable {
		public void run() {
			dbAccessDemo();
		}

		protected void dbAccessDemo() {
			List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
			Iterator<Account> accountIter = accounts.iterator();
			// Runs once before the account loop, not once per account.
			PlanOrderCacheMrg.clearCache(PlanOrderCacheMrg.getType4PlanOrderDropStatus());
			while (accountIter.hasNext()) {
				Account account = accountIter.next();
				String tenantId = account.getTenantId();
				String accountId = account.getAccountId();

				MRPNodeAppServiceStarter.logger.info("后台事务开始扫描帐套:" + account.getAccountName() + "");
				// Each account gets its own request context, so the configuration load and the
				// queue cleanup apply to that tenant and account.
				RequestContextUtils.createRequestContext(tenantId, accountId, null);
				TXHandle h = TX.requiresNew(getClass().getName());
				try {
					KDCloudSysConfigProvider loader = new KDCloudSysConfigProvider();
					loader.load();
					// The day span comes from the configuration loaded just before, so load must
					// run before this call.
					new RabbitMQEnvProvider().clearUnRelatedQueues(
							(Integer) loader.getCfgValue(EnvCfgItem.MQ_CLEAR_DAY_SPAN), false);
				} catch (Throwable e) {
					// A failure is logged for that account and the loop moves on to the next
					// account; the transaction handle is still closed.
					MRPNodeAppServiceStarter.logger.error(String.format(
							"---regist mrp calc node failed, Account(tId: %s, aId: %s)---",
							new Object[] { tenantId, accountId }), e);
				} finally {
					if (h != null)
						h.close();
				}
			}
		}
	}
}
