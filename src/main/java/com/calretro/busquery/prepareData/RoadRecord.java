/*
 * Holds one road entry's descriptive fields as public mutable strings. The constructor takes
 * direction before type and location, which differs from the order the fields are declared in.
 */
package com.calretro.busquery.prepareData;

class RoadRecord
{
	final CityCodes owner;
	public String code;
	public String name;
	public String type;
	public String location;
	public String direction;
	public String note;
		
	public RoadRecord(CityCodes owner, String code, String name, String direction, String type, String location, String note)
	{
		this.owner = owner;
		this.code = code;
		this.name = name;
		this.type = type;
		this.location = location;
		this.direction = direction;
		this.note = note;
	}

}
