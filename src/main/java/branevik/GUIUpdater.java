/*
 * Runs on its own thread and, about twice a second, copies a FileTransfer5's figures into the
 * labels and progress bar of a StatusEntry. It first waits while the transfer is paused, then
 * loops until the result contains "Finished" or dieNow is set. bytes and time turn the counts into
 * short texts.
 */
package branevik;

import java.io.File;

/**
 * Shows the progress of one transfer in its StatusEntry about twice a second, from the moment
 * the transfer is released until it has finished or is cancelled.
 */
public class GUIUpdater implements Runnable {
	StatusEntry statusEntry = null;
	FileTransfer5 ft = null;

	public GUIUpdater(StatusEntry statusEntry, FileTransfer5 ft) {
		this.statusEntry = statusEntry;
		this.ft = ft;
	}

	public void run() {
		// Checking dieNow here lets a transfer that is cancelled before it is released still end
		// this thread.
		while (ft.pause && !ft.dieNow) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		// The timing starts once the pause ends, so the elapsed time and the average speed leave
		// out the waiting.
		long start = System.currentTimeMillis();
		long lastTime = start;
		long lastSentTotal = ft.getSentTotal();
		boolean last = false;
		while (!last) {
			// one more pass after the end shows the final figures
			last = ft.getResult().indexOf("Finished") >= 0 || ft.dieNow;
			long now = System.currentTimeMillis();
			long sentTotal = ft.getSentTotal();
			long sizeTotal = ft.getSizeTotal();
			// Speed over the last pass: 250000 bytes sent in 500 ms gives 250000 * 1000 / 500 =
			// 500000 B/s; Math.max(1, ...) avoids a division by zero when no time has passed.
			long speed = (sentTotal - lastSentTotal) * 1000 / Math.max(1, now - lastTime);
			long speedTotal = sentTotal * 1000 / Math.max(1, now - start);
			File f = ft.getCurrentFile();
			if (f != null) {
				statusEntry.filenameLabel.setText(f.getName());
			}
			// The position is 1-based, and shows 0 while f is null or not in the list.
			statusEntry.fileCountLabel.setText((ft.getFiles().indexOf(f) + 1) + " " + LOC.G("of") + " " + ft.getFiles().size());
			statusEntry.bytesLabel.setText(bytes(ft.getSent()) + " " + LOC.G("of") + " " + bytes(ft.getSize()));
			statusEntry.bytesTotalLabel.setText(bytes(sentTotal) + " " + LOC.G("of") + " " + bytes(sizeTotal));
			statusEntry.speedLabel.setText(bytes(speed) + "/s");
			statusEntry.speedTotalLabel.setText(bytes(speedTotal) + "/s");
			statusEntry.timeElapsedLabel.setText(time((now - start) / 1000));
			// Time left is the remaining bytes over the average speed: 3000000 bytes left at
			// 100000 B/s gives 30 s, shown as 0:00:30; it stays blank until a byte has been
			// counted.
			statusEntry.timeTotalLabel.setText(speedTotal > 0 ? time((sizeTotal - sentTotal) / speedTotal) : "");
			// Whole percent: 750 of 1000 bytes gives 75; an unknown total of 0 shows 0.
			statusEntry.progressBar.setValue(sizeTotal > 0 ? (int) (sentTotal * 100 / sizeTotal) : 0);
			lastTime = now;
			lastSentTotal = sentTotal;
			if (!last) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Sizes keep one decimal, cut off rather than rounded: 1536 bytes gives 15360 / 1024 = 15,
	 * shown as 1.5 KB; below 1024 they are plain bytes.
	 */
	static String bytes(long b) {
		if (b < 1024) {
			return b + " B";
		}
		if (b < 1048576) {
			return (b * 10 / 1024) / 10.0 + " KB";
		}
		return (b * 10 / 1048576) / 10.0 + " MB";
	}

	/**
	 * Hours are not wrapped: 3725 seconds gives 1:02:05.
	 */
	static String time(long secs) {
		return String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
	}
}
