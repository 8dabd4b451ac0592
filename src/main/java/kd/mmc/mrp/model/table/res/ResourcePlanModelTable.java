/*
 * Resource-plan model table whose hooks all do nothing: the logo and both fetchRow variants return
 * null, getAlias4Name returns the name unchanged, and afterFillRow is empty.
 */
package kd.mmc.mrp.model.table.res;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import kd.mmc.mrp.model.table.RowData;

/**
 * 资源计划模型处理类
 */
public class ResourcePlanModelTable extends AbstractResModelDataTable implements Serializable {


    @Override
    public String getLogo(Object[] row) {
        return null;
    }

    @Override
    public String getAlias4Name(String name) {
        return name;
    }

    @Override
    protected void afterFillRow(Object[] row, String modelId, String resDataName, String resDataId) {
    }

    @Override
    public RowData fetchRow(int rowIdx) {
        return null;
    }

    @Override
    public List<? extends RowData> fetchRow(Collection<Integer> rows) {
        return null;
    }

}
