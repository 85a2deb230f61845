/*
 * Holds the integer message codes that API posts and MainActivity's handler matches, plus callback
 * name strings and SendMessage, which passes a JSON string to a method on the Unity GameObject
 * named Main.
 */
package com.sdk;

import com.unity3d.player.UnityPlayer;

public class SDKUtility {
	public class SDKFUNSTYPE {
		public static final int INIT = 0;
		public static final int LOGIN = 1;
		public static final int LOGOUT = 2;
		public static final int PAY = 3;
		public static final int GAMECENTER = 4;
	}
	
	public class CALLBACKFUNCTIONNAME {
		public static final String LOGINCALLBACK = "LoginCallBcak";
		public static final String PAYCALLBACK = "PayCallBcak";
	}
	
	private static final String SDKMgr ="Main"; 
	public static void SendMessage(String funString,String json) {
		UnityPlayer.UnitySendMessage(SDKMgr, funString, json);
	}
}
