/*
 * Acts as a HashMap key when purchase forecast rows are summed. The constructor flag fixes whether
 * equality uses only the material id or all four ids, and equals and hashCode follow the same
 * flag.
 */
package kd.mmc.mrp.model.struct;

import java.util.Objects;

/**
 * 采购预测汇总解析用键值
 * 自定义equals和hashCode,保证不同的采购预测行可正确转化Map
 */
public class PurForecastSumKey {
    /**
     * 物料ID
     */
    private Long aux = 0L;
    /**
     * 计划组织ID
     */
    private Long org = 0L;
    /**
     * 采购组织ID
     */
    private Long purOrg = 0L;
    /**
     * 供应商ID
     */
    private Long supplier = 0L;

    /**
     * Final, so a key cannot change grouping mode after construction; keys in one map should all
     * be built with the same flag.
     */
    private final boolean isSumOnlyByMaterial;


    public PurForecastSumKey(boolean isSumOnlyByMaterial) {
        this.isSumOnlyByMaterial = isSumOnlyByMaterial;
    }

    public Long getAux() {
        return aux;
    }

    public void setAux(Long aux) {
        this.aux = aux;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getPurOrg() {
        return purOrg;
    }

    public void setPurOrg(Long purOrg) {
        this.purOrg = purOrg;
    }

    public Long getSupplier() {
        return supplier;
    }

    public void setSupplier(Long supplier) {
        this.supplier = supplier;
    }

    /**
     * Fields are mutable, so set them before the key goes into a map; changing one afterwards
     * changes its hash and the entry can no longer be found.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PurForecastSumKey key = (PurForecastSumKey) o;
        // In material-only mode, keys with aux 5 but different org or supplier are equal, so their
        // rows sum into one entry.
        if (isSumOnlyByMaterial){
            return Objects.equals(aux, key.aux);
        }

        // Otherwise all four ids must match; unset ids default to 0L, so two keys that both leave
        // supplier unset still match on it.
        return
                Objects.equals(org, key.org) &&
                Objects.equals(aux, key.aux) &&
                Objects.equals(purOrg, key.purOrg) &&
                Objects.equals(supplier, key.supplier);
    }

    @Override
    public int hashCode() {
        // Hashes only aux in material-only mode to stay consistent with equals; hashing all fields
        // here would split equal keys across buckets.
        if (isSumOnlyByMaterial){
            return Objects.hash(aux);
        }
        return Objects.hash(org, aux, purOrg, supplier);
    }
}
