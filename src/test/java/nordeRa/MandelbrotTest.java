/*
 * Tests Mandelbrot end to end. Each test sizes a component on the event thread and waits until a
 * counting listener sees another region update. It then reads pixels by painting the component
 * into an off-screen image, or compares getRegion with expected bounds. Mouse and wheel input is
 * dispatched as synthetic events on the event thread, and checks that depend on a later drawing
 * poll through waitFor. The last test runs MandelbrotDrawing directly against a MandelbrotImage
 * that records pieces instead of painting them.
 */
package nordeRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Mandelbrot コンポーネントとその描画のテスト。描画スレッドは上限つきのポーリングで待つ。
 */
public class MandelbrotTest {
	private static final int BLACK = 0x000000;
	private static final int YELLOW = 0xffff00;
	private Mandelbrot mandel;
	/**
	 * JUnit makes a new instance per test, so this counter starts at zero in each test and
	 * accumulates over every component passed to drawn.
	 */
	private final AtomicInteger updates = new AtomicInteger();

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The 20-second cap makes the assertion fail the test instead of hanging when an update
		// never comes.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void onEdt(Runnable r) {
		try {
			// invokeAndWait blocks until r has run, so later lines see its effects; anything r
			// throws, including a failed assertion, comes back wrapped and is rethrown unchecked.
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 領域更新を数えるリスナー */
	static MandelbrotListener counting(AtomicInteger count) {
		return new MandelbrotAdapter() {
			@Override
			public void regionUpdate(MandelbrotEvent e) {
				count.incrementAndGet();
			}
		};
	}

	/** 大きさを決めて最初の描画が終わるまで待つ */
	private void drawn(Mandelbrot m, int w, int h) throws Exception {
		mandel = m;
		// The count is read before the listener is added and the size is set, so a fast update is
		// still seen as new.
		int before = updates.get();
		m.addMandelbrotListener(counting(updates));
		onEdt(() -> m.setSize(w, h));
		waitFor(() -> updates.get() > before);
	}

	private Mandelbrot defaultRegion() {
		return new Mandelbrot(new Rectangle2D.Double(-2, -1.25, 2.5, 2.5));
	}

	private int pixel(int x, int y) {
		BufferedImage bi = new BufferedImage(mandel.getWidth(), mandel.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		onEdt(() -> mandel.paint(bi.getGraphics()));
		// The mask drops the alpha byte that getRGB reports, so results compare with the plain RGB
		// constants.
		return bi.getRGB(x, y) & 0xffffff;
	}

	private void mouse(int id, int x, int y) {
		onEdt(() -> mandel.dispatchEvent(new MouseEvent(mandel, id, 0, 0, x, y, 0, false)));
	}

	static void wheel(Mandelbrot m, int rotation) {
		// The event is placed at (100, 100) as a unit scroll of 3; the zoom test shows that a
		// negative rotation zooms in.
		onEdt(() -> m.dispatchEvent(new MouseWheelEvent(m, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 100, 0,
				false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation)));
	}

	private void wheel(int rotation) throws Exception {
		int before = updates.get();
		wheel(mandel, rotation);
		waitFor(() -> updates.get() > before);
	}

	/**
	 * The fields are compared within 1e-9 because regions come from floating-point scaling.
	 */
	private static void assertRegion(Rectangle2D.Double expected, Rectangle2D.Double actual) {
		assertEquals(expected.x, actual.x, 1e-9);
		assertEquals(expected.y, actual.y, 1e-9);
		assertEquals(expected.width, actual.width, 1e-9);
		assertEquals(expected.height, actual.height, 1e-9);
	}

	@Test
	public void drawsTheSetInColourAndKeepsTheAspectRatio() throws Exception {
		drawn(defaultRegion(), 200, 200);
		// (-0.25, 0) は集合の中で黒、(-2, -1.25) は発散して色がつく
		assertEquals(BLACK, pixel(140, 100));
		assertNotEquals(BLACK, pixel(0, 0));
		// 横長なら高さを合わせ、実数の尺度は虚数の aspect_ratio 倍
		drawn(new Mandelbrot(new Rectangle2D.Double(-2, -1.25, 2.5, 2.5), 2), 300, 200);
		// The imaginary scale is 2.5 / 200 = 0.0125, the real scale is twice that, 0.025, and 300
		// × 0.025 = 7.5.
		assertRegion(new Rectangle2D.Double(-2, -1.25, 7.5, 2.5), mandel.getRegion());
	}

	@Test
	public void dragPansOverYellowAndDrawsTheUncoveredStrips() throws Exception {
		drawn(defaultRegion(), 200, 200);
		mouse(MouseEvent.MOUSE_MOVED, 100, 100);
		// This drags by (50, 20) pixels, which exposes 50 columns on the left and 20 rows at the
		// top; the two pixels below lie in those strips.
		mouse(MouseEvent.MOUSE_DRAGGED, 150, 120);
		assertEquals(YELLOW, pixel(10, 100));
		assertEquals(YELLOW, pixel(100, 10));
		mouse(MouseEvent.MOUSE_RELEASED, 150, 120);
		// Moving by 50 × 0.0125 = 0.625 and 20 × 0.0125 = 0.25 shifts the corner from (-2, -1.25)
		// to (-2.625, -1.5).
		assertRegion(new Rectangle2D.Double(-2.625, -1.5, 2.5, 2.5), mandel.getRegion());
		// 左と上の帯はどちらも集合の外なので、描かれれば黒でなくなる
		waitFor(() -> pixel(10, 100) != BLACK && pixel(100, 10) != BLACK);
	}

	@Test
	public void wheelZoomsByOneAndAHalfAroundTheCentre() throws Exception {
		drawn(defaultRegion(), 200, 200);
		wheel(-1);
		// Zooming keeps the centre (-0.75, 0): a width of 2.5 / 1.5 ≈ 1.667 gives x ≈ -1.583;
		// zooming out again multiplies the width back to 2.5.
		double w = 2.5 / 1.5;
		assertRegion(new Rectangle2D.Double(-0.75 - w / 2, -w / 2, w, w), mandel.getRegion());
		wheel(1);
		assertRegion(new Rectangle2D.Double(-2, -1.25, 2.5, 2.5), mandel.getRegion());
	}

	@Test
	public void enlargingDrawsTheNewArea() throws Exception {
		drawn(defaultRegion(), 200, 200);
		onEdt(() -> mandel.setSize(300, 200));
		// 実数 1.125 は集合の外
		waitFor(() -> pixel(250, 100) != BLACK);
		// The scale stays at 0.0125, so 300 pixels span 3.75, and pixel 250 lies at -2 + 250 ×
		// 0.0125 = 1.125.
		assertRegion(new Rectangle2D.Double(-2, -1.25, 3.75, 2.5), mandel.getRegion());
	}

	@Test
	public void setRegionIsReadBackAndRemovedListenersHearNothing() throws Exception {
		AtomicInteger removed = new AtomicInteger();
		MandelbrotListener l = counting(removed);
		Mandelbrot m = defaultRegion();
		m.addMandelbrotListener(l);
		// The listener is removed before any drawing, so removed must stay zero through both
		// updates.
		m.removeMandelbrotListener(l);
		drawn(m, 480, 480);
		Rectangle2D.Double r = new Rectangle2D.Double(-1, -0.5, 1, 1);
		int before = updates.get();
		onEdt(() -> m.setRegion(r));
		waitFor(() -> updates.get() > before);
		assertRegion(r, m.getRegion());
		assertEquals(0, removed.get());
	}

	@Test
	public void noArgumentComponentWaitsForItsRegionOrSet() throws Exception {
		// 領域がないあいだはホイールもドラッグも何もしない
		mandel = new Mandelbrot();
		mandel.addMandelbrotListener(counting(updates));
		onEdt(() -> mandel.setSize(200, 200));
		wheel(mandel, -1);
		mouse(MouseEvent.MOUSE_MOVED, 100, 100);
		mouse(MouseEvent.MOUSE_DRAGGED, 150, 120);
		mouse(MouseEvent.MOUSE_RELEASED, 150, 120);
		assertNull(mandel.getRegion());
		// 大きさが決まってから渡した領域は、その大きさで描く
		Rectangle2D.Double r = new Rectangle2D.Double(-2, -1.25, 2.5, 2.5);
		onEdt(() -> mandel.setRegion(r));
		// No update could come while the region was missing, so any count above zero comes from
		// this setRegion.
		waitFor(() -> updates.get() > 0);
		assertRegion(r, mandel.getRegion());
		// 大きさが決まる前に渡した領域と集合は、大きさが決まれば描く
		Mandelbrot m = new Mandelbrot();
		onEdt(() -> m.setRegion(r));
		drawn(m, 200, 200);
		assertRegion(r, m.getRegion());
		Mandelbrot s = new Mandelbrot();
		// A scale of 0.01 over 200 pixels gives a 2 × 2 region; the far corner pixels (199, 0) and
		// (0, 199) are polled until they are drawn.
		onEdt(() -> s.setMandelbrotSet(new MandelbrotSet(new Point2D.Double(-2, -1.25), 0.01, 0.01)));
		drawn(s, 200, 200);
		waitFor(() -> pixel(199, 0) != BLACK && pixel(0, 199) != BLACK);
		assertRegion(new Rectangle2D.Double(-2, -1.25, 2, 2), s.getRegion());
	}

	@Test
	public void drawingCopiesItsRectangleTakesAnEmptyOneAndStops() {
		List<ImagePiece> painted = new ArrayList<ImagePiece>();
		List<MandelbrotDrawing> drawings = new ArrayList<MandelbrotDrawing>();
		// The Mandelbrot passed here is never sized; only the recorded pieces are checked.
		MandelbrotImage image = new MandelbrotImage(new Mandelbrot()) {
			@Override
			protected void paintImagePiece(ImagePiece ip) {
				// 最後の断片を渡す前に完了していること
				assertTrue(drawings.get(drawings.size() - 1).isDone());
				painted.add(ip);
			}
		};
		MandelbrotSet set = new MandelbrotSet(new Point2D.Double(-2, -1.25), 0.01, 0.01);
		Rectangle rect = new Rectangle(10, 20, 30, 40);
		drawings.add(new MandelbrotDrawing(set, rect, image));
		// Changing rect after construction must not move the piece, which still reports (10, 20,
		// 30, 40); rect now has width 0 and is reused as the empty case.
		rect.setBounds(0, 0, 0, 40);
		drawings.get(0).run();
		assertEquals(new Rectangle(10, 20, 30, 40), painted.get(0).getRect());
		assertEquals(30, painted.get(0).getImage().getWidth());
		// 空の矩形は描くものがなくても完了を伝える
		drawings.add(new MandelbrotDrawing(set, rect, image));
		drawings.get(1).run();
		assertNull(painted.get(1));
		// 止めたものは描かない
		drawings.add(new MandelbrotDrawing(set, new Rectangle(0, 0, 5, 5), image));
		drawings.get(2).stopDrawing();
		// The drawing was stopped before run, so the row loop never starts and the locked block
		// skips the hand-over, leaving two pieces.
		drawings.get(2).run();
		assertEquals(2, painted.size());
	}
}
