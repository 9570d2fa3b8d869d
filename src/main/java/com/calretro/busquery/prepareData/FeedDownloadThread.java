/*
 * Runs a polling loop for a RealtimeFeedLoader: each pass has the owner download trip updates and
 * then vehicle positions, then waits the interval in 250 ms slices so the owner's stopRequested
 * flag ends the loop within about a quarter second. Since run clears that flag on entry, stop must
 * be requested after the thread has started.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

class FeedDownloadThread extends Thread {
    int intervalSeconds = 60;
    String agency;
    final RealtimeFeedLoader owner;
    public FeedDownloadThread (RealtimeFeedLoader parent, String agency, int interval) {
        owner = parent;
        this.intervalSeconds = interval;
        this.agency = agency;
    }

    @Override
    public void run() {
        owner.stopRequested = false;
        ReadBusInfoDB.log("Scheduled DownloadFeedThread is started!");

        while (owner.stopRequested == false) {
            // The suffix doesn't matter, because feed lookup uses only the first three characters.
            owner.downloadTripUpdates(agency + "123");
            owner.downloadVehiclePositions(agency + "123");
            try {
                int timecnt = 0;
                int step = 250;
                int timeout = intervalSeconds * 1000;
                while (timecnt < timeout) {
                    if (owner.stopRequested == true) {
                        break;
                    }
                    Thread.sleep(step);
                    timecnt += step;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        ReadBusInfoDB.log("Scheduled DownloadFeedThread is terminated!");
    }
}
