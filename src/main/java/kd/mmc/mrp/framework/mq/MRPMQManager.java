/*
 * Coordinates MRP calculation events between a calculating thread and the nodes that answer it.
 * Events go out through the platform MQ, through Redis lists, or by a direct in-process call when
 * distribution mode is off. A publishing thread registers each event under its own thread id, then
 * blocks in wait4Response on a latch sized to its outstanding events. onMessage removes each
 * answered event, passes it to that thread's OnResponse and counts the latch down. A failure from
 * a response, markFailed or manual termination sets shared error state and interrupts all waiters,
 * and throwError turns that state into an exception.
 */
package kd.mmc.mrp.framework.mq;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.redis.JedisClient;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.KDCloudLogRecorder;
import kd.mmc.mrp.integrate.KDCloudSysConfigProvider;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * mrp mq管理
 */
public class MRPMQManager implements IMRPEventManager {

    private static Log logger = LogFactory.getLog(MRPMQManager.class);
    protected CalEnv ctx;
    /**
     * Threads currently blocked in wait4Response or in an in-process calc call; interrupt()
     * interrupts each of them when a failure is recorded.
     */
    private final Set<Thread> waiters = ConcurrentHashMap.newKeySet(1);
    /**
     * Shared by all threads using this manager; once true, later responses are only logged and no
     * latch is counted down.
     */
    private volatile boolean failed = false;
    private String id;
    private volatile StackTraceElement[] errStack;
    private volatile String errMsg;
    /**
     * Outstanding events keyed first by the publishing thread's id, then by event id; an event
     * leaves the inner map when its response arrives.
     */
    private final Map<Long, Map<String, MRPEvent>> calEvents;
    /**
     * One latch per waiting thread, created in wait4Response and counted down by onMessage.
     */
    private Map<Long, CountDownLatch> thread2Latch = new ConcurrentHashMap<>();
    private Map<Long, OnResponse> resps = new ConcurrentHashMap<>();
    private Map<String, KDCloudLogRecorder.Wrapper> wrappers = new ConcurrentHashMap<>();
    /**
     * Maps an event id back to the thread that published it, so onMessage can find the right event
     * map and response handler.
     */
    private Map<String, Long> evt2Thread = new ConcurrentHashMap<>();
    /**
     * Refreshed by every response; wait4Response keeps waiting past its timeout while a response
     * has come within the timeout window.
     */
    private Long lastResponseTime = -1L;
    /**
     * Selects the transport: the platform MQ when empty, Redis lists when "BY_REDIS"; any other
     * value matches neither branch anywhere in the class.
     */
    private String typeName;


    public MRPMQManager(CalEnv env, OnResponse resp) {
        ctx = env;
        calEvents = new ConcurrentHashMap<>();
        this.id = UUID.randomUUID().toString();
        // Registering itself as the env's IMRPEventManager service lets other code look this
        // manager up through the env.
        env.addService(IMRPEventManager.class, this);

        KDCloudSysConfigProvider sysConfigManager = new KDCloudSysConfigProvider();
        sysConfigManager.load();
        // 是否启用比缀，如果配置了就执行该配置，没有配置就执行内核方式
        this.typeName = sysConfigManager.getCfgValue(EnvCfgItem.MRP_CTRL_QUEUE_TYPE);
        String isRegisterRedis = System.getProperty("mmc.mrp.redisConsumer.register");
        // The configured queue type only takes effect when the system property is exactly "true";
        // otherwise typeName is forced empty and the platform MQ path is used.
        if(!"true".equals(isRegisterRedis)) {
            // 这里如果没有配置就是用内核的原来的方式
            this.typeName = "";
        }
        if("".equals(this.typeName)) {
            // MQ mode creates the shared calc publisher now, while control publishers are created
            // lazily, one per controller queue.
            this.publisher = MQFactory.get().createSimplePublisher("", "");
            this.controlPublisher = new ConcurrentHashMap<>(2);
        } else if("BY_REDIS".equals(this.typeName)) {
            RequestContext rCtx = RequestContext.getOrCreate();
            String accountId = rCtx.getAccountId();
            String tenantId = rCtx.getTenantId();
            String debugTag = System.getProperty("mq.debug.queue.tag");
            // Redis mode only builds the list names, from account, tenant, context id and debug
            // tag; publisher stays null, so destroyPublisher skips it.
            this.redis_control_queue_name = String.format("", accountId, tenantId, env.getMRPContextId(), debugTag);
            this.redis_calc_queue_name = String.format("", accountId, tenantId, debugTag);
        }
    }

