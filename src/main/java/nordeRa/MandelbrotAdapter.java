/*
 * Ignores region updates by default; the tests subclass it to count them.
 */
package nordeRa;

/**
 * MandelbrotListener のアダプター。必要なメソッドだけをオーバーライドする。
 */
public abstract class MandelbrotAdapter implements MandelbrotListener {
	public void regionUpdate(MandelbrotEvent e) {
	}
}
