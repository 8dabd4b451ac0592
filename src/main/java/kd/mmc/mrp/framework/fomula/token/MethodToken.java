/*
 * Implements the formula function that compares the flexible attribute values of a requirement and
 * a supply, plus static helpers that load and cache allowed substitutions. Evaluation pops an
 * argument array, splits both values by a separator into one part per attribute type, and checks
 * each part against a map from a source value to its permitted target values. getRelations finds
 * that map in the environment's local parameters, then its custom parameters, then the distributed
 * store, and finally the msplan_flexmetricdefine records, filling the caches it passed over.
 * sortSupplys uses the same maps to order supply rows.
 */
package kd.mmc.mrp.framework.fomula.token;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.framework.fomula.IToken;
import kd.mmc.mrp.framework.fomula.enums.TokenType;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.wrapper.FieldMapping;

/**
 * 函数,需要注意的地方:
 * 	1. 必须遵循方法的参数次序
 *  2. 入参必须按照文档中定义的进行定义
 */
public class MethodToken implements IToken {

    private String methodName;

    /**
     * Returned for an empty custom-parameter string; the same instance goes to every such caller
     * and is cached locally, so it must not be modified.
     */
    private static Map<String, List<String>> EMPTY_MAP = new HashMap<String, List<String>>(3);

