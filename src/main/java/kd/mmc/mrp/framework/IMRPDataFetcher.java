/*
 * Fetches a model's rows for the given metadata columns into a DynamicRowSet, optionally filtered;
 * queryDatas returns null unless overridden.
 */
package kd.mmc.mrp.framework;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;

public abstract interface IMRPDataFetcher
{
  public abstract DynamicRowSet fetchDatas(String modelId, Set<String> metaCols);

  public abstract DynamicRowSet fetchDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter);

  public default DataSet queryDatas(String pageId, Set<String> fields, String orgField, boolean queryMoreOrg)
  {
    return null;
  }
}
