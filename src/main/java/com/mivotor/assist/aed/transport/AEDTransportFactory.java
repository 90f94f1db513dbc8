/*
 * Creates AEDTransport instances, so callers get connections without naming an implementation.
 */
package com.mivotor.assist.aed.transport;

public interface AEDTransportFactory {
	
	AEDTransport createTransport();
}
