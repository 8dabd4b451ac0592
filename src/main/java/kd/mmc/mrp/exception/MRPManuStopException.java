/*
 * Unchecked exception with only the default constructor and no message of its own.
 */
package kd.mmc.mrp.exception;

public class MRPManuStopException extends RuntimeException{
  private static final long serialVersionUID = 1L;
}
