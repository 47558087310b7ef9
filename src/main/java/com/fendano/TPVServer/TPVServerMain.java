/*
 * Starts the listener thread, which keeps the JVM alive after main returns.
 */
package com.fendano.TPVServer;

public class TPVServerMain  {

	public static void main(String[] args) throws Exception {

		/*
		 * Start the Server   	
		 */
		
		SecretChannelServer scs = new SecretChannelServer();
		
		scs.start();
		
	}

}
