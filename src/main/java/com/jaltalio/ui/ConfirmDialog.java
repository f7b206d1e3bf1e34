/*
 * Asks a question in a modal dialog whose constructor shows it. Because showing a modal dialog
 * blocks, the constructor returns only after the user answers, and the caller then reads
 * isConfirmed(), which is true only when ok() ran.
 */
package com.jaltalio.ui;

import java.awt.Button;
import java.awt.Component;

public class ConfirmDialog extends BaseDialog {

	public ConfirmDialog(Component parent, String title, String message) {
		super(parent, title);
		// Cancel and closing the window leave this false.
		confirmed = false;
		okButton = new Button("OK");
		cancelButton = new Button("Cancel");
		setLayout(new ColumnLayout(20, 20));
		add(new MultiLineLabel(message, 0));
		ButtonPanel buttonPanel = new ButtonPanel(10);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		add(buttonPanel);
		okButton.addActionListener(this);
		okButton.addKeyListener(this);
		okButton.requestFocus();
		cancelButton.addActionListener(this);
		cancelButton.addKeyListener(this);
		pack();
		setVisible(true);
	}

	public void ok() {
		confirmed = true;
		dispose();
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	boolean confirmed;
	Button okButton;
	Button cancelButton;
}
