/*
 * Shows a thrown error in one shared window, built on the first show() and reused afterwards, with
 * a header label above a read-only text area. show() prints the stack trace, then showError()
 * frees a small memory reserve, picks the text by the error's type and brings the window forward.
 * Closing hides the window and allocates the reserve again, or ends the process when exitOnClose
 * was set.
 */
package com.jaltalio.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorWindow extends Frame implements WindowListener {

	private ErrorWindow() {
		super("BoilerBase Error Display Window");
		setLayout(new ColumnLayout(4));
		add(messageLabel = new Label());
		// This constraint makes the text area fill the width and take any height beyond the
		// preferred size.
		add("StretchyAndSquishy", detailsArea = new TextArea(6, 70));
		detailsArea.setEditable(false);
		setBackground(SystemColor.control);
		addWindowListener(this);
		pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension mySize = getSize();
		setLocation((screen.width - mySize.width) / 2, (screen.height - mySize.height) / 2);
	}

	public static void show(Throwable errorCondition) {
		errorCondition.printStackTrace();
		if (instance == null)
			instance = new ErrorWindow();
		// This always passes no exit and an empty header, so from here closing only hides the
		// window.
		instance.showError(errorCondition, false, "");
	}

	static ErrorWindow instance;

	private void showError(Throwable errorCondition, boolean shouldExit, String headerMessage) {
		exitOnClose = shouldExit;
		memoryReserve = null;
		messageLabel.setText(headerMessage);
		try {
			// Rethrowing lets the catch clauses below choose the message. Out-of-memory gets
			// advice plus the trace, a missing file gets only its message, and anything else gets
			// its full trace.
			throw errorCondition;
		} catch (OutOfMemoryError oome) {
			StringWriter sw = new StringWriter();
			oome.printStackTrace(new PrintWriter(sw));
			detailsArea.setText("Out of Memory\nThere is not enough memory for BoilerBase.\nTry closing some other applications and\nrunning BoilerBase again\n\nStack trace (user can ignore):\n" + sw.toString());
		} catch (FileNotFoundException fnfe) {
			detailsArea.setText("File Not Open\n" + fnfe.getMessage());
		} catch (Throwable t) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			detailsArea.setText("Error:\n" + sw.toString());
		}
		setVisible(true);
		toFront();
	}

	public void windowOpened(WindowEvent windowevent) {
	}

	public void windowClosing(WindowEvent windowevent) {
		if (exitOnClose)
			System.exit(1);
		setVisible(false);
		addNotify();
		memoryReserve = new byte[2000];
	}

	public void windowClosed(WindowEvent windowevent) {
	}

	public void windowIconified(WindowEvent windowevent) {
	}

	public void windowDeiconified(WindowEvent windowevent) {
	}

	public void windowActivated(WindowEvent windowevent) {
	}

	public void windowDeactivated(WindowEvent windowevent) {
	}

	// Released while an error is shown and allocated again once the window is closed.
	static byte[] memoryReserve = new byte[2000];
	Label messageLabel;
	TextArea detailsArea;
	boolean exitOnClose;

}
