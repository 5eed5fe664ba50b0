/*
 * Pairs a rendered image with the rectangle it belongs at, in set pixel coordinates; both
 * references are final.
 */
package nordeRa;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * MandelbrotDrawing が描画した断片。
 * 矩形は MandelbrotSet の画素座標。
 */
public class ImagePiece {
	private final BufferedImage image;
	private final Rectangle rect;

	public ImagePiece(BufferedImage image, Rectangle rect) {
		this.image = image;
		this.rect = rect;
	}

	public BufferedImage getImage() {
		return image;
	}

	public Rectangle getRect() {
		return rect;
	}
}
