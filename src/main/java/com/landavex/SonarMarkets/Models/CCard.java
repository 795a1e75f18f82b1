/*
 * Builds a card entry from an account element. Alias and type come from the
 * accountinfo/AccountInfo name/value pairs, name and title both come from the name attribute, and
 * accId comes from id. A null element gives an empty card marked newCard.
 */
package com.landavex.SonarMarkets.Models;

import android.widget.RadioButton;

import com.landavex.SonarMarkets.Util.Util;

import org.w3c.dom.Element;

public class CCard 
{
	public Element el;
	public String name;
	public String alias;
	public String accId;
	public String title; 
	public String type = null;
	public RadioButton rb;
	public boolean newCard = false;
	
	public CCard(Element _el)
	{
		el = _el;
		
		if (el == null)
		{
			newCard = true; 
			return;
		}
		
		newCard = false;
		
		for (Element info: Util.getElementsAtPath(el, "accountinfo/AccountInfo"))
		{
			String infoName  = info.getAttribute("name");
			String infoValue = info.getAttribute("value");
						
			// Other info names are ignored. A repeated name keeps its last value.
			switch (infoName)
			{
				case "Alias":
					alias = infoValue;
					break;
				case "Type":
					type = infoValue;
					break;
			}
		}
		
		title = name = el.getAttribute("name");
		
		accId = el.getAttribute("id");
	}
}
