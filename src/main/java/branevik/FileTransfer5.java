/*
 * Uploads local files and folders to an HTTP endpoint as multipart/form-data POSTs on its own
 * thread, with progress counters that other threads read through the getters. run expands the
 * selected paths into allFiles and sums their lengths into sizeTotal. It then calls processItem
 * for each entry, or in allzip mode until one call succeeds, retrying failed attempts with a
 * growing delay. processItem can probe the target with HEAD to resume, writes the form fields,
 * streams the file through uploadFile or a zip of all files through uploadFilesAsZip, then checks
 * the status. To resume a zip, getStreamCopier puts a loopback socket pair between the zip writer
 * and the request body so the bytes the server already holds are dropped, and in download mode the
 * work goes to Downloader instead.
 */
package branevik;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JTextArea;

public class FileTransfer5 implements Runnable {
    /**
     * Starts true, so run holds each item in its wait loop until another thread sets it false;
     * volatile so that write is seen by the upload thread.
     */
    public volatile boolean pause = true;
    String CRLF = "\r\n";
    /**
     * Delimiter line as written in the body, two dashes plus 11 random characters; the
     * Content-Type header gets it without the two dashes, and writeEnd appends two more dashes for
     * the closing delimiter.
     */
    String boundary = "--" + makeBoundary(11);
    /**
     * files holds the paths the caller selected; allFiles is filled by run with every file and
     * folder found under them, each folder placed before its contents.
     */
    Vector files = null;
    Vector allFiles = new Vector();
    File currentFile = null;
    /**
     * size and sent are the current file's length and bytes sent; sizeTotal and sentTotal are the
     * same for the whole job. sentTotal and sizeTotal are also read by uploadMonitor on its own
     * thread.
     */
    long size = 0;
    long sizeTotal = 0;
    long sent = 0;
    long sentTotal = 0;
    String url = null;
    String uploadType = "";
    String allZip = "";
    boolean resume = false;
    JTextArea logText = null;
    /**
     * Counts failed attempts in a row; run gives up once it reaches 30. Adding 30 marks an expired
     * session so no retry follows, and each chunk written in uploadFile or forwarded by the copier
     * sets it back to 0.
     */
    int retry_count = 0;
    Properties params = null;
    boolean proxy = false;
    boolean alwaysClose1 = false;
    boolean alwaysClose2 = false;
    /**
     * error gathers one line per failure; lastCommand names the step being tried, for the retry
     * and failure messages.
     */
    String error = "";
    String lastCommand = "";
    String keywords = "";
    String transferMode = "upload";

    HttpURLConnection urlc = null;
    /**
     * Loopback pair made by getStreamCopier: the zip writer writes into s1 and the copier thread
     * reads from s2. The copier sets s1 to null when done and uploadFilesAsZip waits for that,
     * hence volatile.
     */
    volatile Socket s1 = null;
    Socket s2 = null;
    /**
     * Grows with each read the copier thread makes after the skipped prefix; reset to 0 by each
     * uploadFilesAsZip call.
     */
    long actualBytesTransfered = 0;

    public FileTransfer5(Vector files, String url, String uploadType, String allZip, boolean resume, JTextArea logText, Properties params, boolean proxy, String keywords, String transferMode) {
        this.files = files;
        this.url = url;
        this.uploadType = uploadType;
        this.allZip = allZip;
        this.resume = resume;
        this.logText = logText;
        this.params = params;
        this.proxy = proxy;
        this.keywords = keywords;
        this.transferMode = transferMode;
    }

    public long getSize() {
        return size;
    }

    public long getSizeTotal() {
        return sizeTotal;
    }

    public long getSent() {
        return sent;
    }

