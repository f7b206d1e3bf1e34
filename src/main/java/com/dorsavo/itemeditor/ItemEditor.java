/*
 * A windowed editor over an ItemSpace: menus, keys, the item text field and the scrollbar all feed
 * into an ItemTable, which draws the rows and holds the selection, while this frame keeps the text
 * field and the table selection in step. Text typed into the field is parsed by parseItem and
 * selects the matching item, and moves made in the table are written back into the field by
 * refreshText. The editingText flag keeps the two directions apart: it is set when a key is
 * pressed, cleared for navigation keys and table clicks, and textValueChanged parses only while it
 * is set. Opening or creating a file first runs closeItemSpace, which offers to save when dirty is
 * set. The enabled state of Commit, Rollback, Close, Insert and Delete follows that open and close
 * cycle.
 */
package com.dorsavo.itemeditor;

import com.jaltalio.parsing.SyntaxException;
import com.jaltalio.ui.ButtonPanel;
import com.jaltalio.ui.ColumnLayout;
import com.jaltalio.ui.ConfirmDialog;
import com.jaltalio.ui.MessageDialog;
import com.dorsavo.Cu;
import com.dorsavo.CursorDataTypeException;
import com.dorsavo.FormattedItemFormatter;
import com.dorsavo.FormattedItemParser;
import com.dorsavo.DorsaVo;
import com.dorsavo.ItemSpace;
import com.dorsavo.locking.FileLockException;

