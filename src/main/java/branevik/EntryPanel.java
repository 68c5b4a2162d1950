/*
 * Holds one batch of files for upload as child nodes of a JTree root, with the File objects kept
 * in step in addedFiles. Files arrive by a drop, by a double click that opens a multi-select
 * chooser, or by a direct call, and every route ends in addFilesToTree. The Delete key removes
 * selected nodes from both the tree and the list. Below the tree an HTML pane shows the custom
 * form built by renderForm from customForm's "entries"; getFormValues reads the typed text back
 * out of the pane and checks required fields. jbInit builds the layout and setupTree creates root
 * and treeModel, which must happen before any file is added.
 */
package branevik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * One batch of files to upload, with its custom form when the page sends one. Files are added by
 * a drop on the tree or by a double click that opens a chooser; the Delete key removes the
 * selected ones.
 */
public class EntryPanel extends JPanel implements DropTargetListener, KeyListener {
	/**
	 * The Files in this batch, one per child node of root; addFilesToTree and keyPressed change
	 * both together so they stay matched.
	 */
	Vector addedFiles = new Vector();
	/**
	 * Null when the page sends no form; otherwise its "entries" key holds a Vector of Properties
	 * with name, label and required keys.
	 */
	Properties customForm = null;
	/**
	 * Used only as the parent of the chooser dialog; set through setParent.
	 */
	CrushUpplet upplet = null;
	DefaultTreeModel treeModel = null;
	DefaultMutableTreeNode root = null;
	JTree filesTree = new JTree();
	JPanel dndPanel = new JPanel();
	JPanel FormPanel = new JPanel();
	JEditorPane formPane = new JEditorPane();
	private JScrollPane jScrollPane1 = new JScrollPane();
	private BorderLayout borderLayout1 = new BorderLayout();
	private BorderLayout borderLayout2 = new BorderLayout();
	private BorderLayout borderLayout3 = new BorderLayout();

	/**
	 * Nesting: this panel holds dndPanel in the centre, and dndPanel holds the scrolled tree in
	 * the centre with the form pane below it.
	 */
	void jbInit() throws Exception {
		this.setLayout(borderLayout1);
		this.setBackground(Color.white);
		dndPanel.setLayout(borderLayout2);
		dndPanel.setBackground(Color.white);
		FormPanel.setLayout(borderLayout3);
		FormPanel.setBackground(Color.white);
		// The content type has to be text/html before setText is called, so that the form markup
		// is parsed rather than shown as text.
		formPane.setContentType("text/html");
		formPane.setEditable(false);
		this.add(dndPanel, BorderLayout.CENTER);
		dndPanel.add(jScrollPane1, BorderLayout.CENTER);
		dndPanel.add(FormPanel, BorderLayout.SOUTH);
		jScrollPane1.getViewport().add(filesTree, null);
		FormPanel.add(formPane, BorderLayout.CENTER);
	}

	/**
	 * The root shows the prompt text and is never removed, because keyPressed skips it.
	 */
	void setupTree() {
		root = new DefaultMutableTreeNode(LOC.G("Drop files here, or double click to browse."));
		treeModel = new DefaultTreeModel(root);
		filesTree.setModel(treeModel);
		filesTree.addMouseListener(new FilesTreeMouseAdapter(this));
	}

	void setParent(CrushUpplet upplet) {
		this.upplet = upplet;
	}

	/**
	 * Vector.indexOf compares with File.equals, which compares path names, so dropping a.txt twice
	 * adds one node, while two different spellings of the same path count as two files.
	 */
	public void addFilesToTree(Vector files) {
		for (int x = 0; x < files.size(); x++) {
			File f = (File) files.elementAt(x);
			if (addedFiles.indexOf(f) < 0) {
				addedFiles.addElement(f);
				root.add(new DefaultMutableTreeNode(f));
			}
		}
		// root.add changes the tree without telling the model, so one reload after the loop makes
		// the JTree show every new node.
		treeModel.reload();
	}

