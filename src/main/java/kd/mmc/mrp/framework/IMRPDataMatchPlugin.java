/*
 * Given a row and candidate indexes, returns the supply or BOM indexes to use for it.
 */
package kd.mmc.mrp.framework;

import java.util.List;

import kd.mmc.mrp.model.table.RowData;

public abstract interface IMRPDataMatchPlugin
{
  public abstract List<Integer> resolveSupplys(IMRPEnvProvider env, RowData row, List<Integer> candidates);

  public abstract List<Integer> resolveBoms(IMRPEnvProvider env, RowData row, List<Integer> candidates);
}