    private MessagePublisher publisher;
    private MessagePublisher getMessagePublisher() {
        return this.publisher;
    }
    /**
     * Cache of control publishers keyed by controller queue name; closed and cleared by
     * destroyPublisher.
     */
    private Map<String, MessagePublisher> controlPublisher;

    /**
     * The localized manual-stop text doubles as a marker: throwError compares errMsg with it to
     * choose MRPManuStopException over KDBizException.
     */
    private String getManuStop() {
        return ResManager.loadKDString("手工关闭了。", "", "", new Object[0]);
    }

    private MessagePublisher getControlPublisher(MRPEvent event) {
        String queueName = getControllerQueueName(event);
        // computeIfAbsent on the concurrent map keeps one publisher per queue name even when
        // several threads publish control events at once.
        return controlPublisher.computeIfAbsent(queueName, key -> MQFactory.get().createSimplePublisher("", queueName));
    }

    @Override
    public void registControlQueue(IMRPEnvProvider ctx, Class<? extends MessageConsumer> clazz) {
        // Lightweight deployments register no control queue at all.
        if (Instance.isLightWeightDeploy()) {
            return;
        }
        if ("".equals(this.typeName)) {
            // 用户配置了内核方式,或者没有配置
            String mrpContextId = ctx.getMRPContextId();
            List<ConsumerDef> consumers = new ArrayList<>();
            ConsumerDef consumer = new ConsumerDef();
            consumer.setClassName(clazz.getName());
            consumers.add(consumer);
            QueueDef queueDef = new QueueDef();
            queueDef.setAppid("");
            // The controller queue is named node id, a dot, then the MRP context id, matching
            // getControllerQueueName for events from this node.
            String ctrlQueueName = "" + MRPRuntimeConsts.NODE_ID + '.' + mrpContextId;
            queueDef.setName(ctrlQueueName);
            queueDef.setConsumers(consumers);
            DynamicQueueManager queueManager = DynamicQueueManagerFactory.get("");
            // 当队列存在时会进行覆盖
            queueManager.add(queueDef, true);
        } else if ("BY_REDIS".equals(this.typeName)) {
            // 解析并注册
            registControlQueueByRedis(ctx, clazz);
        }
    }

    @Override
    public void destroyMRPControllerMQ(String mrpContextId) {
        if (Instance.isLightWeightDeploy()) {
            return;
        }
        if ("".equals(this.typeName)) {
            // 用户配置了内核方式,或者没有配置
            // 删除队列
            String queueName = "" + MRPRuntimeConsts.NODE_ID + '.' + mrpContextId;
            String key = "" + QueueManager.getRealQueueName("", queueName);
            Consumer consumer = null;
            // The platform's consumer map may hold something other than a Consumer under this key;
            // only a real Consumer instance is stopped.
            if (QueueManager.getConsumers().containsKey(key)){
                Object v = QueueManager.getConsumers().get(key);
                if (v instanceof Consumer) {
                    consumer = (Consumer) v;
                }
            }
            if (consumer != null){
                // The consumer is stopped before the publishers are closed and the queue is
                // deleted, so nothing keeps consuming from a queue that is being removed.
                consumer.$$stop();
            }
            //关闭连接
            destroyPublisher(mrpContextId);
            //删除队列
            logger.warn("mrprunner-clear-mq-queue-data, mrpctx: " + mrpContextId);
            DynamicQueueManager queueManager = DynamicQueueManagerFactory.get("");
            boolean isOk = queueManager.deleteQueue(queueName);
            logger.warn(String.format("mrprunner-clear-mq-queue-data, mrpctx: %s, deleteQueue isOk: %s", mrpContextId, isOk));
        } else if ("BY_REDIS".equals(this.typeName)) {
            destroyMRPControllerMQByRedis(mrpContextId);
        }
    }

