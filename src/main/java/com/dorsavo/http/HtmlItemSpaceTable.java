/*
 * Renders an ItemSpace as HTML tables written straight to a servlet stream, with each cell wired
 * to navigate, scroll or edit through links that carry a fixed query pair and an action name. The
 * public printTable entry emits shared JavaScript, then either a list of entity classes under the
 * cursor or the key-tuple table of the entity class the cursor starts with. Tables recurse:
 * printTable calls printAttributeValues and printEntityClassCells per key tuple, and those call
 * back into the attribute and table printers for nested levels. Each printer returns the cells it
 * used, and callers shrink the remaining budget through remainingWidth, adding scroll links when
 * it runs out. printCell draws every individual cell and marks the one equal to the cursor.
 */
package com.dorsavo.http;

import com.jaltalio.parsing.Parser;
import com.jaltalio.parsing.SyntaxException;
import com.dorsavo.Attribute;
import com.dorsavo.Cu;
import com.dorsavo.EntityClass;
import com.dorsavo.FormattedItemFormatter;
import com.dorsavo.ItemSpace;
import com.dorsavo.ItemSubspace;
import com.dorsavo.map.db.DorsaVoMap;
import com.dorsavo.map.db.DorsaVoSet;

import java.io.IOException;
import java.util.NavigableSet;
import java.util.TreeSet;

import javax.servlet.ServletOutputStream;

/**
 * Prints an ItemSpace as nested HTML tables of entity classes, key tuples and
 * attributes, with links for selecting, editing and scrolling the cells.
 */
public class HtmlItemSpaceTable {

  /**
   * Passed by callers into printCell to gray out cells whose cursor does not exist, and wrapped by
   * the entry printTable into the maps it walks.
   */
  final ItemSpace space;
  /**
   * Prefixed to every cursor's URI form in links, while queryName and queryValue follow as the
   * first query pair on every link and form action.
   */
  final String baseUri;
  final String queryName;
  final String queryValue;
  /**
   * Query parameter name under which links and edit buttons send one of the action constants
   * below.
   */
  final String actionName;

  /**
   * Action values: click for ordinary cells, selected-click for the data cell equal to the
   * reference cursor, update, insert and delete from the edit box buttons, and scroll-up or
   * scroll-down from the chevron links.
   */
  public static final String CLICK_ACTION = "click";
  public static final String SELECTED_CLICK_ACTION = "selected-click";
  public static final String INSERT_ACTION = "insert";
  public static final String UPDATE_ACTION = "update";
  public static final String DELETE_ACTION = "delete";
  public static final String SCROLL_UP_ACTION = "scroll-up";
  public static final String SCROLL_DOWN_ACTION = "scroll-down";

  /**
   * Form field name of the textarea, so the posted edit text arrives under this name together with
   * the chosen action.
   */
  public static final String EDIT_BOX_NAME = "edit-box";

  public static final String TABLE_ATTRIBUTE_HEADING_CLASS = "table-attribute-heading";
  public static final String TABLE_ENTITY_CLASS_HEADING_CLASS = "table-entity-class-heading";
  public static final String TABLE_DATA_CLASS = "table-data";
  public static final String TABLE_EDIT_BOX_CLASS = "table-edit-box";
  public static final String TABLE_EDIT_BUTTON_CLASS = "table-edit-button";
  /**
   * Background given inline to data cells whose cursor does not exist in the space.
   */
  public static final String TABLE_GRAY_OUT_COLOR = "#f0f0f0";
  public static final String TABLE_SCROLL_LINK_CLASS = "table-scroll-link";

  public static final String ENTITY_CLASS_TABLE_ROW_CLASS = "entity-class-table-row";

  /**
   * @param baseUri     - the prefix of every cell link
   * @param queryName   - the query parameter name added to every cell link
   * @param queryValue  - the query parameter value added to every cell link
   * @param actionName  - the name of the parameter that carries the action
   */
  public HtmlItemSpaceTable(ItemSpace space, String baseUri, String queryName, String queryValue, String actionName) {
    this.space = space;
    this.baseUri = baseUri;
    this.queryName = queryName;
    this.queryValue = queryValue;
    this.actionName = actionName;
  }

