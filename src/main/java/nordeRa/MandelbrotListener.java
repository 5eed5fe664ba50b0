/*
 * Implement it directly, or extend MandelbrotAdapter for an empty default.
 */
package nordeRa;

import java.util.EventListener;

/**
 * マンデルブロー集合の領域更新を受け取るリスナー。
 */
public interface MandelbrotListener extends EventListener {
	public void regionUpdate(MandelbrotEvent e);
}
