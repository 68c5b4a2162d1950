/*
 * Applet that takes page-script calls and hands them to one worker thread through the shared jsMsg
 * Properties. Each *JS method holds jsLock, writes its arguments and a "method" key, then polls
 * every 50 ms until the worker stores "response", and removes that key. The worker polls every 100
 * ms, clears "method" and runs the request. startTransfer builds a FileTransfer5 over the
 * collected items, and startMonitors runs it with its GUI updater, waiting first for a scheduled
 * time if one is set. watchMouse runs a thread that keeps the FlexDND window under the pointer
 * while the pointer is inside the rectangle given to getListJS.
 */
package branevik;

import java.applet.Applet;
import java.awt.MouseInfo;
import java.awt.dnd.DropTarget;
import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import net.iharder.Base64;

public class FlexTransfer extends Applet {     

    /**
     * Index-aligned with guiUpdaters: startMonitors pairs element x of each list.
     */
    Vector fileTransfers = new Vector();
    Vector guiUpdaters = new Vector();
    String url = "";
    FlexDND ep = new FlexDND();
    /**
     * Empty means start at once; otherwise transfers wait until the current time, formatted by sdf
     * as "MM/dd/yy HH:mm", equals this text.
     */
    String startWhen = "";
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
    /**
     * setTransfersModeJS accepts only "upload" or "download".
     */
    String transferMode = "upload";
    Thread mouseThread = null;

    /**Component initialization*/
    void jbInit() throws Exception     {
        this.setLayout(null);
    }

	public boolean machine_is_x()
	{
		if(System.getProperties().getProperty("os.name", "").toUpperCase().equals("MAC OS X"))
		   return true;
		return false;
	}
	