  /**
   * Prints an ItemSpace or ItemSubspace in an Html table context. The table
   * cells link to the URI, with ?<queryName>=<queryValue>&<actionName>=click, so an onClick action
   * can be used to handle the event.
   */
  public void printTable(ServletOutputStream out, Cu cursorToHighlight, boolean lowerCase)
      throws IOException, SyntaxException {
    // The script defines the helpers every cell's inline handlers call, so it is printed before
    // any table.
    out.println("<script>");
    // setScrollHeight grows an edit box to its content height but caps it at 500, so a
    // scrollHeight of 720 gives 500.
    out.println("function setScrollHeight(editBox) {editBox.style.height=editBox.scrollHeight > 500 ? 500 : editBox.scrollHeight;}");
    // Save the color information so that the highlighted selected cell can change to yellow when hovered over.
    out.println("function onMouseOver(tableCell) { tableCell.backgroundColorSaved=tableCell.style.backgroundColor; tableCell.style.backgroundColor='yellow'; tableCell.colorSaved=tableCell.style.color; tableCell.style.color='black';}");
    // Restores the values onMouseOver saved, so the two handlers work as a pair on the same cell.
    out.println("function onMouseOut(tableCell) { tableCell.style.backgroundColor=tableCell.backgroundColorSaved; tableCell.style.color=tableCell.colorSaved;}");
    out.println("</script>");

    // Component type 0 is an entity class
    if (cursorToHighlight.length() == 0 || cursorToHighlight.typeAt(0) != 0) {
      // Not at an EntityClass: print out an EntityClass table so there's something to click on
      @SuppressWarnings({ "unchecked", "rawtypes" })
      DorsaVoMap<Object[], Object> map = new DorsaVoMap(space);
      // With no entity class at the cursor's start there is no tuple table to show, so the user
      // gets a list of classes to click instead.
      printEntityClassTable(space, cursorToHighlight, out);
    } else {
      // Cursor at an EntityClass
      EntityClass entityClass = cursorToHighlight.entityClassAt(0);
      @SuppressWarnings({ "unchecked", "rawtypes" })
      DorsaVoMap<Object[], Object> map = new DorsaVoMap(space);
      // Narrows the whole-space map to the tuples of that entity class; the table then gets a
      // budget of 60 cells and no left margin.
      map = map.getTupleMap(entityClass);
      printTable(map, out, 60, entityClass, cursorToHighlight, 0, lowerCase);
    }
  }

  public void printEntityClassTable(ItemSpace space, Cu cursorToHighlight, ServletOutputStream out) throws IOException {
    // Rooting a subspace at the cursor limits the list to entity classes found under it; each link
    // is the cursor with that class appended and carries only the query pair, no action.
    ItemSpace subspace = new ItemSubspace(space, cursorToHighlight);
    @SuppressWarnings({ "unchecked", "rawtypes" })
    DorsaVoMap<EntityClass, Object> map = new DorsaVoMap(subspace);
    out.println("<p><p><table>");
    out.println("<tr class=\"" + ENTITY_CLASS_TABLE_ROW_CLASS + "\">");
    out.println("<th>EntityClasses</th>");
    out.println("</tr>");
    for (EntityClass e : map.keyEntityClassSet()) {
      try (Cu cursor = Cu.alloc(cursorToHighlight)) {
        cursor.append(e);
        out.println("<tr style=\"padding 1px;\">");
        out.println("<td><a href=\"" + getUriAsHtmlAttribute(baseUri, cursor) + "?" + queryName + "=" + queryValue);
        out.println("\">" + e.toString() + "</a></td></tr>");
      }
    }
    out.println("</table>");
  }

