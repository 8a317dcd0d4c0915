/*
 * Shows a modal dialog that previews a graph window's printed pages as a grid of scaled page
 * panels, each drawn by having the graph window print one page into a scaled Graphics. The
 * constructor asks the window for its page count, builds one page panel per page at 25% of the
 * page format size and wraps them in a scrolling container. The zoom box rescales every page panel
 * and relays out the container, while the Close button disposes the dialog. The container and the
 * page panels read the dialog's page count, format and window fields directly, so those fields
 * must be set before any layout or paint.
 */
package taldatix.modules.PlModuleGraph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.MatteBorder;

import taldatix.viewer.PlRegistryInterface;

public class PlPrintPreview extends JDialog implements ActionListener {
	private int myNumPages;
	private PlRegistryInterface myReg;
	private PlGraphWindow myWindow;
	private PlPreviewContainer myPreviewPane;
	private PageFormat myFormat;

	public PlPrintPreview(PlRegistryInterface reg, PlGraphWindow window,
			PageFormat format) {
		super(reg.getFrame(), "Print Preview", true);

		setSize(400, 300);

		myWindow = window;
		myFormat = format;
		myReg = reg;

		JToolBar toolBar = new JToolBar();
		JButton bClose = new JButton("Close");
		bClose.setAlignmentY(0.5f);
		bClose.setMargin(new Insets(2, 10, 2, 10));
		bClose.addActionListener(this);
		toolBar.add(bClose);

		String[] zoomStrings = { "25 %", "50 %", "75 %", "100 %" };
		JComboBox cbZoom = new JComboBox(zoomStrings);
		cbZoom.setMaximumSize(cbZoom.getPreferredSize());
		cbZoom.setEditable(true);
		cbZoom.addActionListener(this);
		toolBar.addSeparator();
		toolBar.add(cbZoom);
		toolBar.setFloatable(false);

		getContentPane().add(toolBar, BorderLayout.NORTH);

		// Preview Container
		myPreviewPane = new PlPreviewContainer(this);

		// The starting scale matches the first zoom entry; e.g. a format 612 wide gives 612 * 25 /
		// 100 = 153 pixels.
		int scale = 25;
		int sWidth = (int) (format.getWidth() * scale / 100);
		int sHeight = (int) (format.getHeight() * scale / 100);

		// The page count must be set before the first layout, because the container sizes its grid
		// from it; page panels are numbered from 0.
		myNumPages = window.getNumPages(format);

		for (int i = 0; i < myNumPages; i++) {
			myPreviewPane.add(new PlPagePreview(this, sWidth, sHeight, i));
		}

		JScrollPane ps = new JScrollPane(myPreviewPane);
		getContentPane().add(ps, BorderLayout.CENTER);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Only the zoom box and the Close button send events here, so any other source closes the
		// dialog.
		if (evt.getSource() instanceof JComboBox) {
			String str = ((JComboBox) evt.getSource()).getSelectedItem().toString();
			// The box is editable, so typed text like "60" or "60 %" is accepted: the percent sign
			// is stripped and spaces trimmed, and text that does not parse leaves the zoom
			// unchanged.
			if (str.endsWith("%")){
				str = str.substring(0, str.length() - 1);
			}
			int scale = 0;
			try {
				scale = Integer.parseInt(str.trim());
			} catch (NumberFormatException e1) {
				return;
			}	
			
			int sWidth = (int) (myFormat.getWidth() * scale / 100);
			int sHeight = (int) (myFormat.getHeight() * scale / 100);

			// The constructor adds only page panels to the container, which is what the cast
			// relies on.
			Component[] pages = myPreviewPane.getComponents();
			for (int n = 0; n < pages.length; n++) {
				((PlPagePreview) pages[n]).setScaledSize(sWidth, sHeight);
			}

			myPreviewPane.doLayout();
			// The container's parent is the scroll pane's viewport and its parent the scroll pane,
			// so validating it makes the scroll bars follow the new preferred size.
			myPreviewPane.getParent().getParent().validate();
		} else {
			dispose();
		}
	}

	/**
	 * Places the page panels left to right and top to bottom in a grid whose column count follows
	 * the viewport width, with gaps around and between pages; every page is sized like the first.
	 */
	static class PlPreviewContainer extends JPanel {
		private final int H_GAP = 16;
		private final int V_GAP = 10;
		private final PlPrintPreview preview;
		
		
		PlPreviewContainer(PlPrintPreview preview) {
			this.preview = preview;
		}

