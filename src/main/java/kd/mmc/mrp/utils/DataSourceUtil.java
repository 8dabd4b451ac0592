/*
 * Helpers for data sources. The fetch-model methods delegate straight to DataSourceFetchDataUtil.
 * checkExpr and checkFunCall parse an expression with SqlExprParser and walk the tree recursively,
 * returning problems as strings, so an empty list means nothing was found. getSrcMaterialField
 * reads a data source's field-transfer mapping to find the source-bill field or formula that feeds
 * a destination material field.
 */
package kd.mmc.mrp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.schema.RegisterSchema;
import kd.bos.algo.sql.Parser;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 * 提供关于数据源使用的常用功能
 */
public class DataSourceUtil {

    public static DataSet getDataSetByModel(FetchDataQueryModule queryMD,
            DataSet ds) {
        return DataSourceFetchDataUtil.getDataSetByModel(queryMD, ds);
    }

    public static DataSet getDataSetByModel(Long modelId,
            Set<Long> masterIdSet ) {
        return DataSourceFetchDataUtil.getDataSetByModel(modelId, masterIdSet);
    }

    public static FetchDataQueryModule getQueryModuleByModel(
            Long modelId, Set<Long> masterIdSet) {
        return DataSourceFetchDataUtil.getQueryModuleByModel(modelId, masterIdSet);
    }

    public static FetchDataQueryModule getQueryModuleByModelFilter(
            Long modelId, QFilter filter) {

        // Null is passed for the master id set, so only the given filter restricts the query.
        return DataSourceFetchDataUtil.getQueryModuleByModel(modelId, null, filter);
    }

    /**
     * 检查表达式及其字段是否存在
     */
    public static List<String> checkExpr(String exprStr, String entityName){
        // The entity type is looked up by name and becomes the root type for every attribute in
        // the expression.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityName);
        Parser parser = getParser();
        Expr resolved = parser.parseExpr(exprStr);
        return resolver(resolved, mainType);
    }

    /**
     * 识别表达式中的字段，并检查是否合法
     */
    private static List<String> resolver(Expr expr ,DynamicObjectType type){
        List<String> result = new ArrayList<>();
        // For a dotted attribute each name part is looked up in the current type, and collection
        // or complex properties move the lookup into their item or complex type; for example, in
        // entryentity.material.number, entryentity moves into the entry's item type before
        // material is looked up.
        if(expr instanceof UnresolvedAttribute){
            UnresolvedAttribute attribute = (UnresolvedAttribute)expr;
            List<String> nameParts = attribute.getNameParts();
            Iterator<String> iterator = nameParts.iterator();
            StringBuilder expression = new StringBuilder(16);
            DynamicObjectType currentType = type;
            boolean first = true;
            inner: while(iterator.hasNext()){
                String name = iterator.next();
                expression.append(name);
                if(first){
                    first = false;
                    // Only the first part may be the main entity's own name, matched
                    // case-insensitively; it is kept in the reported path but not looked up.
                    if(type.getName().equalsIgnoreCase(name)){
                        continue inner;//Ignore the main type name
                    }
                }
                DynamicProperty prop = currentType.getProperty(name);
                // The reported path includes every part up to and including the unknown one, e.g.
                // entryentity.badfield.
                if(prop == null){//没有找到的情况下，直接返回
                    result.add(expression.toString());
                    break inner;
                }
                if(iterator.hasNext()){//还有字段
                    if(prop instanceof DynamicCollectionProperty){
                        DynamicCollectionProperty entryProp = (DynamicCollectionProperty)prop;
                        currentType = (DynamicObjectType)entryProp.getItemType();
                        expression.append('.');
                    }else if(prop instanceof DynamicComplexProperty){
                        DynamicComplexProperty complexProp = (DynamicComplexProperty)prop;
                        currentType = (DynamicObjectType)complexProp.getComplexType();
                        expression.append('.');
                    }else{//此部分分录包含其他属性的情况没有处理，仅记录一个字段
                        String next = iterator.next();
                        expression.append('.').append(next);
                        result.add(expression.toString());
                        break inner;
                    }
                }
            }
        }
        // Children are visited with the root type, not currentType, so each nested attribute is
        // resolved from the main entity again.
        List<Expr> children = expr.getChildren();
        if(children != null){
            for(Expr child:children) {
                result.addAll(resolver(child, type));
            }
        }
        return result;
    }