  /**
   * Prints one entity class level: a heading row with the class and its attribute names, then a
   * row per key tuple from the one the cursor selects onward, each with its key cell, attribute
   * values and nested entity class tables. Returns the cells used, which the caller subtracts from
   * its own budget.
   */
  public int printTable(DorsaVoMap<Object[], Object> map, ServletOutputStream out, int maxWidth,
      EntityClass entityClass, Cu cursorToHighlight, int leftMarginPx, boolean lowerCase) throws IOException {

    // Starts at 1 to count the key column; the count accumulates over all rows, so maxWidth bounds
    // the whole table rather than one row.
    int ncellsPerRow = 1;
    out.println("<div style=\"overflow-x:auto;\">");
    // Only the top-level table, with margin 0, drops its border.
    out.println("<table style=\"margin-left:" + leftMarginPx + "px; " + (leftMarginPx == 0 ? " border:0px;" : "") + " border-spacing: 0px;\">");
    out.println("<tr style=\"padding: 1px;\">");
    try (Cu prefix = map.getPrefix()) {
      // Cuts the prefix back to the offset of its last component, because printCell appends the
      // value it is given, here the entity class, to form the heading cell's cursor.
      prefix.setLength(prefix.getLastComponentOff());
      printCell(out, prefix, entityClass, true, false, cursorToHighlight, space, lowerCase);
    }
    Object[] firstKeyTuple;
    // Attribute columns are the sorted union over the first tuples, so every row prints the same
    // columns in the same order.
    NavigableSet<Attribute> attributeSet = collectAttributes(map, maxWidth);
    if (attributeSet.contains(Attribute.BLOB)) {
      // An empty heading stands above the blob link column that printAttributeValues prints first
      // in each row.
      out.println("<th class=\"" + TABLE_ATTRIBUTE_HEADING_CLASS + "\"></th>");
    }
    DorsaVoSet<Object[]> keyTupleSet = map.keyTupleSet();
    firstKeyTuple = findKeyTuple(keyTupleSet, cursorToHighlight);
    keyTupleSet.contains(firstKeyTuple);

    for (Attribute a : attributeSet) {
      if (!a.equals(Attribute.BLOB)) {
        // Heading links point at the attribute under the first shown tuple, so clicking a heading
        // lands on that row's cell.
        try (Cu prefix2 = map.getPrefix().append(firstKeyTuple)) {
          printCell(out, prefix2, a, false, true, cursorToHighlight, space, lowerCase);
        }
      }
    }
    int nkeyTuples = 0;
    boolean hitMaxLimit = false;
    // The loop stops at the end of the set or after the row in which the budget was exceeded; that
    // row is still printed in full before the break.
    for (Object[] keyTuple = firstKeyTuple; keyTuple != null; keyTuple = keyTupleSet.higher(keyTuple)) {
      out.println("<tr style=\"padding 1px;\">");
      out.println("<td>");
      if (nkeyTuples++ == 0) {
        // The first one only
        ncellsPerRow += printScrollUpTupleLink(out, keyTupleSet, keyTuple, maxWidth - 3);
      }
      try (Cu prefix3 = keyTupleSet.getPrefix()) {
        printCell(out, prefix3, keyTuple, false, false, cursorToHighlight, space, lowerCase);
      }
      // Example: with maxWidth 60, once the running count passes 60 and another tuple exists, a
      // scroll-down link pointing at this tuple is added and this becomes the last row.
      if (ncellsPerRow > maxWidth && keyTupleSet.higher(keyTuple) != null) {
        hitMaxLimit = true;
        ncellsPerRow += printScrollDownTupleLink(out, keyTupleSet, keyTuple, maxWidth);
      }

      out.println("</td>");
      DorsaVoMap<Attribute, Object> attributeMap = map.getAttributeMap((Object) keyTuple);
      // Attribute cells get only what is left, never less than 4, while the nested entity tables
      // are handed the full maxWidth again.
      ncellsPerRow += printAttributeValues(attributeMap, out, remainingWidth(maxWidth, ncellsPerRow), false, attributeSet, cursorToHighlight, lowerCase, false);
      ncellsPerRow += printEntityClassCells(map, keyTuple, out, maxWidth, cursorToHighlight, lowerCase, true, false);
      out.println("</tr>");
      if (hitMaxLimit) {
        break;
      }
    }

    out.println("</tr>");
    out.println("</table></div>");
    return ncellsPerRow;
  }

