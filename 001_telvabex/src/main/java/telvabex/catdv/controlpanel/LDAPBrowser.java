/*
 * Shows an LDAP directory, through a context the caller has already bound, as a tree filled on
 * demand. Top-level entries come from listRoot at construction. Each EntryNode starts with a
 * placeholder child so it shows as expandable. The will-expand listener replaces that placeholder
 * with listDirectory results the first time. Selecting a node shows its DN and attributes. Each
 * Search adds a new top-level branch of result nodes, which load their own children the same way.
 */
package telvabex.catdv.controlpanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import telvabex.catdv.server.logic.LDAPManager;
import telvabex.catdv.server.logic.LDAPManager.LDAPNode;
import telvabex.util.MessageBox;

/**
 * Read-only view of an LDAP directory: a tree of entries that loads each level when it is
 * opened, the attributes of the selected entry, and a search below the selected entry.
 */
public class LDAPBrowser extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Used for every listing and search; this dialog never closes it.
	 */
	private DirContext ldapContext;
	private DefaultMutableTreeNode root;
	private DefaultTreeModel model;
	private JTree tree;
	private JTextArea txtAttributes = new JTextArea(20, 40);
	private JTextField txtQuery = new JTextField("(objectClass=group)", 30);

	/** A directory entry whose children are read when it is first expanded. */
	private static class EntryNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 1L;
		LDAPNode entry;
		/**
		 * Set after the first load attempt, even a failed one, so a node is listed at most once.
		 */
		boolean loaded;

		EntryNode(LDAPNode entry) {
			super(entry.name);
			this.entry = entry;
			// The placeholder makes the tree draw an expand handle before the real children are
			// known; loadChildren removes it.
			add(new DefaultMutableTreeNode("Loading..."));
		}
	}

	public LDAPBrowser(JDialog parent, String ldapUrl, DirContext ctx) {
		super(parent, "LDAP Browser - " + ldapUrl, false);
		this.ldapContext = ctx;

		root = new DefaultMutableTreeNode(ldapUrl);
		// Read on the constructing thread before the tree exists; the constructor catches nothing,
		// so any exception from listRoot leaves it.
		addEntries(root, LDAPManager.listRoot(ctx));
		model = new DefaultTreeModel(root);
		tree = new JTree(model);
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
				Object node = e.getPath().getLastPathComponent();
				// Loading in treeWillExpand, before the node opens, means the expanded node
				// already shows its real children.
				if (node instanceof EntryNode && !((EntryNode) node).loaded) loadChildren((EntryNode) node);
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
		// A node that is not an entry (root, placeholder or search branch) gives null and clears
		// the attribute pane.
		tree.addTreeSelectionListener(e -> showAttributes(selectedEntry()));
		txtAttributes.setEditable(false);

		JButton btnSearch = new JButton("Search");
		btnSearch.addActionListener(e -> search());
		JPanel searchPanel = new JPanel(new BorderLayout(4, 4));
		searchPanel.add(new JLabel("Search below selection:"), BorderLayout.WEST);
		searchPanel.add(txtQuery, BorderLayout.CENTER);
		searchPanel.add(btnSearch, BorderLayout.EAST);

		JScrollPane treeScroll = new JScrollPane(tree);
		treeScroll.setPreferredSize(new Dimension(300, 400));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, new JScrollPane(txtAttributes));
		JPanel panel = new JPanel(new BorderLayout(4, 4));
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		panel.add(split, BorderLayout.CENTER);
		panel.add(searchPanel, BorderLayout.SOUTH);
		setContentPane(panel);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
	}

	private void addEntries(DefaultMutableTreeNode parent, List<LDAPNode> entries) {
		for (LDAPNode entry : entries) {
			parent.add(new EntryNode(entry));
		}
	}

	private void loadChildren(EntryNode node) {
		// The placeholder is removed first, so on failure the error is shown and the node ends
		// with no children.
		node.removeAllChildren();
		try {
			addEntries(node, LDAPManager.listDirectory(ldapContext, node.entry.DN));
		}
		catch (Exception ex) {
			MessageBox.reportError(this, "LDAP Browser", ex);
		}
		node.loaded = true;
		// Tells the model the subtree changed so the JTree redraws the new children.
		model.nodeStructureChanged(node);
	}

	private LDAPNode selectedEntry() {
		Object node = tree.getLastSelectedPathComponent();
		return node instanceof EntryNode ? ((EntryNode) node).entry : null;
	}

	private void showAttributes(LDAPNode entry) {
		StringBuilder sb = new StringBuilder();
		if (entry != null) {
			sb.append("dn: ").append(entry.DN).append("\n");
			try {
				// An entry without attributes shows just its dn line. An error while listing is
				// appended to the text rather than shown in a box.
				if (entry.attributes != null) {
					NamingEnumeration<? extends Attribute> attributes = entry.attributes.getAll();
					while (attributes.hasMore()) {
						sb.append(attributes.next()).append("\n");
					}
				}
			}
			catch (Exception ex) {
				sb.append(ex);
			}
		}
		txtAttributes.setText(sb.toString());
		// Scrolls back to the top for each new selection.
		txtAttributes.setCaretPosition(0);
	}

	/** Runs the query below the selected entry (or the first naming context) and lists the results as a new branch. */
	private void search() {
		LDAPNode base = selectedEntry();
		// With nothing selected, the first top-level entry is the base. An empty directory makes
		// Search do nothing.
		if (base == null && root.getChildCount() > 0) base = ((EntryNode) root.getChildAt(0)).entry;
		if (base == null) return;
		try {
			// The label records the query and base. Each search adds another branch, and earlier
			// ones stay.
			DefaultMutableTreeNode results = new DefaultMutableTreeNode("Search: " + txtQuery.getText() + " in " + base.DN);
			for (LDAPNode entry : LDAPManager.performQuery(ldapContext, txtQuery.getText(), base.DN)) {
				// Search results carry their full name, so the branch shows where each entry lives
				results.add(new EntryNode(new LDAPNode(entry.DN, entry.DN, entry.attributes)));
			}
			// The branch is attached only after all results are read, so a failing query adds
			// nothing to the tree.
			root.add(results);
			model.nodeStructureChanged(root);
			// Opens the new branch so its results are visible without a click.
			tree.expandPath(new TreePath(results.getPath()));
		}
		catch (Exception ex) {
			MessageBox.reportError(this, "LDAP Search", ex);
		}
	}
}