    @Override
    public void destroyPublisher(String mrpContextId) {
        // Nulling the publisher makes later MQ-mode calc publishes skip sending through the null
        // check in publishCalcEvent.
        if(this.publisher != null) {
            publisher.close();
            publisher = null;
        }
        if(this.controlPublisher != null) {
            for(MessagePublisher value : this.controlPublisher.values()) {
                value.close();
            }
            this.controlPublisher.clear();
        }

    }

    /**
     * For example node "n1" and context "c9" give the queue name "n1.c9".
     */
    private String getControllerQueueName(MRPEvent event) {
        return "" + event.getNodeId() + '.' + event.getMrpContextId();
    }

    /**
     * Blocks the caller until every event it registered has been answered, then clears its events
     * and response handler in the finally block.
     */
    @Override
    public void wait4Response() {
        Long tId = Thread.currentThread().getId();
        Map<String, MRPEvent> events = calEvents.get(tId);
        // A thread that registered nothing, for instance one that published only with isDoRegist
        // false, returns at once.
        if (events == null) {
            return;
        }

        CountDownLatch latch;
        // The latch is sized inside the same lock that onMessage takes, so responses that arrived
        // earlier are already removed and never counted twice.
        synchronized (events) {
            if (events.size() > 0){
                MRPEvent next = events.values().iterator().next();
                String nodeId = next.getNodeId();
                logger.info(String.format("PUB:MRPMQManager:nodeId:%s;wait:%d;eventName:%s;context:%s",nodeId,events.size(), next.getClass().getSimpleName(), next.getMrpContextId()));
            }
            latch = new CountDownLatch(events.size());
            thread2Latch.put(tId, latch);
        }
        try {
            // A failure recorded before waiting is raised at once instead of waiting for responses
            // that would never count the latch down.
            if (isFailed()) {
                throwError(new RuntimeException(errMsg));
            }
            // MQ_TIMEOUT is in seconds, both for the first await and for the no-response window
            // below.
            Long cfgValue = ctx.getCfgValue(EnvCfgItem.MQ_TIMEOUT);
            this.waiters.add(Thread.currentThread());
            this.lastResponseTime = System.currentTimeMillis();
            boolean isWait = latch.await(cfgValue, TimeUnit.SECONDS);
            // 超时后只要仍有响应就继续等待，长时间无响应时保持 isWait 为 false
            waitLoop:
            if (!isWait){
                do {
                    if (System.currentTimeMillis() - this.lastResponseTime >= cfgValue * 1000){
                        break waitLoop;
                    }
                    isWait = latch.await(10, TimeUnit.SECONDS);
                } while (latch.getCount() != 0);
                isWait = true;
            }
            if (!isWait){
                long remainEvtCnt = latch.getCount();
                logger.warn(String.format("MRPMQManager-wait-timeout-count:%s,context:%s",remainEvtCnt, ctx.getMRPContextId()));
                this.waiters.remove(Thread.currentThread());
                throw new RuntimeException("MRPMQManager-wait-timeout");
            }
            this.waiters.remove(Thread.currentThread());
        } catch (InterruptedException e) {
            this.throwError(e);
        } finally {
            // Runs on every exit, timeout or error included, so no stale events, latch or handler
            // remain for this thread id.
            destroyEvent(tId);
            resps.remove(tId);
        }
    }

    private void destroyEvent(Long tId) {
        calEvents.remove(tId);
        this.thread2Latch.remove(tId);
        // When the last thread's events are gone, the shared error state is reset, the manager is
        // unregistered by id and the event index is emptied.
        if (calEvents.isEmpty()){
            this.failed = false;
            this.errMsg = null;
            this.errStack = null;
            MRPCalcManager.destroyEventManager(id);
            evt2Thread.clear();
        }
    }

    @Override
    public void publishCalcEvent(MRPEvent event) {
        this.publishCalcEvent(event, true);
    }