  /**
   * Prints the nested entity class tables under a key tuple. Returns the
   * number of cells used.
   */
  int printEntityClassCells(DorsaVoMap<Object[], Object> map, Object keyTuple, ServletOutputStream out, int maxWidth, Cu cursorToHighlight,
      boolean lowerCase, boolean printInTd, boolean fancyIndent) throws IOException {
    // Cell count for this call, covering scroll links, one per class shown and each nested table's
    // result.
    int x = 0;
    DorsaVoMap<EntityClass, Object> submap = map.getMap(keyTuple);
    DorsaVoSet<EntityClass> es = submap.keyEntityClassSet();
    // A null result means no entity class lies under this tuple, and nothing at all is printed.
    EntityClass entityClass = findEntityClass(es, cursorToHighlight);
    if (entityClass != null) {
      if (printInTd) {
        out.print("<td>");
      }
      out.print("<div>");
      int nentityClasses = 0;
      Object o = entityClass;
      // Walks the classes in order from the selected one; anything from es.higher that is not an
      // EntityClass, such as null, ends the loop.
      for ( ;o instanceof EntityClass; o = es.higher(entityClass)) {
        entityClass = (EntityClass)o;
        if (nentityClasses++ == 0) {
          // The first one only
          x += printScrollUpClassLink(out, es, entityClass, x);
        }

        // The post-increment counts this class before the test; when the count already exceeds
        // maxWidth and more classes follow, a scroll-down link to this class replaces its table.
        if (x++ > maxWidth && es.higher(entityClass) != null) {
          x += printScrollDownClassLink(out, es, entityClass, maxWidth);
          break;
        }
        DorsaVoMap<Object[], Object> keyTupleMap = submap.getTupleMap(entityClass);
        // Nested tables indent 20px only under fancyIndent and get the budget left after the cells
        // counted so far.
        int y = printTable(keyTupleMap, out, remainingWidth(maxWidth, x), entityClass, cursorToHighlight, fancyIndent ? 20 : 0, lowerCase);
        x += y;
      }
      out.print("</div>");
    }

    return x;
  }

  /**
   * Example: 60 with 10 cells used leaves 50; 60 with 58 used would leave 2 and is raised to 4.
   */
  static int remainingWidth(int maxWidth, int ncells) {
    // Make sure at least sort of printable
    return Math.max(maxWidth - ncells, 4);
  }

  /**
   * Collects every Attribute found directly under the key tuples into a sorted set with no
   * duplicates, ignoring other component kinds. The countdown stops after maxWidth + 1 tuples:
   * with maxWidth 2, tuples one and two pass the test and the third breaks; with maxWidth 0 or
   * less only one tuple is read.
   */
  static NavigableSet<Attribute> collectAttributes(DorsaVoMap<Object[], Object> map, int maxWidth) {
    NavigableSet<Attribute> as = new TreeSet<Attribute>();
    for (Object[] keyTuple : map.keyTupleSet()) {
      DorsaVoSet<Object> aset = map.getSet((Object) keyTuple);
      for (Object f : aset) {
        if (f instanceof Attribute) {
          as.add((Attribute)f);
        }
      }
      if (maxWidth-- <= 0) {
        break;
      }
    }
    return as;
  }