    public void init() {
    	// Must come before the DropTarget is registered, since the FlexDND callbacks use upplet.
    	ep.upplet = this;
		url = getParameter("url");
	
		try
		{
			jbInit();
		}
		catch (Exception e) { }
		// setLength(0) then append replaces the shared buffer's contents rather than adding to
		// them.
		CrushUpplet.CrushAuth.setLength(0);
		CrushUpplet.CrushAuth.append(getParameter("CrushAuth"));
		
		try
		{
			ep.jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// registers ep as the drop listener of its own window
		new DropTarget(ep, ep);
		if( machine_is_x() )
		{
		}
		
		// worker that serves the requests the JS bridge methods post into jsMsg
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				// a request that fails still answers its caller, and the worker goes on
				while(true)
				try
				{
					while(true)
					{
						// Reply has one CR-ended line per item, "Folder" or "File", then size,
						// name and path joined by ":~:"; for example a 10-byte a.txt in /tmp gives
						// "File:~:10:~:a.txt:~:/tmp/a.txt". A dashed line and the acceptingDrop
						// flag follow.
						if( jsMsg.getProperty("method", "").equals("getList") )
						{
							// Clearing "method" first keeps the request from running again on the
							// next pass.
							jsMsg.put("method", "");
							String items = "";
							for(int x=0; x<ep.addedFiles.size(); x++)
							{
								if( ep.addedFiles.elementAt(x) instanceof File)
								{
									File f = (File)ep.addedFiles.elementAt(x);
									items += (f.isDirectory()?"Folder":"File") + ":~:" + f.length() + ":~:" + f.getName() + ":~:" + f.getCanonicalPath() + "\r";
								}
								else
								{
									// Any entry that is not a File is a Properties map made by
									// addFile, whose "path" key holds the folder without the name.
									Properties p = (Properties)ep.addedFiles.elementAt(x);
									items += (p.getProperty("type").equalsIgnoreCase("DIR")?"Folder":"File") + ":~:" + p.getProperty("size") + ":~:" + p.getProperty("name") + ":~:" + p.getProperty("path") + "\r";
								}
							}
							items += "---------------------------------\r";
							items += "acceptingDrop:" + acceptingDrop + "\r";
							jsMsg.put("response", items);
						}
						else if( jsMsg.getProperty("method", "").equals("startTransfer") )
						{
							jsMsg.put("method", "");
							startTransfer(jsMsg.getProperty("zipName"), jsMsg.getProperty("resume"), jsMsg.getProperty("proxy"), jsMsg.getProperty("params"), jsMsg.getProperty("keywords"));
							jsMsg.put("response", "");
						}
						else if( jsMsg.getProperty("method", "").equals("remove") )
						{
							jsMsg.put("method", "");
							// Going backward keeps removals from shifting entries not yet visited;
							// every entry whose name matches, ignoring case, is removed, whatever
							// its folder.
							for(int x=ep.addedFiles.size()-1; x>=0; x--)
							{
								if( ep.addedFiles.elementAt(x) instanceof File)
								{
									File f = (File)ep.addedFiles.elementAt(x);
									if(f.getName().equalsIgnoreCase(jsMsg.getProperty("name", "")))
										ep.addedFiles.remove(f);
								}
								else
								{
									Properties p = (Properties)ep.addedFiles.elementAt(x);
									if(p.getProperty("name").equalsIgnoreCase(jsMsg.getProperty("name", "")))
										ep.addedFiles.remove(p);
								}
							}
							jsMsg.put("response", "");
						}
						else if( jsMsg.getProperty("method", "").equals("addFile") )
						{
							jsMsg.put("method", "");
							// The path arrives as Base64 of UTF-8 bytes, and the Downloader
							// helpers split the decoded text into the "name" and "path" keys.
							String path = new String(Base64.decode(jsMsg.getProperty("path", "")), "UTF8");
							Properties p = new Properties();
							p.put("type", jsMsg.getProperty("type", ""));
							p.put("name", Downloader.last(path));
							p.put("size", jsMsg.getProperty("size", ""));
							p.put("path", Downloader.all_but_last(path));
							
							boolean ok = true;
							// Only Properties entries are checked, and only an exact match on both
							// path and name counts as a duplicate.
							for(int x=0; x<ep.addedFiles.size(); x++)
							{
								if( !(ep.addedFiles.elementAt(x) instanceof Properties) )
									continue;
								Properties pp = (Properties)ep.addedFiles.elementAt(x);
								if(pp.getProperty("path").equals(p.getProperty("path")) && pp.getProperty("name").equals(p.getProperty("name")))
									ok = false;
							}
							if(ok) // no dups
							{
								ep.addedFiles.addElement(p);
								System.out.println(p);
							}

							jsMsg.put("response", "");
						}
						else if( jsMsg.getProperty("method", "").equals("browse") )
						{
							jsMsg.put("method", "");
							// The modal chooser blocks, so it runs on its own thread and the reply
							// is sent at once; browseJS returns before the user has picked
							// anything.
							new Thread(new Runnable() { public void run() {ep.browseFiles();}}).start();
							jsMsg.put("response", "");
						}
						else if( jsMsg.getProperty("method", "").equals("paste") )
						{
							jsMsg.put("method", "");
							// Clipboard contents go through the same flavor handling as a drop.
							ep.processFlavors(getToolkit().getSystemClipboard().getContents(ep));
							jsMsg.put("response", "");
						}
						else if( jsMsg.getProperty("method", "").equals("cancelTransfers") )
						{
							jsMsg.put("method", "");
							cancelTransfers();
							jsMsg.put("response", "");
						}
						
						// Sleeps only when idle, so a request posted during work is served on the
						// next pass without delay.
						if(jsMsg.getProperty("method", "").equals(""))
							Thread.sleep(100);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// Still replies, so the blocked caller is released; the outer loop then starts
					// polling again.
					jsMsg.put("response", "");
				}
			}
		});
		t.start();
		watchMouse(true);
    }
    
    /**
     * Mailbox between the calling threads and the worker: "method", "response" and each request's
     * arguments.
     */
    public Properties jsMsg = new Properties();
    public String getCrushAuth()
    {
   		System.out.println("getCrushAuth");
    	return CrushUpplet.CrushAuth.toString();
    }
    public void cancelTransfers()
    {
    	System.out.println("cancelTransfers");
    	if(fileTransfers.size() == 0){
    		return;
    	}
    	for(int x=0; x<fileTransfers.size(); x++)
		{
    		FileTransfer5 ft = (FileTransfer5)fileTransfers.elementAt(x);
    		// dieNow, interrupt and disconnect each sit in their own try, so a failure in one
    		// still lets the others run.
    		ft.dieNow = true;
    		try {
    			 ft.theThread.interrupt();
    			}catch(Exception e){}
    		try {
    			 ft.urlc.disconnect();
    		}catch(Exception e){}
		}   	
    }
    public void cancelTransfersJS() {
    	System.out.println("cancelTransfersJS");
    	synchronized(jsLock){
	    	jsMsg.put("method", "cancelTransfers");
	    	while( !jsMsg.containsKey("response") )
	    	{
	    		try
	    		{
	    			Thread.sleep(50);
	    		}
	    		catch(Exception e) {}
	    	}
	    	jsMsg.remove("response");
    	}
    }
    
	public void setTransfersModeJS(String transferMode){
		if(transferMode.equals("download") || transferMode.equals("upload")){
			this.transferMode = transferMode;
			// The mouse thread runs only in upload mode; switching to download stops it.
			watchMouse((transferMode.equalsIgnoreCase("upload")));
		}
	}
	/**
	 * Monitor that serializes the *JS methods, so only one request is in jsMsg at a time.
	 */
	public String jsLock = "";
    /**
     * Drop-area rectangle in screen coordinates, written by getListJS and read by the mouse
     * thread.
     */
    int x1;int y1;int w;int h = 0;
    public String getListJS(int x1, int y1, int w, int h)
    {
    	// Each list poll also refreshes the drop-area rectangle.
    	this.x1 = x1;this.y1 = y1;this.w = w;this.h = h;
    	String items = "";
    	synchronized(jsLock)
    	{
	    	jsMsg.put("method", "getList");
	    	// The wait ends when the key exists, so an empty response still counts as a reply.
	    	while( !jsMsg.containsKey("response") )
	    	{
	    		try
	    		{
	    			Thread.sleep(50);
	    		}
	    		catch(Exception e) {}
	    	}
	    	items = jsMsg.getProperty("response");
	    	jsMsg.remove("response");
		}
    	return items;
    }
    public void removeJS(String name)
    {
    	synchronized(jsLock)
    	{
	    	jsMsg.put("name", name);
	    	jsMsg.put("method", "remove");
	    	while( !jsMsg.containsKey("response") )
	    	{
	    		try
	    		{
	    			Thread.sleep(50);
	    		}
	    		catch(Exception e) {}
	    	}
	    	jsMsg.remove("response");
    	}
    }
    public void addFileJS(String type, String name, String size, String path)
    {
    	synchronized(jsLock)
    	{
	    	jsMsg.put("type", type);
	    	jsMsg.put("name", name);
	    	jsMsg.put("size", size);
	    	jsMsg.put("path", path);
	    	jsMsg.put("method", "addFile");
	    	while( !jsMsg.containsKey("response") )
	    	{
	    		try
	    		{
	    			Thread.sleep(50);
	    		}
	    		catch(Exception e) {}
	    	}
	    	jsMsg.remove("response");
    	}
    }
    public void browseJS()
    {
    	synchronized(jsLock)
    	{
    		jsMsg.put("method", "browse");
	    	while( !jsMsg.containsKey("response") )
	    	{
	    		try
	    		{
	    			Thread.sleep(50);
	    		}
	    		catch(Exception e) {}
	    	}
	    	jsMsg.remove("response");
    	}
    }
    public void pasteJS()
    {
    	synchronized(jsLock)
    	{
    		jsMsg.put("method", "paste");
	    	while( !jsMsg.containsKey("response") )
	    	{
	    		try
	    		{
	    			Thread.sleep(50);
	    		}
	    		catch(Exception e) {}
	    	}
	    	jsMsg.remove("response");
    	}
    }
    public void clearJS()
    {
    	synchronized(jsLock)
    	{
    		// Clears the list directly, without the worker, but still under jsLock.
    		ep.addedFiles.removeAllElements();
    	}
    }
    public void startTransferJS(String zipName, String resume, String proxy, String params, String keywords)
    {
    	synchronized(jsLock)
    	{
    		jsMsg.put("zipName", zipName);
	    	jsMsg.put("resume", resume);
	    	jsMsg.put("proxy", proxy);
	    	jsMsg.put("method", "startTransfer");
	    	jsMsg.put("params", params);
	    	jsMsg.put("keywords", keywords);
	    	while( !jsMsg.containsKey("response") )
	    	{
	    		try
	    		{
	    			Thread.sleep(50);
	    		}
	    		catch(Exception e) {}
	    	}
	    	jsMsg.remove("response");
    	}
    }
    public String getProgressJS()
    {
    	// Null until the first startTransfer. Each reply line is "name;value"; done is true only
    	// when the first transfer's result ends with "Finished".
    	if( statusEntry != null )
    	{
    		String s = "progressLabel;" + statusEntry.progressBar.getValue() + "\r";
    		boolean done = false;
        	if(fileTransfers.size() > 0){
        		FileTransfer5 ft = (FileTransfer5)fileTransfers.elementAt(0);
        		done = ft.getResult().trim().endsWith("Finished");
        	}
	 		s += "done;" + done + "\r";
    		s += "fileCountLabel;" + statusEntry.fileCountLabel.getText() + "\r";
    		s += "bytesLabel;" + statusEntry.bytesLabel.getText() + "\r";
    		s += "bytesTotalLabel;" + statusEntry.bytesTotalLabel.getText() + "\r";
    		s += "timeTotalLabel;" + statusEntry.timeTotalLabel.getText() + "\r";
    		s += "timeElapsedLabel;" + statusEntry.timeElapsedLabel.getText() + "\r";
    		s += "speedLabel;" + statusEntry.speedLabel.getText() + "\r";
    		s += "speedTotalLabel;" + statusEntry.speedTotalLabel.getText() + "\r";
    		s += "filenameLabel;" + statusEntry.filenameLabel.getText() + "\r";
    		return s;
    	}
    	return "";
    }
    StatusEntry statusEntry = null;
    public void startTransfer(String zipName, String resume, String proxy, String params, String keywords)
    {
    	System.out.println("startTransfer");
    	fileTransfers.removeAllElements();
    	guiUpdaters.removeAllElements();
    	// params is a query string, so "a=1&b=2" gives {a=1, b=2} after URL-decoding; a piece
    	// without '=' throws on item[1], is printed and skipped, so "a=1&b" gives {a=1}.
    	String[] items = params.split("&");
    	Properties paramsP = new Properties();
    	for(int x=0; x<items.length; x++)
    	{
    		String[] item = items[x].split("=");
    		try
    		{
	    		paramsP.put(URLDecoder.decode(item[0], "UTF8"), URLDecoder.decode(item[1], "UTF8"));
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	System.out.println("paramsP:" + paramsP);
    	// A non-empty zipName selects "allzip" mode; resume and proxy are true only for "true",
    	// ignoring case.
    	FileTransfer5 ft = new FileTransfer5(ep.addedFiles, url, (zipName != null && !zipName.equals(""))?"allzip":"normal", zipName, (resume.equalsIgnoreCase("true")), null, paramsP, (proxy.equalsIgnoreCase("true")), keywords, transferMode);
    	fileTransfers.addElement(ft);
    	statusEntry = new StatusEntry();
    	try
    	{
			statusEntry.jbInit();
		}
		catch (Exception ee) {
			ee.printStackTrace();
		}
		// The zip label is shown only when no zip name was given.
		statusEntry.zipLabel.setVisible((zipName == null || zipName.equals("")));
		GUIUpdater gu = new GUIUpdater(statusEntry, ft);
		guiUpdaters.addElement(gu);
       	startMonitors();
    }
    
    Thread monitorfileTransfersThread = null;
    public void startMonitors()
    {
    	// Nothing starts when there are no transfers.
    	if(fileTransfers.size() > 0){
    		class waiter implements Runnable {
    			public void run()
    			{
    				Thread.currentThread().setName(LOC.G("Waiting for schedule time to start") + ":" + startWhen);
    				// Checks every 30 s, so each one-minute value of the formatted time is seen at
    				// least once.
    				while(!startWhen.equals("") && !sdf.format(new Date()).equalsIgnoreCase(startWhen))
    				{
    					try {Thread.sleep(30000);} catch(Exception e) {}
    				}
    				while(monitorfileTransfersThread == null){
    					try {Thread.sleep(100);} catch(Exception e) {}
    				}
    				monitorfileTransfersThread.start();
    		    	// Each transfer and its updater get their own threads; the transfers depend on
    		    	// the monitor to clear their pause flag.
    		    	for(int x=0; x<fileTransfers.size(); x++){
    		    		FileTransfer5 ft = (FileTransfer5)fileTransfers.elementAt(x);
    		    		GUIUpdater gu = (GUIUpdater)guiUpdaters.elementAt(x);
    		    		new Thread(ft).start();
    		    	
    		    		new Thread(gu).start();
    		    	}
    			}
    		}
    		monitorfileTransfersThread = null;
    		new Thread(new waiter()).start();
    		
	    	class monitorfileTransfers implements Runnable {
	    		public void run()
	    		{
	    			// Clears pause on one transfer at a time, in order, and moves on only once its
	    			// result contains "Finished"; with three transfers, the second is unpaused
	    			// only after the first finishes.
	    			int pos = 0;
	    			do {
	    				FileTransfer5 ft = (FileTransfer5)fileTransfers.elementAt(pos);
	    				ft.pause = false;
	    				while(ft.getResult().indexOf("Finished") < 0){
	    					try {Thread.sleep(100);} catch(Exception e) {}
	    				}
	    				pos++;
	    			}while(pos < fileTransfers.size());
	    		}
	    	}
	    	monitorfileTransfersThread = new Thread(new monitorfileTransfers());
    	}
    }
    
    /**
     * isDragDrop gates showing the window, gotDragEnter is set by the FlexDND callbacks,
     * dragIntervals counts passes inside the area, and acceptingDrop is reported by getList.
     */
    boolean isDragDrop = true;
    boolean gotDragEnter = false;
    int dragIntervals = 0;
    boolean acceptingDrop = false;
    public void watchMouse(boolean enable)
    {
    	// keeps the small drop window under the pointer while it is inside the drop area
    	Thread t = new Thread(new Runnable()
    	{
			public void run()
			{
				
				ep.setVisible(false);
				try
				{
					System.out.println("Started mouse thread.");
					while(true)
					{
						int x = MouseInfo.getPointerInfo().getLocation().x;
						int y = MouseInfo.getPointerInfo().getLocation().y;
						int x2 = x1+w;
						int y2 = y1+h;
						// Strict comparisons, so a pointer on the border counts as outside.
						if(x > x1 && x < x2 && y > y1 && y < y2 && isDragDrop)
						{
							dragIntervals++;
							// After more than 200 passes inside the area, each sleeping at least 1
							// ms, with no drag event, the pointer is taken as hovering and the
							// window stays hidden until it leaves.
							if(dragIntervals > 200 && gotDragEnter == false)
							{
								System.out.println("mouse button not down?");
								isDragDrop = false;
							}
							else if( !acceptingDrop && gotDragEnter )
							{
								acceptingDrop = true;
								System.out.println("drag over");
							}
							ep.setVisible(true);
							// The -2 offset puts the 5x5 window under the pointer tip so it gets
							// the drop.
							ep.setLocation(MouseInfo.getPointerInfo().getLocation().x - 2, MouseInfo.getPointerInfo().getLocation().y - 2);
							Thread.sleep(1);
						}
						else
						{
							acceptingDrop = false;
							// State resets only when the pointer is really outside; inside with
							// isDragDrop false, the window stays hidden.
							if(x <= x1 || x >= x2 || y <= y1 || y >= y2)
							{
								dragIntervals = 0;
								isDragDrop = true;
								gotDragEnter = false;
							}
							ep.setVisible(false);
							Thread.sleep(10);
						}
					}
				}
				catch(InterruptedException e) {}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
    	});
    	if(mouseThread == null && enable)
    	{
    		mouseThread = t;
    		mouseThread.start();
    		System.out.println("started magic drag and drop handler");
    	}
    	else if( mouseThread != null && !enable)
    	{
    		try
    		{
    			// The running thread stops when its next sleep is interrupted.
    			mouseThread.interrupt();
    		}
    		catch(Exception e)
    		{
    			
    		}
    		mouseThread = null;
    		System.out.println("stopped magic drag and drop handler");
    	}
    }
}
