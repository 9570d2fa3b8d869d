package com.calretro.busquery.prepareData;

// Downloads one URL to a file on its own thread, through its owner's downloader: StopDataBuilder's
// downloadFile (PTX-signed GET, five tries) or TrainDataPreparer's download (one try, given method).
class DownloadThread extends Thread {
	final StopDataBuilder builder;
	final TrainDataPreparer preparer;
	private String url;
	private String file;
	private String method;

	DownloadThread(StopDataBuilder builder, String url, String file) {
		this.builder = builder;
		this.preparer = null;
		this.url = url;
		this.file = file;
	}

	DownloadThread(TrainDataPreparer preparer, String url, String file, String method) {
		this.builder = null;
		this.preparer = preparer;
		this.url = url;
		this.file = file;
		this.method = method;
	}

	@Override
	public void run() {
		if (builder != null) {
			builder.downloadFile(url, file);
		} else {
			preparer.download(url, file, method);
		}
	}
}
