/*
 * Builds an account's order list from an XML element and keeps it current one element at a time.
 * initFromAccount adds the direct EntryOrders first, then each OrderGroup's members, tagging each
 * member with its group id and whether it comes first in that group. SetOrder replaces an order by
 * id or appends it, and RemoveOrder removes it by id.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.Util.Util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class AccountOrders {
	
	public String logTag = "AccountOrders";
	
	public String accId;
	public String id;	
	/**
	 * Rebuilt from scratch by initFromAccount, with direct orders first and then group members in
	 * document order.
	 */
	public ArrayList<Order> orders;
	
	public void initFromAccount(Element e)
	{
		accId = e.getAttribute("accountid");
		id = e.getAttribute("id");
		orders = new ArrayList<Order>();

		// direct orders
		List<Element> orderEls = Util.getElementsAtPath(e, "orders/current/EntryOrder");

		if (orderEls != null)
		{
			for (Element oe: orderEls)
			{
				Order order = new Order(oe);
				orders.add(order);
			}
		}
		
		// order groups
		orderEls = Util.getElementsAtPath(e, "orders/current/OrderGroup");
		if (orderEls != null)
			for (Element ogEl: orderEls)
			{
				List<Element> orderEls2 = Util.getElementsAtPath(ogEl, "members/EntryOrder");
				
				// Counts within one group, so only that group's first member gets
				// firstOrderInGroup set.
				int cnt = 0;
				for (Element oe: orderEls2)
				{
					Order order = new Order(oe);
					order.orderGroupId = ogEl.getAttribute("id");
					order.firstOrderInGroup = cnt == 0; 
					orders.add(order);
					++cnt;
				}
			}
		
		Log.i(logTag, " - "+orders.size()+" orders");
	}
	
	/**
	 * The loop does not break, so every entry with a matching id is replaced by the same new
	 * Order. When none matches, the order is appended. Either way the new Order is returned.
	 */
	public Order SetOrder(Element e)
	{
		Order order = new Order(e);
		boolean replaced = false;
		
		int i = 0;
		for (Order or: orders)
		{
			if (or.id.equals(order.id))
			{
				orders.set(i, order);
				Log.i(logTag, " - replaced order " + e.getAttribute("id") + ", now: " + orders.size() + " orders");
				replaced = true;
			}
			++i;
		}
		
		if(!replaced)
		{
			orders.add(order);
			Log.i(logTag, " - added order " + e.getAttribute("id") + ", now: " + orders.size() + " orders");
		}
		
		return order;
	}
	
	/**
	 * Removes only the first match, using the index counted alongside, and returns it, or null
	 * when no id matches.
	 */
	public Order RemoveOrder(Element e)
	{
		Order toRemove = null;
		int indexToRemove = 0;
		for (Order o: orders)
		{
			if (o.id.equals(e.getAttribute("id")))
			{
				toRemove = o;
				break;
			}
			++indexToRemove;
		}
		
		if(toRemove != null)
		{
			orders.remove(indexToRemove);
			Log.i(logTag, " - removed order " + e.getAttribute("id") + ", now: " + orders.size() + " orders");
		}
		
		return toRemove;
	}
	
}