    /**
     * Stamps the event with this manager's id and publish time. With isDoRegist it is recorded for
     * the calling thread, so wait4Response waits for it; without it onMessage finds no thread and
     * drops the response.
     */
    @Override
    public void publishCalcEvent(MRPEvent event, boolean isDoRegist) {
        event.setEventManagerId(this.id);
        event.setPublishTime(System.currentTimeMillis());

        MessagePublisher publisher = getMessagePublisher();

        boolean isDistribute = this.ctx.getCfgValue(EnvCfgItem.USE_DISTRIBUTION_MODE);
        if (isDoRegist) {
            Long tId = Thread.currentThread().getId();
            // Holding the calEvents lock keeps the three maps consistent with onMessage, which
            // looks up the thread's map under the same lock.
            synchronized (calEvents) {
                Map<String, MRPEvent> events = calEvents.computeIfAbsent(tId, k -> new ConcurrentHashMap<>());
                events.put(event.getEventId(), event);
                evt2Thread.put(event.getEventId(), tId);
                // The caller's current log wrapper is kept with the event and later handed to the
                // OnResponse that handles its reply.
                wrappers.put(event.getEventId(), IMRPExecuteLogRecorder.LOCAL.get());
            }
            MRPCalcManager.registEventManager(this.ctx.getMRPContextId(), this);
        }
        // Distribution mode sends the event through the selected transport; otherwise the worker
        // is run in this thread by reflection.
        if (isDistribute) {
            if ("".equals(this.typeName)) {
                if (publisher != null) {
                    try (TraceSpan ts = Tracer.create("MRPMQManager.publishCalcEventByMQ", "publishCalcEventByMQ")){
                        publisher.publish(event);
                    }
                }
            } else if ("BY_REDIS".equals(this.typeName)) {
                try (TraceSpan ts = Tracer.create("MRPMQManager.publishCalcEventByRedis", "publishCalcEventByRedis")){
                    publishCalcEventByRedis(event);
                }
            }

        } else {
            try {
                // Adding the thread to waiters lets a failure interrupt it during the in-process
                // run.
                this.waiters.add(Thread.currentThread());
                Class<?> wcls = Class.forName("kd.mmc.mrp.calcnode.framework.thread.MRPCalcWorker");
                wcls.getMethod("resolveAlone", MRPEvent.class).invoke(null, event);
                // Clears any interrupt flag set during the run, so it does not make the next latch
                // await fail at once.
                Thread.interrupted();
                this.waiters.remove(Thread.currentThread());
            } catch (Exception e) {
                this.throwError(e);
            }
        }
    }

    /**
     * Puts the exception in the thread cache and throws only when an error has been recorded:
     * MRPManuStopException for the manual-stop message, otherwise a KDBizException with errMsg
     * and, if known, the remote stack.
     */
    private void throwError(Exception e) {
        ThreadCache.put("exception", e);
        if (this.errMsg != null || this.isFailed()) {
            if (StringUtils.equals(this.errMsg, this.getManuStop())) {
                throw new MRPManuStopException();
            } else {
                KDBizException error = new KDBizException(this.errMsg);
                if (this.errStack != null) {
                    error.setStackTrace(this.errStack);
                }

                throw error;
            }
        }
    }

    @Override
    public void publishControlEvent(MRPEvent event) {
        if ("".equals(this.typeName)) {
            // 这里可能队列还没有创建，没有时先建立队列
            String queueName = getControllerQueueName(event);
            String queueRealName = QueueManager.getRealQueueName("", queueName);
            QueueDef def = QueueManager.getQueueDefWithRealQueueName("", queueRealName);
            if (def == null) {
                QueueDef queueDef = new QueueDef();
                queueDef.setAppid("");
                queueDef.setName(queueName);
                QueueManager.add("", queueDef, false);
            }
            MessagePublisher publisher = getControlPublisher(event);
            publisher.publish(event);
        } else if ("BY_REDIS".equals(this.typeName)) {
            publishControlEventByRedis(event);
        }
    }

