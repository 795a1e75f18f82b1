/*
 * Declares callbacks for order, trade, order-update and order-delete results, plus a response hook
 * that receives an error string.
 */
package com.landavex.SonarMarkets.Models;

public interface MdsPlaceOrderEvent {

	public void OrderOK(String orderInfo);

	public void TradeOK(String tradeInfo);

	public void UpdateOrderOK(String orderInfo);

	public void DeleteOrderOK(String orderInfo);

	public void PlaceOrderResponse(String error);

}
