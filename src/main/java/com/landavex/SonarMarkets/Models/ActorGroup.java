/*
 * Plain holder for a group's id, name and type, taken from the XML attributes of the same names or
 * left null.
 */
package com.landavex.SonarMarkets.Models;

import org.w3c.dom.Element;

public class ActorGroup
{
    public String id;
    public String name;
    public String type;
    
    public ActorGroup()
    {
    }
    
    public ActorGroup(Element el)
    {
        id = el.getAttribute("id");
        name = el.getAttribute("name");
        type = el.getAttribute("type");
    }
}
