/*
 * Stand-in for the file server whose web interface the applets talk to; that server can't be had
 * here. It answers only what FileTransfer5 and Downloader send, on 127.0.0.1, and really stores
 * and serves the files of one folder.
 *
 *   java stubs/FileServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileServer {
	static File root;

	public static void main(String[] args) throws Exception {
		root = new File(args[1]).getCanonicalFile();
		root.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", FileServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Serving " + root + " at http://127.0.0.1:" + args[0] + "/");
	}

	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if (method.equals("POST") && path.endsWith("WebInterface/function/")) {
				Properties form = new Properties();
				for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
					form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
				}
				System.out.println(form);
				ex.sendResponseHeaders(200, 0);
				ZipOutputStream zout = new ZipOutputStream(ex.getResponseBody());
				for (String item : form.getProperty("paths").split(":")) {
					if (!item.equals("")) {
						zip(zout, new File(root, form.getProperty("path") + item), item);
					}
				}
				zout.close();
			} else if (method.equals("POST")) {
				post(ex, path);
			} else if (path.endsWith("/:filetree")) {
				File folder = new File(root, path.substring(0, path.length() - "/:filetree".length()));
				StringBuilder sb = new StringBuilder();
				filetree(folder, folder.getName(), sb);
				send(ex, sb.toString().getBytes("UTF-8"));
			} else {
				File f = new File(root, path);
				File item = new File(root, path.substring(0, Math.max(0, path.length() - 4)));
				String range = ex.getRequestHeaders().getFirst("Range");
				long from = range == null ? 0 : Long.parseLong(range.replaceAll("[^0-9]", ""));
				if (f.isFile() && method.equals("HEAD")) {
					ex.getResponseHeaders().set("Content-Length", "" + f.length());
					ex.sendResponseHeaders(200, -1);
				} else if (f.isFile()) {
					ex.sendResponseHeaders(range == null ? 200 : 206, f.length() - from);
					InputStream in = new FileInputStream(f);
					in.skip(from);
					in.transferTo(ex.getResponseBody());
					in.close();
				} else if (path.endsWith(".zip") && item.exists()) {
					ex.sendResponseHeaders(200, 0);
					ZipOutputStream zout = new ZipOutputStream(ex.getResponseBody());
					zip(zout, item, item.getName());
					zout.close();
				} else {
					ex.sendResponseHeaders(404, -1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// a failure before the answer began is answered as a server error
				ex.sendResponseHeaders(500, -1);
			} catch (Exception e2) {
			}
		}
		ex.close();
	}

	/** A multipart form: MKD makes a folder, STOR stores the part named fileupload... */
	static void post(HttpExchange ex, String path) throws Exception {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] delim = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes("UTF-8");
		InputStream in = new BufferedInputStream(ex.getRequestBody());
		Properties fields = new Properties();
		// the body starts with the boundary line, which has no CRLF before it
		readPart(in, delim, null, 2);
		readLine(in);
		while (true) {
			String disposition = "";
			String line = null;
			while (!(line = readLine(in)).equals("")) {
				if (line.toLowerCase().startsWith("content-disposition")) {
					disposition = line;
				}
			}
			String name = value(disposition, "name");
			if (name.startsWith("fileupload")) {
				String range = ex.getRequestHeaders().getFirst("Range");
				long from = range == null ? 0 : Long.parseLong(range.replaceAll("[^0-9]", ""));
				File f = new File(root, fields.getProperty("uploadPath", path) + "/" + value(disposition, "filename"));
				f.getParentFile().mkdirs();
				RandomAccessFile out = new RandomAccessFile(f, "rw");
				out.seek(from);
				readPart(in, delim, out, 0);
				out.setLength(out.getFilePointer());
				out.close();
				System.out.println("STOR " + f + " " + fields);
			} else {
				ByteArrayOutputStream value = new ByteArrayOutputStream();
				readPart(in, delim, value, 0);
				fields.put(name, value.toString("UTF-8"));
			}
			if (readLine(in).startsWith("--")) {
				break;
			}
		}
		String action = fields.getProperty("the_action", "");
		if (action.startsWith("MKD ")) {
			new File(root, path + action.substring(4)).mkdirs();
			System.out.println(action + " " + fields);
		}
		ex.sendResponseHeaders(200, -1);
	}

	/** Copies what comes before the next delimiter to out (null: drops it); skip leaves out its first bytes. */
	static void readPart(InputStream in, byte[] delim, Object out, int skip) throws Exception {
		byte[] buf = new byte[65536];
		int len = 0;
		int matched = skip;
		int b = 0;
		while (matched < delim.length && (b = in.read()) >= 0) {
			if (b == delim[matched]) {
				matched++;
				continue;
			}
			// the first byte of the delimiter, CR, stands nowhere else in it
			for (int x = 0; x < matched; x++) {
				buf[len++] = delim[x];
			}
			matched = 0;
			if (b == delim[0]) {
				matched = 1;
			} else {
				buf[len++] = (byte) b;
			}
			if (len > buf.length - delim.length - 1) {
				write(out, buf, len);
				len = 0;
			}
		}
		write(out, buf, len);
	}

	static void write(Object out, byte[] buf, int len) throws Exception {
		if (out instanceof OutputStream) {
			((OutputStream) out).write(buf, 0, len);
		} else if (out != null) {
			((RandomAccessFile) out).write(buf, 0, len);
		}
	}

	static String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b = 0;
		while ((b = in.read()) >= 0 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString("UTF-8");
	}

	static String value(String header, String key) {
		int start = header.indexOf(" " + key + "=\"");
		return start < 0 ? "" : header.substring(start + key.length() + 3, header.indexOf('"', start + key.length() + 3));
	}

	static void filetree(File f, String name, StringBuilder sb) {
		if (f.isFile()) {
			sb.append("-rw-r--r-- 1 user group " + f.length() + " Dec 17 18:00 " + name + "\n");
		}
		File[] items = f.listFiles();
		for (int x = 0; items != null && x < items.length; x++) {
			filetree(items[x], name + "/" + items[x].getName(), sb);
		}
	}

	static void zip(ZipOutputStream zout, File f, String name) throws Exception {
		zout.putNextEntry(new ZipEntry(f.isDirectory() ? name + "/" : name));
		if (f.isFile()) {
			InputStream in = new FileInputStream(f);
			in.transferTo(zout);
			in.close();
		}
		zout.closeEntry();
		File[] items = f.listFiles();
		for (int x = 0; items != null && x < items.length; x++) {
			zip(zout, items[x], name + "/" + items[x].getName());
		}
	}

	static void send(HttpExchange ex, byte[] body) throws Exception {
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}
}
