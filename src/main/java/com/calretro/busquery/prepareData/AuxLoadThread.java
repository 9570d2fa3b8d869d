/*
 * Runs the owner's fetch for one url and key on its own thread and stores the return value in the
 * owner's result field, which holds it only after run has finished.
 */
package com.calretro.busquery.prepareData;

class AuxLoadThread extends Thread
{
	final CityCodes owner;
	private String url;
	private String key;
	
	public AuxLoadThread(CityCodes owner, String url, String key)
	{
		this.owner = owner;
		this.url = url;
		this.key = key;
	}

	@Override
	public void run()
	{
		owner.result = owner.fetch(url, key);
	}
}
