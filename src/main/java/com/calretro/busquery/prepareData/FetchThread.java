/*
 * Runs the owner's fetch for one url and key on a separate thread and assigns the returned value
 * to the owner's result field.
 */
package com.calretro.busquery.prepareData;

public class FetchThread extends Thread
{
	final TrafficFetcher owner;
	private String url;
	private String key;
	
	public FetchThread(TrafficFetcher owner, String url, String key)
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
