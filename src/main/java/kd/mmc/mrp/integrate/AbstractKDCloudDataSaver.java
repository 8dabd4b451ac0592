/*
 * Turns requirement-to-supply mappings into planned-order maps through the subclass's
 * resolveMapping. saveMapping returns those maps as a list, while saveMappingAndWriteRedis writes
 * them to the cache in batches per material. Both methods share saveMappingImpl, which skips rows
 * with an exception number, treats a null quantity as zero, resolves only mappings that are not
 * copied and have a positive quantity, and keeps only results flagged for plan-order generation.
 * An order quantity over the allowed limit throws MRPBizException.
 */
package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;

public abstract class AbstractKDCloudDataSaver implements IMRPDataSaveResolver {

    @Override
    public final List<Map<String, Object>> saveMapping(IMRPEnvProvider provider,
        List<DataBalanceTable.RSMapping> mappings) {
        List<Map<String, Object>> poList = new ArrayList<>();
        RequireDataModel requireModel = provider.getService(RequireDataModel.class);
        List<FieldMapping> outputMappings = requireModel.getOutputMapping();
        for (int i = 0; i < mappings.size(); i++) {
            // The environment status is tested before each mapping, not once per batch.
            provider.testEnvStatus();
            DataBalanceTable.RSMapping mapping = mappings.get(i);
            Map<String, Object> po = saveMappingImpl(provider, mapping, outputMappings);
            if (po != null)
                poList.add(po);
        }
        return poList;
    }

    private Map<String, Object> saveMappingImpl(IMRPEnvProvider provider, DataBalanceTable.RSMapping mapping,
        List<FieldMapping> outputMappings) {
        RequireRowData rowData = mapping.getRequire();
        // A missing exception number becomes an empty string before hasException checks it.
        String exp = rowData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) == null ? ""
            : String.valueOf(rowData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
        if (MRPUtil.hasException(exp))
            return null;
        // The zero is written back into the mapping, so later readers of rQty also see zero
        // instead of null.
        if (mapping.getrQty() == null)
            mapping.setrQty(BigDecimal.ZERO);
        // Example: a mapping that is not copied and has rQty 5 is resolved, while one with rQty 0,
        // or any copied mapping, yields null.
        if (!mapping.isCopied() && mapping.getrQty().compareTo(BigDecimal.ZERO) > 0) {
            Map<String, Object> po = resolveMapping(provider, mapping, outputMappings);
            // A resolved map whose mapping is not flagged genPlanOrder is discarded, and null is
            // returned.
            if (po != null && mapping.isGenPlanOrder()) {
                // A missing order quantity counts as zero, and a missing material becomes an empty
                // id.
                BigDecimal orderQty = MRPUtil.convert(po.get("orderqty"), BigDecimal.ZERO);
                String mid = MRPUtil.convert(po.get("material"), "");
                if (MRPUtil.isExceededQty(orderQty)) {
                    // The first element of the material data is used as the material label in the
                    // error.
                    String[] strings = provider.getMaterialDataById(mid);
                    throw new MRPBizException(Errors.getDetailExceededQtyError(), strings[0], po.get("demandbill"),
                        po.get("demandseq"), orderQty.toPlainString());
                }
                return po;
            }
        }
        return null;
    }

    protected abstract Map<String, Object> resolveMapping(IMRPEnvProvider provider,
        DataBalanceTable.RSMapping mapping, List<FieldMapping> outputMappings);

    /**
     * Incremented only by saveMappingAndWriteRedis and never reset, so it accumulates across calls
     * on the same instance.
     */
    private int poCnt = 0;

    @Override
    public int getCreatePoCount() {
        return poCnt;
    }

    @Override
    public void saveMappingAndWriteRedis(IMRPEnvProvider provider, List<DataBalanceTable.RSMapping> mappings) {
        RequireDataModel requireModel = provider.getService(RequireDataModel.class);
        List<FieldMapping> outputMappings = requireModel.getOutputMapping();
        // m2Po holds the unflushed orders per material, m2PoRound holds the next batch number, and
        // po2Size holds the total order count.
        Map<String, List<Map<String, Object>>> m2Po = new HashMap<>(2);
        int batchSize = provider.getCfgValue(EnvCfgItem.PO_REDIS_DATA_BATCH);
        Map<String, Integer> m2PoRound = new HashMap<>(2);
        Map<String, Integer> po2Size = new HashMap<>(2);
        for (int i = 0; i < mappings.size(); i++) {
            provider.testEnvStatus();
            DataBalanceTable.RSMapping mapping = mappings.get(i);
            Map<String, Object> po = saveMappingImpl(provider, mapping, outputMappings);
            if (po != null) {
                poCnt++;
                // The material key is read from the zipped map, so zipping must keep the
                // "material" entry.
                po = MRPCacheManager.getInst().zipPlanOrderMap(po);
                String material = String.valueOf(po.get("material"));
                int round = m2PoRound.getOrDefault(material, 0);
                List<Map<String, Object>> poList = m2Po.computeIfAbsent(material, k -> new ArrayList<>(batchSize));
                poList.add(po);
                Integer size = po2Size.getOrDefault(material, 0);
                size++;
                po2Size.put(material, size);
                // Example: with batchSize 3 and seven orders for one material, full batches are
                // written at three orders (round 0) and six orders (round 1), and the last order
                // is written in the final loop as round 2.
                if (batchSize == poList.size()) {
                    MRPCacheManager.getInst().setPlanOrders3(provider, material, poList, batchSize, round);
                    // The same list is reused for the material's next batch.
                    poList.clear();
                    round++;
                    m2PoRound.put(material, round);
                }
            }
        }
        // po2Size contains every material that produced at least one order, so each of them gets
        // its totals written.
        for (Map.Entry<String, Integer> entry : po2Size.entrySet()) {
            List<Map<String, Object>> poList = m2Po.get(entry.getKey());
            int round = m2PoRound.getOrDefault(entry.getKey(), 0);
            // When the count is an exact multiple of batchSize, the buffer is empty and no extra
            // batch is written; six orders with batchSize 3 leave round at 2.
            if (poList != null && !poList.isEmpty())
                MRPCacheManager.getInst().setPlanOrders3(provider, entry.getKey(), poList, batchSize, round);
            // Stores the material's total order count, seven in the earlier example.
            MRPCacheManager.getInst().putData(provider,
                MRPRuntimeConsts.getPlanOrderSplitKey(provider.getMRPContextId(), entry.getKey()),
                String.valueOf(entry.getValue()));
            // Stores the round value: the index of the last batch when a partial batch was
            // flushed, or the number of full batches when none was.
            MRPCacheManager.getInst().putSubData(provider, "mrp-batch-size-summarize",
                MRPRuntimeConsts.getMaterial2PlanOrderKey(provider.getMRPContextId(), entry.getKey()),
                String.valueOf(round));
        }
    }

}
