/*
 * Keeps a tiny white window that takes native drag-and-drop drops and file-chooser picks, and
 * gathers the chosen files in addedFiles without duplicates. Drops, clipboard pastes and the
 * chooser all end in addFilesToTree. The drag callbacks report to the owning applet through its
 * flags, so upplet must be set before any drag event arrives.
 */
package branevik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JWindow;

public class FlexDND  extends JWindow implements DropTargetListener {
	/**
	 * Pending items shared with the applet: File objects added here and Properties entries added
	 * by the applet's worker, which also reads and edits this list.
	 */
	Vector addedFiles = new Vector();
	public int pauseDragger = 0;
	/**
	 * Owning applet, assigned in its init; every drag callback and browseFiles dereference it.
	 */
	FlexTransfer upplet = null;

	public FlexDND() {
	}
	/**Component initialization*/
	void jbInit() throws Exception  {
		setLayout(new BorderLayout());
		setBackground(Color.white);
		// A 5x5 window is small enough to sit right under the pointer, where the applet's mouse
		// thread keeps moving it.
		setSize(5,5);
		
	}
	public void addFilesToTree(Vector files) {
		for(int x=0; x<files.size(); x++) {
			File f =(File)files.elementAt(x);
			// indexOf compares with File.equals, so a path that is dropped twice is kept once; a
			// File never equals a Properties entry.
			if(addedFiles.indexOf(f) < 0)
				addedFiles.addElement(f);
		}
	}
	public void stop() {
	}

	public void dragEnter(DropTargetDragEvent event) {
		// Tells the mouse thread that a real drag reached the window, which is how it tells a drag
		// from plain hovering.
		upplet.gotDragEnter = true;
		event.acceptDrag(DnDConstants.ACTION_COPY);
	}

	public void dragExit(DropTargetEvent event) { 
		upplet.gotDragEnter = true;
    }

	public void dragOver(DropTargetDragEvent event) {
		upplet.gotDragEnter = true;
		event.acceptDrag(DnDConstants.ACTION_COPY);
	}

	public void dropActionChanged(DropTargetDragEvent event) {
	}
	public void drop(DropTargetDropEvent event) {
		// Clearing isDragDrop makes the mouse thread hide the window on its next pass, until the
		// pointer leaves the drop area.
		upplet.isDragDrop = false;
		event.acceptDrop(DnDConstants.ACTION_COPY);
		Transferable data = event.getTransferable();
		processFlavors(data);
		event.dropComplete(true);
	}
	
	/**
	 * Tries every flavor, but only a flavor whose data is a List adds anything, and then only its
	 * File items; the same file reached through two flavors is dropped again by addFilesToTree.
	 */
	public void processFlavors(Transferable data) {
		DataFlavor[] flavors = data.getTransferDataFlavors();
		Vector results = new Vector();
		for(int i = 0; i < flavors.length; i++)
		{
			try
			{
				Object transferData = data.getTransferData(flavors[i]);
				if(transferData instanceof java.util.List)
				{
					List list = (List)transferData;
					for(int j = 0; j < list.size(); j++)
					{
						try {
							Object item = list.get(j);
							
							if(item instanceof File)
							{
								results.addElement(item);
							}
						} catch (Exception ee) {
							ee.printStackTrace();
						}
					}
				}
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
		addFilesToTree(results);
	}
	public void browseFiles() {
		String path = "";
		if( machine_is_x() )
		{
			try
			{
				// On Mac OS X the chooser opens at the Desktop; if resolving that path fails, path
				// stays "".
				path = new File(System.getProperty("user.home") + "/Desktop/").getCanonicalPath() + "/";
			}
			catch(Exception e)
			{
				
			}
		}
		JFileChooser chooser = new JFileChooser(path);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setMultiSelectionEnabled(true);
		// The mouse thread is stopped while the modal dialog is open so the drop window stops
		// following the pointer over it, then restarted afterwards.
		upplet.watchMouse(false);
		upplet.ep.setVisible(false);
		int returnVal = chooser.showOpenDialog(this);
		upplet.watchMouse(true);
		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			File[] selected = chooser.getSelectedFiles();
			Vector results = new Vector();
			for(int x=0; x<selected.length; x++)
			{
				results.addElement(selected[x]);
			}
			addFilesToTree(results);
		}
	}
	
	public boolean machine_is_x()
	{
		// Only an exact match after upper-casing counts as Mac OS X.
		if(System.getProperties().getProperty("os.name", "").toUpperCase().equals("MAC OS X"))
		   return true;
		return false;
	}
}
