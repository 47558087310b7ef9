/*
 * Sleeps once for a given pause, or 2000 ms when none is given.
 */
package com.fendano.TPVServer;

public class SimpleThread extends Thread {
	   int ID = -1;
	   /**
	    * The value -1 marks that no pause was given, and run then uses 2000 ms.
	    */
	   long pause = -1;
	  
	   public SimpleThread(int id ){
		  super();
		  ID = id;
	   }
	   
	   public SimpleThread(int id, long pause){
		   super();
		   ID = id;
		   this.pause = pause;
	   }
	   public void run(){
		   try {
			   if (pause == -1) 
				   sleep(2000);
			   else
				   sleep(pause);
		   }
		   catch (Exception e){
			    System.out.println("First Thread is interrupted when it is  sleeping" + e );		
		 	}
	   }

 }