  /**
   * Prints one key tuple's attribute cells, optionally inside its own table with a heading row,
   * and returns the blob cell cost plus the tallest column. With no attributes it prints nothing
   * and returns 0.
   */
  int printAttributeValues(DorsaVoMap<Attribute, Object> attMap, ServletOutputStream out, int maxWidth,
      boolean printAttributeHeading, NavigableSet<Attribute> attributeSet, Cu cursorToHighlight, boolean lowerCase,
      boolean fancyIndent) throws IOException {
    int x = 0;
    if (attributeSet.size() == 0) {
      return 0;
    }

    if (printAttributeHeading) {
      // With a heading the cells get their own table, indented 20px only when fancyIndent is set;
      // without one the cells join the row the caller already opened.
      out.print("<table style=\"margin-left: " + (fancyIndent ? 20 : 0) + "px;" + (fancyIndent ? "" : " border: 0px;") + " border-spacing: 0px;\">");
      out.println("<tr style=\"padding: 1px; width:auto; table-layout:auto;\">");
      if (attributeSet.contains(Attribute.BLOB)) {
        out.println("<td class=\"" + TABLE_ATTRIBUTE_HEADING_CLASS + "\"></td>");
      }
      for (Attribute a : attributeSet) {
        if (!a.equals(Attribute.BLOB)) {
          try (Cu prefix = attMap.getPrefix()) {
            printCell(out, prefix, a, false, true, cursorToHighlight, space, lowerCase);
          }
        }
      }
      out.println("</tr>");
      // Leaves the data row open for the blob and value cells that follow; it is closed below only
      // when this branch ran.
      out.println("<tr  style=\"padding 1px;\">");
    }

    // No "else" after this; want to print BLOBs below the heading.
    if (attributeSet.contains(Attribute.BLOB)) {
      out.println("<td>");
      x += printBlobLink(attMap, out, maxWidth);
      out.println("</td>");
    }

    // Columns stand side by side, so only the tallest counts: heights 2 and 5 add 5, not 7.
    int cellHeight = 0;
    for (Attribute a : attributeSet) {
      if (a.equals(Attribute.BLOB)) {
        continue;
      }
      DorsaVoMap<Object[], Object> tupleMap2 = attMap.getTupleMap(a);
      out.print("<td>");
      // The overload returns the cells used by that attribute's values, taken here as the column's
      // height.
      int height = printAttributeValues(a, tupleMap2, out, remainingWidth(maxWidth, x), cursorToHighlight, lowerCase);
      if (height > cellHeight) {
        cellHeight = height;
      }
      out.println("</td>");
    }

    x += cellHeight;
    if (printAttributeHeading) {
      out.print("</tr></table>");
    }
    return x;
  }


  /**
   * Links the blob's own URI, showing an image for image MIME types, otherwise its title or
   * formatted name plus the MIME type, or a notice when no type is stored. Always reports 3 cells
   * whatever it printed.
   */
  int printBlobLink(DorsaVoMap<Attribute, Object> attributeMap, ServletOutputStream out, int maxWidth) throws IOException {
    DorsaVoMap<Attribute,Object> blobMap = attributeMap.getAttributeMap(Attribute.BLOB);
    String mimeType = blobMap.getString(Attribute.BLOB_MIME_TYPE);
    String blobTitle = blobMap.getString(Attribute.BLOB_TITLE);

    try (Cu prefix = attributeMap.getPrefix()) {
      out.println("<a href=\"" + getUriAsHtmlAttribute(baseUri, prefix) + "\">");
      if (mimeType == null) {
        out.println("(mimetype not found in blob)");
      } else if (mimeType.toLowerCase().startsWith("image/")) {
        out.println("<image width=\"300px\" src=\"" + getUriAsHtmlAttribute(baseUri, prefix) + "\"></image>");
      } else {
        // The formatted name is only used when no title is stored, and is escaped like the title
        // and MIME type.
        String blobName = Parser.htmlEscape(FormattedItemFormatter.formatItemWithTokens(prefix));
        out.print(blobTitle != null ? Parser.htmlEscape(blobTitle) : blobName);
        out.println(" (" + Parser.htmlEscape(mimeType) + ")");
      }
      out.println("</a>");
    }
    return 3;
  }

