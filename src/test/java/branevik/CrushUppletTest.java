/*
 * JUnit tests that drive CrushUpplet against the server set up by the Page base class, using the
 * inherited url, local and server folders, server log, and helpers that answer dialogs and
 * choosers and wait for conditions. Most tests build an upplet from the parameters in upplet(),
 * put files in the selected batch, click upload on the Swing thread, wait until getResult equals
 * DONE, and then check the server folder or the log. Others check the form, deleting files, the
 * overwrite question, scheduling, cancelling, and the two static helpers.
 */
package branevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InvalidClassException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipFile;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class CrushUppletTest extends Page {
	/**
	 * The result text of a finished upload; the tests compare it with equals, so both lines must
	 * match.
	 */
	static final String DONE = "Working\r\nFinished";

	/**
	 * zip and resume fill zipDefault and resumeDefault, fileList is passed as given, and an empty
	 * form string means no custom form.
	 */
	CrushUpplet upplet(String zip, String resume, String fileList, String form) {
		Properties params = new Properties();
		params.put("url", url);
		params.put("CrushAuth", "session1");
		params.put("zipDefault", zip);
		params.put("resumeDefault", resume);
		params.put("reverseProxy", "");
		params.put("fileList", fileList);
		params.put("localizationProp", "");
		params.put("UploadForm64Zip", form);
		return (CrushUpplet) open(new CrushUpplet(), params);
	}

	/**
	 * The batch that is showing is the selected tab of entryPanels.
	 */
	static EntryPanel batch(CrushUpplet upplet) {
		return (EntryPanel) upplet.entryPanels.getSelectedComponent();
	}

	/**
	 * invokeLater rather than invokeAndWait, because the click may open a modal dialog that the
	 * test thread must then answer; waiting for the click to finish would block forever.
	 */
	static void upload(CrushUpplet upplet) {
		SwingUtilities.invokeLater(upplet.uploadButton::doClick);
	}

	/**
	 * Builds a form with one required field, company, and encodes it with zip64 into the form that
	 * UploadForm64Zip takes; unzipProperties reads it back in the last tests.
	 */
	static String companyForm() throws Exception {
		Properties field = new Properties();
		field.put("name", "company");
		field.put("label", "Company");
		field.put("required", "true");
		Properties form = new Properties();
		Vector entries = new Vector();
		entries.addElement(field);
		form.put("entries", entries);
		return zip64(form);
	}

	/**
	 * The company form renders a single input, so the first JTextField inside the pane is that
	 * field; its text is set on the Swing thread.
	 */
	static void type(EntryPanel ep, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((JTextField) all(ep.formPane, JTextField.class, new Vector()).elementAt(0)).setText(text));
	}

	@Test
	public void normalUploadSendsTheTreeThroughTheChooser() throws Exception {
		CrushUpplet upplet = upplet("false", "true", "", "");
		EntryPanel ep = batch(upplet);
		// The click count argument of 2 is what makes filesTree_mousePressed open the chooser;
		// invokeLater keeps the modal chooser from blocking the thread that answers it.
		SwingUtilities.invokeLater(() -> ep.filesTree_mousePressed(new MouseEvent(ep.filesTree, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 2, false)));
		// A symbolic link to a folder, so the upload is checked to follow links: the linked file
		// has to arrive as ln/sub/d.txt.
		File link = Files.createSymbolicLink(new File(local, "ln").toPath(), file(local, "linked-folder/sub/d.txt", "delta").getParentFile().getParentFile().toPath()).toFile();
		// Picks two files, a folder and the link in the open chooser.
		choose(file(local, "a.txt", "alpha"), file(local, "b.txt", "beta"), file(local, "dir/c.txt", "gamma").getParentFile(), link);
		upload(upplet);
		waitFor(() -> upplet.getResult().equals(DONE));
		assertEquals("alpha", read(new File(serverFolder, "a.txt")));
		assertEquals("beta", read(new File(serverFolder, "b.txt")));
		assertEquals("gamma", read(new File(serverFolder, "dir/c.txt")));
		// The log shows dir being made as a folder on the server before its file is sent.
		assertTrue(serverLog.indexOf("MKD dir/") >= 0);
		assertEquals("delta", read(new File(serverFolder, "ln/sub/d.txt")));

		// a file that can't be read, or an error status from the server, is retried, not finished
		new File(serverFolder, "e.txt").mkdir();
		// A folder named e.txt on the server means e.txt cannot be written there, while gone.txt
		// is never created locally, so it cannot be read.
		CrushUpplet refused = upplet("false", "true", "", "");
		batch(refused).addFilesToTree(files(file(local, "e.txt", "epsilon")));
		CrushUpplet gone = upplet("false", "true", "", "");
		batch(gone).addFilesToTree(files(new File(local, "gone.txt")));
		upload(refused);
		upload(gone);
		waitFor(() -> refused.logText.getText().indexOf("Retrying upload") >= 0 && gone.logText.getText().indexOf("Retrying upload") >= 0);
		// Cancelling after the retries start leaves both results empty; joining them checks both
		// in one assert.
		refused.cancelTransfers();
		gone.cancelTransfers();
		assertEquals("", refused.getResult() + gone.getResult());
	}

	@Test
	public void autoZippedUploadSendsOneZip() throws Exception {
		CrushUpplet upplet = upplet("true", "true", "", "");
		// gone does not exist locally, so the zip gets only a.txt, dir/ and dir/c.txt, which makes
		// the 3 entries counted below.
		Vector selected = files(new File(local, "gone"), file(local, "a.txt", "alpha"), file(local, "dir/c.txt", "gamma").getParentFile());
		// A fixed modified time, so that the zip made again later can be byte for byte the same.
		new File(local, "a.txt").setLastModified(1000000000000L);
		batch(upplet).addFilesToTree(selected);
		upload(upplet);
		// The name typed into the dialog, all, is the name of the all.zip checked below.
		answer("all", "OK");
		waitFor(() -> upplet.getResult().equals(DONE));
		File all = new File(serverFolder, "all.zip");
		ZipFile zip = new ZipFile(all);
		// Three entries: the two files and the folder entry dir/.
		assertEquals(3, zip.size());
		assertEquals("gamma", new String(zip.getInputStream(zip.getEntry("dir/c.txt")).readAllBytes()));
		assertTrue(zip.getEntry("a.txt") != null && zip.getEntry("dir/").isDirectory());
		// Only the zip lands on the server, with no loose files next to it.
		assertEquals(1, serverFolder.list().length);

		// resuming half a zip makes the same zip again, its entries carrying the files' times
		byte[] whole = Files.readAllBytes(all.toPath());
		// Cutting the zip to half its length stands for an upload that broke off midway.
		RandomAccessFile half = new RandomAccessFile(all, "rw");
		half.setLength(whole.length / 2);
		half.close();
		// A fresh upplet with the same selection has to make the same bytes for the remaining half
		// to fit the first half.
		CrushUpplet again = upplet("true", "true", "", "");
		batch(again).addFilesToTree(selected);
		upload(again);
		answer("all", "OK");
		waitFor(() -> again.getResult().equals(DONE));
		assertArrayEquals(whole, Files.readAllBytes(all.toPath()));
		// The entry time comes from the time set on a.txt before the first upload.
		assertEquals(1000000000000L, new ZipFile(all).getEntry("a.txt").getTime());
	}

	@Test
	public void resumeCompletesPartsAndSkipsWholeFiles() throws Exception {
		// 5000 characters; the server already holds the first 1234 of part.txt and the first 2345
		// of part #2.txt.
		String text = "0123456789".repeat(500);
		file(serverFolder, "part.txt", text.substring(0, 1234));
		// whole.txt is as long as the local one but has different content; it keeps its X's, so
		// the upload skips it on length alone.
		file(serverFolder, "whole.txt", "X".repeat(5000));
		file(serverFolder, "part #2.txt", text.substring(0, 2345));
		CrushUpplet upplet = upplet("false", "true", "", "");
		batch(upplet).addFilesToTree(files(file(local, "part.txt", text), file(local, "whole.txt", text), file(local, "part #2.txt", text)));
		upload(upplet);
		waitFor(() -> upplet.getResult().equals(DONE));
		assertEquals(text, read(new File(serverFolder, "part.txt")));
		assertEquals("X".repeat(5000), read(new File(serverFolder, "whole.txt")));
		assertEquals(text, read(new File(serverFolder, "part #2.txt")));
		// The resume offset for the name with a space and # equals the 2345 characters already on
		// the server.
		assertTrue(upplet.logText.getText().indexOf("Resuming from position:2345") >= 0);
	}

	@Test
	public void addAnotherBatchRunsEachAsItsOwnTask() throws Exception {
		CrushUpplet upplet = upplet("false", "true", "", "");
		batch(upplet).addFilesToTree(files(file(local, "a.txt", "alpha")));
		// invokeAndWait is fine here because adding a batch opens no dialog, and the tab count can
		// be checked right after.
		SwingUtilities.invokeAndWait(upplet.addAnotherButton::doClick);
		assertEquals(2, upplet.entryPanels.getTabCount());
		batch(upplet).addFilesToTree(files(file(local, "b.txt", "beta")));
		upload(upplet);
		waitFor(() -> upplet.getResult().equals(DONE));
		// One uploader and one StatusEntry for each of the two tabs.
		assertEquals(2, upplet.fileUploaders.size());
		assertEquals(2, all(upplet, StatusEntry.class, new Vector()).size());
		assertEquals("alpha", read(new File(serverFolder, "a.txt")));
		assertEquals("beta", read(new File(serverFolder, "b.txt")));
	}

	@Test
	public void customFormMustBeFilledAndIsSentAsMeta() throws Exception {
		CrushUpplet upplet = upplet("false", "true", "", companyForm());
		batch(upplet).addFilesToTree(files(file(local, "a.txt", "alpha")));
		upload(upplet);
		// answer returns the text of the dialog it closes, here the required-field warning.
		assertTrue(answer(null, "OK").startsWith("A required entry has not been filled out."));
		// An empty task waits until the Swing queue has run past the refused click, so the count
		// below is read after the click was handled.
		SwingUtilities.invokeAndWait(() -> {
		});
		// The refused click started no upload.
		assertEquals(0, upplet.fileUploaders.size());
		type(batch(upplet), "Acme");
		upload(upplet);
		waitFor(() -> upplet.getResult().equals(DONE));
		// The form value reaches the server under the field name with the prefix META_.
		assertTrue(serverLog.toString(), serverLog.indexOf("META_company=Acme") >= 0);
	}

	@Test
	public void addAnotherCarriesTheFormValuesAndDeleteRemovesFiles() throws Exception {
		CrushUpplet upplet = upplet("false", "true", "", companyForm());
		EntryPanel first = batch(upplet);
		first.addFilesToTree(files(file(local, "a.txt", "alpha"), file(local, "b.txt", "beta")));
		type(first, "Acme");
		SwingUtilities.invokeAndWait(upplet.addAnotherButton::doClick);
		Properties values = new Properties();
		// The new batch's form shows the value typed in the first, so its required field counts as
		// filled.
		assertTrue(batch(upplet).getFormValues(values));
		assertEquals("Acme", values.getProperty("company"));
		// Selects the first child, a.txt, and presses Delete on it directly.
		first.filesTree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) first.root.getChildAt(0)).getPath()));
		first.keyPressed(new KeyEvent(first.filesTree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
		// Only b.txt is left, both in the list and as the one node under the root.
		assertEquals(files(new File(local, "b.txt")), first.addedFiles);
		assertEquals(1, first.root.getChildCount());
	}

	@Test
	public void emptyBatchSendsNothing() throws Exception {
		CrushUpplet upplet = upplet("false", "true", "", "");
		upload(upplet);
		// With no files, clicking upload shows a message and sends nothing.
		assertEquals("No files have been selected to upload.", answer(null, "OK"));
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(0, upplet.fileUploaders.size());
		assertEquals(0, serverFolder.list().length);
	}

	@Test
	public void overwriteQuestionAnsweredNoSendsNothing() throws Exception {
		// With resume off and a.txt named in fileList, the upload asks whether to overwrite that
		// one file.
		CrushUpplet upplet = upplet("false", "false", ":a.txt:", "");
		batch(upplet).addFilesToTree(files(file(local, "a.txt", "alpha"), file(local, "b.txt", "beta")));
		upload(upplet);
		// The question names only a.txt; answering No sends neither file, not even b.txt.
		assertTrue(answer(null, "No").endsWith("1 file(s): \r\na.txt"));
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals("", upplet.getResult());
		assertEquals(0, serverFolder.list().length);
	}

	@Test
	public void scheduledUploadWaitsForItsMinute() throws Exception {
		// The date format that the scheduling dialog's text is written in.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
		CrushUpplet later = upplet("false", "true", "", "");
		batch(later).addFilesToTree(files(file(local, "a.txt", "alpha")));
		SwingUtilities.invokeLater(later::scheduleUploadButton_actionPerformed);
		// A time one day ahead; after two seconds nothing has been sent.
		answer(sdf.format(new Date(System.currentTimeMillis() + 86400000L)), "OK");
		answer(null, "Yes");
		Thread.sleep(2000);
		assertEquals("", later.getResult());
		assertEquals(0, serverFolder.list().length);

		// Waits until no more than 50 seconds into the minute, leaving time for the steps below to
		// finish within the same minute.
		while (new Date().getSeconds() > 50) {
			Thread.sleep(1000);
		}
		CrushUpplet now = upplet("false", "true", "", "");
		batch(now).addFilesToTree(files(file(local, "b.txt", "beta")));
		SwingUtilities.invokeLater(now::scheduleUploadButton_actionPerformed);
		// The time is accepted as offered, so the upload runs without a long wait.
		answer(null, "OK");
		answer(null, "Yes");
		waitFor(() -> now.getResult().equals(DONE));
		assertEquals("beta", read(new File(serverFolder, "b.txt")));

		// A time one day in the past also leads to a finished upload.
		CrushUpplet past = upplet("false", "true", "", "");
		batch(past).addFilesToTree(files(file(local, "c.txt", "gamma")));
		SwingUtilities.invokeLater(past::scheduleUploadButton_actionPerformed);
		answer(sdf.format(new Date(System.currentTimeMillis() - 86400000L)), "OK");
		answer(null, "Yes");
		waitFor(() -> past.getResult().equals(DONE));
	}

	@Test
	public void cancelTransfersStopsARunningUpload() throws Exception {
		File big = big(local);
		CrushUpplet upplet = upplet("false", "true", "", "");
		batch(upplet).addFilesToTree(files(big));
		upload(upplet);
		// Waits until the upload is running and has sent some bytes, so the cancel stops it
		// midway.
		waitFor(() -> upplet.fileUploaders.size() == 1 && ((FileTransfer5) upplet.fileUploaders.elementAt(0)).getSent() > 0);
		upplet.cancelTransfers();
		FileTransfer5 fup = (FileTransfer5) upplet.fileUploaders.elementAt(0);
		fup.theThread.join(20000);
		assertFalse(fup.theThread.isAlive());
		// The result stays "Working" without "Finished", and the server holds only part of the
		// file.
		assertEquals("Working", fup.getResult());
		assertTrue(new File(serverFolder, "big.bin").length() < big.length());
	}

	@Test
	public void unzipPropertiesReadsPropertiesAndRefusesOtherClasses() throws Exception {
		// The company form round-trips through zip64 and unzipProperties.
		Properties form = CrushUpplet.unzipProperties(companyForm());
		assertEquals("company", ((Properties) ((Vector) form.get("entries")).elementAt(0)).getProperty("name"));
		try {
			// A zipped Date must be refused with InvalidClassException; reaching the next line
			// fails the test.
			CrushUpplet.unzipProperties(zip64(new Date()));
			throw new AssertionError("a Date was read");
		} catch (InvalidClassException e) {
		}
	}

	@Test
	public void urlDecodeTurnsEntitiesBack() {
		// &quote; becomes a quote, and &amp;gt; is decoded only once, to &gt;, not further to >.
		assertEquals("<a> & \"b\" &gt;", CrushUpplet.url_decode("&lt;a&gt; &amp; &quote;b&quote; &amp;gt;"));
	}
}
