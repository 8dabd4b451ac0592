/*
 * Has the same constructors as MRPBizException: a KDBizException keyed by an ErrorCode, with an
 * optional cause, message arguments or replacement stack trace.
 */
package kd.mmc.mrp.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class PLSWarnException extends KDBizException
{
  private static final long serialVersionUID = -2876870519744102281L;

  public PLSWarnException(Throwable cause, ErrorCode errorCode)
  {
    super(cause, errorCode, new Object[0]);
  }
  public PLSWarnException(Throwable cause, ErrorCode errorCode,StackTraceElement[] stack){
    super(cause,errorCode, new Object[0]);
    if(stack!= null && stack.length > 0){
      setStackTrace(stack);
    }
  }

  public PLSWarnException(ErrorCode errorCode) {
    super(errorCode, new Object[0]);
  }

  public PLSWarnException(ErrorCode errorCode,Object... args) {
    super(errorCode, args);
  }
  
  /**
   * The stack array replaces the captured trace only when it is non-null and non-empty.
   */
  public PLSWarnException(ErrorCode errorCode, String msg, StackTraceElement[] stack){
    super(errorCode,msg);
    if(stack!= null && stack.length > 0){
      setStackTrace(stack);
    }
  }
  
  /**
   * The cause and the msgs array are passed together as a two-element message argument array.
   */
  public PLSWarnException(Throwable cause, ErrorCode errorCode,Object... msgs) {
    super(errorCode, new Object[] { cause, msgs });
  }
}
