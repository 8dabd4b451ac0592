/*
 * Keeps per-thread cached values and one shared worker pool for MRP calculation. Each thread's
 * values live in a map inside a ThreadLocal, so a thread sees only the values it stored itself.
 * The pool and its completion service are created lazily and reused until shutdown clears them.
 * Callers submit tasks through the service, then call loop to collect results. releaseDataSet
 * drops the Algo datasets whose ids the current thread holds.
 */
package kd.mmc.mrp.framework;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;

import kd.bos.algo.Algo;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MultiThreadCacheManager {

	public static final ThreadLocal<String> allDetails = new ThreadLocal<>();  // Algo data collection
	public static final ThreadLocal<String> allMFTStocks = new ThreadLocal<>(); // Algo data collection
	/**
	 * Created on the first write by initCache; reads before that return null.
	 */
	private static final ThreadLocal<Map<MultiThreadCacheKey, Object>> THREAD_CACHE = new ThreadLocal<>();

	private static CompletionService<IMRPResult> PMRP_M_ECS;
    private static ExecutorService exec;

    /**
     * A later put with the same key replaces the earlier value, for this thread only.
     */
    public static synchronized void setCacheData(MultiThreadCacheKey key, Object cacheData) {
        Map<MultiThreadCacheKey, Object> cache = initCache();
        cache.put(key, cacheData);
    }

    private static Map<MultiThreadCacheKey, Object> initCache() {
        Map<MultiThreadCacheKey, Object> cache = THREAD_CACHE.get();
        if (cache == null) {
            cache = new HashMap<>();
            THREAD_CACHE.set(cache);
        }
        return cache;
    }

    /**
     * Returns null when the thread has stored nothing or the key is absent; the cast is unchecked,
     * so a wrong T fails at the caller.
     */
    public static <T> T getCacheData(MultiThreadCacheKey key) {
        Map<MultiThreadCacheKey, Object> cache = THREAD_CACHE.get();
        return cache != null ? (T) cache.get(key) : null;
    }

    public static synchronized CompletionService<IMRPResult> getMultiThreadService(IMRPEnvProvider ctx) {
        //如果线程未销毁，则直接返回原线程
        if (exec != null && !exec.isShutdown()) {
            return PMRP_M_ECS;
        }
        //否则创建一个新的线程
        String poolName = "mmp_inst_pool";
        Integer poolSize = ctx.getCfgValue(EnvCfgItem.MRP_CALC_PROCESSOR);
        exec = ThreadPools.newExecutorService(poolName, poolSize);
        PMRP_M_ECS = new ExecutorCompletionService<>(exec);
        return PMRP_M_ECS;
    }

    public static synchronized void shutdown() {
        if (exec != null) {
            exec.shutdown();
        }
        exec = null;
        PMRP_M_ECS = null;
    }

    /**
     * Blocks until exactly loopCount tasks have finished and sums their Integer results; other
     * results add nothing. For example, results 3, null and 5 give 8. A task failure or
     * interruption becomes MRPBizException.
     */
    public static int loop(int loopCount) {
        int cycleCount = 0;
        try {
            for (int i = 0; i < loopCount; i++) {
                // 阻塞，直到有任务完成，返回完成的任务的 Future 对象
				Object v = PMRP_M_ECS.take().get();
				if(v instanceof Integer){
					cycleCount += ((Integer) v).intValue();
				}
            }
        } catch (Exception e) {
            throw new MRPBizException(e, Errors.getThreadCycleError());
        }
        return cycleCount;
    }

	public static void releaseDataSet() {
		String cacheId = MultiThreadCacheManager.allDetails.get();
		if (cacheId != null) {
			// The id is cleared before removal, so a second call does nothing.
			MultiThreadCacheManager.allDetails.set(null);
			Algo.removeCacheDataSet(cacheId);
		}
		cacheId = MultiThreadCacheManager.allMFTStocks.get();
		if (cacheId != null) {
			MultiThreadCacheManager.allMFTStocks.set(null);
			Algo.removeCacheDataSet(cacheId);
		}
	}

}
