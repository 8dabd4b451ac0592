package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.replace.ReplaceMethod;
import kd.mmc.mrp.model.enums.replace.ReplaceStrategy;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.struct.ReplaceData;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * <p>
 * 【物料计算】
 * <p>
 * 替代及替换工具类
 */
public class ReplaceUtil {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(ReplaceUtil.class);

    /**
     * 替代替换日志表
     */
    private static final String MRP_REPLACE_LOG = "mrp_replace_log";

    /**
     * 主物料分录
     */
    private static final String MAINENTRYENTITY = "mainentryentity";

    /**
     * 替代物料分录
     */
    private static final String REQENTRYENTITY = "reqentryentity";

    /**
     * <p>
     * 计算替代后物料的替代数量
     *
     * @param qty        主物料需求数量（物料替代前的需求数量）
     * @param mainChildQty 主物料的子项BOM的基本数量
     * @param repRow    替代物料数据
     * @param ctx 环境模型
     * @return 替代物料数量
     */
    public static BigDecimal calcReplaceMaterialQty(BigDecimal qty, BigDecimal mainChildQty, RequireRowData repRow, IMRPEnvProvider ctx){
        BigDecimal childQty = MRPUtil.toBigDecimal(repRow.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
        MRPUtil.UnitPrecisionParam unitPrecisionParam = MRPUtil.getUnitPrecisionParam(repRow.getValue(DefaultField.RequireField.BASEUNIT.getName()), ctx);
        return MRPUtil.multiply(qty, childQty).divide(mainChildQty,unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
    }

    /**
     * 填充物料替代物料与替换物料的需求数据
     * @param replaceStruct 替代替换结构
     * @param row 替代替换使用的需求数据
     */
    public static void initRequireData4Replace(ReplaceStruct replaceStruct , RequireRowData row) {
        if(replaceStruct != null) {
            RowData bomEntryRow = row.getBomRow();
            int replacepriority =
                    bomEntryRow.getInteger(DefaultField.BOMField.REPLACEPRIORITY.getName());
            String mId = String.valueOf(row.getValue(DefaultField.RequireField.MATERIAL.getName()));
            ReplaceMaterialStruct mStruct = replaceStruct.getMainReplaceM();
            if(mStruct != null && mId.equals(mStruct.getMaterial()) && replacepriority == mStruct.getPriority()){
                mStruct.setRequireRowData(row);
            } else if(mStruct != null){
                HashMap<String, RequireRowData> mStructs = mStruct.getRepMaterials();
                if(mStructs.containsKey(mId) && replacepriority == mStruct.getPriority()){
                    mStructs.put(mId, row);
                } else if(replaceStruct.getReplaceMs() != null){
                    List<ReplaceMaterialStruct> structs = replaceStruct.getReplaceMs();
                    for(ReplaceMaterialStruct struct : structs){
                        if(mId.equals(struct.getMaterial()) && replacepriority == struct.getPriority()){
                            struct.setRequireRowData(row);
                            break;
                        }
                        HashMap<String, RequireRowData> rStructs = struct.getRepMaterials();
                        if(rStructs.containsKey(mId)&&replacepriority == struct.getPriority()){
                            rStructs.put(mId, row);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * @Param ctx MRP环境模型
     * @param replaceStruct 替代替换结构
     * @param row 替代替换使用的需求数据
     * @description 启用物料属性匹配的后高插件替代与替换分组结构逻辑
     */
    public static void initRequireData4ReplaceByAuxProperty(IMRPEnvProvider ctx, ReplaceStruct replaceStruct , RequireRowData row) {
        if(replaceStruct != null) {
            RowData bomEntryRow = row.getBomRow();
            int replacepriority =
                    bomEntryRow.getInteger(DefaultField.BOMField.REPLACEPRIORITY.getName());
            String mId = String.valueOf(row.getValue(DefaultField.RequireField.MATERIAL.getName()));
            Long mFlexId = MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName()),0L);
            ReplaceMaterialStruct mStruct = replaceStruct.getMainReplaceM();
            Long mStructFlexId = replaceStruct.getMainReplaceM().getMaterialAuxproperty();
            if(mStruct != null && mId.equals(mStruct.getMaterial()) && DataBalanceUtil.isMatchFlex(ctx, row, mFlexId, mStructFlexId) && replacepriority == mStruct.getPriority()){
                mStruct.setRequireRowData(row);
            } else if(mStruct != null){
                HashMap<String, RequireRowData> mStructs = mStruct.getRepMaterials();
                StringBuilder materialKey = new StringBuilder(mId);
                materialKey.append('\u0001');
                materialKey.append(mFlexId);
                boolean bContainsKey = false;
                for (Map.Entry<String,RequireRowData> mStructsEntry : mStructs.entrySet()){
                    String mStructsKey = mStructsEntry.getKey();
                    if(StringUtils.isBlank(mStructsKey)){
                        continue;
                    }
                    String[] mArrays = mStructsKey.split("[\u0001]");
                    if (mId.equals(mArrays[0]) && replacepriority == mStruct.getPriority() && DataBalanceUtil.isMatchFlex(ctx, row, mFlexId, MRPUtil.convert(mArrays[1],0L))) {
                        mStructs.put(materialKey.toString(), row);
                        bContainsKey = true;
                        break;
                    }
                }
                if(bContainsKey){
                    return;
                }
                if(replaceStruct.getReplaceMs() != null){
                    List<ReplaceMaterialStruct> structs = replaceStruct.getReplaceMs();
                    for(ReplaceMaterialStruct struct : structs){
                        if (mId.equals(struct.getMaterial()) && DataBalanceUtil.isMatchFlex(ctx, row, mFlexId, struct.getMaterialAuxproperty()) && replacepriority == struct.getPriority()) {
                            struct.setRequireRowData(row);
                            return;
                        }
                        HashMap<String, RequireRowData> rStructs = struct.getRepMaterials();
                        for (Map.Entry<String,RequireRowData> rStructsEntry : rStructs.entrySet()){
                            String rStructsKey = rStructsEntry.getKey();
                            if(StringUtils.isBlank(rStructsKey)){
                                continue;
                            }
                            String[] rArrays = rStructsKey.split("[\u0001]");
                            if (mId.equals(rArrays[0]) && replacepriority == struct.getPriority() && DataBalanceUtil.isMatchFlex(ctx, row, mFlexId, MRPUtil.convert(rArrays[1],0L))) {
                                rStructs.put(materialKey.toString(), row);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 获取指定需求数据存在的替换物料列表字段
     * @param requireData 需求数据
     * @return 替换物料字段列表
     */
    public static Set<String> getReplaceMaterialCol(RowData requireData){
        Set<String> res = new HashSet<>(16);
        if(requireData == null){
            return res;
        }
        String json = (String) requireData.getValue(
                DefaultField.RequireField.__REPLACE_STRUCT__.getName());
        if(json == null){
            return res;
        }
        ReplaceStruct replaceStruct =
                SerializableUtils.fromSerializedString(json, ReplaceStruct.class);
        if(replaceStruct == null){
            return res;
        }
        ReplaceMaterialStruct mStruct = replaceStruct.getMainReplaceM();
        addReplaceStructMaterials(mStruct, res);
        List<ReplaceMaterialStruct> structs = replaceStruct.getReplaceMs();
        if(structs != null){
            for(ReplaceMaterialStruct struct : structs){
                addReplaceStructMaterials(struct, res);
            }
        }
        return res;
    }

    /**
     * 添加替代替换结构下的所有物料字段
     * @param mStruct 主替代替换结构
     * @param res 返回结果
     */
    private static void addReplaceStructMaterials(ReplaceMaterialStruct mStruct, Set<String> res){
        if(mStruct != null){
            res.add(mStruct.getMaterial());
            if(mStruct.getRepMaterials() != null){
                for(String key: mStruct.getRepMaterials().keySet()){
                    String [] strs = key.split("\u0001");
                    res.add(strs[0]);
                }
            }
        }
    }

    /**
     * <p>
     * 处理替代物料，并进行排序
     * 将供给按照主物料及替代物料的优先级分组排序，未匹配的供给放在最后
     * @param supplyTbl 供给表
     * @param supplys 供给数据匹配的物料行号列表
     * @param replaceStruct 物料替代结构
     * @return 排序后的供给行号列表
     */
    public static List<Integer> sortByReplace(SupplymentDataTable supplyTbl, List<Integer> supplys, ReplaceStruct replaceStruct){
        ReplaceMaterialStruct materialStruct = replaceStruct.getMainReplaceM();
        List<ReplaceMaterialStruct> repList = replaceStruct.getReplaceMs();
        if(repList == null){
            repList = new ArrayList<>(0);
        }
        repList.sort((o11, o2) -> o11.getPriority() - o2.getPriority());
        List<List<Integer>> allSupplys = new ArrayList<>(repList.size() + 1);
        allSupplys.add(new ArrayList<>(0));
        Map<String, Integer> map = new HashMap<>(repList.size() + 1);
        map.put(materialStruct.getMaterial(), 0);
        for(int i =0; i < repList.size(); i++ ){
            ReplaceMaterialStruct struct = repList.get(i);
            map.put(struct.getMaterial(), i+1);
            allSupplys.add(new ArrayList<>(0));
        }
        List<Integer> ignore = new ArrayList<>(0);
        for(Integer idx : supplys){
            String material = String.valueOf(
                    supplyTbl.getValue(DefaultField.SupplyField.MATERIAL.getName(), idx));
            Integer i = map.get(material);
            if(i != null){
                allSupplys.get(i).add(idx);
            } else{
                ignore.add(idx);
            }
        }
        supplys.clear();
        for(List<Integer> sp :allSupplys){
            supplys.addAll(sp);
        }
        supplys.addAll(ignore);
        return supplys;
    }

    /**
     * <p>
     * 替代替换处理
     *
     * @param unFullRequires 未满足的需求数据
     * @param supplyTbl 供给数据表
     * @param requireData 需求数据
     * @param ctx MRP环境模型
     * @return 替代替换后，生成的需求数据
     */
    public static List<RequireRowData> replaceOp(
            List<RequireRowData> unFullRequires,
            SupplymentDataTable supplyTbl,  RequireRowData requireData, IMRPEnvProvider ctx){
        if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
            logger.warn(String.format("ctxid: %s, mrprunner-replaceUtil-start-replaceOp", ctx.getMRPContextId()));
        }
        String json = (String) requireData.getValue(DefaultField.RequireField.__REPLACE_STRUCT__.getName());
        ReplaceStruct replaceStruct =
                SerializableUtils.fromSerializedString(json, ReplaceStruct.class);
        removeInvalidationData(replaceStruct);
        //主物料总需求数量
        BigDecimal qty = MRPUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.QTY.getName()));
        //组装物料与对应的供给行(遵守先进先出)
        Map<String, List<Integer>> supplys = new HashMap<>(16);
        for (Integer idx : requireData.getOccupyList()) {
            String material = String.valueOf(supplyTbl.getValue(
                    DefaultField.SupplyField.MATERIAL.getName(), idx));
            List<Integer> list = supplys.getOrDefault(material, new ArrayList<>(16));
            list.add(idx);
            supplys.put(material, list);
        }
        List<RequireRowData> newChildren = new ArrayList<>(16);
        HashMap<RequireRowData, Integer> dict = new HashMap<>(16);
        List<ReplaceMaterialStruct> repList = replaceStruct.getReplaceMs();
        //将替换物料进行排序
        repList.sort((o1, o2) -> o1.getPriority() - o2.getPriority());
        //判断是否开启物料属性匹配
        boolean isFlexPropMatch = ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        Set<String> mainMaterials = new HashSet<>(repList.size() + 1);
        if(!isFlexPropMatch){
            mainMaterials.add(replaceStruct.getMainReplaceM().getMaterial());
            for(ReplaceMaterialStruct struct : repList){
                mainMaterials.add(struct.getMaterial());
            }
        } else{
            //启用物料属性匹配时，匹配的key调整为物料+"\1"+属性
            StringBuilder key = new StringBuilder();
            key.append(replaceStruct.getMainReplaceM().getMaterial()).append('\u0001').append(replaceStruct.getMainReplaceM().getMaterialAuxproperty());
            mainMaterials.add(key.toString());
            for(ReplaceMaterialStruct struct : repList){
                key.setLength(0);
                key.append(struct.getMaterial()).append('\u0001').append(struct.getMaterialAuxproperty());
                mainMaterials.add(key.toString());
            }
        }
        //替代替换的判断逻辑
        ReplaceStrategy str = ReplaceStrategy.parseString(replaceStruct.getReplaceStra());
        if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
            logger.warn(String.format("ctxid: %s, mrprunner-replaceUtil-replaceOp, ReplaceStrategy: %s, ReplaceMethod: %s", ctx.getMRPContextId(), replaceStruct.getReplaceStra(), replaceStruct.getReplaceMethod()));
        }
        switch (str) {
            case MIX:
                replaceAndMix(ctx, replaceStruct, requireData, newChildren, dict, false, supplyTbl, supplys);
                break;
            case WHOLE_AND_MIX:
                // 如果【按整单齐套优先（齐套+混部）】未齐套 则自动走按最大满足原则
                if (!replaceAndWhole(ctx, replaceStruct, requireData, newChildren, dict, false, supplyTbl, supplys)){
                    replaceAndMix(ctx, replaceStruct, requireData, newChildren, dict, true, supplyTbl, supplys);
                }
                break;
            default:
                replaceAndWhole(ctx, replaceStruct, requireData, newChildren, dict, true, supplyTbl, supplys);
                break;
        }
        //解锁原需求所锁定的供给数据
        supplyTbl.unlock(requireData.getOccupys());
        // 将替代替换计算后的结果写入到日志表
        createReplaceLog(ctx, replaceStruct, newChildren);
        return handleReplaceData(supplys, mainMaterials, newChildren, unFullRequires, supplyTbl,
                replaceStruct, qty, isFlexPropMatch, ctx);
    }

    /**
     * <p>
     * 创建替代替换记录
     * @param ctx MRP环境模型
     * @param replaceStruct 物料替代替换结构
     * @param newChildren 替代替换的子需求数据列表
     */
    public static void createReplaceLog(IMRPEnvProvider ctx, ReplaceStruct replaceStruct, List<RequireRowData> newChildren) {
        boolean isFlexPropMatch = ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        //获取 主物料,替代,替换
        ReplaceMaterialStruct mainStruct = replaceStruct.getMainReplaceM();
        String mainMaterial = mainStruct.getMaterial();
        Set<String> mainMs = new HashSet<>(1);
        String mainKey = mainMaterial;
        //通过判断是否启用了物料属性拼接group分组
        if (isFlexPropMatch) {
            mainKey = String.format("%s\u0001%s", mainMaterial, mainStruct.getMaterialAuxproperty());
        }
        mainMs.add(MRPRuntimeConsts.getGroupKey( mainKey, mainStruct.getPriority().toString()));
        HashMap<String, RequireRowData> mainMap = mainStruct.getRepMaterials();
        if(mainMap != null){
            for(String key : mainMap.keySet()){
                mainMs.add(MRPRuntimeConsts.getGroupKey(key, mainStruct.getPriority().toString()));
            }
        }
        Map<String, ReplaceData> replaceDatas = new HashMap<>(1);
        Map<String, Set<String>> repMap = new HashMap<>(1);
        for(ReplaceMaterialStruct struct : replaceStruct.getReplaceMs()){
            mainKey = struct.getMaterial();
            if (isFlexPropMatch) {
                mainKey = String.format("%s\u0001%s", struct.getMaterial(), struct.getMaterialAuxproperty());
            }
            Set<String> set = repMap.computeIfAbsent(MRPRuntimeConsts.getGroupKey(mainKey, struct.getPriority().toString()), (k)-> new HashSet<>());
            if(struct.getRepMaterials() != null){
                for(String key : struct.getRepMaterials().keySet()){
                    set.add(MRPRuntimeConsts.getGroupKey(key, struct.getPriority().toString()));
                }
            }
        }
        for(RequireRowData rowData : newChildren){
            String mid = String.valueOf(rowData.getValue(DefaultField.RequireField.MATERIAL.getName()));
            if (isFlexPropMatch) {
                mid = String.format("%s\u0001%s", mid, MRPUtil.convert(rowData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()),0L));
            }
            String priority = String.valueOf(rowData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
            String key = MRPRuntimeConsts.getGroupKey(mid, priority);
            if(repMap.containsKey(key)){
                ReplaceData data = new ReplaceData();
                data.setMaterial(mainMaterial);
                data.setReplaceMethod(replaceStruct.getReplaceMethod());
                data.setReplaceStra(replaceStruct.getReplaceStra());
                data.setRequireRowData(rowData);
                replaceDatas.put(key, data);
            }
        }
        for(RequireRowData rowData : newChildren){
            String mid = String.valueOf(rowData.getValue(DefaultField.RequireField.MATERIAL.getName()));
            if (isFlexPropMatch) {
                mid = String.format("%s\u0001%s", mid, MRPUtil.convert(rowData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()),0L));
            }
            String priority = String.valueOf(rowData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
            String key = MRPRuntimeConsts.getGroupKey(mid, priority);
            if(mainMs.contains(key) || repMap.containsKey(key)){
                continue;
            }
            replaceMaterialHandle(repMap, key, replaceDatas, rowData);
        }
        handleReplaceLog(ctx, replaceDatas, mainStruct);
    }

    /**
     * <p>
     * 替代替换的物料特殊处理
     * @param repMap 替代及替换的物料分组结构
     * @param key 标记
     * @param replaceDatas 替换分组数据
     * @param rowData 物料需求
     */
    public static void replaceMaterialHandle(Map<String, Set<String>> repMap, String key, Map<String, ReplaceData> replaceDatas, RequireRowData rowData) {
        for(Map.Entry<String, Set<String>> entry : repMap.entrySet()){
            if(!entry.getValue().contains(key)){
                continue;
            }
            ReplaceData data = replaceDatas.get(entry.getKey());
            if(data != null){
                List<RequireRowData> dataList = data.getDataList();
                if(dataList == null){
                    dataList = new ArrayList<>(16);
                    data.setDataList(dataList);
                }
                dataList.add(rowData);
            }
            break;
        }
    }

    /**
     * <p>
     * 替代替换日志处理，将结果写入到数据表
     * @param ctx MRP环境模型
     * @param replaceDatas 替换数据集
     * @param mainStruct 主物料结构
     */
    public static void handleReplaceLog(IMRPEnvProvider ctx, Map<String, ReplaceData> replaceDatas, ReplaceMaterialStruct mainStruct) {
        if(replaceDatas.isEmpty()){
            return;
        }
        RequireRowData mainRequireData = mainStruct.getRequireRowData();
        Long unitId = MRPUtil.convert(mainRequireData.getValue(DefaultField.RequireField.BASEUNIT.getName()),0L);
        Long auxpty = MRPUtil.convert(mainRequireData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()),0L);
        List<DynamicObject> saves = new ArrayList<>(replaceDatas.size());
        HashMap<String, RequireRowData> map = mainStruct.getRepMaterials();
        for(Map.Entry<String, ReplaceData> entry : replaceDatas.entrySet()){
            ReplaceData replaceData = entry.getValue();
            String[] key = MRPRuntimeConsts.splitDataKey(entry.getKey());
            RequireRowData rowData = replaceData.getRequireRowData();
            List<RequireRowData> dataList = replaceData.getDataList();
            DynamicObject data = BusinessDataServiceHelper
                    .newDynamicObject(MRP_REPLACE_LOG);
            data.set("runlogno", ctx.getRunLogNumber());
            data.set("runlog", ctx.getRunLog().getPkValue());
            data.set("material", Long.valueOf(replaceData.getMaterial()));
            data.set("repmaterial", Long.valueOf(key[0]));
            data.set("bomnumber", String.valueOf(
                    rowData.getValue(DefaultField.RequireField.PARENT_BOMNUMBER.getName())));
            BigDecimal qty =
                    MRPUtil.toBigDecimal(rowData.getValue(DefaultField.RequireField.QTY.getName()));
            data.set("requireqty", qty);
            data.set("repqty", qty);
            data.set("unit", unitId);
            Long repUnitId = MRPUtil.convert(rowData.getValue(DefaultField.RequireField.BASEUNIT.getName()),0L);
            data.set("requnit", repUnitId);
            String sourceno = String.valueOf(rowData.getValue(DefaultField.RequireField.__REQUIRE_SOURCE__.getName()));
            data.set("sourceno", StringUtils.equals(sourceno, "null")? "":sourceno);
            data.set("billid", rowData.getString(DefaultField.RequireField.BILLID.getName()));
            data.set("billentryid", rowData.getString(DefaultField.RequireField.BILLENTRYID.getName()));
            Long replace = MRPUtil.convert(rowData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()), 0L);
            data.set("replace", replace);
            data.set("replacestra", replaceData.getReplaceStra());
            data.set("replacemethod", replaceData.getReplaceMethod());
            data.set("auxpty", auxpty);
            Long repauxpty = MRPUtil.convert(rowData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
            data.set("repauxpty", repauxpty);
            buildEntry(map == null? new ArrayList<>(0) : map.values(), dataList, data, qty, unitId, repUnitId, mainStruct.getMaterial(), key[0], ctx, mainRequireData, rowData);
            saves.add(data);
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    /**
     * <p>
     * 创建替换分录数据
     * @param mDataList 主替代替换物料数据
     * @param dataList 其他替代替换物料数据
     * @param data 替换明细
     * @param qty 需求数量
     * @param unitId 单位
     * @param repUnitId 替换物料单位
     * @param ctx MRP环境模型
     * @param mainRequireData 主替代替换物料需求数据
     * @param rowData 替代替换物料需求数据
     * @param mid 主替代物料（第一分录维护）
     * @param reqMid 替代物料（第一分录维护）
     */
    public static void buildEntry(Collection<RequireRowData> mDataList, Collection<RequireRowData> dataList, DynamicObject data, BigDecimal qty, Long unitId, Long repUnitId, String mid, String reqMid, IMRPEnvProvider ctx, RequireRowData mainRequireData, RequireRowData rowData){
        if(dataList == null){
            return ;
        }
        Long auxpty = MRPUtil.convert(mainRequireData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
        Long repauxpty = MRPUtil.convert(rowData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
        DynamicObjectCollection mainEntry = data.getDynamicObjectCollection(MAINENTRYENTITY);
        DynamicObjectCollection repEntry = data.getDynamicObjectCollection(REQENTRYENTITY);
        BigDecimal mQty = MRPUtil.toBigDecimal(mainRequireData.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
        buildMaterialEntry(ctx, mainEntry, mid, qty, mQty, unitId, auxpty, mDataList, "entrymaterial", "entryqty", "entryunit", "entryauxpty");
        mQty = MRPUtil.toBigDecimal(rowData.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
        buildMaterialEntry(ctx, repEntry, reqMid, qty, mQty, repUnitId, repauxpty, dataList, "entryreqmaterial", "entryreqqty", "entryrepunit", "entryrepauxpty");
    }

    /**
     * <p>
     * 创建物料替换分录数据
     * @param ctx MRP环境模型
     * @param entry 替换物料分录实体
     * @param material 物料
     * @param qty 物料数量
     * @param mQty 子项数量
     * @param unitId 单位
     * @param auxpty 物料属性
     * @param values 物料需求数据集
     * @param mKey 物料key值
     * @param qtyKey 数量key值
     * @param unitKey 单位key值
     * @param auxptyKey 属性key值
     */
    private static void buildMaterialEntry(IMRPEnvProvider ctx, DynamicObjectCollection entry, String material,
                                           BigDecimal qty, BigDecimal mQty,
                                           Long unitId, Long auxpty, Collection<RequireRowData> values,
                                           String mKey, String qtyKey, String unitKey, String auxptyKey) {
        DynamicObject m = entry.addNew();
        m.set(mKey, Long.valueOf(material));
        m.set(qtyKey, qty);
        m.set(unitKey, unitId);
        m.set(auxptyKey, auxpty);
        for(RequireRowData rowData : values){
            DynamicObject aux = entry.addNew();
            Long mid = MRPUtil.convert(rowData.getValue(DefaultField.RequireField.MATERIAL.getName()),0L);
            BigDecimal auxQty = ReplaceUtil.calcReplaceMaterialQty(qty, mQty,rowData,ctx);
            Long unit = MRPUtil.convert(rowData.getValue(DefaultField.RequireField.BASEUNIT.getName()),0L);
            Long auxId = MRPUtil.convert(rowData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
            aux.set(mKey, mid);
            aux.set(qtyKey, auxQty);
            aux.set(unitKey, unit);
            aux.set(auxptyKey, auxId);
        }
    }

    private static void removeInvalidationData(ReplaceStruct replaceStruct) {
        if(replaceStruct == null){
            return;
        }
        ReplaceMaterialStruct mainReplaceM = replaceStruct.getMainReplaceM();
        HashMap<String, RequireRowData> map = mainReplaceM.getRepMaterials();
        if(map != null){
            map.entrySet().removeIf(entry -> entry.getValue() == null);
        }
        List<ReplaceMaterialStruct> repList = replaceStruct.getReplaceMs();
        repList.removeIf(replaceMaterialStruct -> replaceMaterialStruct.getRequireRowData() == null);
        for(ReplaceMaterialStruct struct : repList){
            HashMap<String, RequireRowData> reqMap = struct.getRepMaterials();
            if(reqMap != null){
                reqMap.entrySet().removeIf(entry -> entry.getValue() == null);
            }
        }
    }

    /**
     * <p>
     * 替代替换逻辑处理
     * @param supplys 供给行索引集合
     * @param mainMaterials 主替代替换物料集合
     * @param newChildren 替代替换子需求数据
     * @param unFullRequires 未在本次满足的需求数据
     * @param supplyTbl 供给数据表
     * @param replaceStruct 替代结构数据
     * @param qty 替代前主物料的需求数量
     * @param isFlexPropMatch 是否启用属性匹配
     * @param ctx MRP环境模型
     * @return 返回属于替换物料本次需求数据和未满足的
     */
    private static List<RequireRowData> handleReplaceData(Map<String, List<Integer>> supplys, Set<String> mainMaterials, List<RequireRowData> newChildren, List<RequireRowData> unFullRequires, SupplymentDataTable supplyTbl, ReplaceStruct replaceStruct, BigDecimal qty, boolean isFlexPropMatch, IMRPEnvProvider ctx){
        ReplaceMaterialStruct mainStruct = replaceStruct.getMainReplaceM();
        RequireRowData requireData = mainStruct.getRequireRowData();
        List<RequireRowData> result = new ArrayList<>(16);
        Map<Integer,BigDecimal> hasExecute = new HashMap<>(16);
        for(RequireRowData rowData : newChildren){
            String material = String.valueOf(rowData.getValue(DefaultField.RequireField.MATERIAL.getName()));
            StringBuilder key = new StringBuilder(material);
            //物料属性属否启用，未启用时key只是物料id，但是enable = true 时，将物料属性也拼接
            if(isFlexPropMatch){
                Long materialFlexProp = MRPUtil.convert(rowData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()),0L);
                key.append('\u0001').append(materialFlexProp);
            }
            rowData.update(DefaultField.RequireField.__PRIORITY_LEVEL__.getName(),
                    requireData.getValue(DefaultField.RequireField.__PRIORITY_LEVEL__.getName()));
            rowData.update(DefaultField.RequireField.DATE.getName(),
                    requireData.getValue(DefaultField.RequireField.DATE.getName()));
            rowData.update(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName(),
                    requireData.getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
            //对 物料+属性 或 物料 判断是否存在于替代的集合中
            if(mainMaterials.contains(key.toString())){
                List<Integer> sup = supplys.get(material);
                //供给物料行对应的物料的满足逻辑
                if(sup != null){
                    rowData.getOccupys().clear();
                    BigDecimal rQty = MRPUtil.toBigDecimal(rowData.getValue(DefaultField.RequireField.QTY.getName()));
                    boolean isBalanced = false;
                    Iterator<Integer> iterator = sup.listIterator();
                    while (iterator.hasNext()){
                        Integer idx = iterator.next();
                        RowData supply = supplyTbl.fetchRow(idx);
                        //如果启用了物料属性匹配并且属性不匹配，结束本次循环
                        if(isFlexPropMatch && !DataBalanceUtil.validateFlexPropsMatch(ctx, rowData, supply)){
                            continue;
                        }
                        BigDecimal sQty = MRPUtil.toBigDecimal(supply.getValue(DefaultField.SupplyField.QTY.getName()));
                        if (hasExecute.get(idx) != null){
                            sQty = hasExecute.get(idx);
                        }
                        if(sQty.compareTo(BigDecimal.ZERO) <= 0){
                            continue;
                        }
                        rQty = rQty.subtract(sQty);
                        String modelID = (String) supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName());
                        BillSplitStrategy ajustType = ctx.strategys().getOrDefault(modelID, BillSplitStrategy.PART);
                        int flag = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__ADJUST_FLAG__.name()), BillAdjustStrategy.NONE.getValue());
                        // 之前未做调整时清空调整数量与调整日期
                        if (flag == BillAdjustStrategy.NONE.getValue()){
                            supply.update(DefaultField.SupplyField.__ADJUST_QTY__.getName(), BigDecimal.ZERO);
                            supply.update(DefaultField.SupplyField.__ADJUST_PLAN_DATE__.getName(), null);
                        }
                        else{
                            supply.update(DefaultField.SupplyField.__ADJUST_QTY__.getName(), MRPUtil.toBigDecimal(supply.getValue(DefaultField.SupplyField.ORIGINQTY.getName())));
                            supply.update(DefaultField.SupplyField.__ADJUST_PLAN_DATE__.getName(),rowData.getValue(DefaultField.RequireField.DATE.getName()));
                        }
                        int cmp = rQty.compareTo(BigDecimal.ZERO);
                        if(cmp >= 0){
                            rowData.getOccupys().add(idx);
                            hasExecute.put(idx,BigDecimal.ZERO);
                        }
                        else{
                            if(BillSplitStrategy.PART == ajustType){
                                RowData rowDataCopy = supplyTbl.split(supply, sQty.add(rQty), ctx);
                                supply.update(DefaultField.SupplyField.__ADJUST_QTY__.getName(), MRPUtil.toBigDecimal(supply.getValue(DefaultField.SupplyField.ORIGINQTY.getName())));
                                int split = supplyTbl.fill(rowDataCopy);
                                supplyTbl.updateValue(DefaultField.SupplyField.__ADJUST_QTY__.getName(), split, MRPUtil.toBigDecimal(rowDataCopy.getValue(DefaultField.SupplyField.ORIGINQTY.getName())));
                                rowData.getOccupys().add(split);
                            }
                            else if(BillSplitStrategy.WHOLE == ajustType || BillSplitStrategy.NONE == ajustType){
                                RowData splitCopy = supplyTbl.split(supply, sQty.add(rQty), ctx);
                                supply.update(DefaultField.SupplyField.__ADJUST_FLAG__.name(), null);
                                supply.update(DefaultField.SupplyField.__ADJUST_PLAN_DATE__.name(), null);
                                supply.update(DefaultField.SupplyField.__ADJUST_QTY__.name(), BigDecimal.ZERO);
                                supply.update(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name(), Boolean.TRUE);
                                supply.update(DefaultField.SupplyField.__IS_SPLITED__.name(),Boolean.TRUE);
                                int split = supplyTbl.fill(splitCopy);
                                rowData.getOccupys().add(split);
                            }
                            else{
                                rowData.getOccupys().add(idx);
                            }
                        }
                        //当满足跳出本轮供给满还物料的循环
                        iterator.remove();
                        if(cmp <= 0){
                            isBalanced = true;
                            break;
                        }
                    }
                    supplyTbl.lock(rowData.getOccupys(), rowData.getRowIdx());
                    rowData.setBalanced(isBalanced);
                    rowData.setNewQrequireQty(rQty);
                } else {
                    //当供给不存在对应物料时
                    rowData.setBalanced(false);
                    rowData.getOccupys().clear();
                    rowData.setNewQrequireQty(MRPUtil.toBigDecimal(rowData.getValue(DefaultField.RequireField.QTY.getName())));
                }
                //主物料及替代物料的结果添加到结果里
                result.add(rowData);
            } else {
                //其他物料的需求添加到未满足里
                unFullRequires.add(rowData);
            }
        }
        //恢复计划订单
        restorePlanOrder(newChildren, replaceStruct, qty, ctx);
        for(List<Integer> sup : supplys.values()){
            for(Integer idx : sup){
                RowData supply = supplyTbl.fetchRow(idx);
                supply.update(DefaultField.SupplyField.__IS_ADJUST__.name(), null);
                supply.update(DefaultField.SupplyField.__ADJUST_FLAG__.name(), null);
                supply.update(DefaultField.SupplyField.__ADJUST_PLAN_DATE__.name(), null);
                supply.update(DefaultField.SupplyField.__ADJUST_QTY__.name(), BigDecimal.ZERO);
                supply.update(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name(),null);
                supply.update(DefaultField.SupplyField.__IS_SPLITED__.name(),null);
            }
        }
        return result;
    }

    /**
     * 恢复计划订单
     * @param newChildren 替代替换的子需求
     * @param replaceStruct 替代替护结构
     * @param qty 替换前的需求数量
     * @param ctx MRP环境模型
     */
    private static void restorePlanOrder(List<RequireRowData> newChildren, ReplaceStruct replaceStruct, BigDecimal qty, IMRPEnvProvider ctx) {
        ReplaceMaterialStruct mainStruct = replaceStruct.getMainReplaceM();
        RequireRowData requireData = mainStruct.getRequireRowData();
        String parentMaterial = String.valueOf(requireData.getValue(
                DefaultField.RequireField.__PARENT_MATERIAL__.getName()));
        String replaceKey =
                String.valueOf(requireData.getValue(DefaultField.RequireField.__REPLACE_KEY__.getName()));
        String id = String.format("%s\u0001%s",
                requireData.getValue(DefaultField.RequireField.__PARENT_BOMID__.getName()),
                requireData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
        Iterator<Map<String, Object>> allList =
                MRPCacheManager.getInst().getPlanOrders(ctx, parentMaterial);
        int round = 0;
        int pageSize = ctx.getCfgValue(EnvCfgItem.PO_REDIS_DATA_BATCH);
        List<Map<String, Object>> page = new ArrayList<>(pageSize);
        boolean isFound = false;
        while(allList.hasNext()){
            Map<String, Object> po = allList.next();
            page.add(po);
            String poKey =
                    String.valueOf(po.get(DefaultField.RequireField.__REPLACE_KEY__.getName()));
            if(StringUtils.equals(replaceKey, poKey)){
                List<Map<String, Object>> entrys = (List<Map<String, Object>>)po
                        .get("entryentity");
                if(entrys == null){
                    entrys = new ArrayList<Map<String, Object>>(newChildren.size());
                    po.put("entryentity", entrys);
                }
                Iterator<Map<String, Object>> it = entrys.iterator();
                while(it.hasNext()){
                    Map<String, Object> poEntry = it.next();
                    String poEntryKey = String
                            .format("%s\u0001%s", po.get("bom"),
                                    poEntry.get("entryreplaceplan"));
                    if(StringUtils.equals(id, poEntryKey)){
                        it.remove();
                    }
                }
                List<RequireRowData> result = restorePlanOrderByReplaceLog(
                        newChildren, replaceStruct, qty , ctx);
                ctx.createMappingSaver().createFabPOEntry(ctx, po, entrys, result);
                isFound = true;
            }
            if(page.size() == pageSize){
                if(isFound){
                    MRPCacheManager.getInst()
                            .updatePlanOrders(ctx, parentMaterial, page, round);
                    isFound = false;
                }
                page.clear();
                round++;
            }
        }
        if(isFound){
            // 上面遍历中也会做更新
            MRPCacheManager.getInst().updatePlanOrders(ctx, parentMaterial, page, round);
        }
    }

    /**
     * 获取物料、属性组合key
     * @param ctx 环境模型
     * @param requireData 需求数据
     * @return 物料、属性组合key
     */
    private static String getReplaceKey(IMRPEnvProvider ctx, RequireRowData requireData){
        boolean isFlexPropMatch = ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        String mId = String.valueOf(
                requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
        Long aux = MRPUtil.convert(
                requireData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
        return isFlexPropMatch ? String.format("%s\u0001%s", mId, aux) : mId;
    }

    /**
     * 通过替代替换日志信息恢复计划订单数据
     * @param newChildren 替代替换的子需求数据
     * @param replaceStruct 替代替换结构
     * @param qty 需求数量
     * @param ctx 环境模型
     * @return 恢复的计划订单需求
     */
    private static List<RequireRowData> restorePlanOrderByReplaceLog(
            List<RequireRowData> newChildren, ReplaceStruct replaceStruct, BigDecimal qty, IMRPEnvProvider ctx) {
        List<RequireRowData> result = new ArrayList<>(16);
        ReplaceMaterialStruct mainStruct = replaceStruct.getMainReplaceM();
        RequireRowData requireData = mainStruct.getRequireRowData();
        HashMap<String, RequireRowData> mainAuxDatas = mainStruct.getRepMaterials();
        if(mainAuxDatas == null){
            mainAuxDatas = new HashMap<>(0);
        }
        HashMap<String, BigDecimal> mainReqQtys = new HashMap<>(mainAuxDatas.size() + 1);
        String repKey= getReplaceKey(ctx, requireData);
        mainReqQtys.put(repKey, qty);
        BigDecimal mQty = MRPUtil.toBigDecimal(requireData.getValue(
                DefaultField.RequireField.__CHILDQTY__.getName()));
        for(Map.Entry<String, RequireRowData> entry : mainAuxDatas.entrySet()){
            BigDecimal auxQty = calcReplaceMaterialQty(qty, mQty,entry.getValue(),ctx);
            mainReqQtys.put(entry.getKey(), auxQty);
        }
        HashMap<String, RequireRowData> replaceRows = new HashMap<>(16);
        List<RequireRowData> repResult = new ArrayList<>(16);
        for(RequireRowData rowData : newChildren){
            String replaceKey = getReplaceKey(ctx, rowData);
            BigDecimal rowQty = MRPUtil.toBigDecimal(rowData.getValue(DefaultField.RequireField.QTY.getName()));
            BigDecimal mainQty = mainReqQtys.get(replaceKey);
            if(mainQty == null){
                replaceRows.put(replaceKey, rowData);
                repResult.add(rowData);
                continue;
            }
            mainQty = mainQty.subtract(rowQty);
            mainReqQtys.put(replaceKey, mainQty);
            result.add(rowData);
        }
        List<ReplaceMaterialStruct> structs = replaceStruct.getReplaceMs();
        List<List<String>> repStrs = new ArrayList<>(16);
        for(ReplaceMaterialStruct struct : structs){
            String replaceKey = getReplaceKey(ctx, struct.getRequireRowData());
            RequireRowData rowData = replaceRows.get(replaceKey);
            HashMap<String, RequireRowData> reps = struct.getRepMaterials();
            if(rowData == null){
                continue;
            }
            BigDecimal rowQty =
                    MRPUtil.toBigDecimal(rowData.getValue(DefaultField.RequireField.QTY.getName()));
            String[] minfo = ctx.getMaterialDataById(struct.getMaterial());
            addReplaceRequire(requireData, rowQty, minfo[0], result, ctx);
            List<String> strs;
            if(reps == null){
                strs = new ArrayList<>(0);
            } else{
                strs = new ArrayList<>(reps.size());
                for(String mid : reps.keySet()){
                    if (mid.contains("\u0001")) {
                        //当物料+属性拼接时进行取值操作
                        mid = mid.split("[\u0001]")[0];
                    }
                    minfo = ctx.getMaterialDataById(mid);
                    strs.add(minfo[0]);
                }
            }
            repStrs.add(strs);
        }
        subMaterialHandle(mainReqQtys, mainAuxDatas, repKey, repStrs, result, ctx);
        result.addAll(repResult);
        return result;
    }

    /**
     * 替代与替换中剩余的替代品或替换品的需求生成处理
     * @param mainReqQtys 主替代物料数据，包含相关的替代替换及替代替换数量
     * @param mainAuxDatas 主替代及替代替代的其他物料需求数据
     * @param replaceKey 制造BOM下本次计划订单替代键
     * @param repStrs 替代替换的物料组合集合
     * @param result 替换品或替代品的需求数据
     * @param ctx 环境模型
     */
    private static void subMaterialHandle(HashMap<String, BigDecimal> mainReqQtys,
                                          HashMap<String, RequireRowData> mainAuxDatas, String replaceKey,
                                          List<List<String>> repStrs,
                                          List<RequireRowData> result,
                                          IMRPEnvProvider ctx) {
        for(Map.Entry<String, BigDecimal> entry : mainReqQtys.entrySet()){
            if(StringUtils.equals(entry.getKey(), replaceKey)){
                continue;
            }
            RequireRowData rowData = mainAuxDatas.get(entry.getKey());
            if(rowData == null){
                continue;
            }
            if(entry.getValue().compareTo(BigDecimal.ZERO) <= 0){
                continue;
            }
            for(List<String> strs : repStrs){
                String ms = appendRepMaterial(strs);
                addReplaceRequire(rowData, entry.getValue(), ms, result, ctx);
            }
        }
    }

    private static String appendRepMaterial(List<String> strs) {
        StringBuilder sb = new StringBuilder();
        for(String str : strs){
            if(sb.length() > 0){
                sb.append(',');
            }
            sb.append(str);
        }
        return sb.toString();
    }

    private static void addReplaceRequire(RequireRowData requireRowData, BigDecimal rowQty, String replaceMs, List<RequireRowData> result, IMRPEnvProvider ctx) {
        RequireRowData copy = requireRowData.clone();
        copy.update(DefaultField.RequireField.QTY.getName(), BigDecimal.ZERO);
        copy.update(DefaultField.RequireField.STAND_QTY.getName(), BigDecimal.ZERO);
        copy.update(DefaultField.RequireField.__REPLACE_QTY__.getName(), rowQty);
        copy.update(DefaultField.RequireField.__REPLACE_MATERIAL__.getName(), replaceMs);
        result.add(DataBalanceUtil.fillDependentRequire(null, copy, ctx));
    }

    /**
     * @param ctx MRP环境模型
     * @param replaceStruct 物料替代替换结构
     * @param requireData 需求数据
     * @param newChildren 替代后的子需求数据
     * @param dict 需求缓存，之后只需对缓存的数据进行调整
     * @param isCreateDependent 未平衡时是否生成子需求
     * @param supplyTbl 供给数据表
     * @param supplys 需求物料对应的供给数据表的行索引
     * @return 替代替换是否平衡
     * @Description: 按【按整单齐套优先（齐套+混部）】处理规则 返回值代表 是否处理成功
     * 处理成功了就不处理按最大满足原则 结束循环 处理失败了就处理按最大满足原则 直接走下个else逻辑
     */
    private static boolean replaceAndWhole(IMRPEnvProvider ctx, ReplaceStruct replaceStruct, RequireRowData requireData, List<RequireRowData> newChildren, HashMap<RequireRowData, Integer> dict, boolean isCreateDependent, SupplymentDataTable supplyTbl, Map<String, List<Integer>> supplys) {
        ReplaceMaterialStruct mStruct = replaceStruct.getMainReplaceM();
        mStruct.setRequireRowData(requireData);
        boolean isBalanced = false;
        //主物料的需求数量完全满足
        if (isBalanced(ctx, requireData, supplyTbl, supplys)) {
            createDependent(ctx, mStruct, newChildren, dict, false, true);
            // 处理成功
            return true;
        }
        List<ReplaceMaterialStruct> repList = replaceStruct.getReplaceMs();
        for (ReplaceMaterialStruct repStruct : repList) {
            RequireRowData row = repStruct.getRequireRowData();
            if (row == null) {
                continue;
            }
            row.update(DefaultField.RequireField.QTY.getName(),
                    requireData.getValue(DefaultField.RequireField.QTY.getName()));
            if (isBalanced(ctx, row, supplyTbl, supplys)) {
                createDependent(ctx, repStruct, newChildren, dict, true, false);
                isBalanced = true;
                break;
            }
        }
        if (!isBalanced && isCreateDependent) {
            boolean substitute = ReplaceMethod.SUBSTITUTE.getValue().equals(replaceStruct.getReplaceMethod());
            // With no substitute left, the shortage stays on the main material as for REPLACE.
            if (ReplaceMethod.REPLACE.getValue().equals(replaceStruct.getReplaceMethod()) || (substitute && repList.isEmpty())) {
                createDependent(ctx, mStruct, newChildren, dict, false, true);
            } else if (substitute) {
                createDependent(ctx, repList.get(0), newChildren, dict, true, false);
            }
        }
        return isBalanced;
    }

    /**
     * @Param ctx MRP环境模型
     * @param replaceStruct 物料替代替换结构
     * @param requireData 需求数据
     * @param newChildren 替代后的子需求数据
     * @param dict 需求缓存，之后只需对缓存的数据进行调整
     * @param isMixAndWhole 是否是按照（按整单齐套优先（齐套+混部））替代替换处理
     * @param supplyTbl 供给数据表
     * @param supplys 需求物料对应的供给数据表的行索引
     * @Description: 按【按最大齐套数原则（混部）】处理规则
     */
    private static void replaceAndMix(IMRPEnvProvider ctx, ReplaceStruct replaceStruct, RequireRowData requireData, List<RequireRowData> newChildren, HashMap<RequireRowData, Integer> dict, boolean isMixAndWhole, SupplymentDataTable supplyTbl, Map<String, List<Integer>> supplys) {
        ReplaceMaterialStruct mStruct = replaceStruct.getMainReplaceM();
        mStruct.setRequireRowData(requireData);
        boolean isBalanced = false;
        // 按【按整单齐套优先（齐套+混部）】处理的 不再处理
        if (!isMixAndWhole) {
            List<ReplaceMaterialStruct> repList = replaceStruct.getReplaceMs();
            for (ReplaceMaterialStruct repStruct : repList) {
                RequireRowData row = repStruct.getRequireRowData();
                if (row == null) {
                    continue;
                }
                row.update(DefaultField.RequireField.QTY.getName(),
                        requireData.getValue(DefaultField.RequireField.QTY.getName()));
            }
        }
        isBalanced = calMix(ctx,replaceStruct, newChildren, dict, supplyTbl, supplys);
        if (!isBalanced) {
            BigDecimal qty = requireData.getNewQrequireQty();
            boolean substitute = ReplaceMethod.SUBSTITUTE.getValue().equals(replaceStruct.getReplaceMethod());
            // With no substitute left, the shortage stays on the main material as for REPLACE.
            if (ReplaceMethod.REPLACE.getValue().equals(replaceStruct.getReplaceMethod()) || (substitute && replaceStruct.getReplaceMs().isEmpty())) {
                if (calNewRequireQty(ctx, mStruct, qty, dict, newChildren, false) != null) {
                    createDependent(ctx,mStruct, newChildren, dict, false, true);
                }
            } else if (substitute) {
                ReplaceMaterialStruct struct = replaceStruct.getReplaceMs().get(0);
                if (calNewRequireQty(ctx, struct, qty, dict, newChildren, true) != null) {
                    createDependent(ctx,struct, newChildren, dict, true, false);
                }
            }
        }
    }

    /**
     * 替代替换的逻辑处理（最大混合高插供给逻辑，先对最高优先级的替代品或替换品进行分配）
     * @param ctx MRP环境模型
     * @param replaceStruct 替代替换物料结构
     * @param newChildren 替代后的子需求数据
     * @param dict 需求缓存，之后只需对缓存的数据进行调整
     * @param supplyTbl 供给数据表
     * @param supplys 需求物料对应的供给数据表的行索引
     * @return 是否平衡，平衡结束逻辑
     */
    private static boolean calMix(IMRPEnvProvider ctx,ReplaceStruct replaceStruct, List<RequireRowData> newChildren, HashMap<RequireRowData, Integer> dict, SupplymentDataTable supplyTbl, Map<String, List<Integer>> supplys){
        ReplaceMaterialStruct mStruct = replaceStruct.getMainReplaceM();
        RequireRowData rowData = mStruct.getRequireRowData();
        //获取主物料的供给总数量
        BigDecimal supplyQty = getSupplyQty(ctx, rowData, supplyTbl, supplys);
        BigDecimal qty = MRPUtil.toBigDecimal(rowData.getValue(DefaultField.RequireField.QTY.getName()));
        BigDecimal newReqQty = qty.subtract(supplyQty);
        if(isBalanced(ctx, rowData, supplyTbl, supplys)){
            createDependent(ctx,mStruct, newChildren, dict, false, true);
            return true;
        }
        //主物料有非0的供给量，更新数量，主物料最高优先级平衡
        if(supplyQty.compareTo(BigDecimal.ZERO) > 0){
            rowData.update(DefaultField.RequireField.QTY.getName(), supplyQty);
            createDependent(ctx,mStruct, newChildren, dict, false, true);
        }
        rowData.setNewQrequireQty(newReqQty);
        for(ReplaceMaterialStruct struct : replaceStruct.getReplaceMs()){
            RequireRowData row = struct.getRequireRowData();
            if(row == null){
                continue;
            }
            //获取替代品或替换品的供给总数量
            supplyQty = getSupplyQty(ctx, row, supplyTbl, supplys);
            //需求的剩余需求量小于供给总量或相等时
            if(newReqQty.subtract(supplyQty).compareTo(BigDecimal.ZERO) <= 0){
                row.update(DefaultField.RequireField.QTY.getName(), newReqQty);
                createDependent(ctx,struct, newChildren, dict, true, false);
                return true;
            }
            newReqQty = newReqQty.subtract(supplyQty);
            //供给量大于0更新某替代物料的需求数量，供给量为0不计算
            if(supplyQty.compareTo(BigDecimal.ZERO) > 0){
                row.update(DefaultField.RequireField.QTY.getName(), supplyQty);
                createDependent(ctx,struct, newChildren, dict, true, false);
            }
            rowData.setNewQrequireQty(newReqQty);
        }
        return false;
    }

    /**
     * 计算新需求数量
     * @param ctx MRP环境模型
     * @param struct 物料替代替换结构
     * @param qty 需求数量
     * @param dict 需求缓存，之后只需对缓存的数据进行调整
     * @param newChildren 替代后的子需求数据
     * @param isEqualsReqQty 是否相等
     * @return 子需求结构
     */
    private static ReplaceMaterialStruct calNewRequireQty(IMRPEnvProvider ctx,
                                                            ReplaceMaterialStruct struct,
                                                            BigDecimal qty,
                                                            HashMap<RequireRowData, Integer> dict,
                                                            List<RequireRowData> newChildren,
                                                            boolean isEqualsReqQty) {
        RequireRowData rowData = struct.getRequireRowData();
        if(rowData == null){
            return null;
        }
        Integer idx = dict.get(rowData);
        //dict里的缓存key 是创建子需求的源头，所有更新都是对该需求更新
        //当dict里获取到本次需求数据的索引，直接对子需求进行更新，节省逻辑减少消耗
        if(idx == null){
            RequireRowData cloneData = rowData.clone();
            cloneData.setBomRow(rowData.getBomRow());
            cloneData.update(DefaultField.RequireField.QTY.getName(), qty);
            struct.setRequireRowData(cloneData);
            HashMap<String, RequireRowData>  repMap = new HashMap<>();
            for(Map.Entry<String, RequireRowData> entry : struct.getRepMaterials().entrySet()){
                RequireRowData row = entry.getValue();
                RequireRowData cloneRow = row.clone();
                cloneRow.setBomRow(row.getBomRow());
                repMap.put(entry.getKey(), cloneRow);
            }
            struct.setRepMaterials(repMap);
            return struct;
        }
        RequireRowData newData = newChildren.get(idx);
        //该物料需求故有数量
        BigDecimal oldQty = MRPUtil.toBigDecimal(rowData.getValue(DefaultField.RequireField.QTY.getName()));
        //构造新需求数量
        qty = qty.add(oldQty);
        rowData.update(DefaultField.RequireField.QTY.getName(), qty);
        newData.update(DefaultField.RequireField.QTY.getName(), qty);
        calcStandQty(isEqualsReqQty, qty, rowData);
        calcStandQty(isEqualsReqQty, qty, newData);
        BigDecimal mQty = MRPUtil.toBigDecimal(rowData.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
        HashMap<String, RequireRowData> repMap = struct.getRepMaterials();
        for(Map.Entry<String, RequireRowData> entry : repMap.entrySet()){
            RequireRowData repRow = entry.getValue();
            BigDecimal newQty = calcReplaceMaterialQty(qty, mQty,repRow,ctx);
            repRow.update(DefaultField.RequireField.QTY.getName(), newQty);
            calcStandQty(isEqualsReqQty, newQty, repRow);
            //需要同步求替代品及替换品以及也需要调整
            Integer i = dict.get(repRow);
            if(i != null){
                newChildren.get(i).update(DefaultField.RequireField.QTY.getName(), newQty);
                calcStandQty(isEqualsReqQty, newQty, newChildren.get(i));
            }
        }
        return null;
    }

    /**
     * 生成子需求数据的物料数据
     * @param ctx 环境模型
     * @param struct 计算结构
     * @param newChildren 新的子需求数据
     * @param dict 缓存关系，缓存key为需求数据
     * @param isEqualsReqQty isEqualsReqQty
     * @param isMainRequire 是主物料的子需求
     */
    private static void createDependent(IMRPEnvProvider ctx, ReplaceMaterialStruct struct, List<RequireRowData> newChildren, HashMap<RequireRowData, Integer> dict, boolean isEqualsReqQty, boolean isMainRequire){
        RequireRowData rowData = struct.getRequireRowData();
        if(rowData == null){
            return ;
        }
        BigDecimal qty = MRPUtil.toBigDecimal(rowData.getValue(DefaultField.RequireField.QTY.getName()));
        BigDecimal mQty = MRPUtil.toBigDecimal(rowData.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
        calcStandQty(isEqualsReqQty, qty, rowData);
        RequireRowData newRow = null;
        //直接赋值给主需求
        if(isMainRequire) {
            newRow = rowData;
        }
        //子需求加入到生成的结果集中
        else {
            newRow = DataBalanceUtil.fillDependentRequire(rowData.getBomRow(), rowData, ctx);
        }
        newChildren.add(newRow);
        //缓存物料key与索引的对应关系
        dict.put(rowData, newChildren.size() - 1);
        HashMap<String, RequireRowData> repMap = struct.getRepMaterials();
        for(Map.Entry<String, RequireRowData> entry : repMap.entrySet()){
            RequireRowData repRow = entry.getValue();
            BigDecimal newQty = calcReplaceMaterialQty(qty, mQty,repRow,ctx);
            repRow.update(DefaultField.RequireField.QTY.getName(), newQty);
            calcStandQty(isEqualsReqQty, newQty, repRow);
            RequireRowData data = DataBalanceUtil.fillDependentRequire(repRow.getBomRow(), repRow, ctx);
            newChildren.add(data);
            //缓存物料key与索引的对应关系
            dict.put(repRow, newChildren.size() - 1);
        }
    }

    /**
     * 将标准数量设置为新需求数量
     * @param isEqualsReqQty 是否相等
     * @param qty 新需求数量
     * @param rowData 需求数据
     */
    private static void calcStandQty(boolean isEqualsReqQty, BigDecimal qty,
                                       RequireRowData rowData) {
        rowData.update(DefaultField.RequireField.STAND_QTY.getName(), qty);
    }

    /**
     * 判断供需是否平衡
     * @param ctx 计算上下文
     * @param rowData 需求数据
     * @param supplyTbl 供给表
     * @param supplys 物料匹配的供给数据
     * @return 是否平衡
     */
    private static boolean isBalanced(IMRPEnvProvider ctx, RequireRowData rowData, SupplymentDataTable supplyTbl, Map<String, List<Integer>> supplys){
        BigDecimal supplyQty = getSupplyQty(ctx, rowData, supplyTbl, supplys);
        BigDecimal requireQty = MRPUtil.toBigDecimal(
                rowData.getValue(DefaultField.RequireField.QTY.getName()));
        return requireQty.compareTo(supplyQty) <= 0;
    }

    /**
     * 获取供给数据的供给量
     * @param ctx 计算上下文
     * @param rowData 需求数据
     * @param supplyTbl 供给表
     * @param supplys 物料匹配的供给数据
     * @return 供给数量
     */
    private static BigDecimal getSupplyQty(IMRPEnvProvider ctx, RequireRowData rowData, SupplymentDataTable supplyTbl, Map<String, List<Integer>> supplys){
        String material = String.valueOf(rowData.getValue(DefaultField.RequireField.MATERIAL.getName()));
        if(supplys.get(material) == null){
            return BigDecimal.ZERO;
        }
        boolean isFlexPropMatch = ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        List<Integer> idxList = supplys.getOrDefault(material, Collections.emptyList());
        BigDecimal sumQty = BigDecimal.ZERO;
        for(Integer idx: idxList){
            RowData supply = supplyTbl.fetchRow(idx);
            boolean isFlexMatch= DataBalanceUtil.validateFlexPropsMatch(ctx, rowData, supply);
            //启用了物料属性匹配时，属性不匹配的供给不计入数量
            if(isFlexPropMatch && !isFlexMatch){
                continue;
            }
            sumQty = sumQty.add(supply.getBigDecimal(DefaultField.SupplyField.QTY.getName()));
        }
        return sumQty;
    }

}
