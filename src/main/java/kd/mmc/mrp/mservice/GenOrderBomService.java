/*
 * Expands configured-code BOMs for MRP by calling a remote product-configuration service, reading
 * each expanded tree from a distributed cache, and merging the tree rows into a shared BOM
 * structure table. genOrderBomByConfigCode runs one expansion per organization, either serially or
 * on a thread pool depending on a config flag. Each expansion builds a request JSON, invokes the
 * service, and on success hands the reply to genOrderBom, then asks the service to clear its
 * expansion cache. genOrderBom groups tree rows by parent id and builds TreeNode trees whose nodes
 * reuse or copy parent BOM rows, then walks each tree depth first to rewrite the BOM id, material
 * and configured-code columns. The shared table and the used-entry set are changed under one
 * static lock, so pooled runs can share them.
 */
package kd.mmc.mrp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class GenOrderBomService {

    /**
     * 日志对象
     */
    private static final Log logger = LogFactory.getLog(GenOrderBomService.class);

    /**
     * 锁
     */
    private static final Object lock = new Object();


    /**
     * 配置代码组BOM参数
     *
     * @param ctx             环境对象
     * @param org2configs     配置代码列表
     * @param superBomDatas   父BOM数据
     * @param entryId2SuperBom 父BOM的表体行号
     * @param entryId2Use      父BOM的表体已被使用的行号(需要在加锁的情况下使用, 防止并发)
     * @param bomTable         BOM表
     * @param colIdx          列号信息
     */
    public static void genOrderBomByConfigCode(IMRPEnvProvider ctx,
                                               Map<Long, Set<Long>> org2configs,
                                               GridData.Grid superBomDatas,
                                               Map<Long, Integer> entryId2SuperBom,
                                               Set<Long> entryId2Use,
                                               BOMStructDataTable bomTable,
                                               Map<String, Integer> colIdx) {

        // With no organization-to-config mapping, the method returns without touching the table.
        if (org2configs == null || org2configs.isEmpty()) {
            logger.warn("genOrderBomByConfigCode config isEmpty");
            return;
        }
        // An empty parent grid ends the call only when bomTable also has no source rows; otherwise
        // expansion goes on, because initNodes can locate parent entries in bomTable by entry id
        // instead.
        if (superBomDatas.isEmpty()) {
            logger.warn(String.format("genOrderBomByConfigCode superBomDatas isEmpty, configId:%s, superBomSize:%s",
                    org2configs, superBomDatas.size()));
            if (bomTable.getSrcDatas().getDatas().isEmpty()) {
                return;
            }
        }


        // Boolean.FALSE is the default handed to convert; false selects serial expansion on the
        // caller's thread, true selects one pooled task per organization.
        boolean is_call_circular_config_service = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.IS_CALL_CIRCULAR_CONFIG_SERVICE), Boolean.FALSE);
        if (!is_call_circular_config_service) {

            // Serial path: organizations run in map iteration order, and matId and bomId are
            // passed as null, so the request carries only org, model and config ids.
            for (Map.Entry<Long, Set<Long>> entry : org2configs.entrySet()) {
                genOrderBomBySingleConfigCode(ctx,
                        "model_mmc", entry.getKey(),
                        null, null, new ArrayList<>(entry.getValue()), superBomDatas, entryId2SuperBom, bomTable, colIdx,
                        entryId2Use);
            }

        } else {
            // The pool name carries the MRP context id, and its size is MRP_THREAD_COUNT cast to
            // Integer.
            ExecutorService service =
                    ThreadPools.newExecutorService(
                            "mrprunner-configurecode-expand-pool: " + ctx.getMRPContextId(),
                            (Integer) ctx.getCfgValue(EnvCfgItem.MRP_THREAD_COUNT));

            // Futures are kept so that exceptions thrown inside tasks can be rethrown after the
            // pool finishes.
            List<Future<?>> futures = new ArrayList<>(org2configs.size());
            for (Map.Entry<Long, Set<Long>> entry : org2configs.entrySet()) {
                // Each task copies its entry's config set into a fresh list, but all tasks share
                // superBomDatas, entryId2SuperBom, bomTable, colIdx and entryId2Use.
                futures.add(service.submit(
                        new Runnable() {
                            @Override
                            public void run() {
                                genOrderBomBySingleConfigCode(ctx, "model_mmc", entry.getKey(),
                                        null, null, new ArrayList<>(entry.getValue()), superBomDatas, entryId2SuperBom, bomTable, colIdx,
                                        entryId2Use);

                            }
                        }));
            }
            // shutdown rejects new tasks but lets submitted ones run, so it must follow the submit
            // loop.
            service.shutdown();

            try {
                // Waits at most MQ_TIMEOUT seconds, a value cast to Long, for every task to end.
                boolean finished = service.awaitTermination(
                        (Long) ctx.getCfgValue(EnvCfgItem.MQ_TIMEOUT),
                        TimeUnit.SECONDS);
                if (!finished) {
                    // On timeout, running tasks are interrupted and the whole expansion fails with
                    // a RuntimeException.
                    service.shutdownNow();
                    throw new RuntimeException("mrprunner-configurecode-expand-threadpool-timeout");
                }
                // The pool has already terminated here, so get returns at once; the first failed
                // task in submission order rethrows.
                for (Future<?> future : futures) {
                    future.get();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException("mrprunner-configurecode-expand-threadpool-error", e);
            } catch (ExecutionException e) {
                // Unwraps the ExecutionException so the task's own exception becomes the cause.
                throw new RuntimeException("mrprunner-configurecode-expand-threadpool-error", e.getCause());
            }


        }

    }

    /**
     * 单个配置代码的BOM展开
     */
    public static Map<Long, List<Long>> genOrderBomBySingleConfigCode(IMRPEnvProvider ctx,
                                                                      String model,
                                                                      Long org,
                                                                      Long matId,
                                                                      Long bomId,
                                                                      List<Long> configIds,
                                                                      GridData.Grid superBomDatas,
                                                                      Map<Long, Integer> entryId2SuperBom,
                                                                      BOMStructDataTable bomTable,
                                                                      Map<String, Integer> colIdx,
                                                                      Set<Long> entryId2Use) {
        // The trace span is closed by try-with-resources even when the implementation throws.
        try (TraceSpan ts = Tracer.create("GenOrderBomService.genOrderBomBySingleConfigCode",
                "genOrderBomBySingleConfigCode")) {
            return genOrderBomBySingleConfigCodeImpl(ctx, model, org, matId, bomId, configIds, superBomDatas, entryId2SuperBom, bomTable, colIdx, entryId2Use);
        }
    }

    /**
     * 单个配置代码的BOM展开
     *
     * @param ctx             环境对象
     * @param model           模型
     * @param org             组织
     * @param matId           物料, 可为空
     * @param bomId           BOM, 可为空
     * @param configIds       配置代码数组
     * @param superBomDatas   父BOM数据
     * @param entryId2SuperBom 父BOM的数据的表体ID, 行号信息
     * @param bomTable         记录 BOM结构的表
     * @param colIdx          列信息
     * @param entryId2Use      已被使用的父表体ID
     * @return 返回带有bomid的 配置代码
     * key : 配置代码ID 值: bomId
     */
    private static Map<Long, List<Long>> genOrderBomBySingleConfigCodeImpl(IMRPEnvProvider ctx,
                                                                           String model,
                                                                           Long org,
                                                                           Long matId,
                                                                           Long bomId,
                                                                           List<Long> configIds,
                                                                           GridData.Grid superBomDatas,
                                                                           Map<Long, Integer> entryId2SuperBom,
                                                                           BOMStructDataTable bomTable,
                                                                           Map<String, Integer> colIdx,
                                                                           Set<Long> entryId2Use) {
        // Maps each config id to the root ids of the trees built for it; it stays empty when the
        // service reports failure.
        Map<Long, List<Long>> config2bomIds = new HashMap<>(configIds.size());

        // Request payload; isNeedProRoute is always false, and uuid is a freshly generated long
        // id, so each call sends a distinct payload.
        final JSONObject paramsJson = new JSONObject();
        paramsJson.put("isNeedProRoute", false);
        paramsJson.put("configCodeList", configIds);
        paramsJson.put("model", model);
        paramsJson.put("bomId", bomId);
        paramsJson.put("org", org);
        paramsJson.put("matId", matId);
        paramsJson.put("uuid", ID.genLongId());

        // Detail logging runs only when RECORD_DETAIL_LOG is the String "1"; equals does not match
        // other types holding 1.
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("genOrderBomByConfigCode paramsJson : %s", paramsJson.toJSONString()));
        }

        // 执行配置属性的BOM展开
        JSONObject result = (JSONObject) DispatchServiceHelper
                .invokeBizService(
                        "mmc", "pdm",
                        "proConfigListQueryService",
                        "getBatchProdConfigListByFeature",
                        new Object[]{paramsJson.toJSONString()});

        // data is itself a JSON text, parsed below only on success.
        String data = result.getString("data");
        String status = result.getString("status");

        // Accepts status "success" or "true" in any case; anything else, including null, logs msg
        // and returns the empty map.
        if (!"success".equalsIgnoreCase(status) && !"true".equalsIgnoreCase(status)) {
            logger.warn(String.format("genOrderBomByConfigCode failed: %s", result.get("msg")));
        } else {
            // The finally sends the same payload to clearConfigBomExpandCache, so the service's
            // cache is cleared even if tree processing throws; the failure branch above never
            // calls it.
            try{
                JSONObject resJson = JSONObject.parseObject(data);

                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("genOrderBomByConfigCode success data: %s", resJson.toJSONString()));
                }
                genOrderBom(resJson, org, ctx, superBomDatas, entryId2SuperBom, bomTable, colIdx, entryId2Use, config2bomIds);
            } finally {
                DispatchServiceHelper.invokeBizService("mmc", "pdm", "proConfigListQueryService", "clearConfigBomExpandCache", new Object[] { paramsJson.toJSONString() });
            }
        }
        return config2bomIds;
    }

    /**
     * Reads one cached expansion per key listed in resJson, turns each into TreeNode trees, and
     * records each root id under its config id in config2bomIds.
     */
    private static void genOrderBom(JSONObject resJson, Long orgId, IMRPEnvProvider ctx, GridData.Grid superBomDatas, Map<Long, Integer> entryId2SuperBom, BOMStructDataTable bomTable, Map<String, Integer> colIdx, Set<Long> entryId2Use, Map<Long, List<Long>> config2bomIds) {

        // When true, raw tree rows are also saved to a record entity before the tree is built.
        boolean is_record_bom_to_table = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.IS_RECORD_BOM_TO_TABLE), Boolean.FALSE);

        // Each key starts with the config id followed by an underscore, e.g. "1001_x" yields
        // configId 1001; a key without an underscore makes substring throw.
        List<?> configIdKeyList = (List<?>) resJson.getObject("configIdKeyList", List.class);
        // A blank redisCachePath falls back to the "mmc-pdm-configbomsearch" cache region.
        String redisCachePath = resJson.getString("redisCachePath");

        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(StringUtils.isBlank(redisCachePath) ?
                        "mmc-pdm-configbomsearch" : redisCachePath);

        for (Object configIdKey : configIdKeyList) {

            String str = String.valueOf(configIdKey);

            Long configId = Long.parseLong(str.substring(0, str.indexOf("_")));
            // A missing cache entry parses to null, so the key is skipped.
            String cacheValue = (String) cache.get(str);
            JSONObject jsonObject = JSONObject.parseObject(cacheValue);

            if (jsonObject != null) {


                JSONArray treeEntrys = jsonObject.getJSONArray("treeentryentity");

                // An empty tree is skipped and adds nothing to config2bomIds; with detail logging
                // on, the config code number and organization name are loaded only to log the
                // service's error fields.
                if (treeEntrys == null || treeEntrys.isEmpty()) {

                    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {

                        String status = jsonObject.getString("success");
                        String errorMsg = jsonObject.getString("errorMsg");
                        String StackTrace = jsonObject.getString("StackTrace");

                        DynamicObject configcode = BusinessDataServiceHelper.loadSingleFromCache(configId, "bd_configuredcode");
                        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
                        logger.warn(String.format("genOrderBomByConfigCode configempty, key: %s, configno: %s, orgname: %s, status: %s, errorMsg: %s, StackTrace: %s", str, configcode.getString("number"), org.getString("name"), status, errorMsg, StackTrace));

                    }

                    continue;
                }
                // Recording happens before tree building, so it stores the rows as the service
                // returned them.
                if (is_record_bom_to_table) {
                    // 记录BOM的数据到table里, 方便核查数据
                    recordBomToTable(ctx, treeEntrys, configId, str);
                }
                // groupByParentId also fills a missing root configcode with configId, which
                // initTree then reads.
                Map<Long, List<JSONObject>> parentIdMap = groupByParentId(treeEntrys, configId);
                // Roots are rows with pid 0; a tree with none contributes nothing.
                List<JSONObject> roots = parentIdMap.get(0L); // 根节点
                if (roots == null) {
                    continue;
                }

                // 将结构树化便于深度优先搜索
                List<Long> bomIds = config2bomIds.computeIfAbsent(configId, k -> new ArrayList<>(1));
                // initNodes edits or inserts the child rows first; loadTree then rewrites
                // BOM-level columns on those rows.
                List<TreeNode> trees = initTree(roots, parentIdMap, superBomDatas, entryId2SuperBom, colIdx, entryId2Use, bomTable);
                for (TreeNode root : trees) {
                    bomIds.add(root.getId());
                    loadTree(root, bomTable);
                }
            }
        }
    }

    /**
     * 记录BOM的数据到table里, 方便核查数据
     * MRP_CALCRECORDBOMDATA
     */
    public static void recordBomToTable(IMRPEnvProvider ctx,
                                        JSONArray treeEntrys,
                                        Long    configId, String cacheKey) {
        // All rows saved in one call share the run-log number and timestamp.
        String runlog = ctx.getRunLogNumber();
        Date date = new Date();
        String MRP_CALCRECORDBOMDATA = "mrp_calcrecordbomdata";
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(MRP_CALCRECORDBOMDATA);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        // Saves in batches of 5000; e.g. 12000 rows are saved as 5000, 5000, and a final 2000
        // after the loop.
        int batch = 5000;
        List<DynamicObject> saves = new ArrayList<>(batch);

        for (Object obj : treeEntrys) {
            if (obj == null) {
                continue;
            }
            DynamicObject data =(DynamicObject)entityType.createInstance();

            data.set("runlogno", runlog);
            data.set("createtime", date);
            data.set("expendconfigcode", configId);
            data.set("cachekey", cacheKey);
            // Elements that are not JSONObject are reparsed from their string form.
            JSONObject tree = (obj instanceof JSONObject) ? (JSONObject) obj : JSON.parseObject(obj.toString());
            for (Map.Entry<String, Object> entry : tree.entrySet()) {
                // The row's "id" goes to eid; any other key is copied only when the entity has a
                // field of that name, so unknown keys are dropped.
                if (entry.getKey().equals("id")) {
                    data.set("eid", entry.getValue());
                } else if (allFields.containsKey(entry.getKey())) {
                    data.set(entry.getKey(), entry.getValue());
                }
            }
            saves.add(data);

            if (saves.size() == batch) {
                SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
                saves.clear();
            }
        }

        // Saves the remainder smaller than one batch.
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            saves.clear();
        }


    }

    /**
     * 深度遍历加载树, 并且存储记录
     */
    private static void loadTree(TreeNode root, BOMStructDataTable bomTable) {
        // Top-level roots come from initTree with dataIdx -1, so their direct children skip the
        // parent-derived copies below.
        int parentIdx = root.getDataIdx();
        for (TreeNode child : root.getChildren()) {
            int childIdx = child.getDataIdx();
            // The lock is held per child row and released before recursing, so other threads can
            // interleave between rows.
            synchronized (lock) {
                // Keeps the row's original BOMID in SUPER_BOMID only when no positive value is
                // there yet, so a later pass over the same row does not overwrite it.
                Long superBomId = MRPUtil.convert(bomTable.getValue(DefaultField.BOMField.__SUPER_BOMID__.getName(),
                        childIdx), 0L);
                //更新上级BOMID
                if (superBomId == null || superBomId <= 0L) {
                    bomTable.updateValue(DefaultField.BOMField.__SUPER_BOMID__.getName(),
                            childIdx,
                            bomTable.getValue(DefaultField.BOMField.BOMID.getName(),
                                childIdx));
                }

                //设置bomId
                bomTable.updateValue(DefaultField.BOMField.BOMID.getName(),
                        childIdx,
                        root.getId());

                // For nested rows, material comes from the parent row's child material and the
                // configured code from the parent row's entry configured code.
                if (parentIdx >= 0) {
                    //物料字段
                    bomTable.updateValue(DefaultField.BOMField.MATERIAL.getName(),
                            childIdx,
                            bomTable.getValue(DefaultField.BOMField.CHILDMATERIAL.getName(),
                                parentIdx));
                    //配置代码字段
                    bomTable.updateValue(DefaultField.BOMField.CONFIGUREDCODE.getName(),
                                          childIdx,
                                          bomTable.getValue(DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName(),
                                                            parentIdx));

                }

                //更新配置代码字段
                if (root.getConfig() != null) {
                    // Only top-level nodes carry a config, set in initTree, so this override
                    // reaches only their direct children; deeper rows keep the code copied from
                    // their parent row.
                    bomTable.updateValue(DefaultField.BOMField.CONFIGUREDCODE.getName(),
                            childIdx,
                            root.getConfig());
                }


            }
            // Recursion depth equals the tree depth.
            loadTree(child, bomTable);
        }
    }

    /**
     * Builds one TreeNode per root row with pid 0 and dataIdx -1, because roots own no table row,
     * then fills each subtree through initNodes.
     */
    private static List<TreeNode> initTree(List<JSONObject> roots,
                                           Map<Long, List<JSONObject>> parentIdMap,
                                           GridData.Grid superBomDatas,
                                           Map<Long, Integer> entryId2SuperBom,
                                           Map<String, Integer> colIdx,
                                           Set<Long> entryId2Use,
                                           BOMStructDataTable bomTable) {
        List<TreeNode> allTrees = new ArrayList<>(roots.size());
        for (JSONObject rootNode : roots) {
            Long rootId = rootNode.getLong("id");
            Long config = rootNode.getLong("configcode");
            TreeNode root = new TreeNode(0L, rootId, -1);
            root.setConfig(config);
            allTrees.add(root);
            initNodes(root, parentIdMap, superBomDatas, entryId2SuperBom, colIdx, entryId2Use, bomTable);
        }
        return allTrees;
    }

    private static void initNodes(TreeNode root,
                                  Map<Long, List<JSONObject>> parentIdMap,
                                  GridData.Grid superBomDatas,
                                  Map<Long, Integer> entryId2SuperBom,
                                  Map<String, Integer> colIdx,
                                  Set<Long> entryId2Use,
                                  BOMStructDataTable bomTable
    ) {

        // Children are looked up under this node's id as their pid.
        Long pid = root.getId();
        List<JSONObject> nodes = parentIdMap.get(pid);
        if (nodes == null) {
            return;
        }

        for (JSONObject node : nodes) {
            Long superbomentryId = node.getLong("superbomentryid");

            // Uses the parent grid row when the entry id is indexed there; otherwise searches
            // bomTable's ENTRYID column, and an entry found in neither skips the node and its
            // whole subtree.
            Integer dataIdx = entryId2SuperBom.get(superbomentryId);
            int origIdx = -1;

            Object[] bomData;

            if (dataIdx == null) {
                // 获取数据的行号
                ColumnDatas columnDatas = bomTable.getCol(DefaultField.BOMField.ENTRYID.getName());
                origIdx = columnDatas.getFirstNoCheck(superbomentryId);
                if (origIdx < 0) {
                    logger.warn(String.format("genOrderBomByConfigCode not find bomEntry, entryid: %s, node: %s",
                            superbomentryId, node.toJSONString()));
                    continue;
                }
                // With origIdx set, bomData is the table's own row array, so edits below land in
                // the table directly.
                bomData = bomTable.getSrcDatas().getDatas().get(origIdx);

            } else {
                bomData = superBomDatas.get(dataIdx);
            }

            //查看是否存在同一父BOM记录超过一个子的情况
            synchronized (lock) {
                boolean isFirstAdd = false;

                // The first use of a parent entry id claims that row to edit in place; later uses,
                // or a null set, work on a shallow clone with origIdx reset, so that each repeat
                // use is inserted as a separate row.
                if (entryId2Use != null && entryId2Use.add(superbomentryId)) {
                    // 没加入集合表示是第一次加入, 那么第一次加入的数据就可以直接作为存储数据
                    isFirstAdd = true;
                } else {
                    bomData = bomData.clone();
                    origIdx = -1;
                }

                // 存储数据
                long configcode =
                        node.getLong("configcode") == null ? 0L : node.getLong("configcode");

                //配置属性行更新配置代码和用量
                bomData[colIdx.get(DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName())] =
                        configcode;

                // Numerator and denominator are stored as given; the child quantity is their
                // quotient.
                bomData[colIdx.get(DefaultField.BOMField.CHILDNUMERATOR.getName())] =
                        node.getBigDecimal("entryqtynumerator");
                bomData[colIdx.get(DefaultField.BOMField.CHILDDENOMINATOR.getName())] =
                        node.getBigDecimal("entryqtydenominator");

                // Scale 10 with half-down rounding, e.g. 1/3 gives 0.3333333333; a zero
                // denominator throws ArithmeticException.
                BigDecimal entryqty =
                        node.getBigDecimal("entryqtynumerator")
                                .divide(
                                        node.getBigDecimal("entryqtydenominator"),
                                        10,
                                        BigDecimal.ROUND_HALF_DOWN);

                bomData[colIdx.get(DefaultField.BOMField.CHILDQTY.getName())] = entryqty;

                // A missing entry material is stored as 0.
                long entrymaterial =
                        node.getLong("entrymaterial_id") == null
                                ? 0L
                                : node.getLong("entrymaterial_id");

                // 物料
                bomData[colIdx.get(DefaultField.BOMField.CHILDMATERIAL.getName())] =
                        entrymaterial;


                // For a row already in the table, the material is also written through updateValue
                // at that index.
                if (origIdx >= 0) {
                    //直接设置值到表中
                    bomTable.updateValue(
                            DefaultField.BOMField.CHILDMATERIAL.getName(),
                            origIdx,
                            entrymaterial
                    );
                }

                String childtype =
                        MRPUtil.convert(
                                bomData[colIdx.get(DefaultField.BOMField.CHILDTYPE.getName())], "");

                // A child type of "B" is rewritten to "A"; other values stay.
                if ("B".equals(childtype)) {
                    bomData[colIdx.get(DefaultField.BOMField.CHILDTYPE.getName())] =
                            "A";
                }

                // Rows not in the table are inserted by zipFill; a first-use grid row passes -1, a
                // clone passes the index of the first table row with the same entry id, and the
                // returned index becomes this node's dataIdx.
                if (origIdx < 0) {
                    int pId  = origIdx;
                    if (!isFirstAdd) {
                        pId  = bomTable.getCol(DefaultField.BOMField.ENTRYID.getName())
                                .getFirstNoCheck(superbomentryId);
                    }
                    origIdx = bomTable.zipFill(bomData, pId);
                }
            }

            Long id = node.getLong("id");

            // dataIdx is the row edited or inserted above, which loadTree later rewrites.
            TreeNode child = new TreeNode(pid, id, origIdx);
            root.addChild(child);
            initNodes(child, parentIdMap, superBomDatas, entryId2SuperBom, colIdx, entryId2Use, bomTable);

        }
    }


    /**
     * 按父ID分组的map, key : pid 值: 子节点树
     */
    private static Map<Long, List<JSONObject>> groupByParentId(JSONArray treeEntrys,
                                                               Long configId) {
        // Also mutates top-level rows in place, so the configcode filled here is what initTree and
        // initNodes read.
        Map<Long, List<JSONObject>> parentIdMap = new HashMap<>(16);
        for (Object obj : treeEntrys) {
            if (obj == null) {
                continue;
            }
            JSONObject tree = (obj instanceof JSONObject) ? (JSONObject) obj : JSON.parseObject(obj.toString());
            Long pid = tree.getLong("pid");
            // Rows keep their array order within each parent's list.
            List<JSONObject> list = parentIdMap.computeIfAbsent(pid, k -> new ArrayList<>());
            list.add(tree);
            // 第一层取父配置代码
            if (pid == 0L &&
                    (tree.getLong("configcode") == null || tree.getLong("configcode") <= 0L)) {
                tree.put("configcode", configId);
            }
        }
        return parentIdMap;
    }


    /**
     * BOM树
     */
    public static class TreeNode {
        private Long id;
        /**
         * Set only on roots by initTree; null on every other node.
         */
        private Long config;
        // 父ID
        private final Long pid;

        // 子节点
        private final Set<TreeNode> children = new HashSet<>();

        private final int dataIdx;

        public TreeNode(Long pid, Long id, int dataIdx) {
            this.pid = pid;
            this.id = id;
            this.dataIdx = dataIdx;
        }

        public Long getConfig() {
            return config;
        }

        public void setConfig(Long config) {
            this.config = config;
        }

        public Long getPid() {
            return pid;
        }

        public Long getId() {
            return id;
        }


        public void setId(Long id) {
            this.id = id;
        }

        public void addChild(TreeNode child) {
            children.add(child);
        }

        public Set<TreeNode> getChildren() {
            return children;
        }

        public int getDataIdx() {
            return dataIdx;
        }

        /**
         * Equality uses id only, ignoring pid, config and dataIdx.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            TreeNode treeNode = (TreeNode) o;
            return Objects.equals(id, treeNode.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }

        @Override
        public String toString() {
            // Throws NullPointerException when id is null.
            return id.toString();
        }
    }
}