    public long getSentTotal() {
        return sentTotal;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    /**
     * Returns the expanded list built by run, not the selections passed to the constructor; it is
     * empty until run has listed them.
     */
    public Vector getFiles() {
        return allFiles;
    }

    String endMessage = "";

    public String getResult() {
        return endMessage;
    }

    public Thread theThread = null;
    /**
     * Checked by the loops in run; once set, no further item is started and run returns without
     * the Finished message.
     */
    public boolean dieNow = false;

    public void run() {
        theThread = Thread.currentThread();
        endMessage = "Working";

        // Any mode other than download, in any letter case, is treated as upload.
        if (transferMode.equalsIgnoreCase("download") == false) {
            try {
                addLog("Files:" + files.size());

                // Each selection expands to itself if it is a file, or to the folder followed by
                // everything under it up to 999 levels deep.
                for (int x = 0; x < ((files.size())) && dieNow == false; x++) {
                    File f = (File) files.elementAt(x);
                    getAllFileListing(allFiles, f.getAbsolutePath(), 999);
                }

                addLog("Files2:" + allFiles.size());

                // sizeTotal sums the lengths of all listed entries, folders included, and is the
                // target uploadMonitor waits for sentTotal to reach.
                for (int x = 0; x < (allFiles.size()) && dieNow == false; x++) {
                    File f = (File) allFiles.elementAt(x);
                    sizeTotal = sizeTotal + f.length();
                }
            } catch (Exception e) {
                e.printStackTrace();
                addLog(e.getMessage());
            }

            URL u = null;

            try {
                u = new URL(url);
            } catch (Exception e) {
                e.printStackTrace();
                addLog(e.getMessage());
            }

            for (int x = 0; x < (allFiles.size()) && dieNow == false; x++) {
                boolean errorThrown = false;

                try {
                    File file = (File) allFiles.elementAt(x);
                    String reportedFilename = file.getName();
                    long reportedLength = file.length();
                    // cheat is appended to the form field name of the file part, giving
                    // fileupload_SINGLE_FILE_POST per file, or plain fileupload for the zip.
                    String cheat = "_SINGLE_FILE_POST";

                    // In allzip mode the zip name and the sum of all lengths are reported instead
                    // of this entry's own.
                    if (uploadType.equalsIgnoreCase("allzip")) {
                        reportedFilename = allZip;
                        reportedLength = sizeTotal;
                        cheat = "";
                    }

                    // Path separators and colons become underscores, so a zip name such as
                    // dir/a:b.zip is sent as dir_a_b.zip.
                    reportedFilename = reportedFilename.replace('\\', '_');
                    reportedFilename = reportedFilename.replace('/', '_');
                    reportedFilename = reportedFilename.replace(':', '_');

                    // Pausing only takes effect here, between items, not in the middle of a file.
                    while (pause == true) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }

                    processItem(u, file, reportedFilename, cheat, reportedLength, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    addLog("ERROR:" + e.getMessage());

                    // Every failure waits 5 seconds before the retry decision below.
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e2) {
                    }

                    // A message containing expired, from processItem's 403 or 302 handling, pushes
                    // retry_count up by another 30 so the check below cannot retry it.
                    if (e.getMessage() != null && e.getMessage().indexOf("expired") >= 0) {
                        error = error + e.getMessage() + "\r\n";
                        retry_count = retry_count + 30;
                    }

                    errorThrown = true;
                } finally {
                    ;
                }

                // A retry repeats the same index and takes this attempt's bytes back out of
                // sentTotal. The wait grows one second per attempt: the third failure in a row
                // waits 5 s above plus 3 s here. retry_count is not reset on giving up, so the
                // next item starts from that count unless bytes get sent.
                if ((errorThrown && retry_count < 30)) {
                    retry_count++;
                    x--;
                    sentTotal = sentTotal - sent;
                    addLog(LOC.G("Retrying upload due to an error") + " (" + retry_count + " " + LOC.G("second delay") + ") : " + lastCommand);

                    try {
                        Thread.sleep(retry_count * 1000);
                    } catch (Exception e) {
                    }
                } else if (errorThrown) {
                    // Past the limit the item is given up, its failure goes into error and
                    // endMessage, and the loop moves on to the next index.
                    error = error + LOC.G("Upload failed") + ": " + lastCommand + "\r\n";
                    endMessage = error;
                }

                // In allzip mode a single processItem call zips every entry of allFiles, so the loop
                // stops after the first success.
                if ((errorThrown == false && uploadType.equalsIgnoreCase("allzip")))
                    break;
            }
        } else {
            // Download mode hands this object to Downloader, which runs on the current thread.
            new Downloader(this).run();
        }

        if (dieNow)
            return;

        // Progress is shown as complete at the end even when items failed; after a failure
        // endMessage holds the errors, then Finished.
        sentTotal = sizeTotal;
        addLog("Finished");
        endMessage = endMessage + "\r\nFinished";
    }

