/*
 * A Swing component that shows a Mandelbrot image held in a MandelbrotImage and lets the user pan
 * it by dragging and zoom it with the mouse wheel. During a drag only the paint offset newPoint
 * changes, and the exposed strips are filled with backColor. On release the whole drag distance
 * goes to MandelbrotImage.translate, which shifts the pixels and queues drawing of the uncovered
 * parts. The first resize with no image yet builds one from firstRegion, and later resizes call
 * setSize. Region-update events from MandelbrotImage reach registered listeners through a copy of
 * the list.
 */
package nordeRa;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

/**
 * 
 * マンデルブロー集合を表示するコンポーネントクラス。
 * マウスのドラッグとホイール回転に対応する。
 *
 */
public class Mandelbrot extends JComponent {
	private static final long serialVersionUID = 1L;
	private MandelbrotImage mndlImg = null;
	private boolean isDragging = false;
	private Color backColor;
	private Mandelbrot mandelbrot;
	private Point distance;
	/**
	 * Holds the pointer position from the last mouseMoved. AWT sends mouseMoved only while no
	 * button is held, so during a drag it stays where the drag began.
	 */
	private Point lastPoint;
	/**
	 * Holds the current drag offset. paintComponent draws the image shifted by it, and release
	 * resets it to 0,0.
	 */
	private Point newPoint;
	private Rectangle2D.Double firstRegion;
	/**
	 * Zero means no fixed ratio, so firstRegion is mapped as it is. Otherwise this is the real
	 * scale divided by the imaginary scale per pixel.
	 */
	private double scaleAspectRatio = 0D;

	public Mandelbrot() {
		init();
		// With a null firstRegion a resize makes no image, and one appears only after setRegion or
		// setMandelbrotSet.
		firstRegion = null;
	}

	public Mandelbrot(Rectangle2D.Double r) {
		firstRegion = new Rectangle2D.Double(r.x, r.y, r.width, r.height);
		init();
	}

	public Mandelbrot(Rectangle2D.Double r, double scaleAspectRatio) {
		firstRegion = new Rectangle2D.Double(r.x, r.y, r.width, r.height);
		this.scaleAspectRatio = scaleAspectRatio;
		init();
	}

