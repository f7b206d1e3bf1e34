/*
 * Shows a message with a single OK button in a modal dialog. The constructor blocks until the
 * dialog is dismissed by OK, the keyboard or closing the window.
 */
package com.jaltalio.ui;

import java.awt.Button;
import java.awt.Component;

public class MessageDialog extends BaseDialog {

	public MessageDialog(Component parent, String title, String message) {
		super(parent, title);
		okButton = new Button("OK");
		setLayout(new ColumnLayout(20, 20));
		add(new MultiLineLabel(message, 0));
		add(okButton);
		okButton.requestFocus();
		okButton.addActionListener(this);
		okButton.addKeyListener(this);
		pack();
		setVisible(true);
	}

	Button okButton;
}
