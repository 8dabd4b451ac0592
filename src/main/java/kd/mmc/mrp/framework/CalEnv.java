/*
 * Defines the calculation context: implementers give the context id, shutdown flag, work-calendar
 * manager, configuration values and log recorder, while the default service registry methods store
 * nothing and getService returns null.
 */
package kd.mmc.mrp.framework;

import kd.bos.orm.ORM;
import kd.mmc.mrp.model.enums.EnvCfgItem;

public abstract interface CalEnv
{
  public default <T> T getService(Class<?> type)
  {
    return null;
  }

  public default void addService(Class<?> type, Object value)
  {
  }
  
  public default void replaceService(Object obj){
  }

  public abstract String getMRPContextId();

  public abstract void setShutdown();

  public abstract boolean isShutdown();

  public abstract MRPWorkCalendarManager dateManager();

  public abstract <T> T getCfgValue(EnvCfgItem item);

  public abstract IMRPExecuteLogRecorder createLogRecorder();
  
  /**
   * Creates a new ORM on each call unless overridden.
   */
  public default ORM getORM(){
    return ORM.create();
  }
  
  public default boolean isSpecialPlan(){
    return false;
  }
}
