/*
 * Listens on TCP port 7575 and handles one connection at a time: it reads one serialized HashMap
 * of strings, builds a User and an Operation from it, and logs the operation. openMessageStream
 * limits deserialization to HashMap and String. processMessage parses the fields and sometimes
 * reports a simulated failure. An exception from one connection is logged and the accept loop
 * carries on.
 */
package com.fendano.TPVServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Logger;

public class SecretChannelServer extends Thread {

	private final static Logger log = Logger.getLogger("TPVClient");
	
	private static ObjectInputStream openMessageStream(InputStream is) throws IOException {
		return new ObjectInputStream(is) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// Every class descriptor, including those of the map's entries, passes through
				// here, so keys and values can only be Strings or null.
				if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in message");
				}
				return super.resolveClass(desc);
			}
		};
	}

	private void processMessage (HashMap<String, String> message_map) {
		
		User user = new User(message_map.get("username"), message_map.get("usertype"), message_map.get("usersurname")); 
		// A missing or non-numeric value makes parseInt throw NumberFormatException, which the
		// per-connection catch in run logs.
		Operation operation = new Operation(message_map.get("operation"), Integer.parseInt(message_map.get("value")));
		String centro = message_map.get("centro");
		
		log.info("Processing operation " + operation.name
				+ " at " + centro + " from " + user.username + " " + user.usersurname + " (" + user.usertype +")");
		
		/*
		 * Let's simulate the transaction processing part:
		 * an Operation can have random errors
		 */
		
		Random r = new Random(System.currentTimeMillis());
	     int probError = r.nextInt(100);
	     
	     // This is true for draws 0 and 50 out of 0 to 99, about 2 percent, and the failure is
	     // only logged.
	     if (probError % 50 == 0) {
	    	 log.severe("Operation failed!!!");
	     }

	}
	
	@Override
	public void run(){
		
		int port = 7575; 
		
		/*
		 * configure the log format
		 */
		
		System.setProperty("java.util.logging.SimpleFormatter.format",
                "%1$tF %1$tT %4$s %5$s%6$s%n");
		
		log.info("Starting TPV server on port " + port);
		
		ServerSocket serverSocket;
		
		try {
			serverSocket = new ServerSocket(port);

			while (true){
				try (Socket socket = serverSocket.accept()){
					
					// A client that stalls mid-message fails with SocketTimeoutException after 10 s.
					socket.setSoTimeout(10000);
						 
					// Get the input stream from socket
					InputStream is = socket.getInputStream();
					
					/*
					 * the client sends a HashMap with the values
					 */
					ObjectInputStream ois = openMessageStream(is);
					HashMap<String, String> message_map =  (HashMap<String, String>) ois.readObject();
					
					processMessage(message_map);
				}
				catch (Exception e){
					log.severe(e.getMessage());
				}
				
			}  
		} catch (Exception e) {
			// Reached if the port cannot be bound, after which the thread ends.
			log.severe(e.getMessage());
		}
	}
	
}
