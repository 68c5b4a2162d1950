/*
 * JUnit tests for FlexTransfer's methods that the page's script calls, run against the server of
 * the Page base class. They cover building the list from server items, from the clipboard and from
 * the chooser, then uploading with params and keywords, downloading with resume and zipping,
 * retrying a stalled download, and cancelling. Server paths are passed base64 encoded through
 * path64, and start waits until getProgressJS reports done;true.
 */
package branevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.Test;

public class FlexTransferTest extends Page {
	FlexTransfer page() {
		Properties params = new Properties();
		params.put("url", url);
		params.put("CrushAuth", "session1");
		return (FlexTransfer) open(new FlexTransfer(), params);
	}

	/**
	 * Encodes the path's bytes in the default charset; this makes no difference for the ASCII
	 * paths used here.
	 */
	static String path64(String path) {
		return java.util.Base64.getEncoder().encodeToString(path.getBytes());
	}

	/**
	 * The first transfer of the page, which is the one each test here looks at.
	 */
	static FileTransfer5 transfer(FlexTransfer ft) {
		return (FileTransfer5) ft.fileTransfers.elementAt(0);
	}

	/** Starts the transfer and, for a download, picks the local folder in the chooser. */
	void start(FlexTransfer ft, String zipName, String params, String keywords) throws Exception {
		// Arguments in order: zip name, two flags set to false, the params string and the
		// keywords.
		ft.startTransferJS(zipName, "false", "false", params, keywords);
		// Only a download asks for a local folder, so only then is the chooser answered.
		if (ft.transferMode.equals("download")) {
			choose(local);
		}
		waitFor(() -> ft.getProgressJS().indexOf("done;true") >= 0);
	}