		@Override
		public Dimension getPreferredSize() {
			int w = 0;
			int h = 0;
			// With no pages there is no first component to measure, so only the gaps are reported.
			if (preview.myNumPages == 0) {
				return new Dimension(H_GAP, V_GAP);
			} else {
				Component comp = getComponent(0);
				Dimension dc = comp.getPreferredSize();
				int ww = dc.width;
				int hh = dc.height;
				int rWidth = getParent().getWidth();
				// E.g. a viewport 500 wide and pages 155 wide give (500 - 16) / 171 = 2 columns;
				// at least one column is kept so narrow viewports scroll sideways, and 5 pages
				// then need 3 rows, rounded up, for a width of 2 * 171 + 16 = 358.
				int nCol = (rWidth - H_GAP) / (ww + H_GAP);
				if (nCol == 0) {
					nCol = 1;
				}
				int nRow = preview.myNumPages / nCol;
				if (nCol * nRow < preview.myNumPages) {
					nRow++;
				}
				w = nCol * (ww + H_GAP) + H_GAP;
				h = nRow * (hh + V_GAP) + V_GAP;
			}
			Insets ins = getInsets();
			return new Dimension(w + ins.left + ins.right, h + ins.top
					+ ins.bottom);
		}

		@Override
		public Dimension getMaximumSize() {
			// Minimum and maximum equal the preferred size, so the scroll pane cannot stretch or
			// shrink the grid.
			return getPreferredSize();
		}

		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		@Override
		public void doLayout() {
			// Repeats the column and row sums of getPreferredSize, which must stay in step so
			// every page fits the reported size; placement stops after the last page, leaving the
			// final row partly filled.
			if (preview.myNumPages == 0) {
				return;
			}
			Insets ins = getInsets();
			int x = ins.left + H_GAP;
			int y = ins.top + V_GAP;

			Component comp = getComponent(0);
			Dimension dc = comp.getPreferredSize();
			int ww = dc.width;
			int hh = dc.height;
			int rWidth = getParent().getWidth();
			int nCol = (rWidth - H_GAP) / (ww + H_GAP);
			if (nCol == 0) {
				nCol = 1;
			}
			int nRow = preview.myNumPages / nCol;
			if (nCol * nRow < preview.myNumPages) {
				nRow++;
			}

			int index = 0;
			for (int k = 0; k < nRow; k++) {
				for (int m = 0; m < nCol; m++) {
					if (index >= preview.myNumPages) {
						return;
					}
					comp = getComponent(index++);
					comp.setBounds(x, y, ww, hh);
					x += ww + H_GAP;
				}
				y += hh + V_GAP;
				x = ins.left + H_GAP;
			}
		}
	}

	/**
	 * One white, black-bordered page whose size is the scaled page size plus the border insets.
	 */
	static class PlPagePreview extends JPanel {
		private int myWidth;
		private int myHeight;
		private int myPageNum;
		private final PlPrintPreview preview;

		public PlPagePreview(PlPrintPreview preview, int width, int height, int pageNum) {
			this.preview = preview;
			
			myWidth = width;
			myHeight = height;
			myPageNum = pageNum;

			setBackground(Color.white);
			setBorder(new MatteBorder(1, 1, 2, 2, Color.black));
		}

		/**
		 * Only stores the size and repaints; the caller must relay out the container for the new
		 * size to take effect.
		 */
		public void setScaledSize(int width, int height) {
			myWidth = width;
			myHeight = height;
			repaint();
		}

		
		@Override
		public Dimension getPreferredSize() {
			Insets ins = getInsets();
			return new Dimension(myWidth + ins.left + ins.right, myHeight
					+ ins.top + ins.bottom);
		}

		@Override
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}

		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		@Override
		public void paint(Graphics g) {
			g.setColor(getBackground());
			// Background and border are painted before the scale is applied so they stay at screen
			// size.
			g.fillRect(0, 0, getWidth(), getHeight());
			paintBorder(g);

			try {
				// Scale factors map page format units to panel pixels; e.g. a panel 155 wide for a
				// format 612 wide scales by about 0.253, and a PrinterException just leaves the
				// page blank.
				float pageWidth = (float) getWidth()
						/ (float) preview.myFormat.getWidth();
				float pageHeight = (float) getHeight()
						/ (float) preview.myFormat.getHeight();
				((Graphics2D) g).scale(pageWidth, pageHeight);

				preview.myWindow.print(g, preview.myFormat, myPageNum);

			} catch (PrinterException e) {
			}
		}
	}

}
