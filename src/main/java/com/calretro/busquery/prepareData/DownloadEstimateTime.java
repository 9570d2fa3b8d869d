package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Downloads arrival times for what the screens queue: route ids (addRouteIdToQueue) and stop
 * location ids (addStopLocationIdToQueue). A background thread walks both queues every
 * Config.RefreshTime seconds and hands each id to downloadArrivalTimeKernel. An id counts as
 * downloaded once the kernel has run for it.
 */
public class DownloadEstimateTime {
	private final LinkedHashSet<String> routeIdQueue = new LinkedHashSet<String>();
	private final LinkedHashSet<String> stopLocationIdQueue = new LinkedHashSet<String>();
	// 代碼 -> 上次下載完成的時間
	private final HashMap<String, Long> lastDownloadTime = new HashMap<String, Long>();
	private boolean bPaused = false;
	private Thread downloadThread;

	/**
	 * The id a stop is queued and marked downloaded under: "rom" is downloaded by stop location,
	 * every other city by route.
	 */
	public static String downloadQueueId(StopInfo stopInfo) {
		if (stopInfo.routeId.startsWith("rom"))
			return stopInfo.stopLocationId;
		return stopInfo.routeId;
	}

	public void addRouteIdToQueue(ArrayList<StopInfo> stopInfoList) {
		HashSet<String> ids = new HashSet<String>();
		for (StopInfo stopInfo : stopInfoList)
			ids.add(downloadQueueId(stopInfo));
		addToQueue(routeIdQueue, ids);
	}

	public void addRouteIdToQueue(HashSet<String> ids) {
		addToQueue(routeIdQueue, ids);
	}

	public void addStopLocationIdToQueue(ArrayList<StopInfo> stopInfoList) {
		HashSet<String> ids = new HashSet<String>();
		for (StopInfo stopInfo : stopInfoList)
			ids.add(stopInfo.stopLocationId);
		addToQueue(stopLocationIdQueue, ids);
	}

	public synchronized void removeFromRouteIdDownloadQueue(StopInfo stopInfo) {
		routeIdQueue.remove(downloadQueueId(stopInfo));
	}

	public synchronized void clearDownloadQueue() {
		routeIdQueue.clear();
		stopLocationIdQueue.clear();
	}

	public synchronized void pauseDownload() {
		bPaused = true;
	}

	public synchronized void resumeDownload() {
		bPaused = false;
		notifyAll();
	}

	// 佇列中每個代碼都至少下載過一次
	public synchronized boolean isDownloadComplete() {
		return lastDownloadTime.keySet().containsAll(routeIdQueue) && lastDownloadTime.keySet().containsAll(stopLocationIdQueue);
	}

	public synchronized boolean isDownloadComplete(String queueId) {
		return lastDownloadTime.containsKey(queueId);
	}

	/**
	 * Downloads the arrival times of one route (stopLocationId "") or of one stop location
	 * (bStopLocation true) and fills them in for the screens.
	 */
	public void downloadArrivalTimeKernel(String routeId, String stopLocationId, boolean bStopLocation) {
		// Left empty on purpose: issue [F] writes the kernel (dispatch to the per-city fetchers by
		// the route id's city prefix). The queue and its thread above already call it.
	}

	private synchronized void addToQueue(LinkedHashSet<String> queue, Collection<String> ids) {
		for (String id : ids) {
			if (id != null && !id.isEmpty())
				queue.add(id);
		}
		// 新加入的代碼馬上下載, 不等下一個週期
		notifyAll();
		if (downloadThread == null) {
			downloadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					downloadLoop();
				}
			}, "DownloadEstimateTime");
			downloadThread.setDaemon(true);
			downloadThread.start();
		}
	}

	/**
	 * Each pass downloads the queued ids that are due: never downloaded, or last downloaded
	 * Config.RefreshTime seconds ago or more. Between passes it sleeps until the next id is due
	 * or the queue changes.
	 */
	private void downloadLoop() {
		while (true) {
			ArrayList<String> routeIds = new ArrayList<String>();
			ArrayList<String> stopLocationIds = new ArrayList<String>();
			synchronized (this) {
				while (true) {
					long now = System.currentTimeMillis();
					long period = Math.max(1, Config.RefreshTime) * 1000L;
					long nextDue = Long.MAX_VALUE;
					if (!bPaused) {
						nextDue = collectDue(routeIdQueue, routeIds, now, period, nextDue);
						nextDue = collectDue(stopLocationIdQueue, stopLocationIds, now, period, nextDue);
					}
					if (!routeIds.isEmpty() || !stopLocationIds.isEmpty())
						break;
					try {
						if (nextDue == Long.MAX_VALUE)
							wait();
						else
							wait(Math.max(1, nextDue - now));
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			for (String id : routeIds) {
				download(routeIdQueue, id, false);
			}
			for (String id : stopLocationIds) {
				download(stopLocationIdQueue, id, true);
			}
		}
	}

	private long collectDue(LinkedHashSet<String> queue, ArrayList<String> due, long now, long period, long nextDue) {
		for (String id : queue) {
			Long last = lastDownloadTime.get(id);
			if (last == null || now - last >= period)
				due.add(id);
			else
				nextDue = Math.min(nextDue, last + period);
		}
		return nextDue;
	}

	private void download(LinkedHashSet<String> queue, String id, boolean bStopLocation) {
		synchronized (this) {
			// 已移出佇列或暫停時跳過
			if (bPaused || !queue.contains(id))
				return;
		}
		try {
			if (bStopLocation)
				downloadArrivalTimeKernel("", id, true);
			else
				downloadArrivalTimeKernel(id, "", false);
		} catch (Exception e) {
		}
		synchronized (this) {
			lastDownloadTime.put(id, System.currentTimeMillis());
		}
	}
}
