/*
 * Forwards each package broadcast it receives to DatabaseRefresher, passing on the action and the
 * package name.
 */
package com.dortavik.apkmanager.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntstallUnInstallReceiver extends BroadcastReceiver
{
	 @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String packageName;
	        
	      
	        	Uri data = intent.getData();
		 		// Package broadcast data has the form "package:com.example.app". "package:" is 8
		 		// characters, so substring(8) leaves "com.example.app"; null data throws here.
		 		packageName = data.toString().substring(8);
			       Intent callIntentService=new Intent(context, DatabaseRefresher.class);
			       // The action is passed on so DatabaseRefresher can choose between insert, update
			       // and delete.
			       callIntentService.setAction(intent.getAction());
			       callIntentService.putExtra("pkg", packageName);
			       context.startService(callIntentService);
			   
		           
		        
	       
	  
	}

}
