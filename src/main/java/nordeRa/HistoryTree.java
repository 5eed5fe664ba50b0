/*
 * Keeps a tree of the regions shown: each MandelbrotSet passed to addRow becomes a child of the
 * selected row, or of the hidden root when nothing is selected, and is then selected. As a result,
 * each row sits under the view it was reached from. When the user selects a row, its set goes back
 * to the Mandelbrot component through setMandelbrotSet. The isAdding flag is raised only around
 * addRow's own selection, so the listener ignores that selection and does not redraw the region
 * just added.
 */
package nordeRa;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * 表示した領域の履歴を木で表示するペイン。
 * 新しい領域は選択中の行(その領域の元)の子になり、
 * 行を選ぶとその領域を Mandelbrot に表示しなおす。
 */
public class HistoryTree extends JScrollPane {
	private static final long serialVersionUID = 1L;
	private Mandelbrot mandel;
	private DefaultMutableTreeNode root;
	private DefaultTreeModel model;
	private JTree tree;
	/**
	 * This is true only while addRow selects the node it just inserted.
	 */
	private boolean isAdding = false;

	public HistoryTree(Mandelbrot m) {
		mandel = m;
		root = new DefaultMutableTreeNode();
		model = new DefaultTreeModel(root);
		tree = new JTree(model);
		// The root has no user object and stays hidden, so each first view is a top-level row;
		// root handles let those rows still be expanded.
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setViewportView(tree);
		// 行が選ばれたらその領域を表示する (addRow による選択は除く)
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree
						.getLastSelectedPathComponent();
				// The cast relies on every node under the root holding a MandelbrotSet, as addRow
				// inserts them.
				if (!isAdding && node != null) {
					mandel.setMandelbrotSet((MandelbrotSet) node.getUserObject());
				}
			}
		});
	}

	/**
	 * 領域を選択中の行の子として追加し、選択する。
	 * 描画スレッドから呼ばれるので、変更はイベントスレッドに渡す。
	 */
	public void addRow(final MandelbrotSet m) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode) tree
						.getLastSelectedPathComponent();
				// With no selection, for example for the first region after start-up, the new row
				// goes directly under the hidden root.
				if (parent == null) {
					parent = root;
				}
				// 同じ領域は一度の描画でも何度か届くので追加しない
				if (m.equals(parent.getUserObject())) {
					return;
				}
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(m);
				model.insertNodeInto(node, parent, parent.getChildCount());
				TreePath path = new TreePath(node.getPath());
				// The selection listener runs inside setSelectionPath, so the flag must be set
				// before the call and cleared after it.
				isAdding = true;
				tree.setSelectionPath(path);
				isAdding = false;
				tree.scrollPathToVisible(path);
			}
		});
	}
}