    /**
     * Handles one response: it finds the publishing thread, removes the event from that thread's
     * map under its lock, merges data from the registered event and hands it to the thread's
     * OnResponse.
     */
    @Override
    public void onMessage(MRPEvent event) {
        this.lastResponseTime = System.currentTimeMillis();
        Long tId = this.evt2Thread.get(event.getEventId());
        Map<String, MRPEvent> events;
        synchronized (calEvents) {
            events = tId == null ? null : this.calEvents.get(tId);
        }
        // The wait has ended and its events were cleared, so a late response is dropped.
        if (events == null) {
            // 等待已结束，迟到的响应直接丢弃
            return;
        }
        synchronized (events) {
            MRPEvent mrpEvent = events.remove(event.getEventId());
            // A duplicate response finds the event already removed and is ignored.
            if (mrpEvent == null) {
                // 事件已经处理过，直接返回
                return;
            }
            String nodeId = mrpEvent.getNodeId();
            String eventId = mrpEvent.getEventId();
            logger.info(String.format("REC:MRPMQManager:nodeId:%s;eventId:%s;failed:%s;eventSize:%d;eventName:%s;context:%s",nodeId,eventId,String.valueOf(this.failed),events.size(),
                    mrpEvent.getClass().getSimpleName(),mrpEvent.getMrpContextId()));
            if (this.failed) {
                // 如果认为已经失败了
                return;
            } else {
                // Only a KEY_SERVICE_OK value reading "false" in any letter case counts as
                // failure; a missing value becomes "null" and counts as success.
                this.failed = "FALSE".equalsIgnoreCase(String.valueOf(event.getParam(MultiThreadCacheKey.KEY_SERVICE_OK)));
                if (this.failed) {
                    this.errMsg = (String) event.getParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL);
                    String exception = (String) event.getParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION);
                    if (exception != null) {
                        // The remote stack arrives as a JSON array of StackTraceElement and is
                        // rebuilt so KDBizException can carry it.
                        this.errStack = (StackTraceElement[])JSON.parseArray(exception, StackTraceElement.class).toArray(new StackTraceElement[0]);
                    }
                    // The first failure interrupts every waiter so they raise the error instead of
                    // waiting out the timeout.
                    this.interrupt();
                }
                event.setFailed(this.failed);
                event.setRemainEvtCnt(events.size());
                // The resolver and sub-step index come from the registered event, because the
                // handler works on the incoming event object.
                event.setResponseResolver(mrpEvent.getResponseResolver());
                event.setSubStepIdx(mrpEvent.getSubStepIdx());
                OnResponse resp = getOnResponse(tId);
                // The log wrapper stored at publish time is removed here and given to the handler
                // for this response.
                resp.setLogWrapper(wrappers.remove(event.getEventId()));
                resp.response(event);
                CountDownLatch latch = this.thread2Latch.get(tId);
                if (latch != null) {
                    // On failure the latch is left alone; the waiter is released by the interrupt
                    // instead.
                    if (!this.failed){
                        latch.countDown();
                    }
                }
            }
        }
    }

    private void interrupt() {
        for (Thread waiter : this.waiters) {
            waiter.interrupt();
        }
    }

    /**
     * Returns how many events are still outstanding for the thread that published the given event.
     */
    @Override
    public int getRemainEvtCount(String eventId) {
        Long tId = this.evt2Thread.get(eventId);
        Map<String, MRPEvent> events;
        synchronized (calEvents) {
            events = this.calEvents.get(tId);
        }
        synchronized (events) {
            return events.size();
        }
    }

    /**
     * Records failure, keeping earlier stack and message when the arguments are null or empty,
     * then interrupts all waiters so they raise it.
     */
    @Override
    public void markFailed(StackTraceElement[] details, Object detailMsg) {
        logger.warn("mrprunner-failed-mark", new Throwable("mrprunner-failed-mark"));
        this.failed = true;
        if (details != null && details.length > 0) {
            this.errStack = details;
        }
        if (detailMsg != null) {
            this.errMsg = detailMsg.toString();
        }
        this.interrupt();
    }

    @Override
    public void markManuTerminated() {
        // failed is not set here; throwError still throws because errMsg is non-null and equals
        // the manual-stop text.
        this.errMsg = this.getManuStop();
        this.ctx.setShutdown();
        this.interrupt();
    }

    @Override
    public String getId() {
        return this.id;
    }

    /**
     * Handlers are kept per thread; onMessage uses the handler of the thread that published the
     * event.
     */
    @Override
    public void setOnResponse(OnResponse response) {
        Long tId = Thread.currentThread().getId();
        this.resps.put(tId, response);
    }

    @Override
    public OnResponse getOnResponse() {
        Long tId = Thread.currentThread().getId();
        // Synchronizing on the manager keeps two calls from the same thread from both creating a
        // handler.
        synchronized (this) {
            return this.getOnResponse(tId);
        }
    }

    private OnResponse getOnResponse(Long tId) {
        OnResponse resolver = this.resps.get(tId);
        // 给该事件分配一个sql日志记录器
        if (resolver == null) {
            // Threads that set no handler get a DefaultOnResponse with a fresh log recorder,
            // stored for later responses.
            resolver = new DefaultOnResponse((IMRPEnvProvider) this.ctx, this.ctx.createLogRecorder());
            this.resps.put(tId, resolver);
        }
        return resolver;
    }


    @Override
    public StackTraceElement[] getErrStack() {
        return this.errStack;
    }

    @Override
    public String getErrMsg() {
        return this.errMsg;
    }

    @Override
    public boolean isFailed() {
        return this.failed;
    }

    /**
     * redis相关
     */
    public static MessageAcker REDIS_EMPTY_ACKER = new MessageAcker() {
        @Override
        public void ack(String id) {

        }

        @Override
        public void deny(String id) {

        }

        @Override
        public void discard(String id) {

        }
    };
    private String redis_control_queue_name;
    private String redis_calc_queue_name;
    /**
     * Set once when the Redis polling thread starts and cleared on destroy; the loop sees the
     * change within one 10-second brpop timeout.
     */
    private AtomicBoolean isStarted = new AtomicBoolean();

    /**
     * 发送计算事件
     * @param event
     */
    private void publishCalcEventByRedis(MRPEvent event) {
        // Calc events carry the request context to the calc side, while control events have it
        // cleared.
        event.setCtx(RequestContext.getOrCreate());
        try {
            try (JedisClient client = MRPCacheManager.getDStore(ctx.getMRPContextId()).getJedis()) {
                // ISO-8859-1 maps each byte to one char and back, so the encoded bytes survive the
                // string form that decode reverses.
                client.lpush(this.redis_calc_queue_name, new String(MRPRedisStore.encode(event), "iso8859-1"));
            }
        } catch (UnsupportedEncodingException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * 发送控制事件
     * @param event
     */
    private void publishControlEventByRedis(MRPEvent event) {
        event.setCtx(null);
        try {
            try (JedisClient client = MRPCacheManager.getDStore(ctx.getMRPContextId()).getJedis()) {
                client.lpush(this.redis_control_queue_name, new String(MRPRedisStore.encode(event), "iso8859-1"));
            }
        } catch (UnsupportedEncodingException e){
            throw new RuntimeException(e);
        }
    }

    private void registControlQueueByRedis(IMRPEnvProvider ctx, Class<? extends MessageConsumer> clazz) {
        // compareAndSet lets at most one polling thread start per manager, even if registration is
        // called again.
        if (this.isStarted.compareAndSet(false, true)) {
            MessageConsumer consumer;
            try {
                consumer = clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                // 启动时需要感知
                logger.error(e);
                // A consumer class that cannot be created is logged and rethrown so registration
                // fails.
                throw new RuntimeException(e);
            }
            ThreadPools.executeOnceIncludeRequestContext(
                    "mrp-redis-control-event-manager",
                    new Runnable() {
                        @Override
                        public void run() {
                            try (JedisClient client = MRPCacheManager.getDStore(ctx.getMRPContextId()).getJedis()){
                                while (isStarted.get()){
                                    // The env status is checked on every pass.
                                    ctx.testEnvStatus();
                                    // 事件监听机制
                                    List<String> cmds = client.brpop(10, redis_control_queue_name);
                                    if (cmds == null){
                                        continue;
                                    }
                                    MRPEvent event;
                                    try {
                                        event = (MRPEvent) MRPRedisStore.decode(cmds.get(1).getBytes("iso8859-1"));
                                    } catch (UnsupportedEncodingException e) {
                                        logger.error(e);
                                        // An undecodable message is logged and skipped so the loop
                                        // keeps running.
                                        continue;
                                    }
                                    // The event id serves as the message id and the no-op acker is
                                    // passed, since Redis needs no acknowledgment.
                                    consumer.onMessage(event, event.getEventId(), true, REDIS_EMPTY_ACKER);
                                }
                            }
                        }
                    });
        }
    }

    private void destroyMRPControllerMQByRedis(String mrpContextId) {
        // Clearing the flag ends the polling loop; deleting the list drops any control events not
        // yet consumed.
        isStarted.set(false);
        try (JedisClient client = MRPCacheManager.getDStore(ctx.getMRPContextId()).getJedis()){
            client.del(redis_control_queue_name);
        }
    }

}
