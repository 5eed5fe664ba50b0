/*
 * Keeps the off-screen picture for the Mandelbrot component: a BufferedImage, the MandelbrotSet
 * that maps pixels to complex numbers, and viewRect, the window of that set's pixel space now
 * shown. Drawing is split into rectangles run as MandelbrotDrawing tasks on a cached thread pool,
 * and paintImagePiece copies finished pieces in under the image's lock and asks for a repaint.
 * Panning, resizing and zooming first move or scale the existing pixels for quick feedback, then
 * draw the uncovered strips or, after a zoom, everything. createNewImage must run before the
 * methods that read image.
 */
package nordeRa;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MandelbrotImage {
	private static final long serialVersionUID = 1L;
	private MandelbrotSet mandel;
	/**
	 * Its origin is the shown area's offset in mandel's pixel space, and its size equals the image
	 * size. Image pixel (x,y) therefore lies at mandel's left + (viewRect.x + x) * scaleR.
	 */
	private Rectangle viewRect;
	private BufferedImage image;
	private Component imageObserver;
	private ExecutorService drawingExe;
	/**
	 * Holds the tasks queued since the last drawAll, and paintImagePiece drops the finished ones.
	 */
	private ConcurrentLinkedQueue<MandelbrotDrawing> mds;

	public MandelbrotImage(Component imageObserver) {
		this.imageObserver = imageObserver;
		drawingExe = Executors.newCachedThreadPool();
		mds = new ConcurrentLinkedQueue<MandelbrotDrawing>();
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public void createNewImage(int w, int h, MandelbrotSet mandelbrotSet) {
		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
		mandel = mandelbrotSet;
		viewRect = new Rectangle(0, 0, w, h);
	}

	public void createNewImage(int w, int h, Rectangle2D.Double region) {
		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
		mandel = new MandelbrotSet(w, h, region);
		viewRect = new Rectangle(0, 0, w, h);
	}

	public void drawAll() {
		if (!imageIsNull() && mandel != null) {
			// Old tasks are told to stop and the queue is replaced, so the remaining count that
			// paintImagePiece checks covers only the new drawing, which runs as one task over
			// viewRect.
			for (MandelbrotDrawing md : mds) {
				md.stopDrawing();
			}
			// 既存のマンデルブロー描画スレッドをバイバイ
			mds = new ConcurrentLinkedQueue<MandelbrotDrawing>();
			addDrawingThread(mandel, viewRect);
		}
	}

	public MandelbrotSet getMandelbrotSet() {
		return new MandelbrotSet(new Point2D.Double(getRegion().x, getRegion().y),
				mandel.getScaleR(), mandel.getScaleI());
	}

	public Rectangle2D.Double getRegion() {
		if (mandel == null)
			return null;
		// With left -2, scaleR 0.005, a viewRect x of 40 and a width of 480, the real range starts
		// at -1.8 and is 2.4 wide.
		double rLeft = mandel.getLeft() + viewRect.getX() * mandel.getScaleR();
		double iTop = mandel.getTop() + viewRect.getY() * mandel.getScaleI();
		double rWidth = viewRect.getWidth() * mandel.getScaleR();
		double iHeight = viewRect.getHeight() * mandel.getScaleI();
		return new Rectangle2D.Double(rLeft, iTop, rWidth, iHeight);
	}

	public boolean imageIsNull() {
		if (image == null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		double rLeft = mandel.getLeft() + viewRect.getX() * mandel.getScaleR();
		double rRight = mandel.getLeft()
				+ (viewRect.getX() + viewRect.getWidth()) * mandel.getScaleR();
		double iTop = mandel.getTop() + viewRect.getY() * mandel.getScaleI();
		double iBottom = mandel.getTop()
				+ (viewRect.getY() + viewRect.getHeight()) * mandel.getScaleI();
		return String.format("マンデルブロー集合 実数範囲（%3.10g～%3.10g) ", rLeft, rRight)
				+ String.format("虚数範囲（%3.10g～%3.10g)", iBottom, iTop);
	}

	// provisional magnification change
	public void changeMagnification(int z) {
		// Only the sign of z counts: above zero zooms in by 1.5, and zero or below zooms out by
		// 1.5. The centre keeps its place: with left -2, scaleR 0.005 and 480 pixels it lies at
		// -0.8, and zooming in sets the new left to -0.8 - 480*0.005/1.5/2 = -1.6 with scaleR
		// about 0.00333.
		double zoomRate = 1.5d;
		// 拡大縮小の倍率は今のところ 1.5 倍固定
		// 中心点を測定
		Point2D.Double center = new Point2D.Double(mandel.getLeft() + viewRect.getX()
				* mandel.getScaleR() + getWidth() / 2D * mandel.getScaleR(),
				// 中心の複素数の実数
				mandel.getTop() + viewRect.getY() * mandel.getScaleI() + getHeight() / 2D
						* mandel.getScaleI());
		// 中心の虚数
		if (z > 0) {
			// 拡大 zoomRate 倍
			Point2D.Double leftTop = new Point2D.Double(center.getX() - getWidth()
					* mandel.getScaleR() / zoomRate / 2D, center.getY() - getHeight()
					* mandel.getScaleI() / zoomRate / 2D);
			// マンデルブロー領域を拡大
			mandel = new MandelbrotSet(leftTop, mandel.getScaleR() / zoomRate, mandel.getScaleI()
					/ zoomRate);
			// 画像の領域を元に戻しておく
			viewRect.setBounds(0, 0, image.getWidth(), image.getHeight());
			// The view has just been reset to the origin, since the new set already starts at the
			// shown top-left. The preview scales 480 pixels up to 720 and draws them at -(360-240)
			// = -120, so their middle fills the image.
			synchronized (image) {
				// 倍率通りに画像をアフィン変換(座標はそのまま)
				BufferedImage bi = new BufferedImage((int) (getWidth() * zoomRate),
						(int) (getHeight() * zoomRate), BufferedImage.TYPE_INT_BGR);
				AffineTransformOp ato = new AffineTransformOp(AffineTransform.getScaleInstance(
						zoomRate, zoomRate), null);
				ato.filter(image, bi);
				Graphics2D g = image.createGraphics();
				// 画像の面を黒くキリトリ
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				// 画像を中心座標にあわせて描画 (左右と上下の対称は中心であっている必要がある)
				g.drawImage(bi, null, -(bi.getWidth() / 2 - image.getWidth() / 2), -(bi.getHeight()
						/ 2 - image.getHeight() / 2));
			}
			imageObserver.repaint();
		} else {
			// 縮小は一倍率につき 1/zoomRate でとりあえず良しとする。
			// とりあえずの縮小画像を作る
			Point2D.Double leftTop = new Point2D.Double(center.getX() - getWidth()
					* mandel.getScaleR() * zoomRate / 2D, center.getY() - getHeight()
					* mandel.getScaleI() * zoomRate / 2D);
			mandel = new MandelbrotSet(leftTop, mandel.getScaleR() * zoomRate, mandel.getScaleI()
					* zoomRate);
			viewRect.setBounds(0, 0, image.getWidth(), image.getHeight());
			// 倍率通りに画像をアフィン変換(座標はそのまま)
			BufferedImage bi = new BufferedImage((int) (getWidth() / zoomRate), (int) (getHeight()
					/ zoomRate), BufferedImage.TYPE_INT_BGR);
			AffineTransformOp ato = new AffineTransformOp(AffineTransform.getScaleInstance(1.0d
					/ zoomRate, 1.0d / zoomRate), null);
			synchronized (image) {
				ato.filter(image, bi);
				Graphics2D g = image.createGraphics();
				// 画像の面を黒くキリトリ
				g.setColor(Color.BLACK);
				// The black clear leaves a border: a 480-pixel image shrinks to 320 and is drawn
				// at 240-160 = 80, so 80 pixels on each side stay black until they are drawn
				// again.
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				// 画像を中心座標にあわせて描画 (左右と上下の対称は中心であっている必要がある)
				g.drawImage(bi, null, image.getWidth() / 2 - bi.getWidth() / 2, image.getHeight()
						/ 2 - bi.getHeight() / 2);
			}
			// This shows the preview at once; the drawAll that follows stops the tasks built on
			// the old set and draws the view exactly.
			imageObserver.repaint();
		}
		// 新しいマンデルブロー領域で正確に描画しなおす
		drawAll();
	}

	public void translate(Point distance) {
		translate(distance.x, distance.y);
	}

	public void translate(int dx, int dy) {
		// 座標変換の差分は逆概念
		dx = -dx;
		// The signs are negated so the view window moves against the drag: dragging the picture
		// right by 30 moves viewRect left by 30.
		dy = -dy;
		Rectangle oRect = new Rectangle(viewRect);
		viewRect.translate(dx, dy);
		synchronized (image) {
			BufferedImage bc = new BufferedImage(image.getWidth(), image.getHeight(),
					BufferedImage.TYPE_INT_BGR);
			// The old pixels shift through a copy, and the copy then goes back into the same image
			// object, whose monitor the other methods synchronize on.
			bc.createGraphics().drawImage(image, null, -dx, -dy);
			image.createGraphics().drawImage(bc, null, 0, 0);
		}
		imageObserver.repaint();
		Rectangle nr = new Rectangle();
		// Each case queues the two uncovered strips in set pixel space, with the second one
		// shortened so they do not overlap. A viewRect of (0,0,480,480) dragged left 30 and up 20
		// gives dx 30, dy 20 and viewRect (30,20,480,480), a bottom strip (30,480,480,20) and a
		// right strip (480,20,30,460).
		if (dx >= 0 && dy >= 0) {
			nr.setBounds(viewRect.x, viewRect.y + viewRect.height - dy, viewRect.width, dy);
			addDrawingThread(mandel, nr);
			nr.setBounds(oRect.x + oRect.width, viewRect.y, dx, viewRect.height - dy);
			addDrawingThread(mandel, nr);
		}
		if (dx >= 0 && dy < 0) {
			nr.setBounds(viewRect.x, viewRect.y, viewRect.width, -dy);
			addDrawingThread(mandel, nr);
			nr.setBounds(viewRect.x + viewRect.width - dx, oRect.y, dx, viewRect.height + dy);
			addDrawingThread(mandel, nr);
		}
		if (dx < 0 && dy >= 0) {
			nr.setBounds(viewRect.x, viewRect.y, -dx, viewRect.height);
			addDrawingThread(mandel, nr);
			nr.setBounds(oRect.x, viewRect.y + viewRect.height - dy, viewRect.width + dx, dy);
			addDrawingThread(mandel, nr);
		}
		if (dx < 0 && dy < 0) {
			nr.setBounds(viewRect.x, viewRect.y, -dx, viewRect.height);
			addDrawingThread(mandel, nr);
			nr.setBounds(oRect.x, viewRect.y, viewRect.width + dx, -dy);
			addDrawingThread(mandel, nr);
		}
	}

	/**
	 * イメージサイズを変更。
	 * 変更前のイメージをコピーしたあと、足りない部分があれば
	 * 描画スレッドで描き足す。
	 */
	public void setSize(int w, int h) {
		Rectangle oRect = new Rectangle(viewRect);
		// Only the size changes, so the top-left stays at the same complex point.
		viewRect.setSize(w, h);
		synchronized (image) {
			BufferedImage bi = new BufferedImage(image.getWidth(), image.getHeight(),
					BufferedImage.TYPE_INT_BGR);
			bi.createGraphics().drawImage(image, null, 0, 0);
			// The old pixels are copied to the new image's top-left, so shrinking crops the right
			// and bottom.
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
			image.createGraphics().drawImage(bi, null, 0, 0);
		}
		imageObserver.repaint();
		Rectangle nr = new Rectangle();
		if (oRect.width < viewRect.width) {
			nr.setBounds(viewRect.x + oRect.width, viewRect.y, viewRect.width - oRect.width,
					viewRect.height);
			addDrawingThread(mandel, nr);
		}
		if (oRect.height < viewRect.height) {
			// When both sides grow, the bottom strip stops at the old width so it does not overlap
			// the right strip. Going from 480x480 to 600x500 queues (x+480,y,120,500) and
			// (x,y+480,480,20).
			if (oRect.width < viewRect.width) {
				nr.setBounds(viewRect.x, viewRect.y + oRect.height, oRect.width, viewRect.height
						- oRect.height);
			} else {
				nr.setBounds(viewRect.x, viewRect.y + oRect.height, viewRect.width, viewRect.height
						- oRect.height);
			}
			addDrawingThread(mandel, nr);
		}
	}

	public void drawGraphics(Graphics g, Point p, Component imageObserver) {
		g.drawImage(image, p.x, p.y, imageObserver);
	}

	private void addDrawingThread(MandelbrotSet ms, Rectangle rect) {
		MandelbrotDrawing mandelbrotDrawing = new MandelbrotDrawing(ms, rect, this);
		drawingExe.submit(mandelbrotDrawing);
		mds.add(mandelbrotDrawing);
	}

	/**
	 * MandelbrotDrawing が描画した断片を親イメージに描き込むメソッド。
	 * イメージへの書き込みの同期をこのメソッドだけにする。
	 * また、完了した Drawing を取り除き、残りが少なければ領域更新イベントを送る。
	 * コンポーネントのリペイントも担う
	 */
	
	protected void paintImagePiece(ImagePiece ip) {
		System.out.println("paintImagePiece " + ip);
		if (ip != null) {
			synchronized (image) {
				// Piece rectangles are in set pixel space. Subtracting the current viewRect origin
				// places them correctly even if the view was panned after their task was queued.
				image.createGraphics().drawImage(ip.getImage(), null, ip.getRect().x - viewRect.x,
						ip.getRect().y - viewRect.y);
			}
			imageObserver.repaint();
		}
		// A ConcurrentLinkedQueue allows removal while it is being iterated.
		for (MandelbrotDrawing md : mds) {
			if (md.isDone()) {
				mds.remove(md);
			}
		}
		// With one task or none left, each piece that arrives sends an event, so listeners may get
		// several for one redraw. The cast needs the observer to be a Mandelbrot.
		if (mds.size() < 2) {
			// 再描画作業が終わった範囲をリスナーに伝える
			((Mandelbrot) imageObserver).sendRegionUpdate();
		}
		
	}

	@Override
	protected void finalize() throws Throwable {
		// This stops the pool from taking new tasks once the object is collected.
		drawingExe.shutdown();
		super.finalize();
	}
}
