package com.landavex.SonarMarkets.Models;

/**
 * Result callbacks for placing, updating and deleting orders.
 */
public interface MdsPlaceOrderEvent {

	public void OrderOK(String orderid);

	public void TradeOK(String tradeid);

	public void UpdateOrderOK(String orderid);

	public void DeleteOrderOK(String tradeid);

	public void PlaceOrderResponse(String error);

}