	@Test(timeout = 60000)
	public void theListTakesServerItemsPastedAndBrowsedFiles() throws Exception {
		FlexTransfer ft = page();
		// a request that fails (a path not in base64) still returns, and the next ones are served
		ft.addFileJS("FILE", "a.txt", "5", "/a.txt");
		// Adding the same path twice leaves one entry, as the list below shows.
		ft.addFileJS("FILE", "a.txt", "5", path64("/docs/a.txt"));
		ft.addFileJS("FILE", "a.txt", "5", path64("/docs/a.txt"));
		ft.addFileJS("DIR", "sub", "0", path64("/docs/sub"));
		String end = "---------------------------------\racceptingDrop:false\r";
		// Each entry is type, size, name and parent folder joined by :~:, ending in \r, and the
		// list ends with a dashed line and the acceptingDrop state.
		assertEquals("File:~:5:~:a.txt:~:/docs/\rFolder:~:0:~:sub:~:/docs/\r" + end, ft.getListJS(0, 0, 0, 0));
		// Removes the entry with that name.
		ft.removeJS("a.txt");
		assertEquals("Folder:~:0:~:sub:~:/docs/\r" + end, ft.getListJS(0, 0, 0, 0));
		ft.clearJS();
		assertEquals(end, ft.getListJS(0, 0, 0, 0));

		// The clipboard offers only a file list, which pasteJS turns into an entry with the
		// canonical local path.
		File pasted = file(local, "pasted.txt", "12345");
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.javaFileListFlavor};
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.equals(DataFlavor.javaFileListFlavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return files(pasted);
			}
		}, null);
		ft.pasteJS();
		assertEquals("File:~:5:~:pasted.txt:~:" + pasted.getCanonicalPath() + "\r" + end, ft.getListJS(0, 0, 0, 0));
		File dir = new File(local, "dir");
		dir.mkdir();
		// browseJS returns before a choice is made, so the chooser is answered afterwards and the
		// test waits for the two files to appear.
		ft.browseJS();
		choose(pasted, dir);
		waitFor(() -> ft.ep.addedFiles.size() == 2);
		assertTrue(ft.getListJS(0, 0, 0, 0).startsWith("File:~:5:~:pasted.txt:~:" + pasted.getCanonicalPath() + "\rFolder:~:"));
	}

	@Test
	public void uploadSendsFilesWithParamsAndKeywords() throws Exception {
		FlexTransfer ft = page();
		ft.ep.addFilesToTree(files(file(local, "a.txt", "alpha"), file(local, "dir/c.txt", "gamma").getParentFile()));
		// Each pair in the params string reaches the server with the prefix META_, and the
		// keywords arrive as keywords=holiday.
		start(ft, "", "color=red&size=L", "holiday");
		assertEquals("alpha", read(new File(serverFolder, "a.txt")));
		assertEquals("gamma", read(new File(serverFolder, "dir/c.txt")));
		String log = serverLog.toString();
		assertTrue(log, log.indexOf("META_color=red") >= 0 && log.indexOf("META_size=L") >= 0 && log.indexOf("keywords=holiday") >= 0);
		// After the upload, the progress text starts with the label at 100 followed by done;true.
		waitFor(() -> ft.getProgressJS().startsWith("progressLabel;100\rdone;true\r"));
	}

	@Test
	public void downloadBringsFilesFoldersResumesAndZips() throws Exception {
		file(serverFolder, "a.txt", "alpha");
		file(serverFolder, "docs/sub/b.txt", "beta");
		// A name with a space, &, + and % checks that the path survives the request unchanged.
		file(serverFolder, "docs/x y&z+%.txt", "chi");
		file(serverFolder, "my notes.txt", "notes");
		String text = "0123456789".repeat(300);
		file(serverFolder, "c.txt", text);
		FlexTransfer ft = page();
		ft.setTransfersModeJS("download");
		ft.addFileJS("FILE", "a.txt", "5", path64("/a.txt"));
		ft.addFileJS("DIR", "docs", "0", path64("/docs"));
		ft.addFileJS("FILE", "my notes.txt", "5", path64("/my notes.txt"));
		start(ft, "", "", "");
		assertEquals("alpha", read(new File(local, "a.txt")));
		assertEquals("beta", read(new File(local, "docs/sub/b.txt")));
		assertEquals("notes", read(new File(local, "my notes.txt")));

		// a folder already here gets only what it lacks, as one zip of those paths
		new File(local, "docs/sub/b.txt").delete();
		new File(local, "docs/x y&z+%.txt").delete();
		// The first 1000 characters of c.txt are already here, so the download has to complete the
		// file rather than replace it.
		file(local, "c.txt", text.substring(0, 1000));
		ft.clearJS();
		ft.addFileJS("DIR", "docs", "0", path64("/docs"));
		ft.addFileJS("FILE", "c.txt", "" + text.length(), path64("/c.txt"));
		start(ft, "", "", "");
		assertEquals("beta", read(new File(local, "docs/sub/b.txt")));
		assertEquals("chi", read(new File(local, "docs/x y&z+%.txt")));
		assertEquals(text, read(new File(local, "c.txt")));

		ft.clearJS();
		ft.addFileJS("DIR", "docs", "0", path64("/docs"));
		new File(local, "docs/sub/b.txt").delete();
		new File(local, "docs/sub").delete();
		new File(local, "docs/x y&z+%.txt").delete();
		new File(local, "docs").delete();
		// With a zip name the folder arrives as all.zip, and no docs folder is made locally.
		start(ft, "all.zip", "", "");
		ZipFile zip = new ZipFile(new File(local, "all.zip"));
		assertEquals("beta", new String(zip.getInputStream(zip.getEntry("docs/sub/b.txt")).readAllBytes()));
		assertFalse(new File(local, "docs").exists());
	}

	@Test
	public void aDownloadStalledForAMinuteIsTriedAgain() throws Exception {
		// 1000000 characters, of which the first 1000 are already local.
		String text = "0123456789".repeat(100000);
		file(serverFolder, "big.txt", text);
		file(local, "big.txt", text.substring(0, 1000));
		FlexTransfer ft = page();
		ft.setTransfersModeJS("download");
		ft.addFileJS("FILE", "big.txt", "" + text.length(), path64("/big.txt"));
		// the server answers nothing until the monitor has given up on the attempt
		new ProcessBuilder("kill", "-STOP", "" + server.pid()).start().waitFor();
		// The finally block lets the server process continue even when the wait below fails.
		try {
			ft.startTransferJS("", "false", "false", "", "");
			choose(local);
			// Waits up to 900 times 100 ms, 90 seconds, for the transfer's error to mention
			// Timeout.
			for (int x = 0; x < 900 && transfer(ft).error.indexOf("Timeout") < 0; x++) {
				Thread.sleep(100);
			}
		} finally {
			new ProcessBuilder("kill", "-CONT", "" + server.pid()).start().waitFor();
		}
		waitFor(() -> ft.getProgressJS().indexOf("done;true") >= 0);
		// Once the server runs again, the retry completes the file.
		assertTrue(read(new File(local, "big.txt")).equals(text));
	}

	@Test
	public void cancelTransfersJSStopsARunningTransfer() throws Exception {
		File big = big(local);
		FlexTransfer ft = page();
		ft.ep.addFilesToTree(files(big));
		ft.startTransferJS("", "false", "false", "", "");
		// Waits until bytes have been sent, so the cancel interrupts a running transfer.
		waitFor(() -> transfer(ft).getSent() > 0);
		ft.cancelTransfersJS();
		transfer(ft).theThread.join(20000);
		assertFalse(transfer(ft).theThread.isAlive());
		// A cancelled transfer reports done;false, and the server keeps only part of the file.
		assertTrue(ft.getProgressJS().indexOf("done;false") >= 0);
		assertTrue(new File(serverFolder, "big.bin").length() < big.length());
	}
}