  /**
   * Prints the values stored under one attribute: for each key tuple from the cursor's selection
   * onward, its key cell, then the attributes and entity classes nested beneath it, until the
   * budget is spent. Returns the cells used.
   */
  int printAttributeValues(Attribute f, DorsaVoMap<Object[], Object> map, ServletOutputStream out, int maxWidth, Cu cursorToHighlight, boolean lowerCase) throws IOException {
    DorsaVoSet<Object[]> keyTupleSet = map.keyTupleSet();
    Object[] firstKeyTuple = findKeyTuple(keyTupleSet, cursorToHighlight);
    // True only when this map's own prefix does not exist, the first tuple is empty and the map
    // still holds entity classes or attributes; then the empty key cell of the first row is not
    // printed.
    boolean firstPartialKeyTuple = (!map.isPrefixExists() && firstKeyTuple.length == 0 && !(map.keyEntityClassSet().isEmpty() && map.keyAttributeSet().isEmpty()));

    int nkeyTuples = 0;
    int ncellsPerRow = 0;
    boolean hitMaxLimit = false;
    for (Object[] keyTuple = firstKeyTuple; keyTuple != null; keyTuple = keyTupleSet.higher(keyTuple)) {
      if (nkeyTuples++ == 0) {
        // The first one only
        ncellsPerRow += printScrollUpTupleLink(out, keyTupleSet, keyTuple, maxWidth);
      }
      if (!firstPartialKeyTuple) {
        try (Cu prefix = keyTupleSet.getPrefix()) {
          printCell(out, prefix, keyTuple, false, false, cursorToHighlight, space, lowerCase);
        }
      }
      // Suppression applies to the first row only; later rows always print their key cell.
      firstPartialKeyTuple = false;
      // Unlike printTable, the break here comes before this tuple's values, so the last row shows
      // its key and a scroll-down link only.
      if (ncellsPerRow++ > maxWidth && keyTupleSet.higher(keyTuple) != null) {
        hitMaxLimit = true;
        ncellsPerRow += printScrollDownTupleLink(out, keyTupleSet, keyTuple, maxWidth);
        break;
      }
      DorsaVoMap<Attribute, Object> attributeMap = map.getAttributeMap((Object) keyTuple);
      // Attributes are collected per tuple from the map under this key, so each value gets its own
      // heading row.
      NavigableSet<Attribute> attributeSet = collectAttributes(map.getTupleMap((Object) keyTuple), maxWidth);
      // Indentation applies only under a non-empty key tuple.
      int n = printAttributeValues(attributeMap, out, remainingWidth(maxWidth, ncellsPerRow), true, attributeSet, cursorToHighlight, lowerCase, keyTuple.length > 0);
      int m = printEntityClassCells(map, keyTuple, out, maxWidth, cursorToHighlight, lowerCase, false, keyTuple.length > 0);
      ncellsPerRow += n + m;
      if (hitMaxLimit) {
        break;
      }
    }
    return ncellsPerRow;
  }

  /**
   * Returns the key tuple the reference cursor points into when the set's prefix leads the cursor,
   * read as the composite just past the prefix; otherwise the set's first tuple, or an empty tuple
   * when there is none, so callers' loops never start from null and run at least once.
   */
  static Object[] findKeyTuple(DorsaVoSet<Object[]> set, Cu ref) {
    Object[] keyTuple = null;
    try (Cu prefix = set.getPrefix()) {
      if (prefix.isPrefixOf(ref)) {
        ref.length();
        int off = prefix.length();
        return ref.compositeAt(off);
      }
      // Otherwise start at the first key tuple
      keyTuple = set.ceiling(new Object[0]);
      if (keyTuple == null) {
        keyTuple = new Object[0];
      }
    }
    return keyTuple;
  }

  // Returns the entity class that ref selects under the set's prefix, else the first one
  static EntityClass findEntityClass(DorsaVoSet<EntityClass> set, Cu ref) {
    EntityClass entityClass = null;
    try (Cu prefix = set.getPrefix()) {
      if (prefix.isPrefixOf(ref)) {
        int off = prefix.length();
        // Component type 0 is an entity class
        if (ref.typeAt(off) == 0) {
        return ref.entityClassAt(off);
        }
      }
      // Reached when ref is not under this set or does not hold an entity class at that offset;
      // null is returned if the set yields nothing that is an EntityClass.
      Object e = set.ceiling((EntityClass)null);

      if (e instanceof EntityClass)
        return (EntityClass)e;
    }
    return null;
  }

