/*
 * Renders one rectangle of the set on whichever thread runs it. Each pixel's escape count, capped
 * at MAX_COUNT, becomes a hue, and the finished image goes to MandelbrotImage as one piece.
 * stopDrawing and the hand-over share the object's lock, so once stopDrawing returns, no piece is
 * handed over. A run that is stopped midway ends at the next row.
 */
package nordeRa;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * MandelbrotSet の画素座標の矩形を描画スレッドで計算し、
 * できた断片を MandelbrotImage に渡すタスク。
 */
public class MandelbrotDrawing implements Runnable {
	private static final int MAX_COUNT = 1000;
	private final MandelbrotSet mandel;
	private final Rectangle rect;
	private final MandelbrotImage mandelbrotImage;
	private volatile boolean isStopped = false;
	private volatile boolean isDone = false;

	public MandelbrotDrawing(MandelbrotSet mandel, Rectangle rect, MandelbrotImage mandelbrotImage) {
		this.mandel = mandel;
		// translate や setSize は同じ Rectangle を使い回すので複製しておく
		this.rect = new Rectangle(rect);
		this.mandelbrotImage = mandelbrotImage;
	}

	public void run() {
		ImagePiece ip = null;
		// 縦か横だけのドラッグでは空の矩形が来るので描くものはない
		if (!rect.isEmpty()) {
			BufferedImage bi = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_BGR);
			for (int y = 0; y < rect.height && !isStopped; y++) {
				for (int x = 0; x < rect.width; x++) {
					int n = mandel.calcMandel(rect.x + x, rect.y + y, MAX_COUNT);
					// 発散しない点は背景と同じ黒のまま
					if (n >= 0) {
						// The hue starts at 0.6 and makes one full turn every 60 iterations; for
						// example, n = 30 gives 1.1, which HSBtoRGB treats like 0.1.
						bi.setRGB(x, y, Color.HSBtoRGB(0.6F + n / 60F, 0.8F, 1F));
					}
				}
			}
			ip = new ImagePiece(bi, rect);
		}
		synchronized (this) {
			// 最後に描いたドローイングが領域更新を送れるよう、渡す前に完了とする
			isDone = true;
			if (!isStopped) {
				mandelbrotImage.paintImagePiece(ip);
			}
		}
	}

	/**
	 * 描画を止める。これ以降は断片を渡さない。
	 */
	public synchronized void stopDrawing() {
		isStopped = true;
	}

	public boolean isDone() {
		return isDone;
	}
}
