/*
 * Holds an account's positions, parsed from XML and keyed by position id, together with a second
 * map that groups them by listing id into Positions objects. initFromAccount, SetPosition and
 * RemovePosition change the id map and then rebuild the listing map in full. _UpdatePosition
 * instead patches both maps in place for a single position.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.Util.Util;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class AccountPositions {
	
	public String logTag = "AccountPositions";
	
	public String accId;	
	/**
	 * updateByListingId casts every value to Position, so only single positions may be stored
	 * here.
	 */
	public HashMap<String, PositionListItem> positionsById;
	public HashMap<String, PositionListItem> positionsByListingId;
	
	/**
	 * Builds a new map each time, so a reference to the old map no longer sees changes; within a
	 * group, positions are added in HashMap iteration order.
	 */
	void updateByListingId()
	{
		positionsByListingId = new HashMap<String, PositionListItem>();
		for (PositionListItem item: positionsById.values())
		{
			Position position = (Position)item;
			
			Positions positions = (Positions)positionsByListingId.get(item.listing.idStr);
			if (positions == null)
			{
				// The group is built from position.listingId but keyed by listing.idStr.
				positions = new Positions(position.listingId);
				positionsByListingId.put(item.listing.idStr, positions);
			}
			positions.Add(position);
		}
	}
	
	public void initFromAccount(Element e)
	{
		accId = e.getAttribute("accountid");
		positionsById = new HashMap<String, PositionListItem>();
		List<Element> posEls = Util.getElementsAtPath(e, "positions/Position");
		if (posEls == null)
		{
			Log.i(logTag, " - no positions");
			return;
		}
		for (Element pe: posEls)
		{
			Position position = new Position(pe);
			positionsById.put(pe.getAttribute("id"), position);
		}
		updateByListingId();

		Log.i(logTag, " - "+positionsById.size()+" positions ("+positionsByListingId.size()+" aggregated)");
	}
	
	/**
	 * An existing id is overwritten, so sending the same position twice does not duplicate it.
	 */
	public void SetPosition(Element e)
	{
		Position position = new Position(e);
		positionsById.put(e.getAttribute("id"), position);
		updateByListingId();
		Log.i(logTag, " - set position " + e.getAttribute("id") + ", now: " + positionsById.size() + " positions ("+positionsByListingId.size()+" aggregated)");
	}
	
	public void RemovePosition(Element e)
	{
		positionsById.remove(e.getAttribute("id"));
		updateByListingId();
		Log.i(logTag, " - removed position " + e.getAttribute("id") + ", now: " + positionsById.size() + " positions ("+positionsByListingId.size()+" aggregated)");
	}
	
	/**
	 * Only "Position" nodes are handled. When the listing has no group, positionsById has already
	 * been updated but the listing map has not, and the two stay out of step until the next full
	 * rebuild.
	 */
	public void _UpdatePosition(Element e)
	{
		if (e.getNodeName().equals("Position"))
		{
			Position updatedPosition = new Position(e);
			positionsById.put(e.getAttribute("id"), updatedPosition);
			Positions positions = (Positions)positionsByListingId.get(updatedPosition.listing.idStr);
			if (positions == null)
			{
				Log.e(logTag, "pos not found in bylid");
				return;
			} 
			Log.i(logTag, " - removing position");
			// The old entry is removed by id before the new one is added, so the group does not
			// hold two entries for the same position.
			positions.Remove(updatedPosition.id);
			Log.i(logTag, " - adding");
			positions.Add(updatedPosition);
			
		}
		else
			Log.e(logTag, "trying to update "+e.getNodeName());
	}

}
