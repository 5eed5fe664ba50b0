/*
 * Applet that reads the start region, history width and aspect ratio from its parameters, keeping
 * the defaults when a value is missing or not a number. It then shows a Mandelbrot on the right of
 * a split pane and a HistoryTree on the left, and each region update adds the component's current
 * set to the history.
 */
package nordeRa;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

import javax.swing.JApplet;
import javax.swing.JSplitPane;

/**
 * このクラスがアプリとなる。
 *
 */
public class NordeRaApplet extends JApplet {
	private static final long serialVersionUID = 1L;
	Mandelbrot mandel;
	private JSplitPane jsp;
	private HistoryTree ht;
	private int dividerPos;
	private double aspectRatio;

	@Override
	public void init() {
		/*
		 * マンデルブロー領域などをアプレットのパラメータから取得
		 * 不正な値の場合は既定値のまま
		 */
		double rLeft = -2D;
		try {
			if (getParameter("r_left") != null) {
				rLeft = Double.parseDouble(getParameter("r_left"));
			}
		} catch (NumberFormatException e1) {
		}
		double iTop = -1.25D;
		try {
			if (getParameter("i_top") != null) {
				iTop = Double.parseDouble(getParameter("i_top"));
			}
		} catch (NumberFormatException e1) {
		}
		double rWidth = 2.5D;
		try {
			if (getParameter("r_width") != null) {
				rWidth = Double.parseDouble(getParameter("r_width"));
			}
		} catch (NumberFormatException e1) {
		}
		double iHeight = 2.5D;
		try {
			if (getParameter("i_height") != null) {
				iHeight = Double.parseDouble(getParameter("i_height"));
			}
		} catch (NumberFormatException e1) {
		}
		dividerPos = 300;
		try {
			if (getParameter("history_Width") != null) {
				dividerPos = Integer.parseInt(getParameter("history_Width"));
			}
		} catch (NumberFormatException e1) {
		}
		// Zero leaves the start region as it is, without a fixed scale ratio.
		aspectRatio = 0D;
		try {
			if (getParameter("aspect_ratio") != null) {
				aspectRatio = Double.parseDouble(getParameter("aspect_ratio"));
			}
		} catch (NumberFormatException e1) {
		}
		jsp = new JSplitPane();
		mandel = new Mandelbrot(new Rectangle2D.Double(rLeft, iTop, rWidth, iHeight), aspectRatio);
		mandel.setSize(getWidth() - dividerPos, getHeight());
		jsp.setRightComponent(mandel);
		ht = new HistoryTree(mandel);
		// The history starts dividerPos wide and as tall as the component's preferred height of
		// 480.
		ht.setPreferredSize(new Dimension(dividerPos, mandel.getPreferredSize().height));
		jsp.setLeftComponent(ht);
		jsp.setDividerLocation(dividerPos);
		getContentPane().add(jsp);
		// 領域の更新イベントを受け取って履歴に追加する
		mandel.addMandelbrotListener(new MandelbrotAdapter() {
			// This runs whenever MandelbrotImage finds one drawing task or none left, which can
			// happen several times for one redraw.
			@Override
			public void regionUpdate(MandelbrotEvent e) {
				/* 履歴に領域を追加 */
				ht.addRow(mandel.getMandelbrotSet());
			}
		});
	}
}
