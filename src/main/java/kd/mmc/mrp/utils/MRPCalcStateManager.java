/*
 * Coordinates a distributed MRP run through a shared cache keyed by the run's context id: a state
 * key holds terminated, master_terminated or manu_terminated, an exception key holds a failure
 * message, and a keep-alive key holds the master's last heartbeat in milliseconds. The master
 * polls for worker or manual termination on one timer and refreshes the heartbeat on another;
 * workers poll for master termination or a stale heartbeat. Outcomes reach the caller through
 * CallBack. A static set of active context ids keeps a background thread alive that periodically
 * runs jmap on the current JVM.
 */
package kd.mmc.mrp.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.OperationContextCreator;
import kd.bos.eye.api.memobj.Meminfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * 用于检查Master和Worker的运行状态
 * 调用startWorkerCheckThread或startMasterCheckThread启动线程，通过CallBack对象获取通知
 * 调用setTerminated或setMasterTerminated设置状态
 */
public class MRPCalcStateManager {
    private final String mrpContextId;
    /**
     * Static, so every instance and the static setManuTerminated share one cache.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    private final String stateKey;
    private final String exceptionKey;
    private final String keepAliveKey;
	private static final String STATE_TERMINATED = "terminated";
	private static final String STATE_MASTER_TERMINATED = "master_terminated";
	private static final String STATE_MANUTERMINATED = "manu_terminated";
	private CallBack callback;
	private int masterCheckPeriod = 10000; //master检查周期，单位毫秒,默认10秒
	private int workerCheckPeriod = 10000; //worker检查周期，单位毫秒,默认10秒
	private int masterKeepAlivePeriod = 30000;
	/**
	 * A heartbeat older than this many milliseconds counts as lost; 78000 is 2.6 heartbeat periods
	 * of 30000, so two missed refreshes are tolerated but not a third.
	 */
	private long masterKeepAliveTimeout = 78000L;//30000 * 2.6;
	private Timer timer = null;
	private Timer keepAliveTimer = null;
	
	/**
	 * All three cache keys are derived once from the context id, so master and workers of the same
	 * run address the same entries.
	 */
	public MRPCalcStateManager(String mrpContextId, CallBack callback) {
		super();
		this.mrpContextId = mrpContextId;
		this.stateKey = makeStateKey();
		this.exceptionKey = makeExceptionKey();
		this.keepAliveKey = makeKeepAliveKey();
		this.callback = callback;
	}

	/**
	 * Builds the same state key as the instance method, letting setManuTerminated flag a run
	 * without an instance.
	 */
	private static String makeStateKey(String mrpId){
    	return "mrpcalc-state-"+mrpId;
    }

    private String makeStateKey(){
    	return "mrpcalc-state-"+mrpContextId;
    }

    private String makeExceptionKey(){
    	return "mrpcalc-exception-"+mrpContextId;
    }

    private String makeKeepAliveKey(){
    	return "mrpcalc-keepalive-"+mrpContextId;
    }
    
    
    /**
     * worker线程启动检查，调用此方法启动检查线程
     */
    public void startWorkerCheckThread() {
    	this.timer = new Timer();
    	// The first check runs one full period after start, then once every period.
    	timer.scheduleAtFixedRate(workerTimeTask, workerCheckPeriod, workerCheckPeriod);
    }
    
    /**
     * master线程启动检查，调用此方法启动检查线程
     */
    public void startMasterCheckThread() {
    	this.timer = new Timer();
    	timer.scheduleAtFixedRate(masterTimeTask, masterCheckPeriod, masterCheckPeriod);
    	this.keepAliveTimer = new Timer();
    	// The heartbeat timer first fires after 10 ms, but setKeepAlive is also called directly so
    	// the key already exists when this method returns.
    	keepAliveTimer.scheduleAtFixedRate(keepAliveTimeTask, 10, masterKeepAlivePeriod);
    	setKeepAlive();
    }
    