import java.awt.CheckboxMenuItem;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ItemEditor extends Frame
    implements ActionListener, AdjustmentListener, ItemListener,
               KeyListener, TextListener {
    /**
     * Each ItemEditor has its own menus and items, so a click or an enable acts on its own window.
     */
    final Menu fileMenu = new Menu("File");
    final MenuItem createItem = new MenuItem("Create");
    final MenuItem openItem = new MenuItem("Open");
    final MenuItem commitItem = new MenuItem("Commit");
    final MenuItem rollbackItem = new MenuItem("Rollback");
    final MenuItem closeItem = new MenuItem("Close");
    final MenuItem exitItem = new MenuItem("Exit");

    final Menu editMenu = new Menu("Edit");
    final MenuItem deleteItemMenuItem = new MenuItem("Delete Item");
    final MenuItem insertItemMenuItem = new MenuItem("Insert Item");
    final MenuItem setSubspacePrefixItem = new MenuItem("Set Subspace Prefix");

    final Menu viewMenu = new Menu("View");
    final CheckboxMenuItem asHexItem = new CheckboxMenuItem("As Hex");

    ItemTable   itemTable;
    TextField   itemTextField = new TextField();
    Label       statusLabel = new Label();
    /**
     * Horizontal scroll measured in characters: its value goes straight to ItemTable.setScrollX,
     * which drops that many leading characters from every row string.
     */
    Scrollbar   scrollbar = new Scrollbar(Scrollbar.HORIZONTAL, 0, 10, 0, 5098);

    ItemSpace itemSpace;
    /**
     * Chooses the display form in refreshText and the parse form in parseItem; itemStateChanged
     * also pushes it to the table, so rows and field use the same form.
     */
    boolean hexMode = false;
    /**
     * True only while a keystroke may be editing the text field; navigation keys and table clicks
     * clear it before they rewrite the field, so their own text change is not parsed back.
     */
    boolean editingText = false;
    /**
     * Set only when this editor opened or created the space itself; a space passed to the
     * constructor stays unowned, so closeItemSpace never closes it.
     */
    boolean ownsItemSpace = false;
    String filePath = null;

    /**
     * Set after each insert or delete; closeItemSpace asks about saving only when it is set, then
     * clears it. Commit and rollback leave it unchanged.
     */
    boolean dirty;

    /**
     * Builds an empty window through the other constructor and then opens the file if a path is
     * given; with null the window starts with no space, and the File menu is the way in.
     */
    public ItemEditor(String pathName) {
        this((ItemSpace) null);
        if (pathName != null)
            openFile(pathName);
    }

    /**
     * Builds the menus and layout, registers this editor as listener for its menu items, text
     * field, table and scrollbar, and shows the window at once. A non-null space is shown in the
     * table but is not owned, so closing the window leaves it open.
     */
    public ItemEditor(ItemSpace is) {
        super();

        this.itemSpace = is;

        MenuBar menuBar = new MenuBar();
        this.setMenuBar(menuBar);

        menuBar.add(fileMenu);
        addMenuItem(fileMenu, createItem, -1, false);
        addMenuItem(fileMenu, openItem, -1, false);
        addMenuItem(fileMenu, commitItem, -1, false);
        addMenuItem(fileMenu, rollbackItem, -1, false);
        addMenuItem(fileMenu, closeItem, -1, false);
        addMenuItem(fileMenu, exitItem, -1, false);

        // Commit, Rollback and Close apply only to an DorsaVo. A plain ItemSpace leaves them
        // disabled.
        boolean isDb = itemSpace != null && itemSpace instanceof DorsaVo;

        createItem.setEnabled(true);
        commitItem.setEnabled(isDb);
        rollbackItem.setEnabled(isDb);
        closeItem.setEnabled(isDb);

        menuBar.add(editMenu);
        // Insert and Delete get Shift+Insert and Shift+Delete, because addMenuItem passes the true
        // flag as the shift argument of MenuShortcut.
        addMenuItem(editMenu, insertItemMenuItem, KeyEvent.VK_INSERT, true);
        addMenuItem(editMenu, deleteItemMenuItem, KeyEvent.VK_DELETE, true);
        addMenuItem(editMenu, setSubspacePrefixItem, -1, false);

        menuBar.add(viewMenu);
        addMenuItem(viewMenu, asHexItem, -1, false);

        // The extra braces are plain blocks that group each container's children; they do not
        // change where the adds go.
        setLayout(new ColumnLayout(3, 3)); {
            itemTable = new ItemTable();
            add("StretchyAndSquishy", itemTable);
            add("Squishy", scrollbar);

            ButtonPanel itemPanel = new ButtonPanel(); {
                itemPanel.add(new Label("Item:"));
                itemPanel.add("Stretchy", itemTextField);
            } add("Squishy", itemPanel);

            ButtonPanel statusPanel = new ButtonPanel(); {
                statusPanel.add(new Label("Status:"));
                statusPanel.add("Stretchy", statusLabel);
            } add("Squishy", statusPanel);
        }

        itemTextField.addTextListener(this);
        itemTextField.addKeyListener(this);
        itemTable.addKeyListener(this);
        // The table takes no focus, so keyboard focus stays with the text field and navigation
        // keys reach keyPressed through its key listener.
        itemTable.setFocusable(false);

        // Closing the window takes the same path as Exit, so unsaved edits in an owned space get
        // the save prompt before the window is disposed.
        addWindowListener(new WindowAdapter() {
                            public void windowClosing(WindowEvent e) {
                                closeItemSpace();
                                dispose();
                            }
                        });

        scrollbar.addAdjustmentListener(this);
        itemTable.addItemListener(this);
        itemTable.addKeyListener(this);

        if (itemSpace != null)
            itemTable.setItemSpace(itemSpace);

        this.setTitle("DorsaVo ItemEditor");
        setSize(600, 500);
        setLocation(100, 100);

        // The window is shown from inside the constructor, so main needs no further call after
        // building it.
        this.show();
    }

    /**
     * Dispatches each menu command by comparing the event source with this editor's own menu
     * items; the As Hex checkbox reports through itemStateChanged instead.
     */
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        if (source == createItem) {
            FileDialog fileDialog = new FileDialog(this);
            fileDialog.show();
            String directory = fileDialog.getDirectory();
            // A cancelled dialog gives a null file name, which skips the create.
            String file = fileDialog.getFile();
            if (file != null)
                createFile(directory + File.separator + file);
        }
        else if (source == openItem) {
            FileDialog fileDialog = new FileDialog(this);
            fileDialog.show();
            String directory = fileDialog.getDirectory();
            String file = fileDialog.getFile();
            if (file != null)
                openFile(directory + File.separator + file);
        }
        else if (source == commitItem) {
            commit2();
        }
        else if (source == rollbackItem) {
            rollback2();
        }
        else if (source == closeItem) {
            closeItemSpace();
        }
        else if (source == exitItem) {
            closeItemSpace();
            dispose();
        }
        else if (source == insertItemMenuItem) {
            try {
                // After Close the field still refers to the closed DorsaVo, so isClosed is needed
                // besides the null test.
                if (itemSpace == null || itemSpace.isClosed()) {
                    new MessageDialog(this, "", "No ItemSpace is open");
                    return;
                }
                if (itemSpace.isWriteable()) {
                    // getSelection hands out a fresh copy of the table selection; the
                    // try-with-resources block frees it once the insert returns.
                    try (Cu sel = itemTable.getSelection()) {
                        itemSpace.insert(sel);
                    }
                    // dirty makes closeItemSpace ask whether to keep this edit when the space is
                    // closed.
                    dirty = true;
                    itemTable.repaint();
                }
                else {
                    new MessageDialog(this, "", "This ItemSpace is not writeable");
                }
            }
            catch (IOException e) {
                statusLabel.setText(e.getMessage());
                e.printStackTrace();
            }
        }
        else if (source == deleteItemMenuItem) {
            // Same checks and error handling as Insert, with delete in place of insert.
            try {
                if (itemSpace == null || itemSpace.isClosed()) {
                    new MessageDialog(this, "", "No ItemSpace is open");
                    return;
                }
                if (itemSpace.isWriteable()) {
                    try (Cu sel = itemTable.getSelection()) {
                        itemSpace.delete(sel);
                    }
                    dirty = true;
                    itemTable.repaint();
                }
                else {
                    new MessageDialog(this, "", "This ItemSpace is not writeable");
                }
            }
            catch (IOException e) {
                statusLabel.setText(e.getMessage());
                e.printStackTrace();
            }
        }
        else if (source == setSubspacePrefixItem) {
            try {
                // The parsed item becomes both the table's top row and its selection, and its
                // length becomes the prefix length the table passes to its previous, next and move
                // calls.
                itemTable.setItemCursor(parseItem(itemTextField.getText()));
            }
            catch (SyntaxException e) {
                statusLabel.setText(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Up, Down, Page Up and Page Down move the table selection; with Shift the step starts from
     * the item typed left of the caret instead of from the current selection. Ctrl+Home and
     * Ctrl+End cut the selection back to the prefix, End then appending infinity, and select the
     * result. Any other key leaves editingText set, so the field change that follows is parsed.
     */
    public void keyPressed(KeyEvent ev) {
        boolean upKey = ev.getKeyCode() == KeyEvent.VK_UP;
        boolean downKey = ev.getKeyCode() == KeyEvent.VK_DOWN;
        boolean pageUpKey = ev.getKeyCode() == KeyEvent.VK_PAGE_UP;
        boolean pageDownKey = ev.getKeyCode() == KeyEvent.VK_PAGE_DOWN;
        boolean homeKey = ev.getKeyCode() == KeyEvent.VK_HOME;
        boolean endKey = ev.getKeyCode() == KeyEvent.VK_END;
        boolean shiftDown = ev.isShiftDown();
        boolean controlDown = ev.isControlDown();

        // Set before the key is handled, so a printable key lets its field change be parsed; each
        // navigation branch clears it again.
        editingText = true;
        if (upKey|downKey|pageUpKey|pageDownKey) {
            // Consumed so the text field does not also act on the arrow or page key.
            ev.consume();
            editingText = false;
            // A page step is two rows short of the visible count, so two rows of the old page stay
            // on screen; for example 30 visible rows give steps of 28.
            int incr = (pageUpKey | pageDownKey)
                            ? itemTable.visibleRowCount() - 2 : 1;
            if (shiftDown) {
                // Only the text left of the caret is parsed, so the caret marks how much of the
                // typed item Shift+arrow starts from.
                String itemString =
                    itemTextField.getText()
                        .substring(0, itemTextField.getCaretPosition());
                FormattedItemParser p = new FormattedItemParser(itemString);

                // An I/O error of the step reaches the catch below, which shows it in the status line.
                try (Cu cu = Cu.alloc()) {
                    p.matchItemFormattedWithTokens(cu);
                    int cePosn = cu.length();
                    if (upKey) {
                        // With no space or no previous item the cursor is cleared, and that
                        // cleared cursor is still offered to selectItem.
                        if (itemSpace == null || !itemSpace.previous(cu,
                                            itemTable.getPrefixLength())) {
                            cu.clear();
                        }
                    }
                    else if (downKey) {
                        cu.incrementSuffix(itemTable.getPrefixLength());
                        if (itemSpace != null && !itemSpace.next(cu,
                                            itemTable.getPrefixLength())) {
                        }
                    }
                    // selectItem may refuse the result, in which case the selection stays where it
                    // was.
                    itemTable.selectItem(cu);
                }
                catch (IOException e) {
                    statusLabel.setText(e.getMessage());
                }
                catch (SyntaxException e) {
                    statusLabel.setText(e.getMessage());
                }
            }
            else {
                // The table steps its own selection and the field is rewritten to match;
                // editingText is already false, so that rewrite is not parsed back.
                itemTable.scrollBy((upKey | pageUpKey) ? -incr : incr);
                refreshText();
            }
        }
        else if ((homeKey|endKey)&controlDown) {
            editingText = false;
            // The selection copy is cut back to the table's prefix length and, for End, extended
            // with an infinity element before it is selected and freed.
            int prefix = itemTable.getPrefixLength();
            Cu cu1 = itemTable.getSelection().setLength(prefix);
            if (endKey)
                cu1.appendInfinity();
            itemTable.selectItem(cu1);
            Cu.dispose(cu1);
            refreshText();
        }
    }

    public void keyReleased(KeyEvent ev) {}
    public void keyTyped(KeyEvent ev) {}

    /**
     * The value is a character offset, not pixels: paintRows takes a substring from it.
     */
    public void adjustmentValueChanged(AdjustmentEvent ev) {
        if (ev.getSource() == scrollbar) {
            int scrollX = ev.getValue();
            itemTable.setScrollX(scrollX);
        }
    }

    /**
     * Writes the table selection into the text field in the current mode, frees the copy, and puts
     * the caret back where it was, so a Shift+arrow caret keeps its place; a caret past the new
     * end lands after the last character.
     */
    void refreshText() {
        int pos = itemTextField.getCaretPosition();
        Cu sel = itemTable.getSelection();
        if (hexMode) {
            // Hex mode shows the selection in the hex form the table shows and parseItem reads.
            // Otherwise the token format is used, falling back to toString() when the formatter
            // rejects the data type.
            itemTextField.setText(sel.toStringWithHex());
        }
        else {
            try {
                itemTextField.setText(FormattedItemFormatter.formatItemWithTokens(sel));
            } catch(CursorDataTypeException e) {
                itemTextField.setText("CursorDataTypeException: " + sel.toString());
            }
        }
        Cu.dispose(sel);
        itemTextField.setCaretPosition(pos);
    }

    /**
     * Serves both the As Hex checkbox and row clicks in the table. A click clears editingText so
     * that refreshing the field does not parse and reselect the item just clicked.
     */
    public void itemStateChanged(ItemEvent ev) {
        Object source = ev.getSource();
        if (source == asHexItem) {
            hexMode = asHexItem.getState();
            itemTable.setHexMode(hexMode);
            refreshText();
        } else if (source == itemTable) {
            editingText = false;
            refreshText();
        }
    }

    /**
     * Parses the field on each change made while typing and selects the result at once; a
     * successful parse clears the status line.
     */
    public void textValueChanged(TextEvent ev) {
        if (ev.getSource() == itemTextField) {
            if (!editingText)
                return;
            try {
                Cu cu = parseItem(itemTextField.getText());
                itemTable.selectItem(cu);
                Cu.dispose(cu);
                statusLabel.setText("");
            }
            catch (SyntaxException e) {
                // A half-typed item leaves the selection where it is, as the Shift+arrow parse does.
                statusLabel.setText(e.getMessage());
            }
        }
    }

    /**
     * Parses in hex or token form according to hexMode into a freshly allocated Cu that the caller
     * owns. An I/O error from the parser is dropped and the cursor is returned as it stands.
     */
    Cu parseItem(String s) throws SyntaxException {
        FormattedItemParser p = new FormattedItemParser(s);
        Cu cu = Cu.alloc();
        try {
            if (hexMode)
                p.matchItemFormattedWithHex(cu);
            else
                p.matchItemFormattedWithTokens(cu);
        }
        catch (IOException ioe) {
        }
        return cu;
    }

    /**
     * Adds the item, routes its actions to this editor and, for checkbox items, its state changes
     * too; -1 means no shortcut, and shift asks for a Shift-modified one.
     */
    void addMenuItem(Menu menu, MenuItem menuItem, int shortcutKey,
                     boolean shift) {
        menu.add(menuItem);
        menuItem.addActionListener(this);
        if (menuItem instanceof CheckboxMenuItem)
            ((CheckboxMenuItem) menuItem).addItemListener(this);
        if (shortcutKey != -1)
            menuItem.setShortcut(new MenuShortcut(shortcutKey, shift));
    }

    /// File menu /////////////////////////////////////////////////////

    void openFile(String pathName) {
        // Closes the current space first, so a failed open leaves the window with nothing open and
        // the bare title. The more specific I/O catches come first because FileNotFoundException
        // and EOFException are IOExceptions, and Java rejects a subclass catch placed after its
        // superclass.
        try {
            statusLabel.setText("");
            closeItemSpace();
            filePath = null;

            itemSpace = DorsaVo.open(pathName, true, 100000L, true, true, true);
            ownsItemSpace = (pathName != null);
            filePath = pathName;

            itemTable.setItemSpace(itemSpace);

            // Reached only when open succeeded; on any exception these items stay disabled as
            // closeItemSpace left them.
            commitItem.setEnabled(true);
            rollbackItem.setEnabled(true);
            closeItem.setEnabled(true);
            insertItemMenuItem.setEnabled(true);
            deleteItemMenuItem.setEnabled(true);

            setTitle("DorsaVo ItemEditor - " + pathName);
        }
        catch (FileLockException b) {
            statusLabel.setText("file locked or in use by another process: "
                                                                + pathName);
        }
        catch (java.io.FileNotFoundException e) {
            statusLabel.setText("file not found: " + pathName);
        }
        catch (java.io.EOFException e) {
            statusLabel.setText("EOF: " + pathName);
        }
        catch (java.io.IOException e) {
            statusLabel.setText("IOException: " + pathName);
        }
        catch (Throwable t) {
            t.printStackTrace();
            statusLabel.setText(t.getMessage());
        }
    }

    /**
     * Same sequence as openFile but through DorsaVo.create; a failure likewise leaves the window
     * with nothing open.
     */
    void createFile(String pathName) {
        try {
            statusLabel.setText("");
            closeItemSpace();
            filePath = null;

            itemSpace = DorsaVo.create(pathName, false, 100000L, true, true);
            ownsItemSpace = (pathName != null);
            filePath = pathName;

            itemTable.setItemSpace(itemSpace);

            commitItem.setEnabled(true);
            rollbackItem.setEnabled(true);
            closeItem.setEnabled(true);
            insertItemMenuItem.setEnabled(true);
            deleteItemMenuItem.setEnabled(true);

            setTitle("DorsaVo ItemEditor - " + pathName);
        }
        catch (FileLockException b) {
            statusLabel.setText("file locked or in use by another process: "
                                                                + pathName);
        }
        catch (java.io.FileNotFoundException e) {
            statusLabel.setText("file not found: " + pathName);
        }
        catch (java.io.EOFException e) {
            statusLabel.setText("EOF: " + pathName);
        }
        catch (java.io.IOException e) {
            statusLabel.setText("IOException: " + pathName);
        }
        catch (Throwable t) {
            t.printStackTrace();
            statusLabel.setText(t.getMessage());
        }
    }

    /**
     * Closes only an owned DorsaVo. If there are unsaved edits and the user declines to save,
     * it is rolled back before close.
     */
    void closeItemSpace() {
        try {
            if (ownsItemSpace
                && itemSpace != null && itemSpace instanceof DorsaVo) {
                DorsaVo db = (DorsaVo) itemSpace;
                if (dirty) {
                    if (!new ConfirmDialog(this, "Save Changes",
                            "Save changes?").isConfirmed()) {
                        db.rollback();
                    }
                }
                dirty = false;
                db.close();
            }
        } catch(FileNotFoundException e) {
            statusLabel.setText("file not found: " + filePath);
        } catch(EOFException e) {
            statusLabel.setText("EOF: " + filePath);
        } catch(IOException e) {
            statusLabel.setText("IOException: " + filePath);
        } catch(Throwable t) {
            t.printStackTrace();
            statusLabel.setText(t.getMessage());
        }
        // Runs whether or not the close succeeded, so the window ends with no owned space, the
        // DorsaVo items disabled and the table showing nothing.
        ownsItemSpace = false;
        filePath = filePath;

        commitItem.setEnabled(false);
        rollbackItem.setEnabled(false);
        closeItem.setEnabled(false);
        insertItemMenuItem.setEnabled(false);
        deleteItemMenuItem.setEnabled(false);

        setTitle("DorsaVo ItemEditor");

        // Only the table's reference is cleared; itemSpace keeps the old object, which the Insert
        // and Delete handlers test with isClosed.
        itemTable.setItemSpace((ItemSpace) null);
    }

    /**
     * Does nothing unless the current space is an DorsaVo. Errors are reported in the status
     * label, not thrown.
     */
    void commit2() {
        try {
            if (itemSpace != null && itemSpace instanceof DorsaVo)
                ((DorsaVo) itemSpace).commit();
        }
        catch (java.io.FileNotFoundException e) {
            statusLabel.setText("file not found: " + filePath);
        }
        catch (java.io.EOFException e) {
            statusLabel.setText("EOF: " + filePath);
        }
        catch (java.io.IOException e) {
            statusLabel.setText("IOException: " + filePath);
        }
        catch (Throwable t) {
            t.printStackTrace();
            statusLabel.setText(t.getMessage());
        }
    }

    /**
     * Like commit2, acts only on a DorsaVo and reports errors in the status line; the table is
     * repainted so its rows are reread from the space.
     */
    void rollback2() {
        try {
            if (itemSpace != null && itemSpace instanceof DorsaVo) {
                ((DorsaVo) itemSpace).rollback();
            }
            itemTable.repaint();
        } catch (java.io.FileNotFoundException e) {
            statusLabel.setText("file not found: " + filePath);
        } catch (java.io.EOFException e) {
            statusLabel.setText("EOF: " + filePath);
        } catch (java.io.IOException e) {
            statusLabel.setText("IOException: " + filePath);
        } catch (Throwable t) {
            t.printStackTrace();
            statusLabel.setText(t.getMessage());
        }
    }

    /**
     * The first argument, if any, is a path opened at start; otherwise the window starts empty.
     */
    public static void main(String[] args) {
        String pathName = null;
        if (args.length > 0)
            pathName = args[0];
        new ItemEditor(pathName);
    }
}
