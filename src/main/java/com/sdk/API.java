/*
 * Static entry points that hand SDK requests to MainActivity: each posts a SDKFUNSTYPE code to its
 * myHandler, so the work runs on the handler's thread rather than the caller's. PayMoney stores
 * its arguments in currnetPayData before posting, because the handler's PAY case reads only
 * currnetPayData.Num. Every call needs MainActivity.onCreate to have set currentMainActivity.
 */
package com.sdk;

import com.galrozo.happy.hwgame.MainActivity;
import com.sdk.SDKUtility.SDKFUNSTYPE;

public class API {
	//接口数据**************************************************************************
	
	public static PayData currnetPayData;
		//{Num="支付编码",Count= 介绍用数量,OderID="支付回调函数",Currency="货币种类"}
	public static void InitSdk() {//初始化
		MainActivity.currentMainActivity.myHandler.sendEmptyMessage(SDKFUNSTYPE.INIT);
	}
	
	public static void Login() {//登录
		MainActivity.currentMainActivity.myHandler.sendEmptyMessage(SDKFUNSTYPE.LOGIN);
	}
	
	public static void LogOut() {//登出
		MainActivity.currentMainActivity.myHandler.sendEmptyMessage(SDKFUNSTYPE.LOGOUT);	
	}

	/**
	 * If a second PayMoney call comes before the first message is handled, it overwrites
	 * currnetPayData, so both messages pay for the later code.
	 */
	public static void PayMoney(String Num,int Count,String OderID, String Currency) {//调用支付方法
		currnetPayData = new PayData(Num,Count,OderID,Currency);
		MainActivity.currentMainActivity.myHandler.sendEmptyMessage(SDKFUNSTYPE.PAY);
	}
	
	public static void GameCenter() {//调用游戏中心
		MainActivity.currentMainActivity.myHandler.sendEmptyMessage(SDKFUNSTYPE.GAMECENTER);
	}
	
	/**
	 * Fixed list of seven entries, each a currency code, a space and a price, with every entry
	 * ending in '#'.
	 */
	public static String PriceInfo() {//价格信息
		//货币代码#价格
		return "USD 1#USD 3#USD 11.4#USD 16.4#USD 1.4#USD 2#USD 5#";
	}
	
	public static class PayData{
		public String Num;
		public int Count;
		public String OderID;
		public String Currency;

		public PayData(String payCode,int pCount,String pOderID,String pCurrency) {
			Num = payCode;
			Count = pCount;
			OderID = pOderID;
			Currency = pCurrency;
		}
	}
	
	//内部数据*************************************************************************

	public static InstanceData currnetInstanceData;
	public static class InstanceData{
		public String Country;
		public String Currency;
		public String Language;
		public float Ratio;

		public InstanceData(String Country,String Currency,String Language,float Ratio) {
			this.Country = Country;
			this.Currency = Currency;
			this.Language = Language;
			this.Ratio = Ratio;
		}
	}
}
