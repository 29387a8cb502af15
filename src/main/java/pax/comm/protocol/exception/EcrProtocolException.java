/*
 * A checked exception whose only payload is an integer code; the known codes are negative
 * constants here, so callers branch on getExceptionCode().
 */
package pax.comm.protocol.exception;

public class EcrProtocolException extends Exception {
	 
	private static final long serialVersionUID = 1046731546738105203L;
	 
	/** General Exception Code **/
	public static final int ERR_GENERAL = -1;
	public static final int ERR_ARG = -2;
	
	/**
	 * Protocol failures use the block -100 to -110, kept apart from the general codes -1 and -2.
	 */
	public static final int ERR_PROTO_CONN    = -100 ;
	public static final int ERR_PROTO_SEND    = -101 ;
	public static final int ERR_PROTO_RECV    = -102 ;
	public static final int ERR_PROTO_PACKAGE_TOO_LONG = -103;   // Package too long 
	public static final int ERR_PROTO_NO_ENOUGH_DATA   = -104;   // no enough data
	public static final int ERR_PROTO_CHECKSUM        = -105;
	public static final int ERR_PROTO_DATA_FORMAT     = -106;
	public static final int ERR_PROTO_NAKED           = -107;
	public static final int ERR_PROTO_SYNC            = -108;
	public static final int ERR_PROTO_NOT_CONFIRM     = -109;
	public static final int ERR_PROTO_CANCEL          = -110;
	 
	/** Exception Code **/
	private int exceptionCode;

	/**
	 * No message is passed to the superclass, so getMessage() returns null and the code is the
	 * only detail.
	 */
	public EcrProtocolException(int exceptionCode){
		this.exceptionCode = exceptionCode;
	}
	
	public int getExceptionCode(){
		return exceptionCode;
	}
	
}
