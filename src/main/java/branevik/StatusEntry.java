/*
 * A panel showing one task's progress: a note at the top, a two-column grid of captions and value
 * labels in the middle, and a progress bar at the bottom. jbInit has to run before it is shown,
 * and the value labels start empty until something sets their text.
 */
package branevik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The progress of one task. The value labels hold values only; GUIUpdater fills them.
 */
public class StatusEntry extends JPanel {
	/**
	 * Its text is set once in jbInit and does not change afterwards.
	 */
	JLabel zipLabel = new JLabel();
	JLabel filenameLabel = new JLabel();
	JLabel fileCountLabel = new JLabel();
	JLabel bytesLabel = new JLabel();
	JLabel bytesTotalLabel = new JLabel();
	JLabel speedLabel = new JLabel();
	JLabel speedTotalLabel = new JLabel();
	JLabel timeElapsedLabel = new JLabel();
	JLabel timeTotalLabel = new JLabel();
	JProgressBar progressBar = new JProgressBar(0, 100);
	private JPanel labelsPanel = new JPanel();
	private BorderLayout borderLayout1 = new BorderLayout();
	/**
	 * Zero rows means any number of rows, so each caption and its value label share one row of two
	 * columns.
	 */
	private GridLayout gridLayout1 = new GridLayout(0, 2);

	void jbInit() throws Exception {
		this.setLayout(borderLayout1);
		this.setBackground(Color.white);
		zipLabel.setText(LOC.G("The files are zipped into one archive as they upload."));
		labelsPanel.setLayout(gridLayout1);
		labelsPanel.setBackground(Color.white);
		// Captions and labels are paired by index, and both arrays have eight entries; adding a
		// row means adding to both at the same place.
		String[] captions = {"File", "Files", "Sent", "Sent in all", "Speed", "Average speed", "Time elapsed", "Time left"};
		JLabel[] labels = {filenameLabel, fileCountLabel, bytesLabel, bytesTotalLabel, speedLabel, speedTotalLabel, timeElapsedLabel, timeTotalLabel};
		for (int x = 0; x < labels.length; x++) {
			labelsPanel.add(new JLabel(LOC.G(captions[x]) + ":"), null);
			labelsPanel.add(labels[x], null);
		}
		// Shows the percent as text on the bar, which runs from 0 to 100.
		progressBar.setStringPainted(true);
		this.add(zipLabel, BorderLayout.NORTH);
		this.add(labelsPanel, BorderLayout.CENTER);
		this.add(progressBar, BorderLayout.SOUTH);
	}
}