    /**
     * Sends one entry: a folder in normal mode becomes an MKD form post, anything else a STOR post
     * with the file or the whole zip as its last part. Throws on an expired session or an HTTP
     * status of 400 or more, which run turns into a retry.
     */
    public void processItem(URL u, File file, String reportedFilename, String cheat, long reportedLength, Properties params) throws Exception {
        boolean skipUpload = false;
        // Progress of an earlier file is not this file's to take back on a retry.
        sent = 0;
        // offset is the length of the nearest selected parent's canonical path, used to cut that
        // prefix off; an index of -1 leaves offset 0 and root_name empty, so the full path is
        // kept.
        int offset = 0;
        int index = indexOfParent(file);
        String root_name = "";

        if (index >= 0) {
            File parent = (File) files.elementAt(index);
            offset = parent.getCanonicalPath().length();
            root_name = parent.getName();
        }

        // In normal mode a directory is sent as an MKD action. The path is the root name plus the
        // part after the root's own canonical path.
        if ((uploadType.equals("normal") && file.isDirectory())) {
            urlc = (HttpURLConnection) u.openConnection();
            urlc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + (boundary.substring(2, boundary.length())));
            urlc.setRequestMethod("POST");
            urlc.setUseCaches(false);
            urlc.setDoOutput(true);

            BufferedOutputStream dos = new BufferedOutputStream(urlc.getOutputStream());
            writeEntry("refresh", "false", dos, boundary);

            // For selection /home/u/docs and folder /home/u/docs/a the command is MKD docs/a/.
            lastCommand = "MKD " + root_name + ((file.getCanonicalPath() + "/").substring(offset));
            writeEntry("the_action", lastCommand, dos, boundary);
            writeEnd(dos, boundary);
            discardResponse(urlc);
        } else
         {
            // content_length is how much of the file the server already holds; it stays 0 unless
            // the resume probe finds it.
            long content_length = 0;

            String path_add_on = "";

            try {
                // For selection /home/u/docs and file /home/u/docs/a/b.txt this gives docs/a/.
                // When the selection is the file /home/u/x.txt itself, offset 13 is past the end
                // of /home/u/, substring throws, and path_add_on stays empty.
                path_add_on = root_name + ((file.getParentFile().getCanonicalPath() + "/").substring(offset));
            } catch (Exception e) {
            }
               ;

            if (resume == true) {
                addLog("Checking if file exist so we can resume...");
                // URLEncoder writes spaces as +, so those become %20, and encoded slashes go back
                // to / so the folder path stays part of the URL.
                urlc = (HttpURLConnection) (new URL(url + URLEncoder.encode(path_add_on + reportedFilename, "UTF8").replace("+", "%20").replace("%2F", "/"))).openConnection();

                urlc.setRequestMethod("HEAD");
                urlc.setUseCaches(false);

                int responseCode = 0;

                // A missing Content-Length header makes parseLong throw, which leaves
                // content_length 0 so the upload starts from byte 0.
                try {
                    responseCode = urlc.getResponseCode();
                    content_length = Long.parseLong(urlc.getHeaderField("Content-Length"));
                    discardResponse(urlc);
                } catch (Exception e) {
                }
                   ;

                // 404 means nothing is there yet; 403 or 302 is taken as an expired login and
                // raised with retry_count already past the limit.
                if (responseCode == 404) {
                    content_length = 0;
                } else if ((responseCode == 403) || (responseCode == 302)) {
                    retry_count = retry_count + 30;
                    throw new Exception(LOC.G("You are no longer logged in.  This session has expired."));
                }
            }
               ;

            addLog("Building connection to:" + u.toExternalForm());
            urlc = (HttpURLConnection) (u.openConnection());

            urlc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + (boundary.substring(2, boundary.length())));