	private void init() {
		mandelbrot = this;
		setPreferredSize(new Dimension(480, 480));
		distance = new Point(0, 0);
		newPoint = new Point(0, 0);
		lastPoint = new Point(0, 0);

		backColor = Color.YELLOW;

		mndlImg = new MandelbrotImage(this);
		/*
		 * マウスの移動をトラッキングする
		 */
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				if (mndlImg != null && mandelbrot != null) {
					isDragging = true;
					// The offset is measured from the pre-drag position: a last move at (100,100)
					// and a drag at (130,90) give (30,-10).
					newPoint.move(e.getX() - lastPoint.x, e.getY() - lastPoint.y);
					mandelbrot.repaint();
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				lastPoint = e.getPoint().getLocation();
			}
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (mndlImg != null && mandelbrot != null) {
					isDragging = false;
					// This is the same difference as newPoint, taken at release. lastPoint then
					// becomes the release point, so the next drag measures from there.
					distance.setLocation(e.getX() - lastPoint.x, e.getY() - lastPoint.y);
					lastPoint = e.getPoint().getLocation();
					newPoint.move(0, 0);
					// A click without movement, or one made before any image exists, changes
					// nothing.
					if ((distance.x != 0 || distance.y != 0) && !mndlImg.imageIsNull()) {
						mndlImg.translate(distance);
					}
				}
			}
		});
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (mndlImg != null && mandelbrot != null) {
					if (mndlImg.imageIsNull()) {
						if (firstRegion != null) {
							if (scaleAspectRatio != 0) {
								double scI, scR;
								// The longer side decides the fit. On a wide or square component
								// the region's height fills the height and the real scale follows
								// from the ratio: a height of 2.5 over 500 pixels gives scI 0.005,
								// a ratio of 1 gives scR 0.005, and so 600 pixels across show 3.0
								// on the real axis.
								if (e.getComponent().getWidth() >= e.getComponent()
										.getHeight()) {
									scI = firstRegion.height / e.getComponent().getHeight();
									scR = scI * scaleAspectRatio;
								} else {
									scR = firstRegion.width / e.getComponent().getWidth();
									scI = scR / scaleAspectRatio;
								}
								mndlImg.createNewImage(e.getComponent().getWidth(),
										e.getComponent().getHeight(), new MandelbrotSet(
												new Point2D.Double(firstRegion.x, firstRegion.y),
												scR, scI));
							} else {
								mndlImg.createNewImage(e.getComponent().getWidth(),
										e.getComponent().getHeight(), firstRegion);
							}
							mndlImg.drawAll();
						}
					} else if (mndlImg.getWidth() != mandelbrot.getSize().width
							|| mndlImg.getHeight() != mandelbrot.getSize().height) {
						mndlImg.setSize(mandelbrot.getSize().width, mandelbrot.getSize().height);
					}
				}
			}
		});

		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				// getWheelRotation is negative when the wheel turns away from the user, and the
				// sign is flipped so that turning it away zooms in.
				if (mndlImg != null && mandelbrot != null && !mndlImg.imageIsNull())
					mndlImg.changeMagnification(-e.getWheelRotation());
			}
		});

	}

	public void setMandelbrotSet(MandelbrotSet m) {
		if (mndlImg.imageIsNull())
			// 画像がまだなければ作る。大きさが決まれば足りない部分が描き足される
			mndlImg.createNewImage(Math.max(getWidth(), 1), Math.max(getHeight(), 1), m);
		// This also runs right after the block above, so the image is always rebuilt at its own
		// size and drawn in full.
		if (!mndlImg.imageIsNull()) {
			mndlImg.createNewImage(mndlImg.getWidth(), mndlImg.getHeight(), m);
			mndlImg.drawAll();
		}
	}

	public void setRegion(Rectangle2D.Double r) {
		if (mndlImg.imageIsNull()) {
			// 画像がまだなければ、大きさが決まったときにこの領域で描く
			firstRegion = new Rectangle2D.Double(r.x, r.y, r.width, r.height);
			// A zero width or height leaves only firstRegion set, and the resize handler makes the
			// image later.
			if (getWidth() > 0 && getHeight() > 0)
				mndlImg.createNewImage(getWidth(), getHeight(), r);
		}
		if (!mndlImg.imageIsNull()) {
			MandelbrotSet m = new MandelbrotSet(mndlImg.getWidth(), mndlImg.getHeight(), r);
			mndlImg.createNewImage(mndlImg.getWidth(), mndlImg.getHeight(), m);
			mndlImg.drawAll();
		}
	}

	public MandelbrotSet getMandelbrotSet() {
		return mndlImg.getMandelbrotSet();
	}

	public Rectangle2D.Double getRegion() {
		return mndlImg.getRegion();
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (!mndlImg.imageIsNull()) {
			if (isDragging) {
				// fill background color
				g.setColor(backColor);
				// Two strips are filled: first a full-height column on the side the image moved
				// away from, then a row beside it. With newPoint (30,-10) at 480x480 this fills
				// (0,0,30,480) and then (30,470,480,480), since fillRect reads its last two values
				// as width and height.
				int sx, ex, sy, ey;
				if (newPoint.x >= 0) {
					sx = 0;
					ex = newPoint.x;
				} else {
					sx = mndlImg.getWidth() + newPoint.x;
					ex = mndlImg.getWidth();
				}
				sy = 0;
				ey = mndlImg.getHeight();
				g.fillRect(sx, sy, ex, ey);
				if (newPoint.y >= 0) {
					sy = 0;
					ey = newPoint.y;
				} else {
					sy = mndlImg.getHeight() + newPoint.y;
					ey = mndlImg.getHeight();
				}
				if (newPoint.x >= 0) {
					sx = newPoint.x;
					ex = mndlImg.getWidth();
				} else {
					sx = 0;
					ex = mndlImg.getWidth() + newPoint.x;
				}
				g.fillRect(sx, sy, ex, ey);
			}
			mndlImg.drawGraphics(g, newPoint, this);
		}
	}

	// マンデルブロー更新イベント
	private ArrayList<MandelbrotListener> listeners = new ArrayList<MandelbrotListener>();

	public synchronized void addMandelbrotListener(MandelbrotListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeMandelbrotListener(MandelbrotListener listener) {
		listeners.remove(listener);
	}

	// イベント送り出し
	protected void sendRegionUpdate() {
		sendRegionUpdateEvent(new MandelbrotEvent(mndlImg.toString()) {
		});
	}

	public void sendRegionUpdateEvent(MandelbrotEvent evt) {
		ArrayList<MandelbrotListener> l;
		synchronized (listeners) {
			// Listeners are called on a copy, so one of them may add or remove listeners during
			// dispatch.
			l = (ArrayList<MandelbrotListener>) listeners.clone();
		}
		Iterator<MandelbrotListener> it = l.iterator();
		while (it.hasNext()) {
			MandelbrotListener ml = it.next();
			ml.regionUpdate(evt);
		}
	}
}
