/*
 * Downloads a list of remote items into a folder the user picks, using the HTTP connection, item
 * list, progress counters and stop flag held by the shared FileTransfer5 object. A first pass
 * works out the byte total: each folder's ":filetree" listing is fetched to size it and to find
 * which of its entries are missing or short on disk. A second pass downloads each item, retrying
 * up to 3600 times: a short single file resumes with a Range request, an existing folder gets only
 * its incomplete entries as one zip, and anything else comes as a zip that is unpacked or saved
 * whole. A downloadMonitor thread watches ft.sentTotal and, after a minute without progress, tears
 * down the connection so the attempt fails and is retried.
 */
package branevik;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;

public class Downloader implements Runnable {
	/**
	 * The streams are fields, not locals, so the monitor thread can close the output file that run
	 * is writing.
	 */
	FileTransfer5 ft = null;
	InputStream in = null;
	OutputStreamWriter wr = null;
	RandomAccessFile out = null;
	ZipInputStream zin = null;

	public Downloader(FileTransfer5 ft) {
		this.ft = ft;
	}

	public void run() {
		try {
			Vector resumeDIRs = new Vector();
			long resumeDIRsize = 0;
			URL u = null;
			String data = null;
			int bytes_read = 0;
			// One buffer serves every read in run, from the folder listings to the zip entries.
			byte[] buffer = new byte[65535];
			// Create a file chooser
			JFileChooser chooser = new JFileChooser("~");
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setMultiSelectionEnabled(false);

			// Continue only if a folder has been selected
			int returnVal = chooser.showOpenDialog(null);
			// Stays empty when the dialog is cancelled, and then nothing is downloaded.
			String home = "";
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File f = new File(chooser.getSelectedFile().getPath());
				home = f.getPath().replace('\\', '/');
				if (!home.endsWith("/")) {
					home += "/";
				}
				// Rebuilt from zero in the loop below as the sum of every item's "size".
				ft.sizeTotal = 0;
				for (int x = 0; x < ft.files.size(); x++) {
					Properties fileInfo = (Properties) ft.files.elementAt(x);
					resumeDIRsize = 0;
					if (fileInfo.getProperty("type").equalsIgnoreCase("DIR")) {
						// Each folder keeps its own list of incomplete entries.
						resumeDIRs = new Vector();
						// URLEncoder turns spaces into "+" and slashes into "%2F", so both are put
						// back to give a path URL; the path's first character is dropped before
						// joining.
						u = new URL(ft.url + URLEncoder.encode(fileInfo.getProperty("path").substring(1) + fileInfo.getProperty("name"), "UTF8").replace("+", "%20").replace("%2F", "/") + "/:filetree");
						System.out.println("" + new Date() + ":Getting folder contents information " + u.toExternalForm());
						ft.urlc = (HttpURLConnection) u.openConnection();
						ft.urlc.setReadTimeout(70000);
						ft.urlc.setRequestMethod("GET");
						ft.urlc.setUseCaches(false);
						ft.urlc.setDoInput(true);
						// Read the response
						in = ft.urlc.getInputStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bytes_read = 0;
						while (bytes_read >= 0) {
							bytes_read = in.read(buffer);
							if (bytes_read > 0)
								baos.write(buffer, 0, bytes_read);
						}
						in.close();
						BufferedReader br = new BufferedReader(new StringReader(new String(baos.toByteArray(), "UTF8")));
						data = "";
						long folderSize = 0;
						long entrySize = 0;
						while ((data = br.readLine()) != null) {
							// Each listing line is whitespace-split: the fifth token is the entry
							// size and everything from the ninth token on, rejoined with single
							// spaces, is the relative path.
							StringTokenizer st = new StringTokenizer(data);
							st.nextToken();
							st.nextToken();
							st.nextToken();
							st.nextToken();
							entrySize = Long.parseLong(st.nextToken());
							folderSize += entrySize;
							st.nextToken();
							st.nextToken();
							st.nextToken();
							String entryPath = st.nextToken();
							while (st.hasMoreTokens()) {
								entryPath += " " + st.nextToken();
							}
							// A missing file has length 0, so it is queued whenever its listed
							// size is above 0; a local file as long as or longer than the listing
							// is treated as complete.
							if ((new File(home + entryPath).length() < entrySize)) {
								resumeDIRs.add(entryPath);
								resumeDIRsize += entrySize;
							}
						}
						fileInfo.put("size", "" + folderSize);
						fileInfo.put("resumeDIRs", resumeDIRs);
						fileInfo.put("resumeDIRsize", "" + resumeDIRsize);
					}
					// A non-folder item must already carry a numeric "size"; otherwise parseLong
					// throws and the outer catch ends the whole run.
					ft.sizeTotal = ft.sizeTotal + Long.parseLong(fileInfo.getProperty("size"));
					// Local targets are appended in the same order as ft.files, so index x matches
					// in both lists during the download pass.
					ft.getFiles().addElement(new File(home + fileInfo.getProperty("name")));
				}

				boolean resume = false;

				for (int x = 0; x < ft.files.size(); x++) {
					if (monitor != null)
						monitor.interrupt();
					// One monitor is started per item, before its attempts, and it watches this
					// downloader thread.
					monitor = new Thread(new downloadMonitor(Thread.currentThread()));
					monitor.start();
					if (ft.dieNow)
						break;
					int attempts = 0;
					// Attempts stop at 3600 or when ft.dieNow is set; a successful attempt leaves
					// the loop through the break after the transfer.
					while (attempts++ < 3600 && !ft.dieNow) {
						try {
							resume = false;
							ft.sent = 0;
							Properties fileInfo = (Properties) ft.files.elementAt(x);
							// The folder branch is taken only when the local folder already
							// exists; a folder not yet on disk falls to the whole-zip branch.
							if ((new File(home + fileInfo.getProperty("name"))).exists() && fileInfo.getProperty("type").equalsIgnoreCase("DIR")) {
								// Request the incomplete folder entries as one zip
								resumeDIRs = (Vector) fileInfo.get("resumeDIRs");
								resumeDIRsize = Long.parseLong(fileInfo.getProperty("resumeDIRsize"));
								data = "command=downloadAsZip";
								data += "&path=/";
								data += "&paths=";
								// The queued entry paths are URL-encoded one by one and joined
								// with ":", for example "a.txt:b/c.txt".
								for (int i = 0; i < resumeDIRs.size(); i++)
								{
									data += URLEncoder.encode((String) resumeDIRs.get(i), "UTF8");
									if (i + 1 < resumeDIRs.size())
										data += ":";
								}
								u = new URL(ft.url + "WebInterface/function/");
								ft.urlc = (HttpURLConnection) u.openConnection();
								ft.urlc.setReadTimeout(70000);
								ft.urlc.setDoOutput(true);
								ft.urlc.setRequestMethod("POST");
								wr = new OutputStreamWriter(ft.urlc.getOutputStream(), "UTF8");
								wr.write(data);
								wr.flush();
								// Read the response
								in = ft.urlc.getInputStream();
								ft.currentFile = (File) ft.getFiles().elementAt(x);
								// Only the missing entries are fetched, so the entries already here
								// leave the total, on the first try alone.
								if (attempts == 1)
									ft.sizeTotal -= Long.parseLong(fileInfo.getProperty("size")) - resumeDIRsize;
								// Progress for this item covers only the bytes of the entries
								// being fetched.
								ft.size = resumeDIRsize;
								ft.sent = 0;
							}
							else if ((new File(home + fileInfo.getProperty("name")).exists())
									&& (new File(home + fileInfo.getProperty("name")).length() < Long.parseLong(fileInfo.getProperty("size"))
											&& !new File(home + fileInfo.getProperty("name")).isDirectory())) {
								resume = true;
								u = new URL(ft.url + URLEncoder.encode(fileInfo.getProperty("path").substring(1) + fileInfo.getProperty("name"), "UTF8").replace("+", "%20").replace("%2F", "/"));
								System.out.println("" + new Date() + ":Resuming to download file " + fileInfo.getProperty("name") + " to " + home);
								ft.urlc = (HttpURLConnection) u.openConnection();
								ft.urlc.setReadTimeout(70000);
								ft.urlc.setRequestMethod("GET");
								if (resume)
									ft.urlc.setRequestProperty("Range", "bytes=" + new File(home + fileInfo.getProperty("name")).length() + "-");
								ft.urlc.setUseCaches(false);
								ft.urlc.setDoInput(true);
								// Read the response
								in = ft.urlc.getInputStream();
								ft.currentFile = (File) ft.getFiles().elementAt(x);
								ft.size = Long.parseLong(fileInfo.getProperty("size"));
								ft.sent = 0;
							}
							else {
								// Get the item as one zip.
								u = new URL(ft.url + URLEncoder.encode(fileInfo.getProperty("path").substring(1) + fileInfo.getProperty("name"), "UTF8").replace("+", "%20").replace("%2F", "/") + ".zip");
								System.out.println("" + new Date() + ":Downloading file " + u.toExternalForm() + " to " + home);
								ft.urlc = (HttpURLConnection) u.openConnection();
								ft.urlc.setReadTimeout(70000);
								ft.urlc.setRequestMethod("GET");
								if (resume)
									ft.urlc.setRequestProperty("Range", "bytes=" + new File(home + fileInfo.getProperty("name")).length() + "-");
								ft.urlc.setUseCaches(false);
								ft.urlc.setDoInput(true);
								// Read the response
								in = ft.urlc.getInputStream();
								ft.currentFile = (File) ft.getFiles().elementAt(x);
								ft.size = Long.parseLong(fileInfo.getProperty("size"));
								ft.sent = 0;
							}
							if (resume) {
								if (!ft.dieNow) {
									out = new RandomAccessFile(home + fileInfo.getProperty("name"), "rw");
									try {
										// The bytes already on disk count as sent, so ft.sentTotal
										// can still reach ft.sizeTotal, which holds the full file
										// size.
										ft.sent += out.length();
										ft.sentTotal += out.length();
										out.seek(out.length());
										bytes_read = 0;
										while (bytes_read >= 0 && !ft.dieNow) {
											bytes_read = in.read(buffer);
											if (bytes_read >= 0) {
												out.write(buffer, 0, bytes_read);
												ft.sent += bytes_read;
												ft.sentTotal += bytes_read;
											}
										}
									}
									finally {
										out.close();
									}
								}
							}
							else {
								// Any uploadType but "allzip" unpacks the stream into the chosen
								// folder; "allzip" keeps it as one file.
								if (!ft.uploadType.equalsIgnoreCase("allzip")) {
									zin = new ZipInputStream(in);
									ZipEntry entry;
									while ((entry = zin.getNextEntry()) != null) {
										if (ft.dieNow)
											break;

										String entryName = entry.getName();
										entryName = entryName.replace('\\', '/');

										// Skip entries that would land outside the chosen folder
										if (!new File(home + entryName).getCanonicalFile().toPath().startsWith(new File(home).getCanonicalFile().toPath()))
											continue;

										// A name ending in "/" marks a directory entry.
										if (entry.isDirectory())
											// Assume directories are stored parents first then children.
											(new File(home + entryName)).mkdirs();
										else {
											(new File(all_but_last(home + entryName))).mkdirs();
											out = new RandomAccessFile(home + entryName, "rw");
											try {
												// Truncating first stops a shorter new copy from
												// leaving the old file's tail behind.
												out.setLength(0);
												// Transfer bytes from the ZIP file to the output file
												bytes_read = 0;
												while (bytes_read >= 0 && !ft.dieNow) {
													bytes_read = zin.read(buffer);
													if (bytes_read > 0) {
														out.write(buffer, 0, bytes_read);
														ft.sent += bytes_read;
														ft.sentTotal += bytes_read;
													}
												}
											}
											finally {
												out.close();
											}
										}
									}
									zin.close();
								}
								else {
									// Download all files as one zip, moving an existing one aside under a numbered name.
									if (!ft.dieNow) {
										int loops = 0;
										// The existing zip is renamed to the first free numbered
										// name; with ft.allZip "x.zip" and "1x.zip" taken, it
										// becomes "2x.zip", trying up to 1000 numbers.
										while ((new File(home + ft.allZip)).exists() && loops < 1000) {
											loops++;
											if (!(new File(home + loops + ft.allZip)).exists())
												(new File(home + ft.allZip)).renameTo(new File(home + loops + ft.allZip));
										}
										out = new RandomAccessFile(home + ft.allZip, "rw");
										try {
											out.setLength(0);
											bytes_read = 0;
											while (bytes_read >= 0 && !ft.dieNow) {
												bytes_read = in.read(buffer);
												if (bytes_read > 0) {
													out.write(buffer, 0, bytes_read);
													ft.sent += bytes_read;
													ft.sentTotal += bytes_read;
												}
											}
										}
										finally {
											out.close();
										}
									}

								}
							}

							break;
						}
						catch (Exception e) {
							// A failure caused by a stop request is not reported.
							if (!ft.dieNow) {
								System.out.println("" + new Date() + ":Transfer error.");
								e.printStackTrace();
							}
							// The next try counts its bytes again.
							ft.sentTotal -= ft.sent;
						}
						finally {
							if (monitor != null)
								monitor.interrupt();
							if (wr != null)
								wr.close();
							if (in != null)
								in.close();
							if (ft.urlc != null)
								ft.urlc.disconnect();
						}
						if (ft.dieNow)
							break;
						// A stall ends the attempt with the monitor's interrupt still pending; the
						// sleep takes it, and the item is tried again.
						try {
							// Waits grow with each try: after the third failed attempt the wait is
							// 3 seconds.
							Thread.sleep(attempts * 1000);
						}
						catch (InterruptedException e) {
						}
					}
					if (ft.dieNow)
						break;
				}

			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Polls progress every 60 seconds and stops once ft.sentTotal equals ft.sizeTotal, or when
	 * interrupted while sleeping, which the empty catch swallows.
	 */
	class downloadMonitor implements Runnable {
		Thread watcher = null;

		public downloadMonitor(Thread watcher) {
			this.watcher = watcher;
		}

		public void run() {
			long lastCheckSentTotal = ft.sentTotal;
			try {
				while (ft.sentTotal != ft.sizeTotal) {
					Thread.sleep(60000);
					// No bytes counted since the last check means a stall.
					if (lastCheckSentTotal == ft.sentTotal)
					{
						System.out.println("" + new Date() + ":Transfer appears stalled, restarting transfer.");
						ft.error = ft.error + "Timeout :";
						// Closing the file and disconnecting make the blocked read or write in run
						// throw, so the attempt ends in its catch.
						if (out != null)
							out.close();
						if (ft.urlc != null)
							ft.urlc.disconnect();

						// wake the stalled downloader so it retries
						watcher.interrupt();
						return;
					}
					lastCheckSentTotal = ft.sentTotal;
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * The current item's monitor, interrupted before the next one starts and after each attempt.
	 */
	Thread monitor = null;

	/**
	 * Returns the parent part of a path with its trailing slash, ignoring a trailing slash on the
	 * input: "a/b/c.txt" gives "a/b/" and "a/b/" gives "a/"; a path with no separator gives "".
	 */
	public static String all_but_last(String item) {
		item = item.replace('\\', '/');
		String master = item;
		item = item.substring(0, item.lastIndexOf("/", item.length() - 2) + 1);
		if (item.equals(""))
			item = master.substring(0, master.lastIndexOf("\\", master.length() - 2) + 1);
		return item;
	}

	/**
	 * Returns the final path element: "a/b/c.txt" gives "c.txt", and a trailing slash is kept, so
	 * "a/b/" gives "b/".
	 */
	public static String last(String item) {
		item = item.replace('\\', '/');
		item = item.substring(item.lastIndexOf("/", item.length() - 2) + 1);
		return item;
	}
}