  // isHeading, else isEntityClass, else a data cell.
  void printCell(ServletOutputStream out, Cu prefix, Object value, boolean isEntityClass, boolean isHeading, Cu referrenceCursor, ItemSpace space, boolean lowerCase) throws IOException {
    // The cell's cursor is prefix plus value; it is compared with the reference cursor to mark the
    // selection and checked against space for existence.
    try (Cu cursor = Cu.alloc(prefix).append(value)) {
    out.print(isHeading ? ("<th class=\"" + TABLE_ATTRIBUTE_HEADING_CLASS + "\" style=\"padding: 4px; ")
        : (isEntityClass ? ("<th class=\"" + TABLE_ENTITY_CLASS_HEADING_CLASS + "\" style=\"padding: 4px; ")
        : ("<div class=\"" + TABLE_DATA_CLASS + "\" style=\"padding: 0px; ")));
    // Exact equality is needed; a cursor that only extends this cell does not mark it.
    boolean isReferenceCell = cursor.equals(referrenceCursor);
    // Without lowerCase the reference cell gets a dashed border; with it, a data cell becomes the
    // edit box below instead, and heading cells show no mark.
    if (isReferenceCell && !lowerCase) {
      out.print(" border: 2px dashed black;");
    }
    try (Cu spaceCursor = Cu.alloc(cursor)) {
      // Headings and entity class cells keep their color even when their cursor is absent.
      if (!space.exists(spaceCursor) && !isEntityClass && !isHeading) {
        out.print(" background-color: " + TABLE_GRAY_OUT_COLOR + ";");
      }
    }
    out.print("\"");
    out.print(" onmouseover=\"onMouseOver(this)\" onmouseout=\"onMouseOut(this);\"");
    if (lowerCase && isReferenceCell && !isEntityClass && !isHeading) {
      // Input an edit box instead
      out.println(">");
      // The form posts back to the current page's path with only the query pair; the pressed
      // button adds the action under actionName.
      out.println("<form " + "action=\"?" + queryName + "=" + queryValue + "\" method=\"post\" " + "id=\"box-edit-form\" style=\"display:inline;\" >");
      out.println("<textarea class=\"" + TABLE_EDIT_BOX_CLASS + "\" id=\"" + TABLE_EDIT_BOX_CLASS + "\" " + "onload=\"setScrollHeight(this);\" " + "onclick=\"setScrollHeight(this);\" " + "onkeyup=\"setScrollHeight(this);\" rows=\"1\" name=\"" + EDIT_BOX_NAME + "\">");
      out.print(Parser.htmlEscape(Cu.toComponentString(value)));
      out.println("</textarea>");
      // Size the text area to fit its contents
      out.println("<script>setScrollHeight(document.getElementById('" + TABLE_EDIT_BOX_CLASS + "'));</script>");
      out.println("<button id=\"" + UPDATE_ACTION + "\" class=\"" + TABLE_EDIT_BUTTON_CLASS + "\" type=\"submit\" name=\"" + actionName + "\" value=\"" + UPDATE_ACTION + "\">" + "&check;</button>");
      out.println("<button id=\"" + INSERT_ACTION + "\" class=\"" + TABLE_EDIT_BUTTON_CLASS + "\" type=\"submit\" name=\"" + actionName + "\" value=\"" + INSERT_ACTION + "\">" + "<strong>+</strong></button>");
      out.println("<button id=\"" + DELETE_ACTION + "\" class=\"" + TABLE_EDIT_BUTTON_CLASS + "\" type=\"submit\" name=\"" + actionName + "\" value=\"" + DELETE_ACTION + "\">" + "<strong>-</strong></button>");
      out.println("</form>");
    } else {
      // Not selected reference cell
      // Put a link on the cell that navigates to the cell's URI
      out.print(" onclick=\"window.location='");
      String s = baseUri + cursor.toUriString();
      
      // Deals with a ' in the middle of the URI
      s = s.replace("'", "\\'");
      
      // The quote is escaped first for the single-quoted JavaScript string, then the whole path is
      // attribute-escaped; the query part is appended after escaping.
      String link = Parser.htmlAttributeEscape(s) + "?" + queryName + "=" + queryValue + "&" + this.actionName + "=" + (isReferenceCell && !isEntityClass && !isHeading ? SELECTED_CLICK_ACTION : CLICK_ACTION);
      out.println(link + "'\"");
      // Single-element tuples holding a Number are right-aligned like numeric columns.
      if (value instanceof Object[] && ((Object[])value).length == 1 && ((Object[])value)[0] instanceof Number)
        out.println(" align=\"right\"");
      out.println(">");
      // escape it for HTML
      String s2 = Cu.toComponentString(value);
      // An empty component prints two non-breaking spaces so the cell keeps visible width to hover
      // and click.
      out.println(s2.length() == 0 ? "&nbsp;&nbsp;" : Parser.htmlEscape(s2));
    }
    out.print((isHeading || isEntityClass) ? "</th>" : "</div>");
  }
  }

