/*
 * Connection contract: open by URL with a timeout, send bytes, close, terminate with a cause, and
 * reconnect.
 */
package com.mivotor.assist.aed.transport;

public interface AEDTransport {

	void open(String url, double timeout);

	void close();

	void terminate(Throwable t);

	void send(byte[] content);
	
	void setListener(AEDTransportListener listener);

	void reconnect(double timeout);
}