    /**
     * 检查函数是否合法
     */
    public static List<String> checkFunCall(String exprStr){
        Parser parser = getParser();
        Expr resolved = parser.parseExpr(exprStr);
        return resolver(resolved);
    }


    private static Parser getParser() {
        return new SqlExprParser();
    }

    /**
     * Each unresolved function call is resolved against a new RegisterSchema; any exception's
     * message is collected, and children are always visited so nested calls are checked too.
     */
    private static List<String> resolver(Expr expr){
        List<String> result = new ArrayList<>();
        List<Expr> children = expr.getChildren();
        if(expr instanceof UnresolvedFuncall){
            try{
                UnresolvedFuncall unresolvedFunCall = (UnresolvedFuncall)expr;
                unresolvedFunCall.resolve(new RegisterSchema());
            }catch(Exception e){

                String msg = e.getMessage();
                // A null message becomes the empty string, so each failed call still adds exactly
                // one entry.
                msg = msg==null ? "" : msg;
                result.add(msg);
            }
        }
        if(children!=null){
            for(Expr child:children){
                result.addAll(resolver(child));
            }
        }
        return result;
    }

    /**
     * 根据子单据-物料反查父单据-物料字段
     */
    public static String getSrcMaterialField(DynamicObject mrpDs,String materialField) {

        DynamicObject transferDyn = mrpDs.getDynamicObject("billfieldtransfer");
        // The referenced transfer setting is reloaded from cache by id to read its entry rows and
        // source bill; a missing billfieldtransfer reference throws NullPointerException here.
        transferDyn = BusinessDataServiceHelper.loadSingleFromCache(transferDyn.getLong("id"), "mrp_billfieldtransfer");
        DynamicObjectCollection fieldMappingAll = transferDyn.getDynamicObjectCollection("entryentity");
        DynamicObject srcBillEntity = transferDyn.getDynamicObject("srcbill");
        MainEntityType srcType = MetadataServiceHelper.getDataEntityType(srcBillEntity.getString("id"));
        String srcTypeName = srcType.getName();
        //需传递源单所有物料相关字段，故源单全部字段，非提供数据取值的多个字段
        Map<String, IDataEntityProperty> allFields = DataSourceFetchDataUtil.getAllEntityProp(srcType);
        String src = "";
        // Only the first mapping whose destination field equals materialField, ignoring case, is
        // used, since the loop breaks after it; with no match the empty string is returned.
        // materialField must not be null.
        for (DynamicObject mapping : fieldMappingAll) {
            String destField = mapping.getString("destfieldflag");
            String srcField = mapping.getString("sourcefieldflag");
            String formula = mapping.getString("calculateexc_tag");

            if (!materialField.equalsIgnoreCase(destField)) {
                continue;
            } else if (StringUtils.isNotBlank(srcField)) {//取单据类型字段
                src = srcField;
            } else {//公式高级
                // The formula is JSON whose expression key holds the source expression; an absent
                // formula or empty expression raises KDBizException naming the data source, the
                // transfer setting and the destination field.
                boolean isUnSet = StringUtils.isEmpty(formula);
                JSONObject jo = isUnSet ? null : JSON.parseObject(formula);
                src = jo == null ? null : jo.getString("expression");
                if (src == null || StringUtils.isEmpty(src)) {
                    throw new KDBizException(new ErrorCode("EMPTY_FIELD_CONTENT",
                            String.format(ResManager.loadKDString("数据源【%1$s, id: %2$s】的取数设置【%3$s, id: %4$s】字段【%5$s】未设置。",
                                    "DataSourceUtil_0", "mmc-mrp-mservice", new Object[0]), mrpDs.getString("name"),
                                    mrpDs.getString("id"), transferDyn.getString("name"), transferDyn.getString("id"), destField)), new Object[0]);
                }
                // Strips the source entity prefix: with source type name billx, billx.material
                // becomes material; every occurrence is removed, not only a leading one.
                src = src.replace(srcTypeName + ".", "");
            }

            // The chosen field or expression is mapped through transMaterial against all source
            // fields, and its result is what the method returns.
            src = DataSourceFetchDataUtil.transMaterial(null, null, allFields, src);
            break;
        }

        return src;
    }
}
