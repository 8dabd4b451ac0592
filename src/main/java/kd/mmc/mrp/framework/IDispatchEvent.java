/*
 * Declares one operation, dispatchEvent, which reports its outcome as an int.
 */
package kd.mmc.mrp.framework;

public abstract interface IDispatchEvent
{
  public abstract int dispatchEvent();
}
