package pax.comm.protocol.icomm;

import pax.comm.protocol.exception.EcrProtocolException;

/**
 * <p>IProtoComm is the interface of protocol-based communication implementation.</p>
 */
public interface IProtoComm {
	
	/**
	 * Is connected with POS.
	 * @return true if connected
	 */
	public boolean isConnected();
	
	/**
	 * Send data to POS.
	 * @param data  : input. data to be sent
	 * @throws EcrProtocolException
	 */
	public void send( byte[] data ) throws EcrProtocolException;
	
	/**
	 * Receive data from POS.
	 * @param length  : number of bytes wanted; fewer come back when the POS sends no more in time
	 * @return data received
	 * @throws EcrProtocolException
	 */
	public byte[] recv( final int length ) throws EcrProtocolException;
	
	/**
	 * Reset protocol.
	 */
	public void reset();
	
}
