package nordeRa;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class MandelbrotSet {
	private final double scaleR;
	private final double scaleI;
	private final Point2D.Double leftTop;
	
	/**
	 * Constructor.
	 * @param width The number of pixels to the rectangle
	 * @param height The number of pixels to the rectangle
	 * @param rg The region of the set.
	 */
	public MandelbrotSet(int width, int height, Rectangle2D.Double rg){
		leftTop = new Point2D.Double(rg.x, rg.y);
		double r = rg.width / width; 
		double i = rg.height / height; 
		// A zero scale on one axis takes the other's, keeping pixels square for a zero-width or
		// zero-height region. If both are zero, both stay zero.
		if(r!=0)
			scaleR=r;
		else
			scaleR=i;
		if(i!=0)
			scaleI=i;
		else
			scaleI=r;
	}

	/**
	 * Constructor. 
	 * @param leftTop The top-left corner of this part of Mandelbrot set 
	 * @param scaleR The range of real numbers in pixel 
	 * @param scaleI The range of imaginary numbers in pixel
	 */
	public MandelbrotSet(Point2D.Double leftTop, double scaleR, double scaleI){
		// Copied so later changes to the caller's point do not move this set.
		this.leftTop = new Point2D.Double(leftTop.x, leftTop.y);
		if(scaleR!=0)
			this.scaleR=scaleR; 
		else
			this.scaleR=scaleI; 
		if(scaleI!=0)
			this.scaleI=scaleI;
		else
			this.scaleI=scaleR; 
	}
	
	public double getLeft() {
		return leftTop.getX();
	}
	
	public double getTop() {
		return leftTop.getY();
	}
	
	public double getScaleI() {
		return scaleI;
	}
	
	public double getScaleR() {
		return scaleR;
	}
		
	/**
     * Calculate Mandelbrot set.
     * @param r The display x (horizontal) coordinate from 0 to 'width'.
     * @param i The display y (vertical) coordinate from 0 to 'height'.
     * @param max_count The maximum number of iterations.
     * @return The iteration at which the point escaped, or -1 if it did not escape.
     */
	public int calcMandel(int r, int i, int max_count) {
		// With left -2, top -1.5, scales 0.01 and pixel (100, 50), the point is (-1.0, -1.0).
		return calcMandel(leftTop.getX() + r*scaleR , leftTop.getY() + i*scaleI, max_count);
	}
	
    /**
     * Calculate Mandelbrot set.
     * @param cr The real part of the point.
     * @param ci The imaginary part of the point.
     * @param max_count The maximum number of iterations.
     * @return The iteration at which the point escaped, or -1 if it did not escape.
     */
    public int calcMandel(double cr, double ci, int max_count) {
        double r = 0;
        double i = 0;
        double rr = 0;
        double ii = 0;
        int n = 0;
	    // n runs from 0 through max_count inclusive, so up to max_count+1 iterations, and the
	    // returned count is zero-based.
	    for( ; n <= max_count; n++) {
	        // i is updated before r because it needs the previous r, while r uses rr and ii from
	        // the previous step, so swapping these two lines changes the result.
	        i = 2.* r* i  + ci;
	        r = rr - ii  + cr;
	
	        rr = r * r;
	        ii = i * i;
	        // Escapes when the squared magnitude exceeds 4, that is |z| > 2, which needs no square
	        // root.
	        if(rr + ii > 4)
	            return n;
	    }
        return -1;
    }

	@Override
	public String toString() {
		return String.format("(%e,%e):scale(%e,%e)", 
				leftTop.x, leftTop.y, scaleR, scaleI);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o instanceof MandelbrotSet) {
			MandelbrotSet m = (MandelbrotSet)o;
			if(getLeft()!=m.getLeft())
				return false;
			if(getTop()!=m.getTop())
				return false;
			if(getScaleR()!=m.getScaleR())
				return false;
			if(getScaleI()!=m.getScaleI())
				return false;
			return true;
		}
		else 
			return false;
	}
	
	@Override
	public int hashCode(){
		int hash = 1;
	    hash = hash * 31 + ((Double)leftTop.x).hashCode();
	    hash = hash * 31 + ((Double)leftTop.y).hashCode();
	    hash = hash * 31 + ((Double)scaleR).hashCode();
	    hash = hash * 31 + ((Double)scaleI).hashCode();
	    return hash;
	}
}