            // resume.
            if (content_length > 0) {
                // For a 10,000 byte file with 10,000 already on the server the difference is 0 and
                // the upload is skipped; with 4,000 there it resumes at byte 4,000.
                if ((reportedLength - content_length) <= 0) {
                    skipUpload = true;
                    addLog("Skipping upload, file already uploaded with same size.");
                } else {
                    addLog("Resuming from position:" + content_length);
                }

                // The Range header tells the server at which byte the appended data starts.
                urlc.setRequestProperty("Range", "bytes=" + content_length + "-");
            }
               ;

            BufferedOutputStream dos = null;

            if (skipUpload == false) {
                urlc.setRequestMethod("POST");
                urlc.setUseCaches(false);
                // Chunked streaming in 1 MiB chunks sends the body as it is written instead of
                // buffering it all to learn its length.
                urlc.setChunkedStreamingMode(1048576);
                urlc.setDoOutput(true);

                dos = new BufferedOutputStream(urlc.getOutputStream());

                if (params != null) {
                    Enumeration en = params.keys();

                    while (en.hasMoreElements()) {
                        String key = en.nextElement().toString();
                        String val = params.getProperty(key, "");

                        // Any run of META_ prefixes is stripped and one is put back, so
                        // META_META_x and x both go out as META_x.
                        while (key.startsWith("META_")) {
                            key = key.substring("META_".length());
                        }

                        writeEntry("META_" + key, val, dos, boundary);
                    }
                }
                   ;

                writeEntry("the_action", "STOR", dos, boundary);

                // Filename is only sent along with keywords.
                if (keywords != null) {
                    writeEntry("keywords", keywords, dos, boundary);
                    writeEntry("Filename", reportedFilename, dos, boundary);
                }
                   ;

                writeEntry("uploadPath", (u.getPath() + path_add_on), dos, boundary);

                // speedCheatSize is the number of bytes still to be sent, the full length less the
                // resume offset.
                if (uploadType.equalsIgnoreCase("normal")) {
                    writeEntry("speedCheat", "true", dos, boundary);
                    writeEntry("speedCheatSize", "" + (reportedLength - content_length), dos, boundary);
                }
                   ;

                // File part header; from here on dos carries the raw file or zip bytes, followed
                // by a CRLF and the closing delimiter.
                dos.write((boundary + "\r\n").getBytes());
                dos.write(("Content-Disposition: form-data; name=\"fileupload" + cheat + "\"; filename=\"" + reportedFilename + "\"\r\n").getBytes("UTF8"));
                dos.write(("Content-Type: application/octet-stream\r\n").getBytes());
                dos.write(("\r\n").getBytes());
            }
               ;

            size = reportedLength;

            String reportedPath = u.getPath() + path_add_on + "/" + reportedFilename;
            reportedPath = reportedPath.replaceAll("//", "/");
            lastCommand = LOC.G("Upload") + " " + reportedPath;

            if (!skipUpload) {
                addLog(LOC.G("Uploading") + " : " + reportedPath);
            }
               ;

            if (uploadType.equalsIgnoreCase("normal")) {
                addLog("Normal Upload Type");
                // With skipUpload set, dos is null and uploadFile only sets the progress fields.
                uploadFile(file, dos, content_length, skipUpload);
                if (skipUpload == false) {
                    dos.write(("\r\n").getBytes());
                }
            } else if (uploadType.equalsIgnoreCase("allzip")) {
                addLog("Zip Upload Type");
                // The zip is built from allFiles, not from file, so this one call covers the whole
                // job.
                uploadFilesAsZip(dos, allFiles, content_length);
                currentFile = new File(allZip);
                System.out.println("ZipUpload Done.");
                if (skipUpload == false) {
                    dos.write(("\r\n").getBytes());
                }
            }
               ;

