package com.dordavex.kaixin;

/**
 * TradeMgr.pay calls this on the UI thread.
 */
public interface TradeInf { 
	/**
	 * 
	 * @param payCode 计费点
	 * @param randNum  随机计费的第几个索引值。
	 */
	public void pay(String payCode,int randNum);
	
}
