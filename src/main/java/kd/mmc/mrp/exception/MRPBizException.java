/*
 * Wraps MRP business errors as a KDBizException keyed by an ErrorCode, optionally with a cause,
 * message arguments or a replacement stack trace.
 */
package kd.mmc.mrp.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class MRPBizException extends KDBizException
{
  private static final long serialVersionUID = -3483120066719303138L;

  public MRPBizException(Throwable cause, ErrorCode errorCode)
  {
    super(cause, errorCode, new Object[0]);
  }
  /**
   * A null or empty stack leaves the trace captured at construction; any other array replaces it.
   */
  public MRPBizException(Throwable cause, ErrorCode errorCode,StackTraceElement[] stack){
    super(cause,errorCode, new Object[0]);
    if(stack!= null && stack.length > 0){
      setStackTrace(stack);
    }
  }

  public MRPBizException(ErrorCode errorCode) {
    super(errorCode, new Object[0]);
  }
  public MRPBizException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }
  
  public MRPBizException(ErrorCode errorCode, String msg, StackTraceElement[] stack){
    super(errorCode,msg);
    if(stack!= null && stack.length > 0){
      setStackTrace(stack);
    }
  }
  
  /**
   * The cause travels as the first of two message arguments, and the whole args array is the
   * second.
   */
  public MRPBizException(Throwable cause, ErrorCode errorCode,Object... args) {
    super(errorCode, new Object[] { cause, args });
  }
}