	void filesTree_mousePressed(MouseEvent e) {
		// Only a double click opens the chooser; single presses pass through to the tree's normal
		// selection.
		if (e.getClickCount() != 2) {
			return;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setMultiSelectionEnabled(true);
		// The dialog is modal with the owner as its parent; Cancel or closing it adds nothing.
		if (chooser.showOpenDialog(upplet) == JFileChooser.APPROVE_OPTION) {
			File[] selected = chooser.getSelectedFiles();
			Vector results = new Vector();
			for (int x = 0; x < selected.length; x++) {
				results.addElement(selected[x]);
			}
			addFilesToTree(results);
		}
	}

	public void keyPressed(KeyEvent e) {
		TreePath[] paths = filesTree.getSelectionPaths();
		// getSelectionPaths is null when nothing is selected, so the null check guards the loop as
		// well as other keys.
		if (e.getKeyCode() != KeyEvent.VK_DELETE || paths == null) {
			return;
		}
		for (int x = 0; x < paths.length; x++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[x].getLastPathComponent();
			// The prompt root can be selected with the files, but only its children are removed.
			if (node != root) {
				addedFiles.remove(node.getUserObject());
				// removeNodeFromParent notifies the model itself, so no reload is needed here,
				// unlike in addFilesToTree.
				treeModel.removeNodeFromParent(node);
			}
		}
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Accepting a copy on enter and on every move lets any drag over the tree end in drop, which
	 * decides whether the content is usable.
	 */
	public void dragEnter(DropTargetDragEvent event) {
		event.acceptDrag(DnDConstants.ACTION_COPY);
	}

	public void dragOver(DropTargetDragEvent event) {
		event.acceptDrag(DnDConstants.ACTION_COPY);
	}

	public void dragExit(DropTargetEvent event) {
	}

	public void dropActionChanged(DropTargetDragEvent event) {
	}

	public void drop(DropTargetDropEvent event) {
		// The drop has to be accepted before getTransferData is called.
		event.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			addFilesToTree(new Vector((List) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)));
			event.dropComplete(true);
		} catch (Exception e) {
			e.printStackTrace();
			// When the content is not a file list, the exception skips addFilesToTree, so the
			// batch stays as it was and the drop is reported as failed.
			event.dropComplete(false);
		}
	}

	/**
	 * One labelled text input per entry, a required one marked with *, filled from values.
	 */
	String renderForm(Vector entries, Properties values) {
		String html = "<html><body><form><table>";
		for (int x = 0; x < entries.size(); x++) {
			Properties entry = (Properties) entries.elementAt(x);
			String name = entry.getProperty("name");
			// With no values every input starts empty; a name missing from values also gives an
			// empty value.
			String value = (values == null) ? "" : values.getProperty(name, "");
			// The label falls back to the field name, and only the exact text "true" adds the
			// star: name=company, label=Company, required=true gives the cell "Company *".
			html += "<tr><td>" + entry.getProperty("label", name) + (entry.getProperty("required", "").equals("true") ? " *" : "") + "</td>";
			// The input's name attribute is the entry name, which getFormValues later reads back
			// as the key in params.
			html += "<td><input type='text' name='" + name + "' value='" + value + "'></td></tr>";
		}
		return html + "</table></form></body></html>";
	}

	void renderCustomForm(String html) throws Exception {
		formPane.setText(html);
	}

	/**
	 * Puts each field's text into params under its name; false when a required one is empty.
	 */
	boolean getFormValues(Properties params) {
		// With no form there is nothing to fill in, so the batch counts as complete.
		if (customForm == null || customForm.get("entries") == null) {
			return true;
		}
		// the text of each input is the Document held as its model
		ElementIterator it = new ElementIterator(formPane.getDocument());
		Element el = null;
		// Walks every element of the rendered page; the text inputs are the ones that carry a
		// Document model and a name attribute.
		while ((el = it.next()) != null) {
			AttributeSet a = el.getAttributes();
			Object model = a.getAttribute(StyleConstants.ModelAttribute);
			if (model instanceof Document && a.getAttribute(HTML.Attribute.NAME) != null) {
				Document d = (Document) model;
				try {
					// Copies the whole text of the input, from offset 0 to its length.
					params.put(a.getAttribute(HTML.Attribute.NAME).toString(), d.getText(0, d.getLength()));
				} catch (Exception e) {
				}
			}
		}
		// The required check reads params after the copy, so it sees what was just typed.
		Vector entries = (Vector) customForm.get("entries");
		boolean ok = true;
		for (int x = 0; x < entries.size(); x++) {
			Properties entry = (Properties) entries.elementAt(x);
			// Trimming makes an input of only spaces count as empty; the loop carries on after a
			// miss, but any single miss makes the result false.
			if (entry.getProperty("required", "").equals("true") && params.getProperty(entry.getProperty("name"), "").trim().equals("")) {
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Redraws the whole form with p as the starting values and does nothing when there is no form.
	 */
	void setFormValues(Properties p) {
		if (customForm == null || customForm.get("entries") == null) {
			return;
		}
		try {
			// If rendering fails, the trace is printed and the form that was showing stays.
			renderCustomForm(renderForm((Vector) customForm.get("entries"), p));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
