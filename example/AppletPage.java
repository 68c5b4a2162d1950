/*
 * Plays the web page that hosts an applet, since no browser runs applets any more. It hands the
 * applet the parameters of a page file, shows it in a window, calls init() and start(), and then,
 * as the page's script, calls the applet's public methods that are typed on standard input, such
 * as getListJS(0, 0, 400, 300) or addFileJS("DIR", "docs", "0", "L2RvY3M="), printing what they
 * return.
 *
 *   java -cp "target/classes:target/dependency/*" example/AppletPage.java example/upload.properties
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

public class AppletPage {
	public static void main(String[] args) throws Exception {
		// code, width and height place the applet; every other key is one of its <param> tags
		Properties page = new Properties();
		page.load(new FileInputStream(args[0]));
		Applet applet = (Applet) Class.forName(page.getProperty("code")).getDeclaredConstructor().newInstance();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public String getParameter(String name) {
				return page.getProperty(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		JFrame frame = new JFrame(page.getProperty("code"));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(Integer.parseInt(page.getProperty("width")), Integer.parseInt(page.getProperty("height")));
		applet.init();
		frame.setVisible(true);
		applet.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line = null;
		while ((line = in.readLine()) != null) {
			if (line.indexOf('(') < 0) {
				continue;
			}
			String name = line.substring(0, line.indexOf('(')).trim();
			Vector values = new Vector();
			Matcher m = Pattern.compile("\"([^\"]*)\"|(-?\\d+)").matcher(line.substring(line.indexOf('(')));
			while (m.find()) {
				values.addElement(m.group(1) != null ? m.group(1) : m.group(2));
			}
			Method[] methods = applet.getClass().getMethods();
			for (int x = 0; x < methods.length; x++) {
				Class[] types = methods[x].getParameterTypes();
				if (methods[x].getName().equals(name) && types.length == values.size()) {
					Object[] callArgs = new Object[types.length];
					for (int i = 0; i < types.length; i++) {
						callArgs[i] = types[i] == int.class ? Integer.valueOf(values.elementAt(i).toString()) : values.elementAt(i);
					}
					System.out.println(name + " returned: " + methods[x].invoke(applet, callArgs));
				}
			}
		}
	}
}
