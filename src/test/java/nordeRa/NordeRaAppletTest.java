/*
 * Runs NordeRaApplet in a JFrame as an applet host would: parameters come through a proxy
 * AppletStub, the size is set before init and start, and then the frame is shown. Each test finds
 * the split pane, with the Mandelbrot on its right and the history JTree on its left. It then
 * checks how parameters shape the first view, and how zooming and selecting rows grow the history.
 * The frame is disposed after every test.
 */
package nordeRa;

import static nordeRa.MandelbrotTest.counting;
import static nordeRa.MandelbrotTest.onEdt;
import static nordeRa.MandelbrotTest.waitFor;
import static nordeRa.MandelbrotTest.wheel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletStub;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Test;

/**
 * アプレットをホストと同じ順で起動してのテスト (Xvfb の下で動かす)。
 */
@SuppressWarnings("removal")
public class NordeRaAppletTest {
	private JFrame frame;
	private JSplitPane jsp;
	private Mandelbrot mandel;
	private JTree tree;
	private DefaultMutableTreeNode root;

	/** パラメータを AppletStub から渡し、大きさを決めて init, start, 表示 */
	private void start(String... params) {
		Map<String, String> map = new HashMap<String, String>();
		// The parameters are name, value pairs; an odd count throws on the missing value.
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		onEdt(() -> {
			NordeRaApplet applet = new NordeRaApplet();
			applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { AppletStub.class },
					(proxy, method, args) -> map.get(args[0])));
			applet.setSize(800, 500);
			applet.init();
			applet.start();
			frame = new JFrame();
			frame.add(applet);
			frame.pack();
			frame.setVisible(true);
			jsp = (JSplitPane) applet.getContentPane().getComponent(0);
			// The field is read directly, which works only because this test is in the same
			// package.
			mandel = applet.mandel;
			tree = (JTree) ((JScrollPane) jsp.getLeftComponent()).getViewport().getView();
			root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		});
	}

	@After
	public void close() {
		onEdt(() -> frame.dispose());
	}

	private DefaultMutableTreeNode row(DefaultMutableTreeNode parent, int i) {
		return (DefaultMutableTreeNode) parent.getChildAt(i);
	}

	@Test
	public void startsFromParametersKeepingDefaultsForBadOnes() throws Exception {
		// abc is not a number, so r_width keeps its default 2.5, while i_top -1 is used;
		// history_Width sets the divider to 250.
		start("r_width", "abc", "i_top", "-1", "history_Width", "250");
		assertTrue(jsp.getLeftComponent() instanceof HistoryTree);
		assertEquals(mandel, jsp.getRightComponent());
		assertEquals(250, jsp.getDividerLocation());
		waitFor(() -> root.getChildCount() == 1);
		Rectangle2D.Double r = mandel.getRegion();
		assertEquals(-2, r.x, 1e-9);
		assertEquals(-1, r.y, 1e-9);
		assertEquals(2.5, r.width, 1e-9);
		assertEquals(2.5, r.height, 1e-9);
	}

	@Test
	public void historyAddsEachViewAndBranchesFromAnEarlierRow() throws Exception {
		start();
		waitFor(() -> root.getChildCount() == 1);
		DefaultMutableTreeNode first = row(root, 0);
		wheel(mandel, -1);
		waitFor(() -> first.getChildCount() == 1);
		assertEquals(mandel.getMandelbrotSet(), row(first, 0).getUserObject());
		// 前の行を選ぶとその領域を描きなおす (同じ領域なので行は増えない)
		AtomicInteger updates = new AtomicInteger();
		mandel.addMandelbrotListener(counting(updates));
		// Row 0 is first, since the root is hidden; the redraw reports first's own set, and addRow
		// sees it equals the selected row and adds nothing.
		onEdt(() -> tree.setSelectionRow(0));
		waitFor(() -> updates.get() > 0);
		assertEquals(first.getUserObject(), mandel.getMandelbrotSet());
		onEdt(() -> assertEquals(1, first.getChildCount()));
		// そこから縮小すると枝になる
		wheel(mandel, 1);
		waitFor(() -> first.getChildCount() == 2);
		assertEquals(1, root.getChildCount());
		assertEquals(0, row(first, 0).getChildCount());
		assertEquals(mandel.getMandelbrotSet(), row(first, 1).getUserObject());
	}
}