            if (skipUpload == false) {
                writeEnd(dos, boundary);
            }
        }

        // A skipped item sent no request, so no status is read for it.
        if (skipUpload == false) {
            addLog("Response:" + urlc.getResponseCode());

            discardResponse(urlc);

            // As for the HEAD request, 403 or 302 is an expired session and gets no retries. Any
            // other error status fails this attempt, so the upload is retried.
            if ((urlc.getResponseCode() == 403) || (urlc.getResponseCode() == 302)) {
                retry_count = retry_count + 30;
                throw new Exception(LOC.G("You are no longer logged in.  This session has expired."));
            } else if (urlc.getResponseCode() >= 400) {
                throw new Exception(LOC.G("Upload failed") + ": " + urlc.getResponseCode());
            }

            addLog(LOC.G("Upload finished."));
        }
    }

    /**
     * Writes the closing delimiter and closes the stream, which ends the request body; no part can
     * follow it.
     */
    public void writeEnd(BufferedOutputStream dos, String boundary) throws Exception {
        dos.write((boundary + "--\r\n").getBytes());
        dos.flush();
        dos.close();
    }

    /**
     * Writes one text field as a multipart part: delimiter, Content-Disposition with the field
     * name, a blank line, then the value, each ended by CRLF and written as UTF-8.
     */
    public void writeEntry(String key, String val, BufferedOutputStream dos, String boundary) throws Exception {
        dos.write((boundary + "\r\n").getBytes("UTF8"));
        dos.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n").getBytes("UTF8"));
        dos.write(("\r\n").getBytes());
        dos.write((val + "\r\n").getBytes("UTF8"));
    }

    /**
     * Each line goes to standard output and, when a text area was given, is appended to it with
     * the date and time in front; a null is logged as the text null.
     */
    public void addLog(String txt) {
        if (txt != null) {
            txt = txt.trim();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy hh:mm:ss aa");
        System.out.println(sdf.format(new Date()) + " " + txt);

        if (logText != null) {
            logText.append(sdf.format(new Date()) + " " + txt + "\r\n");
        }
    }

    /**
     * Builds a string of len characters picked at random from the digits and letters in chars.
     */
    public String makeBoundary(int len) {
        String chars = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String rand = "";

        for (int i = 0; i < len; i++) {
            rand += chars.charAt((int) (Math.random() * (chars.length() - 1)));
        }

        return rand;
    }

    /**
     * Reads and drops the response so the connection is done with before the next request. A
     * watchdog thread disconnects it after 3 seconds in case the read hangs; join(10) waits at
     * most 10 ms, giving the watchdog time to start before the read.
     */
    public void discardResponse(final HttpURLConnection urlc) throws Exception {
        Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            urlc.disconnect();
                        } catch (Exception e) {
                        }
                        ;
                    }
                });

        t.start();
        t.join(10);

        String len = "";

        try {
            urlc.getResponseCode();

            len = urlc.getHeaderField("Content-Length");

            // The body is only read when Content-Length is present and not 0; a body without that
            // header is left unread.
            if ((len == null) || len.trim().equals("") || len.trim().equals("0")) {
            } else {
                InputStream in = urlc.getInputStream();
                byte[] b = new byte[32768];
                int bytes_read = 0;

                while (bytes_read >= 0)
                    bytes_read = in.read(b);

                in.close();
            }
        } catch (Throwable e1) {
        }
        ;

        // Interrupting the watchdog while it sleeps ends it through the caught exception, so a
        // response drained within 3 seconds is not disconnected by it.
        try {
            t.interrupt();
        } catch (Exception e2) {
        }
        ;
    }

    /**
     * Stall watchdog: every 10 minutes it compares sentTotal with its value at the last check; if
     * nothing moved it adds Timeout to error, interrupts the watched upload thread and ends. It
     * also ends once sentTotal equals sizeTotal, or when interrupted during its sleep.
     */
    class uploadMonitor implements Runnable {
        Thread watcher = null;

        public uploadMonitor(Thread watcher) {
            this.watcher = watcher;
        }

        public void run() {
            long lastCheckSentTotal = sentTotal;

            try {
                while (sentTotal != sizeTotal) {
                    Thread.sleep(600000);

                    if (lastCheckSentTotal == sentTotal) {
                        error = error + "Timeout :";
                        watcher.interrupt();

                        return;
                    }

                    lastCheckSentTotal = sentTotal;
                }
            } catch (Exception e) {
            }
            ;
        }
    }

    Thread monitor = null;

    /**
     * Streams f into out from byte start_resume_loc and counts progress. A new monitor replaces
     * the one from the previous call, which is interrupted so only the latest one watches.
     */
    private void uploadFile(File f, BufferedOutputStream out, long start_resume_loc, boolean skipUpload) throws FileNotFoundException, IOException {
        if (monitor != null) {
            monitor.interrupt();
        }

        monitor = new Thread(new uploadMonitor(Thread.currentThread()));
        monitor.start();

        // sent starts at the resume offset and sentTotal gains it too, so a file resumed at 4,000
        // of 10,000 bytes shows 40% at once.
        size = f.length();
        sent = start_resume_loc;
        sentTotal = sentTotal + start_resume_loc;
        currentFile = f;

        byte[] byteBuff = null;
        RandomAccessFile fis = null;

        if (skipUpload == false) {
            try {
                int bytesRead = 0;

                // Reads 1 MiB at a time; read gives -1 at the end of the file, which ends the
                // loop.
                byteBuff = new byte[1048576];
                fis = new RandomAccessFile(f.getAbsolutePath(), "r");
                fis.seek(start_resume_loc);

                while (bytesRead >= 0) {
                    bytesRead = fis.read(byteBuff);

                    if (bytesRead > 0) {
                        out.write(byteBuff, 0, bytesRead);
                        sent = sent + bytesRead;
                        sentTotal = sentTotal + bytesRead;
                        // Any progress resets the retry counter, so a retry that gets bytes
                        // through starts a fresh run of up to 30.
                        retry_count = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                // A file that could not be read to its end fails this attempt, so no truncated
                // file is reported as uploaded.
                try {
                    fis.close();
                } catch (Exception e2) {
                }

                throw e;
            }
            ;

            out.flush();

            try {
                fis.close();
            } catch (Exception e) {
            }
        }

        byteBuff = null;
    }

    /**
     * Finds the selection whose absolute path is the longest prefix of item's, or -1 if none. With
     * selections /a and /a/b, item /a/b/c gives the index of /a/b.
     */
    public int indexOfParent(File item) {
        int i = -1;
        int offset = 0;

        for (int loop = 0; loop < files.size(); loop++) {
            File f = (File) files.elementAt(loop);

            if (item.getAbsolutePath().startsWith(f.getAbsolutePath())) {
                int newOffset = f.getAbsolutePath().length();

                if (newOffset > offset) {
                    offset = newOffset;
                    i = loop;
                }
            }
        }

        return i;
    }

    /**
     * Builds a connected loopback socket pair through a server socket on an ephemeral port of
     * 127.0.0.1, so no other host can connect to it.
     * accept() blocks until the helper thread connects, which it tries up to 10 times, 100 ms
     * apart.
     */
    public static Properties getConnectedSockets() throws Exception {
        final Properties sockProp = new Properties();
        final ServerSocket ss = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        sockProp.put("ss", ss);

        new Thread(new Runnable() {
                public void run() {
                    // The server socket was bound by its constructor, so this wait passes at once.
                    while (ss.isBound() == false) {
                        try {
                            Thread.sleep(1);
                        } catch (Exception eee) {
                        }
                    }

                    int loops = 0;

                    while (loops++ < 10) {
                        try {
                            Socket sock2 = new Socket("127.0.0.1", ss.getLocalPort());
                            sockProp.put("sock2", sock2);

                            break;
                        } catch (Exception e) {
                            e.printStackTrace();

                            try {
                                Thread.sleep(100);
                            } catch (Exception eee) {
                            }
                        }
                    }
                }
            }).start();

        Socket sock1 = ss.accept();

        // accept can return before the helper has stored its socket, so this waits until sock2 is
        // in the map.
        while (sockProp.get("sock2") == null) {
            try {
                Thread.sleep(1);
            } catch (Exception eee) {
            }
        }

        sockProp.put("sock1", sock1);
        // Only sock1 and sock2 are returned; the server socket is closed once both ends exist.
        sockProp.remove("ss");
        ss.close();

        return sockProp;
    }

    /**
     * Returns a stream that feeds s1; a Resumer thread reads the same bytes from s2, drops the
     * first start_resume_loc of them and writes the rest to dos. This lets the zip be built again
     * from the start while only the part the server lacks is sent.
     */
    public BufferedOutputStream getStreamCopier(BufferedOutputStream dos, long start_resume_loc) throws Exception {
        Properties socks = getConnectedSockets();

        s1 = (Socket) socks.get("sock1");
        s2 = (Socket) socks.get("sock2");

        class Resumer implements Runnable {
            BufferedOutputStream realOut = null;
            long start_resume_loc = 0;

            public Resumer(BufferedOutputStream realOut, long start_resume_loc) {
                this.realOut = realOut;
                this.start_resume_loc = start_resume_loc;
            }

            public void run() {
                try {
                    InputStream myIn = s2.getInputStream();
                    int bytesRead = 0;
                    long totalRead = 0;

                    byte[] b = new byte[1048576];

                    // Skips exactly start_resume_loc bytes: for 5,000,000, four full 1,048,576
                    // byte reads leave 805,696, so the buffer is cut to that size and no read can
                    // go past the offset.
                    while ((totalRead < start_resume_loc) && (bytesRead >= 0)) {
                        if (b.length > (start_resume_loc - totalRead)) {
                            b = new byte[(int) (start_resume_loc - totalRead)];
                        }

                        bytesRead = myIn.read(b);

                        if (bytesRead > 0) {
                            totalRead = totalRead + bytesRead;
                        }
                    }
                       ;

                    b = new byte[32768];

                    // Everything after the offset goes to realOut; with a null realOut it is read
                    // and dropped.
                    while (bytesRead >= 0) {
                        bytesRead = myIn.read(b);

                        if ((bytesRead >= 0) && (realOut != null)) {
                            realOut.write(b, 0, bytesRead);
                        }

                        actualBytesTransfered = actualBytesTransfered + bytesRead;
                        retry_count = 0;
                    }

                    if (realOut != null) {
                        realOut.flush();
                    }

                    // Closing and clearing s1 and s2 tells uploadFilesAsZip the copy is complete.
                    s1.close();
                    s2.close();
                    s2 = null;
                    s1 = null;
                } catch (Exception e) {
                    // On failure the sockets are still closed and cleared, so the wait in
                    // uploadFilesAsZip ends too.
                    try {
                        if (realOut != null) {
                            realOut.flush();
                        }
                    } catch (Exception e3) {
                    }

                    try {
                        s1.close();
                    } catch (Exception ee) {
                    }

                    try {
                        s2.close();
                    } catch (Exception ee) {
                    }

                    s2 = null;
                    s1 = null;
                    e.printStackTrace();
                }
            }
        }

        new Thread(new Resumer(dos, start_resume_loc)).start();
        // Waits 100 ms after starting the copier before handing out the stream.
        Thread.sleep(100);

        return new BufferedOutputStream(s1.getOutputStream());
    }

    /**
     * Writes every entry of zipFiles as one zip into bout, or through the copier when resuming,
     * and returns the count the copier kept, 0 without one. Progress fields and the stall monitor
     * are only used when bout is not null.
     */
    public long uploadFilesAsZip(BufferedOutputStream bout, Vector zipFiles, long start_resume_loc) throws Exception {
        actualBytesTransfered = 0;

        if (bout != null) {
            new Thread(new uploadMonitor(Thread.currentThread())).start();
            // Flushing pushes the form fields and the file part header ahead of the zip bytes.
            bout.flush();
        }

        BufferedOutputStream bout2 = bout;

        if (start_resume_loc > 0) {
            bout2 = getStreamCopier(bout, start_resume_loc);
        }

        // Level 9 is the strongest deflate compression.
        ZipOutputStream zout = new ZipOutputStream(bout2);
        zout.setLevel(9);

        byte[] b;
        int offset = 0;

        for (int xx = 0; xx < zipFiles.size(); xx++) {
            File item = (File) zipFiles.elementAt(xx);
            String root_name = "";

            offset = 0;

            int index = indexOfParent(item);

            if (index >= 0) {
                File parent = (File) files.elementAt(index);
                offset = parent.getCanonicalPath().length();
                root_name = parent.getName();
            }
               ;

            if (bout != null) {
                currentFile = item;
                size = item.length();
                sent = 0;
            }
               ;

            if (item.isDirectory()) {
                // Entry names are the root name plus the path below the selection, with / as
                // separator and a trailing / for folders: selection C:\data and file
                // C:\data\x\y.txt give data/x/y.txt.
                String itemName = root_name + item.getCanonicalPath().substring(offset) + "/";
                itemName = itemName.replace('\\', '/');
                msg("Creating folder:" + itemName);
                // Entries carry the item's own time, not the current one, so a resumed zip is
                // made again byte for byte.
                ZipEntry entry = new ZipEntry(itemName);
                entry.setTime(item.lastModified());
                zout.putNextEntry(entry);
            } else if (item.isFile()) {
                String itemName = root_name + item.getCanonicalPath().substring(offset);
                itemName = itemName.replace('\\', '/');
                msg("Adding zip entry:" + itemName);
                ZipEntry entry = new ZipEntry(itemName);
                entry.setTime(item.lastModified());
                zout.putNextEntry(entry);

                RandomAccessFile in = new RandomAccessFile(item.getCanonicalPath(), "r");
                b = new byte[1048576];

                int bytesRead = 0;

                try {
                    while (bytesRead >= 0) {
                        bytesRead = in.read(b);

                        if (bytesRead > 0) {
                            zout.write(b, 0, bytesRead);

                            // Progress counts bytes read from the files before compression, so
                            // sentTotal moves toward sizeTotal, the sum of the listed lengths.
                            if (bout != null) {
                                sent = sent + bytesRead;
                                sentTotal = sentTotal + bytesRead;
                            }
                        }
                    }
                } finally {
                    in.close();
                }
            }

            zout.closeEntry();
        }
           ;

        // finish completes the zip without closing bout, which still needs the trailing CRLF and
        // the closing delimiter.
        zout.finish();
        zout.flush();

        // Closing s1's output gives the copier end of stream; the loop then waits for it to flush
        // to bout and clear s1.
        if (s1 != null) {
            s1.getOutputStream().close();
        }

        while (s1 != null)
            Thread.sleep(100);

        return actualBytesTransfered;
    }

    /**
     * A file is added as it is; any other path goes to appendListing, which limits nesting to
     * depth levels.
     */
    public void getAllFileListing(Vector list, String path, int depth) throws Exception {
        File item = new File(path);

        if (item.isFile()) {
            list.addElement(item);
        } else {
            appendListing(path, list, "", depth);
        }
    }

    public void appendListing(String path, Vector list, String dir, int depth) throws Exception {
        if (depth == 0) {
            return;
        }

        // Each folder level uses one unit of depth; at 0 the folder is neither listed nor entered.
        depth--;

        if (path.endsWith("/") == false) {
            path = path + "/";
        }

        String[] items = (new File(path + dir)).list();
        // The folder goes in before its contents, so in normal mode its MKD is sent before the
        // files inside it.
        list.addElement(new File(path + dir));

        // list() gives null for a folder that can't be read or a path that is gone; it is
        // listed without contents and the other selections go on.
        for (int x = 0; items != null && x < items.length; x++) {
            File item = new File(path + dir + items[x]);

            if (item.isFile()) {
                list.addElement(item);
            } else {
                // dir is the path below the selection, built up with a trailing / as the recursion
                // goes down.
                appendListing(path, list, dir + items[x] + "/", depth);
            }
        }
    }

    /**
     * Progress lines for zip entries go only to standard output, not to the log area.
     */
    public void msg(String s) {
        System.out.println(s);
    }
}
