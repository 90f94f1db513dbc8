/*
 * Static entry point that builds a root topic on the given transport factory and passes the
 * connection settings, token, timeout and open listener on to its connect call.
 */
package com.mivotor.assist.aed;

import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.transport.AEDTransportFactory;

public final class AEDConnectionFactory {
	/**
	 * Never instantiated; only the static method is used.
	 */
	private AEDConnectionFactory() {
	}
	public static void connectRootTopic(String rootTopicId,boolean secure,String host,int port,OnAEDTopicOpenedListener listener,AEDTransportFactory transportFactory, String token,double timeout){
		AEDRootTopic rootTopic = new AEDRootTopic(transportFactory);
		rootTopic.connect(secure,host,port,rootTopicId,listener,token,timeout);
	}
}
