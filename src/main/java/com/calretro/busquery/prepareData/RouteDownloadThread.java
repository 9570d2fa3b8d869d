/*
 * Runs owner.downloadPaginated(url, path, htmlTag) on its own thread and writes the boolean result
 * into owner.downloadSucceeded. That field holds this run's result only once run has returned, so
 * the owner has to wait for the thread before reading it.
 */
package com.calretro.busquery.prepareData;

// BusDataDownloader.downloadInThread 的下載執行緒: 分頁下載到檔案, 結果放在 downloadSucceeded
class RouteDownloadThread extends Thread {
	final BusDataDownloader owner;
	String url;
	String path;
	String htmlTag;

	RouteDownloadThread(BusDataDownloader owner, String url, String path, String htmlTag) {
		this.owner = owner;
		this.url = url;
		this.path = path;
		this.htmlTag = htmlTag;
	}

	@Override
	public void run() {
		owner.downloadSucceeded = owner.downloadPaginated(url, path, htmlTag);
	}
}