    public void stopWorkerThread() {
    	if(this.timer!=null) {
    		// Removing the id from runners lets the memory-check thread end once no run remains.
    		runners.remove(this.mrpContextId);
    		this.timer.cancel();
    		this.timer = null;
    	}
    }
    
    public void stopMasterWorker() {
    	if(this.timer!=null) {
    		runners.remove(this.mrpContextId);
    		this.timer.cancel();
    		this.timer = null;
    		// keepAliveTimer is cancelled whenever timer is set, so this assumes
    		// startMasterCheckThread was the starter.
    		this.keepAliveTimer.cancel();
    		this.keepAliveTimer = null;
    	}
    }
    
	/**
	 * worker端定时检查master是否已终止或失联
	 */
	private TimerTask workerTimeTask = new TimerTask() {
		@Override
		public void run() {
			// Master termination is checked before heartbeat loss, so at most one callback fires
			// per tick.
			if(isMasterTerminated()) {
				callback.masterTerminated();
				stopWorkerThread();
			} else if(isMasterLost()) {
				callback.masterLost();
				stopWorkerThread();
			}
		}
	};
	
	private TimerTask masterTimeTask = new TimerTask() {
		@Override
		public void run() {
			// The state key holds one value, so at most one branch fires per tick; cancelling
			// timer stops polling but leaves the heartbeat timer running until stopMasterWorker.
			if(isWorkerTerminated()) {
				callback.workerTerminated();
				runners.remove(mrpContextId);
				timer.cancel();
			}
			if(isManuTerminated()){ //主动停止计算，master回调方法
				callback.manuTerminated();
				runners.remove(mrpContextId);
				timer.cancel();
			}
		}
	};
	
	private TimerTask keepAliveTimeTask = new TimerTask() {
		@Override
		public void run() {
			setKeepAlive();
		}
	};
	
	private void setKeepAlive() {
		cache.put(keepAliveKey, ""+System.currentTimeMillis());
	}
	
	public boolean isMasterLost() {
		String value = (String) cache.get(keepAliveKey);
		if(value==null) {
			return true;
		}
		// Example: a heartbeat of 1,000,000 checked at 1,080,000 gives 80,000, above 78,000, so
		// the master is lost.
		long timestamp = Long.parseLong(value);
		return System.currentTimeMillis()-timestamp > masterKeepAliveTimeout;
	}
	
    public boolean isMasterTerminated(){
        final String value = (String) cache.get(stateKey);
        return STATE_MASTER_TERMINATED.equals(value);
    }
    
    public boolean isWorkerTerminated(){
        final String value = (String) cache.get(stateKey);
        return value!=null && STATE_TERMINATED.equals(value);
    }

    public String getTerminatedException(){
        return (String) cache.get(exceptionKey);
    }

    public void setTerminated(String exception){
    	// Only the first state is written: an existing manu_terminated or master_terminated value
    	// is not overwritten, and the exception is stored only together with the state.
    	if(cache.get(stateKey)==null) {
    		 cache.put(stateKey, STATE_TERMINATED);
    		if(exception!=null) {
    			 cache.put(exceptionKey, exception);
    		}
    	}
    }

    
    public void setMasterTerminated(){
    	// Overwrites any existing state unconditionally.
    	cache.put(stateKey, STATE_MASTER_TERMINATED);
    }

    /**
	 * 主动停止计算，master的callback方法
     */
    public boolean isManuTerminated(){
        final String value = (String) cache.get(stateKey);
        return value!=null && STATE_MANUTERMINATED.equals(value);
    }
    /**
	 * 主动停止计算，给worker加入STATE_MANUTERMINATED
     * @param contextId
     */
    public static void setManuTerminated(String contextId){
        cache.put(makeStateKey(contextId), STATE_MANUTERMINATED);
    }

    /**
     * 回调接口
     */
    public static interface CallBack{
    	void workerTerminated();
    	void masterTerminated();
    	void masterLost();
    	//由于主动停止计算，需要master回调的
    	void manuTerminated();
    }

    
    

    


