/*
 * Provides a modal dialog whose OK and Cancel paths can be reached from buttons, the keyboard or
 * the window's close control, each ending in ok() or cancel(). The constructor finds the owning
 * Frame, registers the dialog as its own key and window listener, and fixes size, font and
 * background. Subclasses add buttons, register this dialog as their listener, and override ok() or
 * cancel() to act before disposing.
 */
package com.jaltalio.ui;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class BaseDialog extends Dialog
    implements ActionListener, KeyListener, WindowListener
{

    public BaseDialog(Component parent, String title)
    {
        // The third argument makes the dialog modal.
        super(findOwnerFrame(parent), title, true);
        addKeyListener(this);
        addWindowListener(this);
        setResizable(false);
        setFont(new Font("Helvetica", 0, 12));
        setBackground(SystemColor.control);
    }

    public void doLayout()
    {
        super.doLayout();
        Dimension screen = getToolkit().getScreenSize();
        // The dialog is recentered on every layout pass, so pack() or a later relayout also moves
        // it back to the middle of the screen.
        setLocation((screen.width - getSize().width) / 2, (screen.height - getSize().height) / 2);
    }

    public void windowActivated(WindowEvent e)
    {
    }

    public void windowDeactivated(WindowEvent windowevent)
    {
    }

    public void windowOpened(WindowEvent windowevent)
    {
    }

    public void windowIconified(WindowEvent windowevent)
    {
    }

    public void windowDeiconified(WindowEvent windowevent)
    {
    }

    public void windowClosing(WindowEvent windowevent)
    {
        // Closing through the window control behaves like Cancel.
        cancel();
    }

    public void windowClosed(WindowEvent windowevent)
    {
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            Object source = e.getSource();
            String command = e.getActionCommand();
            // Only Button sources are acted on, and other commands fall through. A Throwable from
            // ok() or cancel(), including overrides, is shown in the error window instead of
            // propagating.
            if(source instanceof Button)
                if("Cancel".equals(command) || "Close".equals(command) || "Quit".equals(command))
                    cancel();
                else
                if("OK".equals(command))
                    ok();
        }
        catch(Throwable t)
        {
            ErrorWindow.show(t);
        }
    }

    public void keyPressed(KeyEvent e)
    {
        // Key code 27 goes to cancel() and 10 to ok(). Keys arrive only from components that
        // registered this dialog as a key listener.
        if(e.getKeyCode() == 27)
            cancel();
        else
        if(e.getKeyCode() == 10)
            ok();
    }

    public void keyReleased(KeyEvent keyevent)
    {
    }

    public void keyTyped(KeyEvent keyevent)
    {
    }

    public void ok()
    {
        dispose();
    }

    public void cancel()
    {
        dispose();
    }

    public static Frame findOwnerFrame(Component c)
    {
        // Returns the nearest enclosing Frame, or null when c is null or no ancestor is a Frame.
        while(c != null && !(c instanceof Frame)) 
            c = c.getParent();
        return (Frame)c;
    }
}
