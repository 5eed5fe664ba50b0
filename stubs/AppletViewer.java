/*
 * Stand-in applet host (not part of the jar). A browser's Java plug-in or appletviewer
 * does not run on Java 17, so this does their part and no more: a window, an AppletStub
 * whose getParameter answers from name=value arguments, the size from width and height
 * (default 800x500) set before init(), then init(), start(), shown.
 *   java -cp target/classes stubs/AppletViewer.java history_Width=250 aspect_ratio=1
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import nordeRa.NordeRaApplet;

@SuppressWarnings("removal")
public class AppletViewer {
	public static void main(String[] args) {
		final Map<String, String> params = new HashMap<String, String>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0) {
				params.put(arg.substring(0, eq), arg.substring(eq + 1));
			}
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				NordeRaApplet applet = new NordeRaApplet();
				applet.setStub(new AppletStub() {
					public String getParameter(String name) {
						return params.get(name);
					}

					public boolean isActive() {
						return true;
					}

					// Returns null, unlike a browser plug-in or appletviewer, which give a URL
					// here; getCodeBase and getAppletContext likewise.
					public URL getDocumentBase() {
						return null;
					}

					public URL getCodeBase() {
						return null;
					}

					public AppletContext getAppletContext() {
						return null;
					}

					public void appletResize(int width, int height) {
					}
				});
				Dimension size = new Dimension(Integer.parseInt(params.getOrDefault("width", "800")),
						Integer.parseInt(params.getOrDefault("height", "500")));
				applet.setSize(size);
				applet.setPreferredSize(size);
				applet.init();
				applet.start();
				JFrame frame = new JFrame("NordeRa");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(applet);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
