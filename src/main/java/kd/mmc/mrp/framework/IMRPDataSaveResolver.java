/*
 * Saves requirement-supply mappings, returning a list of maps, and adds planned-order entries for
 * requirements given either as a list or as an iterator with a page number.
 */
package kd.mmc.mrp.framework;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;

public abstract interface IMRPDataSaveResolver
{
  public abstract List<Map<String, Object>> saveMapping(IMRPEnvProvider env, List<DataBalanceTable.RSMapping> mappings);
  
  /**
   * Does nothing unless an implementation overrides it.
   */
  public default void saveMappingAndWriteRedis(IMRPEnvProvider env, List<DataBalanceTable.RSMapping> resultMappings){}
  
  /**
   * Returns -1 when not overridden.
   */
  public default int getCreatePoCount(){
    return -1;
  }

  public abstract void createFabPOEntry(IMRPEnvProvider env, Map<String, Object> md, List<Map<String, Object>> poList, List<RequireRowData> requires);

  public abstract void createFabPOEntry(IMRPEnvProvider env, Map<String, Object> md, List<Map<String, Object>> poList, Iterator<RequireRowData> requires, int page);
}