  int printScrollUpTupleLink(ServletOutputStream out, DorsaVoSet<Object[]> set, Object[] ref, int maxWidth) throws IOException {
    // Jumps back up to maxWidth + 1 tuples rather than one; the link costs 2 cells, and 0 is
    // returned when nothing lies before ref.
    Object[] e = findPreviousKeyTuple(set, ref, maxWidth);
    if (e != null) {
      try (Cu cursor = set.getPrefix()) {
      cursor.append(e);
      out.println("<a href=\"" + getUriAsHtmlAttribute(baseUri, cursor) + "?" + queryName + "=" + queryValue + "&" + actionName + "=" + SCROLL_UP_ACTION + "\">" + "<div class=\"" + TABLE_SCROLL_LINK_CLASS + "\">" + "<img src=\"/up_chevron.png\" " + "width=\"22\" height=\"22\"/></div></a>");
      }
      return 2;
    }
    return 0;
  }

  int printScrollUpClassLink(ServletOutputStream out, DorsaVoSet<EntityClass> set, EntityClass ref, int maxWidth) throws IOException {
    // Class scrolling goes back one class only, unlike tuple scrolling.
    EntityClass prev = set.lower(ref);
    if (prev != null) {
      try (Cu cursor = set.getPrefix()) {
      cursor.append(prev);
      out.println("<a href=\"" + getUriAsHtmlAttribute(baseUri, cursor) + "?" + queryName + "=" + queryValue + "&" + actionName + "=" + SCROLL_UP_ACTION + "\">" + "<div class=\"" + TABLE_SCROLL_LINK_CLASS + "\">" + "<img src=\"/up_chevron.png\" " + "width=\"22\" height=\"22\"/></div></a>");
      }
      return 2;
    }
    return 0;
  }

  /**
   * The link targets the last shown tuple with the scroll-down action and always costs 2 cells.
   */
  int printScrollDownTupleLink(ServletOutputStream out, DorsaVoSet<Object[]> set, Object[] e, int maxWidth) throws IOException {
    try (Cu cursor = set.getPrefix()) {
    cursor.append(e);
    out.println("<a href=\"" + getUriAsHtmlAttribute(baseUri, cursor) + "?" + queryName + "=" + queryValue + "&" + actionName + "=" + SCROLL_DOWN_ACTION + "\">" + "<div class=\"" + TABLE_SCROLL_LINK_CLASS + "\">" + "<img src=\"/down_chevron.png\" " + "width=\"22\" height=\"22\"/></div></a>");
    }
    return 2;
  }

  int printScrollDownClassLink(ServletOutputStream out, DorsaVoSet<EntityClass> set, EntityClass e, int maxWidth) throws IOException {
    try (Cu cursor = set.getPrefix()) {
    cursor.append(e);
    out.println("<a href=\"" + getUriAsHtmlAttribute(baseUri, cursor) + "?" + queryName + "=" + queryValue + "&" + actionName + "=" + SCROLL_DOWN_ACTION + "\">" + "<div class=\"" + TABLE_SCROLL_LINK_CLASS + "\">" + "<img src=\"/down_chevron.png\" " + "width=\"22\" height=\"22\"/></div></a>");
    }
    return 2;
  }

  /**
   * Steps back from ref through the set, at most maxSteps + 1 times, stopping early at the set's
   * start. Example: tuples t1 to t10, ref t10, maxSteps 3 gives t9, then t8, t7, t6, returning t6.
   */
  static Object[] findPreviousKeyTuple(DorsaVoSet<Object[]> set, Object[] ref, int maxSteps) {
    if (ref == null) {
      return null;
    }
    Object[] e = set.lower(ref);
    // Only this first step checks for the empty tuple; a null or empty result is returned as is.
    if (e == null || e.length == 0) {
      // Don't go further back than the top of the table
      return e;
    }
    for (int i = 0; i < maxSteps; i++) {
      Object[] r = set.lower(e);
      if (r == null) {
        break;
      }
      e = r;
    }
    return e;
  }

  /**
   * Returns the base URI followed by the cursor's URI form, escaped for use
   * in an HTML attribute.
   */
  public static String getUriAsHtmlAttribute(String baseUri, Cu cursor) {
    // Escapes after joining, so the base URI is escaped together with the cursor's part.
    return Parser.htmlAttributeEscape(baseUri + cursor.toUriString());
  }
}
