/*
 * Collects batches of files in tabs, each optionally with a custom form, and uploads each batch as
 * a separate transfer task. init reads the applet parameters, builds the layout through jbInit and
 * opens one entry tab; each Add Another click adds a tab that copies the selected tab's form
 * values. On upload, every tab is checked and turned into a transfer object with its own status
 * entry and GUI updater, held in two parallel vectors. startMonitors then waits for an optional
 * scheduled time, starts their threads and releases the transfers one at a time in tab order,
 * while getResult and cancelTransfers read and stop those same vectors.
 */
package branevik;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class CrushUpplet extends Applet {
	String version="Version 5.0.2";
	// multiple tasks to send
	Vector fileUploaders = new Vector();
	/**
	 * Parallel to fileUploaders: the updater at index x drives the status entry for the transfer
	 * at index x, and both vectors are cleared and refilled together on each upload click.
	 */
	Vector guiUpdaters=new Vector();
	static Thread cookieUpdaterThread=null;
	boolean proxy=false;
	DefaultTreeModel treeModel=null;
	DefaultMutableTreeNode parent=null;
	ButtonGroup uploadOptions = new ButtonGroup();
	String url="";
	/**
	 * Static, so every instance of this applet in one JVM shares it; init empties it and refills
	 * it from the applet parameter, and the getter below reads it back.
	 */
	public static StringBuffer CrushAuth=new StringBuffer();
	String customForm64Zip=null;
	/**
	 * Names here are matched case-insensitively as ":name:" during upload, so a name counts as
	 * already present only when a colon sits on each side of it.
	 */
	String fileList="";
  JPanel startButtonsPanel = new JPanel();
  BorderLayout borderLayout3 = new BorderLayout();
  JLabel versionTxt = new JLabel();
  JPanel dndPanel = new JPanel();
  JTabbedPane entryPanels = new JTabbedPane();
  JButton addAnotherButton = new JButton();
  JRadioButton normalRadio = new JRadioButton();
  JRadioButton allZipRadio = new JRadioButton();
  JLabel jLabel2 = new JLabel();
  JButton uploadButton = new JButton();
  JPanel statusPanel = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  JTabbedPane tabbedPane = new JTabbedPane();
  private JCheckBox resume_cb = new JCheckBox();
  private JPanel transcriptPanel = new JPanel();
  private BorderLayout borderLayout5 = new BorderLayout();
  private JScrollPane jScrollPane1 = new JScrollPane();
  public JTextArea logText = new JTextArea();
  private JPanel jPanel4 = new JPanel();
  private FlowLayout flowLayout1 = new FlowLayout();
  private JLabel jLabel6 = new JLabel();
  private BorderLayout borderLayout1 = new BorderLayout();
  private JPanel jPanel1 = new JPanel();
  private BorderLayout borderLayout4 = new BorderLayout();
  private JLabel jLabel1 = new JLabel();
  private BorderLayout borderLayout6 = new BorderLayout();
  private JTabbedPane statusPanels = new JTabbedPane();
  private JLabel taskStatusLabel = new JLabel();
  private BorderLayout borderLayout7 = new BorderLayout();
  private FlowLayout flowLayout2 = new FlowLayout();
  private JPanel jPanel2 = new JPanel();
  private JButton scheduleUploadButton = new JButton();

  /**
   * The main tabs end up as Add Files, Transcript and Status in that order, which is why index 2
   * selects Status at the end; init later removes the last two so only the entry tabs show until
   * an upload starts.
   */
  void jbInit() throws Exception {
		this.setLayout(borderLayout1);
    normalRadio.setOpaque(false);
    normalRadio.setText(LOC.G("Normal"));
    allZipRadio.setOpaque(false);
    // Overwritten in init from the zipDefault parameter.
    allZipRadio.setSelected(true);
    allZipRadio.setText(LOC.G("Auto Zipped"));
    jLabel2.setText(LOC.G("Options")+":");
    uploadButton.setBackground(Color.white);
    uploadButton.setSize(new Dimension(125, 29));
    uploadButton.setOpaque(false);
    uploadButton.setPreferredSize(new Dimension(135, 29));
    uploadButton.setText(LOC.G("Start Upload"));
    uploadButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        uploadButton_actionPerformed(e);
      }
    }
);
    statusPanel.setBackground(Color.white);
    statusPanel.setEnabled(false);
    statusPanel.setMinimumSize(new Dimension(400, 200));
    statusPanel.setPreferredSize(new Dimension(400, 200));
    statusPanel.setLayout(borderLayout7);
    resume_cb.setOpaque(false);
    resume_cb.setSelected(true);
    resume_cb.setText(LOC.G("Resume"));
    transcriptPanel.setLayout(borderLayout5);
    jPanel4.setBackground(Color.white);
    jPanel4.setPreferredSize(new Dimension(300, 50));
    jPanel4.setLayout(borderLayout3);
    jLabel6.setMaximumSize(new Dimension(190, 20));
    jLabel6.setMinimumSize(new Dimension(190, 20));
    jLabel6.setPreferredSize(new Dimension(190, 20));
    jLabel6.setToolTipText(".");
    startButtonsPanel.setBackground(Color.white);
    startButtonsPanel.setPreferredSize(new Dimension(1, 40));
    startButtonsPanel.setLayout(flowLayout2);
    versionTxt.setBackground(Color.white);
    versionTxt.setFont(new Font("Arial", Font.ITALIC, 10));
    versionTxt.setHorizontalAlignment(SwingConstants.CENTER);
    versionTxt.setText("BraneVik Uploader Version 1.0");
    dndPanel.setLayout(borderLayout4);
    addAnotherButton.setBackground(Color.white);
    addAnotherButton.setPreferredSize(new Dimension(125, 35));
    addAnotherButton.setText(LOC.G("Add Another"));
    addAnotherButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addAnotherButton_actionPerformed(e);
      }
    }
);
    jPanel1.setLayout(borderLayout6);
    jPanel1.setBackground(Color.white);
    jPanel1.setMinimumSize(new Dimension(1, 100));
    jPanel1.setPreferredSize(new Dimension(1, 40));
    jLabel1.setBackground(Color.white);
    jLabel1.setText("<html><body><table cellpadding='10'><tr><td>"+LOC.G("batchesLabel")+"</td></tr></table></body></html>");
    entryPanels.setBackground(Color.white);
    tabbedPane.setBackground(Color.white);
    dndPanel.setBackground(Color.white);
    transcriptPanel.setBackground(Color.white);
    statusPanels.setBackground(Color.white);
    taskStatusLabel.setHorizontalAlignment(SwingConstants.CENTER);
    taskStatusLabel.setText(LOC.G("Working on task")+" 1 of 1.");
    jPanel2.setBackground(Color.white);
    jPanel2.setOpaque(false);
    jPanel2.setPreferredSize(new Dimension(40, 10));
    scheduleUploadButton.setOpaque(false);
    scheduleUploadButton.setActionCommand(LOC.G("Schedule Upload"));
    scheduleUploadButton.setText(LOC.G("Schedule Upload"));
    scheduleUploadButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        scheduleUploadButton_actionPerformed();
      }
    }
);
    tabbedPane.add(dndPanel, LOC.G("Add Files"));
    dndPanel.add(entryPanels, BorderLayout.CENTER);
    dndPanel.add(jPanel1, BorderLayout.NORTH);
    jPanel1.add(addAnotherButton, BorderLayout.WEST);
    jPanel1.add(jLabel1, BorderLayout.CENTER);
    startButtonsPanel.add(jLabel2, null);
    startButtonsPanel.add(allZipRadio, null);
    startButtonsPanel.add(normalRadio, null);
    startButtonsPanel.add(jPanel2, null);
    startButtonsPanel.add(resume_cb, null);
    startButtonsPanel.add(uploadButton, null);
    startButtonsPanel.add(scheduleUploadButton, null);
    this.add(tabbedPane, BorderLayout.CENTER);
    tabbedPane.add(transcriptPanel, LOC.G("Transcript"));
    transcriptPanel.add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(logText, null);
    this.add(jPanel4, BorderLayout.SOUTH);
    tabbedPane.add(statusPanel, LOC.G("Status"));
    statusPanel.add(statusPanels, BorderLayout.CENTER);
    // Grouping makes the two radios mutually exclusive, so when one is selected the other is off.
    uploadOptions.add(allZipRadio);
    uploadOptions.add(normalRadio);
    jPanel4.add(versionTxt, BorderLayout.SOUTH);
    jPanel4.add(startButtonsPanel, BorderLayout.CENTER);
    statusPanel.add(taskStatusLabel, BorderLayout.NORTH);
    tabbedPane.setSelectedIndex(2);
  }
  
	public CrushUpplet() {
	}
	
	public void init() {
		
		// A blank parameter assigns null, and any decoding failure is swallowed, leaving the
		// previous table in place.
		try {
			// Language
			LOC.loc = unzipProperties(getParameter("localizationProp"));
		} catch(Exception ex){
		};
		try {
			// Layout
			this.jbInit();
		} catch (Exception e) {
		};
		
		// Replaces the fixed text set in jbInit.
		this.versionTxt.setText(version);
		
		url=getParameter("url");
		customForm64Zip=getParameter("UploadForm64Zip");
		fileList=url_decode(getParameter("fileList"));
		// Cleared before appending so a repeated init does not concatenate onto an earlier value.
		CrushAuth.setLength(0);
		CrushAuth.append(getParameter("CrushAuth"));
		
		// load the defaults from the applet parameters
		allZipRadio.setSelected(getParameter("zipDefault").equals("true"));
		normalRadio.setSelected(!getParameter("zipDefault").equals("true"));
		resume_cb.setSelected(getParameter("resumeDefault").equals("true"));
		// Any non-blank reverseProxy value turns proxy mode on; the flag is passed to every
		// transfer created later.
		proxy=!getParameter("reverseProxy").trim().equals("");
		
		// First view
		tabbedPane.remove(statusPanel);
		tabbedPane.remove(transcriptPanel);
		
		// Creates the first entry tab; with no tab selected yet, no form values are copied into
		// it.
		this.addAnotherButton_actionPerformed(null);
	}
	
	/**
	 * Returns the marker string only when every transfer's result starts with it, so one
	 * unfinished task, or an empty task list, gives an empty string. With three tasks where the
	 * second is still working, the loop breaks at index 1, finishedCount is 1, and the result is
	 * empty.
	 */
	public String getResult(){
		if(fileUploaders.size()==0){
			return "";
		}
		String result="Working\r\nFinished";
		int finishedCount=0;
		for(int x=0;x<fileUploaders.size();x++){
			FileTransfer5 fup=(FileTransfer5)fileUploaders.elementAt(x);
			String s=fup.getResult();
			if(!(s.startsWith("Working\r\nFinished"))){
				break;
			}else{
				finishedCount++;
			}
		}
		if(finishedCount==fileUploaders.size()){
			return result;
		}else{
			return "";
		}
	}
	
	public String getCrushAuth(){
		return CrushAuth.toString();
	}
	
	/**
	 * Stops every transfer without waiting: each gets its flag set, its thread interrupted and its
	 * connection dropped, and each step is wrapped separately so a failure in one does not skip
	 * the rest or the following transfers.
	 */
	public void cancelTransfers(){
		if(fileUploaders.size()==0){
			return;
		}
		for (int x=0;x<fileUploaders.size();x++){
			FileTransfer5 fup=(FileTransfer5)fileUploaders.elementAt(x);
			fup.dieNow=true;
			try{
				fup.theThread.interrupt();	
			}catch(Exception ee){}
			try {
				fup.urlc.disconnect();
			}catch(Exception ee){}
		}
	}
	
	/**
	 * A tab without files ends the whole click at once, while a tab with missing required fields
	 * or a declined overwrite only sets allOK false. Status entries and threads are created only
	 * when every tab passed, so a partial batch never starts. Transfers built for earlier tabs
	 * stay in the vector until the next click clears it.
	 */
	void uploadButton_actionPerformed(ActionEvent e) {
		// clear previous instances
		fileUploaders.removeAllElements();
		guiUpdaters.removeAllElements();
		
		boolean allOK=true;
		for (int loop=0;loop<entryPanels.getTabCount();loop++){
			Properties params=new Properties();
			// Selecting the tab shows the user which batch any following dialog refers to.
			entryPanels.setSelectedIndex(loop);
			EntryPanel ep=(EntryPanel)entryPanels.getComponentAt(loop);
			boolean ok=ep.getFormValues(params);
			if (ep.addedFiles.size()==0){
				JOptionPane.showMessageDialog(this, LOC.G("No files have been selected to upload."));
				return;
			}
			String allZip="";
			if (ok){
				// A single file that is already a .zip is sent as is; this switches the shared
				// radio, so it also affects every following tab.
				if (ep.addedFiles.size()==1 && ((File)ep.addedFiles.elementAt(0)).getName().endsWith(".zip")){
					normalRadio.setSelected(true);
				}

				if (allZipRadio.isSelected()) {
					// Cancelling the name dialog returns an empty name and ends the whole click.
					allZip=pickZipName(ep.addedFiles);
					if (allZip.equals("")){
						return;
					}
				}
				String files="";
				int duplicateCount=0;
				// Collects the names that already appear in fileList, each prefixed with a comma.
				for (int x=0;x<ep.addedFiles.size();x++){
					File f=(File)ep.addedFiles.elementAt(x);
					if (f.getName().trim().length()>0 &&
  						(fileList.toUpperCase().indexOf(":"+f.getName().toUpperCase()+":")>=0)
						){
						files+=","+f.getName();
						duplicateCount++;
					}
				}
				// Wraps a long list for the dialog into lines of 100 characters, at most 30 lines;
				// a 250-character list becomes lines of 100, 100 and 50, while anything past 3000
				// characters is cut and marked with three dot lines.
				if (files.length()>100){
					String newFiles="";
					int pos=0;
					for (int x=0;x<30;x++){
						for (int xx=0;xx<100 && pos<files.length();xx++){
							newFiles+=files.charAt(pos++)+"";
						}
						newFiles+="\r\n";
						if (pos>=files.length()){
							break;
						}
					}
					if (pos<files.length()){
						newFiles+=".\r\n.\r\n.";
					}
					files=newFiles;
				}
				// The zip name joins the list after wrapping and is not counted in duplicateCount.
				if (allZip.trim().length()>0 &&
						(fileList.toUpperCase().indexOf(":"+allZip.toUpperCase()+":")>=0)
					){
					files+=","+allZip;
				}
				// Asked only when resume is off; with resume on, existing names are sent without
				// confirmation. substring drops the leading comma of the first entry.
				if (files.trim().length()>0 && !resume_cb.isSelected()){
					files=files.substring(1);
					boolean yes=JOptionPane.showConfirmDialog(
							null, 
							LOC.G("Do you want to overwrite these")+" "+duplicateCount+" "+LOC.G("file(s)")+": \r\n" + files, 
							LOC.G("Overwrite"), 
							JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION;
					// Declining marks this tab as failed, which stops the whole batch from
					// starting.
					if (!yes){
						allZip="";
						ok=false;
					}
				}
			}else{
				JOptionPane.showMessageDialog(this, LOC.G("A required entry has not been filled out.")+"\r\n\r\n"+LOC.G("Please fill out all required items before clicking upload."));
			}
			if (ok){
				// All set for uploading!
				FileTransfer5 fup=new FileTransfer5(ep.addedFiles, url, (allZipRadio.isSelected() ? "allzip" : "normal"), allZip, resume_cb.isSelected(), logText, params,proxy,null,"upload");
				fileUploaders.addElement(fup);
			}else{
				allOK=false;
			}
		}
		
		if (allOK){
			// One status tab per transfer, titled from 1.
			for (int x=0;x<fileUploaders.size();x++){
				StatusEntry statusEntry=new StatusEntry();
				try {
					statusEntry.jbInit();
				}
				catch (Exception ee) {
					ee.printStackTrace();
				}
				statusEntry.zipLabel.setVisible(allZipRadio.isSelected());
				statusPanels.add(statusEntry, new Integer(x+1).toString());
				GUIUpdater gu=new GUIUpdater(statusEntry, (FileTransfer5)fileUploaders.elementAt(x));
				guiUpdaters.addElement(gu);
			}
			startMonitors();
		}
	}
	
	/**
	 * Assigned at the end of startMonitors, after the waiter thread may already be running, so the
	 * waiter polls until it is set.
	 */
	Thread monitorFileUploadersThread=null;
	/**
	 * Starts the batch on a background thread and switches the view to status. The waiter sleeps
	 * until the scheduled time, then starts the monitor thread and one thread per transfer and per
	 * GUI updater; the monitor clears each transfer's pause flag in vector order and waits until
	 * that transfer's result contains Finished before moving on.
	 */
	public void startMonitors(){
		if (fileUploaders.size()>0){
			class waiter implements Runnable{
				public void run() {
					Thread.currentThread().setName(LOC.G("Waiting for schedule time to start")+":"+startWhen);
					// An empty startWhen means start at once. Otherwise poll every 30 seconds
					// until the minute that startWhen names has come, or has already passed.
					while(!startWhen.equals("")){
						try {
							if (!sdf.parse(startWhen).after(new Date())){break;}
						} catch(Exception e){
						};
						try {
							taskStatusLabel.setText(LOC.G("Uploads will begin at")+": "+sdf.parse(startWhen));
						} catch(Exception e){
						};
						try {
							Thread.sleep(30000);
						} catch(Exception e){
						};
					}
					
					// Polls in 100 ms steps because the starting thread sets this field only after
					// this runnable has been launched.
					while(monitorFileUploadersThread==null){
						try {Thread.sleep(100);}catch(Exception e){}
					}
					monitorFileUploadersThread.start();
					for (int x=0;x<fileUploaders.size();x++){
						FileTransfer5 fup=(FileTransfer5)fileUploaders.elementAt(x);
						GUIUpdater gu=(GUIUpdater)guiUpdaters.elementAt(x);
						new Thread(fup).start();
						new Thread(gu).start();
					}
				}
			}
			new Thread(new waiter()).start();
			
			statusPanel.setVisible(true);
			statusPanel.setEnabled(true);
			// Re-adds the panels removed in init, Status first, and drops the file entry tab,
			// since the batch is fixed from here on.
			tabbedPane.add(statusPanel, LOC.G("Status"),0);
			tabbedPane.add(transcriptPanel, LOC.G("Transcript"),1);
			tabbedPane.remove(dndPanel);
			tabbedPane.setSelectedIndex(0);
			// The upload and schedule buttons are hidden once a batch has been started.
			startButtonsPanel.setVisible(false);
			repaint();
			class monitorFileUploaders implements Runnable {
				public void run(){
					int pos=0;
					do{
						statusPanels.setSelectedIndex(pos);
						FileTransfer5 fup=(FileTransfer5)fileUploaders.elementAt(pos);
						fup.pause=false;
						taskStatusLabel.setText(LOC.G("Working on task")+" "+(pos+1)+" of "+fileUploaders.size()+".");
						// Polls every 100 ms; a transfer whose result never contains Finished
						// holds back every later one.
						while(fup.getResult().indexOf("Finished")<0){
							try {Thread.sleep(100);}catch(Exception e){}
						}
						pos++;
					}while(pos<fileUploaders.size());
					taskStatusLabel.setText(LOC.G("Finished.  All tasks complete."));
				}
			};
			monitorFileUploadersThread=new Thread(new monitorFileUploaders());
		}
	}

	/**
	 * One file proposes its own name plus .zip, so photo.jpg suggests photo.jpg.zip; more files
	 * propose the localized Archive.zip. The extension check ignores case, so backup becomes
	 * backup.zip while Backup.ZIP is kept; cancel or an empty entry returns an empty string.
	 */
	public String pickZipName(Vector addedFiles){
		String defaultName = LOC.G("Archive")+".zip";
		if (addedFiles.size()==1){defaultName=((File)addedFiles.elementAt(0)).getName()+".zip";}
		Object newNameObj=JOptionPane.showInputDialog(null, LOC.G("Enter a name for the item")+":",LOC.G("Item Name"),JOptionPane.INFORMATION_MESSAGE,null,null,defaultName);
		if (newNameObj==null || newNameObj.toString().equals("")){return "";}
		String s=newNameObj.toString();
		if (!s.toUpperCase().endsWith(".ZIP")){s+=".zip";}
		return s;
	}
	
	/**
	 * Decodes the custom form parameter again on each call, so each entry tab gets its own
	 * Properties object.
	 */
	public Properties getPropFromStr64Zip() throws Exception{
		return unzipProperties(customForm64Zip);
	}
	
	/**
	 * Reverses a MIME Base64, zlib-deflated Java serialization of a Properties object; null or
	 * blank input returns null instead of throwing. resolveClass admits only names that
	 * isPropertiesDataClass accepts and any dynamic proxy class is refused, so other types fail
	 * with InvalidClassException before they are loaded.
	 */
	public static Properties unzipProperties(String s) throws Exception{
		if (s==null || s.trim().equals("")){return null;}
		byte[] bytes=java.util.Base64.getMimeDecoder().decode(s);
		ByteArrayInputStream bi=new ByteArrayInputStream(bytes);
		java.util.zip.InflaterInputStream zin=new java.util.zip.InflaterInputStream(bi);
		ObjectInputStream in=new ObjectInputStream(zin){
			protected Class resolveClass(java.io.ObjectStreamClass desc) throws java.io.IOException, ClassNotFoundException{
				if (!isPropertiesDataClass(desc.getName())){throw new java.io.InvalidClassException(desc.getName(), "Unexpected class");}
				return super.resolveClass(desc);
			}
			protected Class resolveProxyClass(String[] interfaces) throws java.io.IOException, ClassNotFoundException{
				throw new java.io.InvalidClassException("Unexpected proxy class");
			}
		};
		return (Properties)in.readObject();
	}
	
	/**
	 * Exact, case-sensitive match against a fixed list; array types are listed in their JVM
	 * descriptor form.
	 */
	private static boolean isPropertiesDataClass(String name){
		String[] allowed={"java.util.Properties","java.util.Hashtable","java.util.Vector","java.util.ArrayList","java.util.HashMap",
				"java.lang.String","java.lang.Boolean","java.lang.Integer","java.lang.Long","java.lang.Number",
				"[Ljava.lang.Object;","[Ljava.lang.String;"};
		for (int x=0;x<allowed.length;x++){
			if (allowed[x].equals(name)){return true;}
		}
		return false;
	}
	
	/**
	 * The tab title is the component count before adding plus one, so the first tab is 1. Files
	 * can be dropped onto the tree, and the panel handles its keys. Without a custom form, or with
	 * one lacking an entries key, the form panel is removed; otherwise the form is rendered from
	 * those entries. Last, the new tab copies the form values of the tab that was selected before
	 * it.
	 */
	void addAnotherButton_actionPerformed(ActionEvent e) {
		// Read before the new tab is selected, so it names the previous tab, or null on the first
		// call.
		EntryPanel selEp=(EntryPanel)entryPanels.getSelectedComponent();
		EntryPanel ep=new EntryPanel();
		try {
			ep.jbInit();
		}
		catch (Exception ee) {
			ee.printStackTrace();
		}
		entryPanels.add(ep,new Integer(entryPanels.getComponentCount()+1).toString());
		entryPanels.setSelectedComponent(ep);
		ep.setupTree();
		new DropTarget(ep.filesTree, ep);
		ep.filesTree.addKeyListener(ep);
		try{ep.customForm=getPropFromStr64Zip();}catch(Exception ee){ee.printStackTrace();}
		if (ep.customForm==null || ep.customForm.get("entries")==null){
			ep.dndPanel.remove(ep.FormPanel);
		}else{
			String html=ep.renderForm((Vector)ep.customForm.get("entries"),null);
			try {
				ep.renderCustomForm(html);
			}
			catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		ep.setParent(this);
		if (selEp!=null){
			Properties p=new Properties();
			selEp.getFormValues(p);
			ep.setFormValues(p);
		}
	}
	
	/**
	 * Replaces a fixed set of entity strings; text containing none of them is returned unchanged.
	 */
	public static String url_decode(String str){
		// "&amp;" is decoded after "&gt;" and "&lt;", so "&amp;gt;" becomes "&gt;" rather than
		// ">".
		if (str.indexOf("&gt;")>=0 || str.indexOf("&lt;")>=0 || str.indexOf("&amp;")>=0 || str.indexOf("&quote;")>=0){
			str = replace_str(str, "&gt;", ">");
			str = replace_str(str, "&lt;", "<");
			str = replace_str(str, "&amp;", "&");
			str = replace_str(str, "&quote;", "\"");
		}
		return str;
	}
	
	/**
	 * Replaces every occurrence from left to right. Each search resumes after the inserted text,
	 * so a replacement that contains the search string is not rescanned: replacing a with aa in aa
	 * gives aaa after the first step, the search restarts at index 2 and the result is aaaa. Any
	 * exception returns the string as far as it got.
	 */
	public static String replace_str(String master_string, String search_data, String replace_data){
		// Equal strings would change nothing, so the input is returned as is.
		if(search_data.equals(replace_data))
			return master_string;
		int start_loc = 0, end_loc = 0;
		try{
			start_loc = master_string.indexOf(search_data);
			while(start_loc >= 0){
				end_loc = start_loc + search_data.length();
				master_string = master_string.substring(0, start_loc) + replace_data + master_string.substring(end_loc);
				start_loc = master_string.indexOf(search_data, start_loc + replace_data.length());			
			}		
		}catch(Exception e){}
		return master_string;
	}
	
	/**
	 * Empty means start at once; only the schedule dialog sets it.
	 */
	String startWhen="";
	/**
	 * Shared by the schedule dialog and the waiter thread; with the waiter polling every 30
	 * seconds, a start can come up to about 30 seconds after the chosen minute.
	 */
	SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yy HH:mm");
	/**
	 * Offers the current time in this format as the default. A valid, confirmed time is stored and
	 * the normal upload path runs at once; the waiter in startMonitors then holds the transfers
	 * until that time. A parse failure shows the expected format and leaves startWhen unchanged.
	 */
	void scheduleUploadButton_actionPerformed() {
		String today=sdf.format(new Date());
		Object newNameObj=JOptionPane.showInputDialog(null, LOC.G("Enter starting time and date")+":",LOC.G("Start Upload Later"),JOptionPane.INFORMATION_MESSAGE,null,null,today);
		if (newNameObj==null || newNameObj.toString().equals("")){return;}
		String s=newNameObj.toString();
		try {
			Date d=sdf.parse(s);
			boolean yes=JOptionPane.showConfirmDialog(
					null, 
					LOC.G("You have selected to start this upload at") + ": " + d + "\r\n\r\n"+
					LOC.G("Click yes to schedule this upload to start then.") + "\r\n\r\n" +
					LOC.G("You must keep this window open or the upload will not start."), 
					LOC.G("Start Upload Later"), 
					JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION;
			if (yes){
				// Reformatting the parsed date gives startWhen the exact form sdf produces, with
				// zero-padded fields.
				startWhen=sdf.format(d);
				uploadButton_actionPerformed(null);
			}
		} catch(Exception ee){
			JOptionPane.showMessageDialog(this, LOC.G("Date was in an invalid format")+":"+s+"\r\n\r\n"+LOC.G("Correct format is")+" mm/dd/yy hh:mm "+LOC.G("where the hour is 24 hour format."));
		}
	}
  
}