	/**
	 * Context ids of active runs; the memory-check thread lives while this set is non-empty. It is
	 * a synchronized set shared across timer threads.
	 */
	private static Set<String> runners = Collections.synchronizedSet(new HashSet<>());
	

	/**
	 * 启动master所在java虚拟机的内存检查与full gc触发线程
	 * @param sleepTime 检查时间间隔
	 */
	public void startMemoryCheckThread(final long sleepTime){
		// Locking the synchronized set's own monitor makes check-and-add atomic: the first caller
		// starts the thread, later callers only register their id.
		synchronized (runners) {
			if(!runners.isEmpty()) {
				//已启动
				runners.add(mrpContextId);
				return;
			}
			runners.add(mrpContextId);
		}
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Emptiness is checked before each sleep, so one more jmap run may follow the last
				// removal; an interrupted sleep is logged and the loop goes on.
				while(!runners.isEmpty()) {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						logger.error("mrprunner-gc-thread-failed", e);
					}
					MRPCalcStateManager.doFullGC();					
				}
			}
		}).start();
	}

	private static final Log logger = LogFactory.getLog(MRPCalcStateManager.class);

	private static final Pattern pattern = Pattern.compile("[\\S]+");
	private static final String MAGIC = "/";
	private static int PID = -1;

	/**
	 * 通过jmap -histo:live命令触发full gc，并读取内存使用情况
	 */
	public static void doFullGC() {
		OperationContextCreator.getOrCreateForBos();
		// The PID is cached statically from the runtime name, the digits before '@'; on failure it
		// becomes 0 so the lookup is not retried.
		if (PID < 0) {
			try {
				RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
				String name = runtime.getName();
				PID = Integer.parseInt(name.substring(0, name.indexOf('@')));
			} catch (Exception e) {
				logger.error("mrprunner-get-pid-error:", e);
				PID = 0;
				return;
			}
		}

		String params = " -histo:live ";
		try {
            String cmdPath = ConfigurationUtil.getString("JAVA_HOME");
            String cmd;
            // Avoids a doubled slash: JAVA_HOME /opt/jdk/ and /opt/jdk both yield
            // /opt/jdk/bin/jmap -histo:live followed by the PID.
            if (cmdPath.endsWith(MAGIC)) {
                cmd = cmdPath + "bin/jmap" + params + PID;
            } else {
                cmd = cmdPath + "/bin/jmap" + params + PID;
            }
			Process process = Runtime.getRuntime().exec(cmd);
			try (InputStream inputStream = process.getInputStream();
					InputStreamReader isr = new InputStreamReader(inputStream);
                 BufferedReader br = new BufferedReader(isr)) {
				// 读取信息
				String line;
				boolean startinfo = false;
				while ((line = br.readLine()) != null) {
					// Lines before the dashed separator are headers; after it, each row's
					// whitespace-separated tokens give instances as the second, bytes as the third
					// and class name as the fourth.
					if (line.contains("--------------")) {
						startinfo = true;
						continue;
					}
					// The closing Total summary row is skipped because it carries no class name.
					if (startinfo && (line.contains("Total") && !line.contains(":")))
						continue;
					if (startinfo) {
						Matcher matcher = pattern.matcher(line);
						int index = 1;
						Meminfo info = new Meminfo();
						while (matcher.find()) {
							if (index == 2)
								info.setInstances(Integer.parseInt(matcher.group()));
							if (index == 3)
								info.setBytes(Long.parseLong(matcher.group()));
							if (index == 4)
								info.setClsName(matcher.group());
							index++;
						}
					}
				}
			}
		} catch (Throwable ex) {
			// Any Throwable, including a failed exec or a number parse error, is only logged, so
			// the memory-check loop keeps running.
			logger.error("mrprunner-fullgc-error:", ex);
		}
	}
	
	
}
