/*
 * Pairs an operation name with its integer amount from one message.
 */
package com.fendano.TPVServer;

public class Operation {
	String name = "";
	int value = 0;
	
	Operation(String name, int value){
		this.name = name;
		this.value = value;
	}
};
