/*
 * Runs the owner's downloadUrl for one url and key on a separate thread and stores the returned
 * value in the owner's succeeded field.
 */
package com.calretro.busquery.prepareData;

public class DataFetchThread extends Thread
{
	final BusDataPreparer owner;
	private String url;
	private String key;
	
	public DataFetchThread(BusDataPreparer owner, String url, String key)
	{
		this.owner = owner;
		this.url = url;
		this.key = key;
	}

	@Override
	public void run()
	{
		owner.succeeded = owner.downloadUrl(url, key);
	}
}
