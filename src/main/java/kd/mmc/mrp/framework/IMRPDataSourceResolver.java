/*
 * Per source and bill type, validates rows and supplies an algo filter string.
 */
package kd.mmc.mrp.framework;

import kd.bos.algo.Row;

public abstract interface IMRPDataSourceResolver
{
  public abstract boolean isValidRowData(String source, String dataBillType, Row row);

  public abstract String getAlgoFilterStr(String source, String dataBillType);
}
