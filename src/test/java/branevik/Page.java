/*
 * Shared JUnit fixture for the applet tests. startServer runs stubs/FileServer.java as a child JVM
 * on a free loopback port, serving a temp folder, and a background thread collects its output in
 * serverLog. Before each test, clean empties that folder, clears the log and makes a fresh local
 * folder. open wires an applet to a Properties map, and the file helpers build inputs. inDialog,
 * answer and choose poll for a showing JDialog and drive it through SwingUtilities.invokeAndWait,
 * so they must be called from a thread other than the event thread.
 */
package branevik;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * What the job tests play: the stand-in server of stubs/ started as the README starts it, the
 * page that hands an applet its parameters, and the user who answers its dialogs.
 */
public class Page {
	static Process server;
	static File serverFolder;
	static String url;
	/**
	 * A StringBuffer because the reader thread appends to it while test code reads or clears it,
	 * and its methods are synchronized.
	 */
	static StringBuffer serverLog = new StringBuffer();
	File local;

	@BeforeClass
	public static void startServer() throws Exception {
		serverFolder = Files.createTempDirectory("server").toFile();
		// Port 0 asks the system for any free port; the socket is closed so the child process can
		// bind that port itself.
		ServerSocket free = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		int port = free.getLocalPort();
		free.close();
		// Launching a .java file runs it in single-file source mode, and the path is relative, so
		// tests must run from the project root; stderr is merged so the server's stack traces land
		// in serverLog too.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FileServer.java", "" + port, serverFolder.getPath()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// The server prints its banner only after it has started listening, so blocking on this
		// first line keeps tests from sending requests too early.
		System.out.println(out.readLine());
		// Draining the pipe keeps the child from blocking on a full output buffer; the thread ends
		// quietly when the stream closes or fails.
		new Thread(() -> {
			try {
				for (String line = out.readLine(); line != null; line = out.readLine()) {
					serverLog.append(line + "\n");
				}
			} catch (Exception e) {
			}
		}).start();
		url = "http://127.0.0.1:" + port + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void clean() throws Exception {
		File[] items = serverFolder.listFiles();
		for (int x = 0; x < items.length; x++) {
			delete(items[x]);
		}
		// Cleared so each test sees only the server output caused by its own requests.
		serverLog.setLength(0);
		local = Files.createTempDirectory("local").toFile();
	}

	/**
	 * Depth-first, because File.delete fails on a directory that still has entries; listFiles
	 * gives null for a plain file, which ends the recursion.
	 */
	static void delete(File f) {
		File[] items = f.listFiles();
		for (int x = 0; items != null && x < items.length; x++) {
			delete(items[x]);
		}
		f.delete();
	}

	/** The applet as the page starts it: in a window, its parameters through an AppletStub, then init(). */
	static Applet open(Applet applet, Properties params) {
		// getParameter answers from params, with null for a missing key, and isActive answers
		// true; every other stub method returns null, for example getDocumentBase and
		// getAppletContext.
		applet.setStub((AppletStub) Proxy.newProxyInstance(Page.class.getClassLoader(), new Class[] {AppletStub.class},
				(stub, method, args) -> method.getName().equals("getParameter") ? params.getProperty((String) args[0]) : method.getName().equals("isActive") ? Boolean.TRUE : null));
		// The frame is never made visible; it only gives the applet a parent container before init
		// runs.
		new JFrame().add(applet);
		applet.init();
		return applet;
	}

	static File file(File dir, String name, String content) throws Exception {
		File f = new File(dir, name);
		// Creates any folders a name such as "a/b.txt" needs.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	/** A 1 GiB file that takes long enough to send to be cancelled. */
	static File big(File dir) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(new File(dir, "big.bin"), "rw");
		// 1L << 30 is 1073741824 bytes; the length is set without writing any data.
		raf.setLength(1L << 30);
		raf.close();
		return new File(dir, "big.bin");
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static Vector files(File... items) {
		Vector v = new Vector();
		for (int x = 0; x < items.length; x++) {
			v.addElement(items[x]);
		}
		return v;
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 600 polls 100 ms apart, about 60 seconds; the check after the loop still passes a
		// condition that became true during the last sleep.
		for (int x = 0; x < 600 && !done.getAsBoolean(); x++) {
			Thread.sleep(100);
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** base64 of the deflated, serialized object, as the server sends UploadForm64Zip. */
	static String zip64(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the object stream also closes the DeflaterOutputStream, which finishes
		// compression; without the close, the bytes would be incomplete.
		ObjectOutputStream out = new ObjectOutputStream(new DeflaterOutputStream(bytes));
		out.writeObject(o);
		out.close();
		return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * Collects c itself and every nested component of the given type, depth-first, into found, and
	 * returns that same vector.
	 */
	static Vector all(Component c, Class type, Vector found) {
		if (type.isInstance(c)) {
			found.addElement(c);
		}
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int x = 0; x < children.length; x++) {
				all(children[x], type, found);
			}
		}
		return found;
	}

	static Component inDialog(Class type) throws Exception {
		Vector found = new Vector();
		// Only showing JDialogs are searched, so components in other windows are ignored; the
		// first match in window order is returned.
		waitFor(() -> {
			Window[] windows = Window.getWindows();
			for (int x = 0; x < windows.length; x++) {
				if (windows[x] instanceof JDialog && windows[x].isShowing()) {
					all(windows[x], type, found);
				}
			}
			return found.size() > 0;
		});
		return (Component) found.elementAt(0);
	}

	/** Types text (if any) into the shown message dialog, presses its button and returns its message. */
	static String answer(String text, String button) throws Exception {
		// The text goes into the first text field of the pane, and the button is chosen by its
		// exact label; a label that matches nothing clicks nothing.
		JOptionPane pane = (JOptionPane) inDialog(JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> {
			if (text != null) {
				((JTextField) all(pane, JTextField.class, new Vector()).elementAt(0)).setText(text);
			}
			Vector buttons = all(pane, JButton.class, new Vector());
			for (int x = 0; x < buttons.size(); x++) {
				if (((JButton) buttons.elementAt(x)).getText().equals(button)) {
					((JButton) buttons.elementAt(x)).doClick();
				}
			}
		});
		return pane.getMessage().toString();
	}

	static void choose(File... selected) throws Exception {
		JFileChooser chooser = (JFileChooser) inDialog(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			if (chooser.isMultiSelectionEnabled()) {
				chooser.setSelectedFiles(selected);
			} else {
				// A single-selection chooser takes only the first file; approveSelection then
				// closes the dialog as if the user pressed approve.
				chooser.setSelectedFile(selected[0]);
			}
			chooser.approveSelection();
		});
	}
}
