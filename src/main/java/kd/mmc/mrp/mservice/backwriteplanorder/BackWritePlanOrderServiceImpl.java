/*
 * Writes an error message back onto MRP plan orders after a downstream bill reports a problem. The
 * bill can be a purchase request, a production order or an outsourced production order.
 * backWritePlanOrder parses a JSON request and takes plan order ids either from its planorderid
 * list or from the source field of each entry of the loaded target bill. It then stamps the
 * message into the loaded plan orders and saves them. The JSON answer holds only the ids it read
 * from the bill, or null for an invalid target.
 */
package kd.mmc.mrp.mservice.backwriteplanorder;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.mservice.api.backwriteplanorder.IBackWritePlanOrderService;

public class BackWritePlanOrderServiceImpl implements IBackWritePlanOrderService {

    private static final String POM_MANUFACTUREBILL = "pom_mftorder";
    private static final String PM_PURAPPLYBILL = "pm_purapplybill";
    private static final String OM_MFTORDER = "om_mftorder";
    private static final String MRP_PLANORDER = "mrp_planorder";
    /**
     * The same key names the optional id list in the request and the derived id list in the
     * response.
     */
    private static final String PLANORDERID = "planorderid";

    @Override
    public String backWritePlanOrder(String invokeparamter) {
        JSONObject invokedto = JSONObject.parseObject(invokeparamter);
        // targetid must arrive as a numeric string, because the String cast fails on any other
        // JSON type.
        Long targetid = Long.valueOf((String) invokedto.get("targetid"));
        String billtype = (String) invokedto.get("billtype");
        String errorInfo = (String) invokedto.get("errorInfo");
        String operatekey = (String) invokedto.get("operatekey");
        List<Long> sourceBills = null;
        if (invokedto.get(PLANORDERID) != null) {
            sourceBills = (List<Long>) invokedto.get(PLANORDERID);
        }
        JSONObject resutlInfo = new JSONObject();
        // A target id of zero or below returns at once with an explicit null planorderid and
        // touches no data.
        if (targetid <= 0) {
            resutlInfo.put(PLANORDERID, null);
            return SerializationUtils.toJsonString(resutlInfo);
        }

        QFilter qFilter = new QFilter("id", "=", targetid);
        String selectFields = "id";
        // 根据不同单据类型，填充单据的源单单据id字段
        if (PM_PURAPPLYBILL.equals(billtype)) {
            // Only the source field of the matching bill type is loaded. For any other bill type
            // only id is read, and no source ids are collected.
            selectFields += ",billentry.srcbillid";
        } else if (POM_MANUFACTUREBILL.equals(billtype) || OM_MFTORDER.equals(billtype)) {
            selectFields += ",treeentryentity.sourceentryseq";
        }

        DynamicObject[] planOrders = null;
        // Bill entries are read only when the caller gave no ids. Ids the caller supplies are used
        // as given, and the response then has no planorderid key.
        if (sourceBills == null || sourceBills.size() == 0) {
            DynamicObject[] obj = BusinessDataServiceHelper.load(billtype, selectFields, new QFilter[] {qFilter});
            if (obj != null && obj.length > 0) {
                DynamicObject bill = obj[0];
                Long sourceBill = 0L;
                // 得到所有的源单id
                if (PM_PURAPPLYBILL.equals(billtype)) {
                    DynamicObjectCollection entityentrys = bill.getDynamicObjectCollection("billentry");
                    sourceBills = new ArrayList<>(entityentrys.size());
                    for (DynamicObject entityentry : entityentrys) {
                        // Each entry contributes one id, parsed from the text of its source field.
                        sourceBill = Long.valueOf(entityentry.getString("srcbillid"));
                        sourceBills.add(sourceBill);
                    }
                } else if (POM_MANUFACTUREBILL.equals(billtype) || OM_MFTORDER.equals(billtype)) {
                    DynamicObjectCollection entityentrys = bill.getDynamicObjectCollection("treeentryentity");
                    sourceBills = new ArrayList<>(entityentrys.size());
                    for (DynamicObject entityentry : entityentrys) {
                        sourceBill = Long.valueOf(entityentry.getString("sourceentryseq"));
                        sourceBills.add(sourceBill);
                    }
                }
                resutlInfo.put(PLANORDERID, sourceBills);
            }
        }

        planOrders = BusinessDataServiceHelper.load(MRP_PLANORDER, "billstatus,dropqty,orderqty,schedule,dropstatus",
            new QFilter[] {new QFilter("id", "in", sourceBills)});
        if (planOrders != null && planOrders.length > 0) {
            for (DynamicObject planOrder : planOrders) {
                // Only orders with status D whose dropqty equals orderqty are skipped. Status D
                // with a partial drop still receives the message.
                if (!("D".equals(planOrder.getString("billstatus"))
                    && planOrder.getBigDecimal("dropqty").compareTo(planOrder.getBigDecimal("orderqty")) == 0)) {
                    // The message is cut to its first 500 characters, so a 620-character text is
                    // stored as characters 0 to 499.
                    if (errorInfo.length() > 500) {
                        errorInfo = errorInfo.substring(0, 500);
                    }
                    planOrder.set("schedule", errorInfo);
                    // Only the updatedropstatus operation also sets dropstatus to E. Other keys
                    // change only schedule.
                    if (operatekey.equals("updatedropstatus")) {
                        planOrder.set("dropstatus", "E");
                    }
                }
            }
            // All loaded orders go to one update call, including those the loop left unchanged.
            SaveServiceHelper.update(planOrders);
        }
        return SerializationUtils.toJsonString(resutlInfo);
    }

}