    public MethodToken(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Runs the flexible attribute comparison whatever methodName holds; the name only affects
     * toString.
     */
    @Override
    public void action(ExprContext ctx) {
        elasticMetricCmp(ctx);
    }

    @Override
    public TokenType getType() {
        return TokenType.METHOD;
    }

    @Override
    public String toString() {
        return methodName;
    }

    /**
     * Sorts supply row indexes in place against one requirement row: the requirement value comes
     * from the mapping's from field, each supply value from its to field in env.supplyDatas(), all
     * split by flexSeparator. Levels are compared in order and the first level where the two
     * supplies differ decides.
     */
    public static void sortSupplys(final IMRPEnvProvider env, FieldMapping flexMetricRelation, final RowData requireData, List<Integer> supplys, final Object[] levelTypes, final String flexSeparator) {
        String reqVal = String.valueOf(requireData.get(flexMetricRelation.getFrom()));
        final String[] reqVals = reqVal.split(flexSeparator);
        // If the requirement does not split into exactly one part per level type, the list keeps
        // its current order.
        if (reqVals.length != levelTypes.length) {
            return;
        }
        supplys.sort(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                String supVal1 = String.valueOf((Object) env.supplyDatas().getValue(flexMetricRelation.getTo(), o1.intValue()));
                final String[] supVals1 = supVal1.split(flexSeparator);
                String supVal2 = String.valueOf((Object) env.supplyDatas().getValue(flexMetricRelation.getTo(), o2.intValue()));
                final String[] supVals2 = supVal2.split(flexSeparator);
                if (levelTypes.length > 0) {
                    for (int idx = 0; idx < levelTypes.length; idx++) {
                        String reqPart = reqVals.length > idx ? reqVals[idx] : null;
                        String part1 = supVals1.length > idx ? supVals1[idx] : null;
                        String part2 = supVals2.length > idx ? supVals2[idx] : null;
                        // Equal parts cannot decide the order at this level, so the next level is
                        // tried.
                        if (part1 != null && part1.equals(part2)) {
                            continue;
                        }
                        Map<String, List<String>> relations = getRelations(env, String.valueOf(levelTypes[idx]));
                        // The preference list is the one stored for the requirement's part; with
                        // no list both indexes are -1 and the level is a tie.
                        List<String> sorter = relations == null ? new ArrayList<String>(0) : relations.getOrDefault(reqPart, new ArrayList<String>(0));
                        // Returning index2 - index1 puts the part listed later first and unlisted
                        // parts (index -1) last: with sorter ["7","9"], part1 "7" and part2 "9"
                        // give 1 - 0 = 1, so o2 sorts ahead of o1.
                        if (sorter.indexOf(part2) != sorter.indexOf(part1)) {
                            return sorter.indexOf(part2) - sorter.indexOf(part1);
                        }
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Expects the stack top to be an Object[] of requirement value, supply value, level types (one
     * String or an Object[]) and separator, and replaces it with an Object[] of match result,
     * separator and level types.
     */
    private static void elasticMetricCmp(ExprContext ctx) {
        Object[] params = (Object[]) ctx.pop();
        String reqVal = String.valueOf(params[0]);
        String supVal = String.valueOf(params[1]);
        Object[] levelTypes;
        // A single String level type is wrapped so the rest of the code always works on an array.
        if (params[2] instanceof String) {
            levelTypes = new Object[1];
            levelTypes[0]=params[2];
        } else {
            levelTypes = (Object[]) params[2];
        }
        String separator = String.valueOf(params[3]);
        String cycleCnt = (String) ctx.getPreDefinedParam("__MRP_CYCLE_CNT__");
        // The cycle count is read as a String: null, "0" and "1" all run the real match, while any
        // other value, such as "2", pushes false without matching.
        if (cycleCnt==null||"0".equals(cycleCnt)){
            ctx.push(new Object[] {flexMetricMatch(ctx, levelTypes, reqVal, supVal, separator, MethodToken::isMatch),
                    separator, levelTypes});
        }else if ("1".equals(cycleCnt)){
            ctx.push(new Object[] { flexMetricMatch(ctx, levelTypes, reqVal, supVal, separator, MethodToken::isMatch), separator, levelTypes });
        } else {
            ctx.push(new Object[] { false, separator, levelTypes });
        }
    }

    /**
     * 匹配的核心方法，需求值与供应值按分隔符拆分后逐层比较，每一层都匹配才算匹配
     * @param ctx
     * @return 是否匹配
     */
    private static boolean flexMetricMatch(ExprContext ctx, Object[] levelTypes, String reqVal, String supVal, String separator, IMatcher matcher) {
        // The environment comes from the context; if it is absent, getRelations returns an empty
        // map, so only exactly equal parts can match.
        IMRPEnvProvider env = (IMRPEnvProvider) ctx.getPreDefinedParam("__MRP_CTX_ID__");
        boolean flag=false;
        // String.split treats the separator as a regular expression and drops trailing empty
        // parts, so "A-" split on "-" yields one part.
        String[] reqVals = reqVal.split(separator);
        String[] supVals = supVal.split(separator);
        // Both values and the level types must have the same part count; "A-B" against "A-B-C" is
        // false before any lookup.
        if (reqVals.length != supVals.length) {
            return false;
        }

        if (reqVals.length != levelTypes.length) {
            return false;
        }
        int idx = 0;
        // Part idx is matched with level type idx; the loop stops at the first failed level, so
        // the result is true only if every level matches.
        for (Object levelType : levelTypes) {
            String reqPart = reqVals[idx];
            String supPart = supVals[idx];
            flag= matcher.isMatch(env, String.valueOf(levelType), reqPart, supPart);
            idx++;
            if (!flag) {
                break;
            }
        }
        return flag;
    }

   //是否首次匹配上弹性属性
    private static boolean isFirstMatch(IMRPEnvProvider ctx, String levelType, String reqVal, String supVal) {
        if (reqVal.equals(supVal)) {
            return true;
        }
        List<String> allows = getRelations(ctx, levelType).get(reqVal);
        return allows == null || allows.isEmpty() ? false : allows.get(0).equals(supVal);
    }

    //是否弹性属性能够匹配
    private static boolean isMatch(IMRPEnvProvider ctx, String levelType, String reqVal, String supVal) {
        // Equal parts always match; otherwise the supply part must be in the requirement part's
        // allowed list, so relations {"100": ["200", "300"]} let "100" accept "300" but not "400".
        if (reqVal.equals(supVal)) {
            return true;
        }
        List<String> allows = getRelations(ctx, levelType).get(reqVal);
        return allows == null ? false : allows.contains(supVal);
    }

    /**
     *
     * @param env
     * @param levelType 弹性属性的编码
     * @return
     */
    public static Map<String, List<String>> getRelations(IMRPEnvProvider env, String levelType) {
        // Every cache layer uses this key, one per attribute type code.
        String typeKey = "__Flex_Metric_Define__" + levelType;
        // Without an environment a fresh empty map is returned and nothing is cached.
        if (null == env) {
            return new HashMap<String, List<String>>();
        }
        // 本地缓存中获取
        Map<String, List<String>> relations = (Map<String, List<String>>) env.getLocalParams(typeKey);
        // 成功获取缓存数据，返回
        if (null != relations) {
            return relations;
        }
        // 本地缓存读取不到，从customParams中读取
        String json = env.getCustomParams(typeKey);
        // With no custom parameter, the distributed store for the MRP context id is read.
        if (null == json){
            MRPRedisStore store = MRPCacheManager.getDStore(env.getMRPContextId());

            relations = store.mapGetAll(typeKey);
            // redis缓存获取失败，从数据库中获取
            if (null == relations || relations.isEmpty()) {
                // When the store has nothing, the database result is written to both the store and
                // the custom parameters as JSON; a hit in the store is not copied into the custom
                // parameters.
                relations = loadFromDB(levelType);
                store.mapMSet(typeKey, relations);
                env.putCustomParams(typeKey, JSON.toJSONString(relations));
            }
        }else if (!StringUtils.isEmpty(json)){
            // Parsing with Map.class gives untyped values, so keys and list items are rebuilt as
            // Strings with String.valueOf.
            Map<?, ?> vals = JSON.parseObject(json, Map.class);
            relations = new HashMap<String, List<String>>(vals.size());
            for(Map.Entry<?, ?> entry : vals.entrySet()) {
                List<String> list = new ArrayList<String>(10);
                relations.put(String.valueOf(entry.getKey()), list);
                Collection<?> c = (Collection<?>) entry.getValue();
                for(Object item: c) {
                    list.add(String.valueOf(item));
                }
            }
        }else {
            relations = EMPTY_MAP;
        }
        // 将数据放进去
        env.putLocalParam(typeKey, relations);
        return relations;
    }

    /**
     * Returns the source entity numbers of the definitions whose number is in levelTypes, and adds
     * to the caller's materialFlexNos each definition whose source and target are both
     * bd_material. Null or empty levelTypes return an empty set without querying.
     */
    public static Set<String> loadSourceEntityTypes(Set<String> materialFlexNos, String... levelTypes) {
        Set<String> ret = new HashSet<String>(null == levelTypes ? 0 : levelTypes.length);
        if (null == levelTypes || levelTypes.length == 0) {
            return ret;
        }
        Set<Long> idSet = new HashSet<Long>(16);
        // Ids are collected with a light query first, then the full definitions are loaded in one
        // call so their entity references can be read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(MethodToken.class.getName(), "msplan_flexmetricdefine", "id", new QFilter[]{new QFilter("number", "in", levelTypes)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                idSet.add(row.getLong("id"));
            }
        }
        DynamicObject[] metrics = BusinessDataServiceHelper.load(idSet.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("msplan_flexmetricdefine"));
        for (DynamicObject metric : metrics) {
            DynamicObject sourceEntity = null;
            DynamicObject destEntity = null;
            String sourceEntityNum = "";
            String destEntityNum = "";
            // A definition without a source entity adds nothing to the result and cannot count as
            // material-to-material.
            if (metric.get("sourceentity") != null) {
                sourceEntity = (DynamicObject) metric.get("sourceentity");
                sourceEntityNum = sourceEntity.getString("number");
                ret.add(sourceEntityNum);
            }
            if (metric.get("targetentity") != null) {
                destEntity = (DynamicObject) metric.get("targetentity");
                destEntityNum = destEntity.getString("number");
            }
            //源实体和目标实体都为物料的弹性属性，只处理物料维度的弹性属性
            if ("bd_material".equals(sourceEntityNum) && "bd_material".equals(destEntityNum)) {
                materialFlexNos.add(metric.getString("number"));
            }
        }
        return ret;
    }

    /**
     * source ==> target
     *
     * @param levelType
     * @return
     */
    private static Map<String, List<String>> loadFromDB(String levelType) {
        // Maps each source data id to its target data ids, all as String forms of the ids; an
        // unknown type gives an empty map.
        Map<String, List<String>> relations = new HashMap<String, List<String>>();
        Long flexId = 0L;
        // If several definitions share the number, the last row's id is used.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(MethodToken.class.getName(), "msplan_flexmetricdefine", "id", new QFilter[]{new QFilter("number", "=", levelType)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                flexId = row.getLong("id");
            }
        }
        if (flexId == 0L) {
            return relations;
        }
        DynamicObject metric = BusinessDataServiceHelper.loadSingle(flexId, MetadataServiceHelper.getDataEntityType("msplan_flexmetricdefine"));
        if (metric == null) {
            return relations;
        }
        DynamicObjectCollection entrys = metric.getDynamicObjectCollection("entryentity");
        for (DynamicObject e : entrys) {
            List<String> subIds = new ArrayList<String>();
            // A repeated source id replaces the earlier entry's list.
            relations.put(String.valueOf(e.getLong("source_bd_id")), subIds);
            DynamicObjectCollection replaces = e.getDynamicObjectCollection("subentryentity");
            // Targets are ordered by ascending priority with null entries first, so target 7 at
            // priority 2 and target 9 at priority 1 give ["9", "7"].
            replaces.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    if (o1 == null) {
                        return o2 == null ? 0 : -1;
                    }
                    if (o2 == null) {
                        return 1;
                    }
                    return o1.getInt("priority") - o2.getInt("priority");
                }
            });
            for (DynamicObject s : replaces) {
                Long refId = s.getLong("target_bd_id");
                subIds.add(String.valueOf(refId));
            }
        }
        return relations;
    }

    /**
     * Signature shared by the level matchers, so flexMetricMatch can take MethodToken::isMatch.
     */
    private interface IMatcher {
        boolean isMatch(IMRPEnvProvider env, String levelType, String reqVal, String supVal);
    }
}
