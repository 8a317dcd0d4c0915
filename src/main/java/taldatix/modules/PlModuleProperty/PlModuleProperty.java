/*
 * Adds a Properties command to the Windows menu that opens a dialog showing the registry's
 * property set as a tree. Register stores the registry in a static field that every dialog later
 * reads for its frame and its properties. PropertyTreeModel wraps properties in TreeObject nodes
 * on demand, and each set node keeps a snapshot of its children. The Delete button removes the
 * selected property, refreshes its parent's snapshot through reload, and notifies listeners. A
 * dialog observes the property set from construction until destroy, and both close paths call
 * destroy before dispose.
 */
package taldatix.modules.PlModuleProperty;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlProperty;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

public class  PlModuleProperty
	extends PlMenuCommand
{
	/**
	 * Register sets this before any dialog is built, and TreeWindow's constructor dereferences it,
	 * so Register must run first.
	 */
	private static PlRegistryInterface myReg = null;

	public static void Register(PlRegistryInterface reg, String[] args) {
		myReg = reg;
		try {
			PlModuleProperty module = new PlModuleProperty();
			myReg.addCommand(module, "Windows", null, false);
		} catch (Exception e) {
			System.out.println("Failed to initialize Legend Module: " + e);
			e.printStackTrace();
		}
	}

	public PlModuleProperty()
		throws Exception 
	{
		super("Properties", 'd');

	}

	public String getDescription() {
		return "Display configuration properties";
	}

	public void Execute() {

		try {
			// Each run builds a new dialog, so several can be open at once, each with its own
			// observer on the property set.
			TreeWindow tree = new TreeWindow(this);
			tree.show();
		} catch (Exception e) {
			System.out.println("Failed to create window: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Dialog showing the configuration properties as a tree.
	 */
	static class TreeWindow
		extends JDialog
		implements Observer
	{
		private TreeModel myTreeModel = null;
		private JTree myTree = null;
		private boolean myIgnore = false;
		/**
		 * Kept in step with the tree selection by the selection listener, and cleared by Delete.
		 */
		PlProperty myProperty = null;
		final private PlModuleProperty owner;

		public TreeWindow(PlModuleProperty m)
			throws Exception
		{
			super(myReg.getFrame());
			owner = m;
			setTitle("TaldaTix Properties");

			// The model is built once from the current set, so its structure changes only through
			// reload.
			myTreeModel = new PropertyTreeModel(myReg.getProperties());
			myTree = new JTree(myTreeModel);
			myTree.getSelectionModel().setSelectionMode
				(TreeSelectionModel.SINGLE_TREE_SELECTION);

			getContentPane().add("Center", new JScrollPane(myTree));

			//
			// Default button panel
			//
			JPanel defaultPane = new JPanel(new GridBagLayout()); {
				defaultPane.setBorder(new LineBorder(Color.black));

				GridBagConstraints gridConstraints = new GridBagConstraints();
				gridConstraints.weightx = 0;
				gridConstraints.weighty = 0;
				gridConstraints.fill = GridBagConstraints.NONE;
				gridConstraints.anchor = GridBagConstraints.CENTER;
				gridConstraints.insets = new Insets(10, 10, 10, 10);
				gridConstraints.gridy = 0;

				JButton button = new JButton("Delete");
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						// Clearing the reference after removal makes a second click do nothing
						// until another node is selected. The tree rereads the parent set, and the
						// observers hear of the removal.
						if (myProperty != null) {
							// The path is read before removal because reload needs the parent
							// path. A root selection has no parent path, so nothing is reloaded in
							// that case.
							TreePath path = myTree.getSelectionPath();
							myProperty.remove();
							if ((path != null) && (path.getParentPath() != null))
								((PropertyTreeModel)myTreeModel).reload(path.getParentPath());
							myProperty = null;
							myReg.getProperties().notifyListeners();
						}
					}
				});
				gridConstraints.gridx = 0;
				defaultPane.add(button, gridConstraints);

				button = new JButton("Close");
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						// destroy comes first so that the dialog stops observing the set before it
						// is disposed.
						destroy();
						dispose();
					}
				});

				gridConstraints.gridx = 1;
				defaultPane.add(button, gridConstraints);
			}
			getContentPane().add("South", defaultPane);

			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt) {
					destroy();
					dispose();
				}
			});

			myTree.addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent evt) {
					// Every node the model hands out is a TreeObject, so the cast holds. Selecting
					// the root yields the whole property set, and a cleared selection none.
					TreePath path = evt.getNewLeadSelectionPath();

					myProperty = (path == null) ? null : ((TreeObject)path.getLastPathComponent()).myProperty;
					if (myProperty != null) {
						System.out.println("Selected property: " + myProperty.getName());
					}
				}
			});

			pack();

			//
			// Observe property changes
			//
			myReg.getProperties().addObserver(this);
		}


		/**
		 * Property changes other than Delete reach the tree only through this repaint of the
		 * existing node labels.
		 */
		public void update(Observable o, Object obj)
		{
			repaint();
		}

		public void destroy() {
			// Without this, a closed dialog would stay in the set's observer list and keep
			// receiving update calls.
			myReg.getProperties().deleteObserver(this);
		}

		/**
		 * Tree model backed by the property set hierarchy.
		 */
		private class PropertyTreeModel
			implements TreeModel
		{
			private TreeObject myRoot = null;
			/**
			 * Holds the listeners that the JTree registers; reload sends structure changes to each
			 * of them.
			 */
			private ArrayList myListeners = new ArrayList();

			public PropertyTreeModel(PlPropertySet root)
				throws Exception
			{
				// Wrapping the root set reads its children snapshot now.
				myRoot = new TreeObject(root);
			}

			public Object getRoot() {
				return myRoot;
			}

			public boolean isLeaf(Object node) {
				TreeObject obj = (TreeObject)node;
				// Only non-set properties have null children. An empty set has a zero-length
				// array, so it shows as a branch with no children.
				return obj.myChildren == null;
			}

			public int getChildCount(Object parent) {
				TreeObject obj = (TreeObject)parent;
				return obj.myChildren.length;
			}

			public Object getChild(Object parent, int index) {
				TreeObject obj = (TreeObject)parent;
				// A fresh wrapper is made on every call, so a child set's snapshot is reread each
				// time. Node identity therefore has to be compared through myProperty, as
				// getIndexOfChild does.
				return new TreeObject(obj.myChildren[index]);
			}

			public int getIndexOfChild(Object parent, Object child) {
				TreeObject obj = (TreeObject)parent;
				for (int i = 0; i < obj.myChildren.length; i++) {
					// Matches on reference to the wrapped property, not on the wrapper. For
					// example, the second of three children gives 1, and a foreign node gives -1.
					if (child instanceof TreeObject && obj.myChildren[i] == ((TreeObject)child).myProperty) return i;
				}
				return -1;
			}

			public void valueForPathChanged(TreePath p, Object newValue) {
				System.out.println("valueForPathChanged called");
			}

			public void addTreeModelListener(TreeModelListener tml) {
				System.out.println("addTreeModelListener called");
				myListeners.add(tml);
			}

			public void removeTreeModelListener(TreeModelListener tml) {
				System.out.println("removeTreeModelListener called");
				myListeners.remove(tml);
			}

			/**
			 * Rereads the children of the set at the end of the path and tells the tree.
			 */
			public void reload(TreePath path) {
				TreeObject obj = (TreeObject)path.getLastPathComponent();
				// The cast holds because the end of a parent path is a node with children, and
				// only sets get children.
				obj.myChildren = ((PlPropertySet)obj.myProperty).getProperties();
				for (int i = 0; i < myListeners.size(); i++)
					((TreeModelListener)myListeners.get(i)).treeStructureChanged(new TreeModelEvent(this, path));
			}
		} // class PropertyTreeModel



		/**
		 * Tree node wrapping a property and its children.
		 */
		class TreeObject
		{
			public PlProperty myProperty = null;
			public PlProperty[] myChildren = null;

			public TreeObject(PlProperty property) {
				myProperty = property;

				// Only a set gets a child array; other properties remain leaves.
				if (myProperty instanceof PlPropertySet) {
					myChildren = ((PlPropertySet)myProperty).getProperties();
				}
			}

			public String toString() {
				String label = null;
				if (myProperty instanceof PlPropertySet) {
					label = myProperty.getName();
				} else {
					// A leaf is labelled with its property's toString, while a set shows only its
					// name.
					label = myProperty.toString();
				}
				return label;
			}
		} // class TreeObject

	} // class TreeWindow

} // class PlModuleProperty
