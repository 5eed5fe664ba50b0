/*
 * It is abstract, so only subclasses are created; it adds nothing to EventObject but its type.
 */
package nordeRa;

import java.util.EventObject;

/**
 * マンデルブロー集合の領域更新イベント。
 * ソースは描画を終えた領域の文字列。
 */
public abstract class MandelbrotEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public MandelbrotEvent(Object source) {
		super(source);
	}
}
