/*
 * Serves HTTP requests against DorsaVo ItemSpaces: GET reads and navigates data, and PUT, POST and
 * DELETE are all sent to doMutation, which dispatches on Content-Type. A GET with no database in
 * the path renders two HTML tables: owned databases and granted databases. Otherwise the path info
 * is decoded into a Cu key prefix, and the "action" parameter picks a JSON or blob download, an
 * Item listing, a cursor-stepping operation, or one of the edit, transfer and query pages. Most
 * data access goes through runInTransaction, which wraps a DoTransactionally.Operation with the
 * request's transactional, wait-for-durable and retry-time-out parameters. Operations read and
 * move the shared cursor, and the caller then reports the moved cursor. Every failure becomes a
 * RemoteItemSpaceException, which the handlers render as an error page with an HTTP status.
 */
package com.dorsavo.remote;

import com.jaltalio.parsing.Parser;
import com.jaltalio.parsing.SyntaxException;
import com.dorsavo.Attribute;
import com.dorsavo.BufferedItemSpace;
import com.dorsavo.Cu;
import com.dorsavo.DoTransactionally;
import com.dorsavo.EntityClass;
import com.dorsavo.FormattedItemFormatter;
import com.dorsavo.FormattedItemParser;
import com.dorsavo.Index;
import com.dorsavo.ItemSpace;
import com.dorsavo.ItemSubspace;
import com.dorsavo.ItemTransfer;
import com.dorsavo.OptimisticLockConflictException;
import com.dorsavo.RangeBufferedItemSpace;
import com.dorsavo.VolatileItemSpace;
import com.dorsavo.http.HtmlItemSpaceTable;
import com.dorsavo.http.DorsaVoHttpServlet;
import com.dorsavo.json.JsonParser;
import com.dorsavo.json.JsonPrinter;
import com.dorsavo.map.db.DorsaVoMap;
import com.dorsavo.map.db.DorsaVoSet;
import com.dorsavo.patternquery.CompilerType;
import com.dorsavo.patternquery.InsertDeleteMode;
import com.dorsavo.patternquery.PatternQuery;
import com.dorsavo.patternquery.RootMaps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An HTTP servlet that provides a REST interface for working with data in
 * DorsaVo ItemSpaces, viewed as nested maps through the
 * {@link com.dorsavo.map.db} classes.
 *
 * The servlet provides a graphical database browser, but may also be
 * controlled programmatically with a variety of query parameters and
 * special input content types.
 * <p>
 * <ul>
 * <li>Without a database in the path, a GET lists the databases the user
 * owns and the databases the user has permission to use.</li>
 * <li>With a database in the path, the "action" parameter selects an
 * operation such as "as-json", "as-items", "edit", "transfer-suffixes",
 * "query-page", or stepping through components, tuples and Items.</li>
 * <li>The "Transfer Suffixes" page copies, moves, intersects, unions or
 * differences the suffixes of a source prefix onto a destination prefix,
 * possibly in another database.</li>
 * <li>A PUT of application/json unions the JSON content into the database
 * under the prefix in the URL, a DELETE of application/json deletes the
 * sub-tree under that prefix, and a POST of application/json with
 * action=write adds the content under the next free Index.</li>
 * <li>Content of other types is stored as a blob under the prefix.</li>
 * </ul>
 */
@SuppressWarnings("serial")
public class DorsaVoDataServlet extends DorsaVoHttpServlet {
    /**
     * Adds no initialization of its own; all servlet configuration is handled by the superclass.
     */
    @Override
    public void init (ServletConfig config) throws ServletException {
        super.init (config);
    }

    /**
     * This method handles GET requests.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // Stays null until the path has resolved to a database, so a failure before that point
        // reaches the error page with no database name.
        String dbName = null;
        // The inner try turns parser SyntaxExceptions into 400 RemoteItemSpaceExceptions, so the
        // outer catch can render every failure through the same error page.
        try {
            try {
                // Called before the content type is set or the output stream is opened, so the
                // authority check comes before any response output.
                ServletSupport.getValidAuthority(request, response);
                // Plain text is only the default; the listing, JSON, blob and page branches below
                // replace it with their own types.
                response.setContentType("text/plain");
                ServletOutputStream out = response.getOutputStream();
                String pathInfo = request.getPathInfo();
                ItemSpace itemSpace = null;
                // An absent or empty path info skips the database lookup and leaves itemSpace
                // null, which selects the database listing; any other path is resolved with READ
                // permission.
                if (pathInfo != null && !pathInfo.equals(""))
                    itemSpace = ServletSupport.getItemSpaceByPathInfo(request, response, ItemSpaceAccessPermissions.READ);
                // With no resolved database, the response is the database listing rather than a
                // data operation.
                if (itemSpace == null) {
                    response.setContentType("text/html");
                    new BannerPage("DorsaVo Databases")
                    .render(request, response, dbName, null);
                    // The fourth, untitled column holds the per-database edit link.
                    String[] headers = {"Owned Database Name", "URL", "Size", ""};
                    HtmlTables.writeTableHeader(out, headers);
                    for (String databaseName: ServletSupport.getItemSpaceNames(request, response)) {
                        String url = ServletSupport.getItemSpaceUrl(request, response, databaseName);
                        long size = ServletSupport.getItemSpaceSize(request, response, databaseName);
                        // The database name is URL-path-encoded first and then attribute-escaped,
                        // so a name with spaces or quotes still yields a valid href.
                        String editLink = "<a href=\"data" +
                            Parser.htmlAttributeEscape(UrlKeys.encodePath(databaseName)) +
                            "?action=edit\">edit</a>";
                        // Name and URL are HTML-escaped, and the size is a plain number; the edit
                        // link is already markup and is passed through as it stands.
                        String[] cells = {Parser.htmlEscape(databaseName),
                                          Parser.htmlEscape(url), Long.toString(size), editLink};
                        HtmlTables.writeRow(out, cells);
                    }
                    HtmlTables.writeTableEnd(out);
                    out.println("<p><p>");
                    String[] headers2 = {"Permitted Database Name", "Roles", "Permissions", "URL",
                            "Size", ""};
                    HtmlTables.writeTableHeader(out, headers2);
                    // Granted databases get their own table, because roles and permissions apply
                    // only to them.
                    for (String databaseName: ServletSupport.getGrantedItemSpaceNames(request, response)) {
                        Set<String> roles = ServletSupport.getItemSpaceRoles(request, response, databaseName);
                        // joinPermissions is reused for roles, since both are just sets of strings
                        // joined with spaces.
                        String roleString = joinPermissions(roles);
                        String url = ServletSupport.getItemSpaceUrl(request, response, databaseName);
                        long size = ServletSupport.getItemSpaceSize(request, response, databaseName);
                        Set<String> permissions = ServletSupport.getItemSpacePermissions(request, response,databaseName);
                        String permissionString = joinPermissions(permissions);
                        String editLink = "<a href=\"data" +
                                Parser.htmlAttributeEscape(UrlKeys.encodePath(databaseName)) +
                                    "/?action=edit\">edit</a>";
                        String[] cells = {Parser.htmlEscape(databaseName),
                                          Parser.htmlEscape(roleString),
                                          Parser.htmlEscape(permissionString),
                                          Parser.htmlEscape(url), Long.toString(size), editLink};
                        HtmlTables.writeRow(out, cells);
                    }
                    HtmlTables.writeTableEnd(out);
                    // Ends the HTML document; nothing more is written to the listing.
                    out.println("</body></html>");
                    response.setContentType("text/html");
                    // The return skips the per-database dispatch, but the finally block still
                    // calls ResponseCleanup.finish.
                    return;
                }
                // The name is now taken from the path, so any later error page can show which
                // database was involved.
                dbName = MetaData.getItemSpaceNameFromPathInfo(request.getPathInfo());
                String action = request.getParameter("action");
                // Each data request logs its action and path to standard output.
                System.out.println("action=" + action + " pathInfo=" + pathInfo);
                // The cursor is allocated for this request and released when the try block ends,
                // whichever branch runs.
                try (Cu cursor = Cu.alloc()) {
                    // The path is turned into the key prefix that every action below works under;
                    // a malformed path throws SyntaxException, which becomes a 400.
                    UrlKeys.decodeKeyPrefix(cursor, pathInfo);
                    // With no action, the content under the prefix is returned as a blob if a BLOB
                    // attribute map exists there, and as JSON otherwise.
                    if (action == null) {
                        ItemSubspace space = new ItemSubspace(itemSpace, cursor);
                        // The blob lookup goes through a subspace at the prefix, so Attribute.BLOB
                        // is searched directly below the prefix rather than at the database root.
                        DorsaVoMap<Attribute, Object> blobMap = new DorsaVoMap<>(space).getMap(Attribute.BLOB);
                        if (blobMap.isEmpty()) {
                            response.setContentType("application/json");
                            // An empty blob map means ordinary data, so the whole subtree under
                            // the prefix is streamed as JSON inside a transaction.
                            runInTransaction(request, response, new JsonDownloadOperation(out), itemSpace, cursor);
                        }
                        else
                            runInTransaction(request, response, new BlobDownloadOperation(response, out, blobMap),
                                             itemSpace, cursor);
                        // Only this branch flushes explicitly; the others depend on
                        // ResponseCleanup.finish in the finally block.
                        out.flush();
                    }
                    else if ("as-json".equals(action)) {
                        response.setContentType("application/json");
                        runInTransaction(request, response, new JsonDownloadOperation(out), itemSpace, cursor);
                    }
                    else if ("execute-query".equals(action)) {
                        DorsaVoMap<Object, Object> dataMap = new DorsaVoMap<>(itemSpace);
                        DorsaVoMap<Object, Object> queryMap = dataMap.getMap(cursor);
                        executeQueryAsJson(queryMap, dataMap, request, response);
                    }
                    else if ("as-items".equals(action)) {
                        // The limit defaults to Long.MAX_VALUE, so without a limit parameter the
                        // loop runs until the subspace has no more Items.
                        LimitParameters limitParams = new LimitParameters(request.getParameterMap());
                        long limit = limitParams.limit();
                        // A subspace view at the prefix is built, and the same cursor is then
                        // cleared and reused as the iteration position inside it.
                        ItemSpace space = new ItemSubspace(itemSpace, cursor);
                        cursor.clear();
                        // The loop stops at the limit or at the end of the subspace; a limit of 0
                        // prints nothing.
                        for (int i = 0; i < limit; ++i) {
                            if (!space.next(cursor))
                                break;
                            out.println(cursor.toString());
                        }
                    }
                    else if ("as-items-batch".equals(action)) {
                        // Unlike as-items, this steps through the whole database from the decoded
                        // path, with no subspace, so the output is not confined to the prefix.
                        LimitParameters limitParams = new LimitParameters(request.getParameterMap());
                        long limit = limitParams.limit();
                        for (int i = 0; i < limit; ++i) {
                            if (!itemSpace.next(cursor)) {
                                // Only an empty first step is an error (204). For example, limit=3
                                // with two Items left prints both and ends normally.
                                if (i == 0)
                                    throw new RemoteItemSpaceException(204,
                                        "No more Items at end of ItemSpace");
                                break;
                            }
                            out.println(cursor.toString());
                        }
                    }
                    else if ("edit".equals(action)) {
                        // The GET form of the edit page; POSTed edit forms reach the same method
                        // through doMutation.
                        writeEditPage(request, response, dbName, itemSpace, true);
                    }
                    else if ("transfer-suffixes".equals(action)) {
                        writeTransferPage(request, response, dbName, itemSpace);
                    }
                    else if ("query-page".equals(action)) {
                        writeQueryPage(request, response, dbName, itemSpace);
                    }
                    else if ("first-component".equals(action)) {
                        // Each stepping action moves the cursor inside a transaction;
                        // writeStatusResult prints the moved cursor with status 200 when a
                        // neighbor exists, or sends 204 with no body.
                        boolean found = (boolean) runInTransaction(request, response,
                                                    new FirstComponentOperation(),  itemSpace, cursor);
                        writeStatusResult(response, found, cursor);
                    }
                    else if ("first-tuple".equals(action)) {
                        boolean found = (boolean) runInTransaction(request, response,
                                new FirstTupleOperation(), itemSpace, cursor);
                        writeStatusResult(response, found, cursor);
                    }
                    else if ("first-item".equals(action)) {
                        boolean found = (boolean) runInTransaction(request, response,
                                new FirstItemOperation(), itemSpace, cursor);
                        writeStatusResult(response, found, cursor);
                    }
                    else if ("next-component".equals(action)) {
                        boolean found = (boolean) runInTransaction(request, response,
                                new NextComponentOperation(), itemSpace, cursor);
                        writeStatusResult(response, found, cursor);
                    }
                    else if ("next-tuple".equals(action)) {
                        boolean found = (boolean) runInTransaction(request, response,
                                new NextTupleOperation(),  itemSpace, cursor);
                        writeStatusResult(response, found, cursor);
                    }
                    else if ("next-item".equals(action)) {
                        boolean found = (boolean) runInTransaction(request, response,
                                new NextItemOperation(), itemSpace, cursor);
                        writeStatusResult(response, found, cursor);
                    }
                    else if ("last-component".equals(action)) {
                        boolean found = (boolean) runInTransaction(request, response,
                                                    new LastComponentOperation(),  itemSpace, cursor);
                        writeStatusResult(response, found, cursor);
                    }
                    else if ("last-tuple".equals(action)) {
                        boolean found = (boolean) runInTransaction(request, response,
                                new LastTupleOperation(),  itemSpace, cursor);
                        writeStatusResult(response, found, cursor);
                    }
                    else if ("last-item".equals(action)) {
                        boolean found = (boolean) runInTransaction(request, response,
                                new LastItemOperation(),  itemSpace, cursor);
                        writeStatusResult(response, found, cursor);
                    }
                    else if ("previous-component".equals(action)) {
                        boolean found = (boolean) runInTransaction(request, response,
                                                    new PreviousComponentOperation(),  itemSpace, cursor);
                        writeStatusResult(response, found, cursor);
                    }
                    else if ("previous-tuple".equals(action)) {
                        boolean found = (boolean) runInTransaction(request, response,
                                new PreviousTupleOperation(), itemSpace, cursor);
                        writeStatusResult(response, found, cursor);
                    }
                    else if ("previous-item".equals(action)) {
                        boolean found = (boolean) runInTransaction(request, response,
                                new PreviousItemOperation(), itemSpace, cursor);
                        writeStatusResult(response, found, cursor);
                    }
                    else if ("exists".equals(action)) {
                        boolean exists = (boolean) runInTransaction(request, response,
                                new ExistsOperation(), itemSpace, cursor);
                        // exists sends only a status: 200 when the Item at the cursor exists, 204
                        // when it does not.
                        response.setStatus(exists ? 200 : 204);
                    }
                    else if ("insert-item".equals(action)) {
                        // Mutating actions look the database up again with WRITE permission
                        // instead of using the READ instance. Their operations return true, so
                        // they answer 200, and a failure comes back from runInTransaction as a
                        // 400.
                        boolean exists = (boolean) runInTransaction(request, response,
                                new InsertItemOperation(), getWritableItemSpaceByPath(request, response), cursor);
                        response.setStatus(exists ? 200 : 204);
                    }
                    else if ("delete-item".equals(action)) {
                        boolean exists = (boolean) runInTransaction(request, response,
                                new DeleteItemOperation(), getWritableItemSpaceByPath(request, response), cursor);
                        response.setStatus(exists ? 200 : 204);
                    }
                    else if ("delete-subspace".equals(action)) {
                        boolean exists = (boolean) runInTransaction(request, response,
                                new DeleteSubspaceOperation(), getWritableItemSpaceByPath(request, response), cursor);
                        response.setStatus(exists ? 200 : 204);
                    }
                    else
                        out.println("unrecognized action");
                }
            }
            catch (SyntaxException e) {
                // The parser's message is HTML-escaped because the error page renders it as HTML.
                throw new RemoteItemSpaceException(400, Parser.htmlEscape(e.getMessage()));
            }
        }
        catch (RemoteItemSpaceException e) {
            // The cursor is decoded again only to give the error page context. If decoding fails,
            // the original exception's trace is printed and the page is written with whatever the
            // cursor holds.
            try (Cu cursor = Cu.alloc()) {
                try {
                    UrlKeys.decodeKeyPrefix(cursor, request.getPathInfo());
                } catch (SyntaxException eix) {
                    e.printStackTrace();
                }
                ErrorPage.writeErrorPage(new BannerPage("DorsaVo"), request, response, e, dbName, cursor);
            }
            catch (Exception e2){
                // the error page could not be written
            }
        }
        finally {
            // Runs after the listing, after any action, and after the error page.
            ResponseCleanup.finish(response);
        }
    }

    /**
     * Sets a JSON content type before running the query over the whole database, without a
     * transaction, leaving patterns in place and inserting results.
     */
    static void executeQueryAsJson(DorsaVoMap<Object, Object> queryMap,
            DorsaVoMap<Object, Object> dataMap, HttpServletRequest request, HttpServletResponse response)
        throws RemoteItemSpaceException, IOException, SyntaxException {
        response.setContentType("application/json");
        runPatternQuery(queryMap, dataMap, dataMap,  false, InsertDeleteMode.NONE, InsertDeleteMode.INSERT,
                    new RootMaps.NoOpDataBaseOpener(), request, response);
    }

    /**
     * Takes the same query path as executeQueryAsJson but sets no content type here;
     * runPatternQuery sets one itself when it has no response content, or when the content is JSON
     * and no Content-Type is set.
     */
    static void executeQueryDefault(DorsaVoMap<Object, Object> queryMap,
            DorsaVoMap<Object, Object> dataMap, HttpServletRequest request, HttpServletResponse response)
        throws RemoteItemSpaceException, IOException, SyntaxException {
        runPatternQuery(queryMap, dataMap, dataMap,  false, InsertDeleteMode.NONE, InsertDeleteMode.INSERT,
                    new RootMaps.NoOpDataBaseOpener(), request, response);
    }

    /**
     * Holds one map per HTTP session under the "dorsavo-execute-query" attribute. It is created on
     * first use with a VolatileItemSpace, so queries that reference the SESSION root see state
     * left by earlier requests in the same session.
     */
    static DorsaVoMap<Object, Object> sessionQueryMap(HttpServletRequest request) {
        Object found = request.getSession().getAttribute("dorsavo-execute-query");
        if (found != null)
            return (DorsaVoMap<Object, Object>)found;
        DorsaVoMap<Object, Object> map = new DorsaVoMap<>(new VolatileItemSpace());
        request.getSession().setAttribute("dorsavo-execute-query", map);
        return map;
    }

    /**
     * Builds the REQUEST_CONTENT root for a query in a fresh volatile space. JSON is parsed with
     * underscore quoting, form-encoded bodies leave the map empty, and any other type is stored as
     * a blob.
     */
    static DorsaVoMap<Object, Object> readRequestContent(HttpServletRequest request,
            HttpServletResponse response) throws IOException, SyntaxException, RemoteItemSpaceException {
        VolatileItemSpace space = new VolatileItemSpace();
        DorsaVoMap<Object, Object> map = new DorsaVoMap<>(space);
        String contentType = request.getContentType();
        ServletInputStream in = request.getInputStream();
        if (contentType.equals("application/json")) {
            JsonParser parser = new JsonParser(in);
            parser.setUnderScoreQuoting(true);
            parser.parse(map);
        }
        else if (contentType.equals("application/x-www-form-urlencoded")) {
            // form content is not read into the map
        }
        else {
            // An empty cursor puts the blob at the root of the volatile space, so the query finds
            // it directly under Attribute.BLOB.
            try (Cu cursor = Cu.alloc()) {
                runInTransaction(request, response,
                        new BlobUploadOperation(contentType, in), space,
                        cursor);
            }
        }
        return map;
    }

    /**
     * The same Header class and value attribute describe incoming headers in requestHeaderMap and
     * outgoing ones in applyResponseHeaders, so a query can copy one into the other.
     */
    final static EntityClass HEADER_CLASS = new EntityClass("Header");
    final static Attribute VALUE_ATTRIBUTE = new Attribute("value");
    final static Attribute REMOVE_ATTRIBUTE = new Attribute("remove");

    /**
     * Builds the REQUEST_HEADER root: each header becomes Header name value. For example, "Accept:
     * text/html" gives Header "Accept" value "text/html". getHeader returns only the first value
     * of a repeated header.
     */
    static DorsaVoMap<Object, Object> requestHeaderMap(HttpServletRequest request)
    {
        DorsaVoMap<Object, Object> headerMap = new DorsaVoMap<>(new VolatileItemSpace());
        Enumeration<String> names = request.getHeaderNames();
        while ( names.hasMoreElements()  ) {
            String name = names.nextElement();
            String value = request.getHeader(name);
            // The Authorization header is matched case-insensitively and its value replaced, so
            // credentials never reach the query.
            if ( name.equalsIgnoreCase("Authorization"))
                value = "(hidden)";
            headerMap.add(HEADER_CLASS, name, VALUE_ATTRIBUTE, value);
        }
        return headerMap;
    }

    final static EntityClass REQUEST_PARAMETER_CLASS = new EntityClass("RequestParameter");
    final static Attribute PARAMETER_VALUE_ATTRIBUTE = new Attribute("value");
    
    /**
     * Builds the REQUEST_PARAMETERS root. Each parameter stores its full String[] of values, so
     * repeated parameters keep every value.
     */
    static DorsaVoMap<Object, Object> requestParameterMap(HttpServletRequest request)
    {
        DorsaVoMap<Object, Object> map = new DorsaVoMap<>(new VolatileItemSpace());
        Enumeration<?> e = request.getParameterNames();
        if (e != null) {
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                String[] values = request.getParameterValues(name);
                map.add(REQUEST_PARAMETER_CLASS, name, PARAMETER_VALUE_ATTRIBUTE, values);
            }
        }
        return map;
    }

    /**
     * Copies the query's RESPONSE_HEADER map onto the servlet response. An entry whose remove
     * attribute is true has its header set to null; otherwise its value is set, and a missing
     * value is skipped. For example, Header "Content-Type" value "text/csv" sets that header.
     */
    static void applyResponseHeaders(HttpServletResponse response, DorsaVoMap<Object, Object> responseMap) {
        DorsaVoMap<Object, Object> headerMap = responseMap.getMap(HEADER_CLASS);
        for (String name2 : headerMap.keyStringSet()) {
            DorsaVoMap<Object, Object> entryMap = headerMap.getMap(name2);
            // remove defaults to false, so an entry that does not mention it sets its value.
            Object rem = entryMap.getBooleanWithDefault(false, REMOVE_ATTRIBUTE);
            if (!(Boolean)rem) {
                String value = entryMap.getString(VALUE_ATTRIBUTE);
                if (value != null)
                    response.setHeader(name2, value);
            }
            else
                response.setHeader(name2, null);
        }
    }


    /**
     * A found result prints the cursor in token format as the body with status 200; not found
     * gives 204 and writes nothing.
     */
    static void writeStatusResult(HttpServletResponse response, boolean found, Cu cursor) throws IOException {
        if (found) {
            ServletOutputStream out = response.getOutputStream();
            out.print(FormattedItemFormatter.formatItemWithTokens(cursor));
        }
        response.setStatus(found ? 200 : 204);
    }

    /**
     * Puts a space before each element, so the result has a leading space. For example,
     * {"read","write"} gives " read write" in set iteration order, and an empty set gives "".
     */
    String joinPermissions(Set<String> set) {
        String string = "";
        for (String s: set)
            string += " " + s;
        return string;
    }

    /**
     * Steps the last tuple of the cursor, or else its last EntityClass or
     * Attribute, forward or backward to the neighboring key in the database.
     * The cursor keeps its old suffix if there is no neighbor, and an empty
     * cursor is left as it is.
     *
     * @param forward if true, step forward
     */
    static void stepSuffix(ItemSpace itemSpace, Cu cursor, boolean forward) throws RemoteItemSpaceException {
        int fromOff;
        Object fromSuffix;
        Object toSuffix;
        // An empty cursor has nothing to step.
        if (cursor.length() ==0)
            return;
        DorsaVoMap<Object, Object> map = new DorsaVoMap<>(itemSpace);
        // Decides between stepping the trailing tuple and stepping the last EntityClass or
        // Attribute.
        int start = cursor.getLastTupleOff();
        // When there is a trailing tuple, it is cut off so the cursor names its parent, and the
        // tuple set at that level gives the neighbor.
        if (start < cursor.length()) {
            fromSuffix = cursor.compositeAt(start);
            cursor.setLength(start);
            DorsaVoSet tupleSet = map.getTupleSet(cursor);
            if (forward)
                toSuffix = (Object[])tupleSet.higher((Object[])fromSuffix);
            else
                toSuffix = (Object[])tupleSet.lower((Object[])fromSuffix);
            // With no neighbor, the old tuple is put back, so the cursor ends where it started.
            if (toSuffix != null)
                cursor.append((Object[])toSuffix);
            else 
                cursor.append((Object[])fromSuffix);
        }
        else {
            // With no trailing tuple, the last component is stepped among its siblings. Only an
            // EntityClass or an Attribute can be stepped; any other component ends in a 400.
            int last = cursor.getLastComponentOff();
            fromSuffix = cursor.componentAt(last);
            if (fromSuffix instanceof EntityClass || fromSuffix instanceof Attribute) {
                cursor.setLength(last);
                DorsaVoSet theSet = map.getSet(cursor);
                if (forward)
                    toSuffix = theSet.higher(fromSuffix);
                else
                    toSuffix = theSet.lower(fromSuffix);
                if (toSuffix != null) {
                    cursor.append(toSuffix);
                } else {
                    cursor.append(fromSuffix);
                }
            } else
                throw new RemoteItemSpaceException(400, "Source must not equal destination");
        }
    }


    static class FirstComponentOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) {
            // Descends one level: the first key of the map at the cursor is appended. For example,
            // cursor Person becomes Person plus the first key under Person.
            DorsaVoMap<Object, Object> map = new DorsaVoMap<>(databaseItemSpace).getMap(cursor);
            try {
                    Object key = map.firstKey();
                    if (key != null)
                        cursor.append(key);
                    // Both a null key and the NoSuchElementException from an empty map report
                    // false and leave the cursor unchanged.
                    return key != null;
            }
            catch (NoSuchElementException e) {
                return false;
            }
        }
    }

    static class FirstTupleOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) {
            // Cuts any trailing tuple, so the first tuple replaces it rather than being appended
            // after it.
            cursor.setLength(cursor.getLastTupleOff());
            DorsaVoSet<?> next = new DorsaVoMap<>(databaseItemSpace).getTupleMap(cursor).keyTupleSet();       
            try {
                Object[] tuple = (Object[])next.first();
                if (tuple != null)
                    cursor.append(tuple);
                return tuple != null;
            }
            catch (NoSuchElementException e) {
                return false;
            }
        }
    }

    static class FirstItemOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) {
            try {
                // Delegates to the ItemSpace's own first; an IOException is reported as not found.
                return databaseItemSpace.first(cursor);
            }
            catch (IOException e) {
                return false;
            }
        }
    }

    static class NextComponentOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) {
            // The last component is replaced by the next key in its parent map. With no next key,
            // the old key is put back and false is returned, so a failed step never shortens the
            // cursor.
            if (cursor.length() > 0) {
                int last = cursor.getLastComponentOff();
                Object key = cursor.componentAt(last);
                cursor.setLength(last);
                DorsaVoMap<Object, Object> next = new DorsaVoMap<>(databaseItemSpace).getMap(cursor);       
                Object newKey = next.higherKey(key);
                cursor.append(newKey != null ? newKey : key);
                return newKey != null;
            }
            else
                return false;
        }
    }

    static class NextTupleOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) {
            // Same as NextComponentOperation, but over whole tuples in the parent's tuple set
            // instead of single keys.
            if (cursor.length() > 0) {
                int last = cursor.getLastTupleOff();
                Object[] key = cursor.compositeAt(last);
                cursor.setLength(last);
                DorsaVoSet next = new DorsaVoMap<>(databaseItemSpace).getTupleMap(cursor).keyTupleSet();       
                Object[] newKey = (Object[])next.higher(key);
                cursor.append(newKey != null ? newKey : key);
                return newKey != null;
            }
            else
                return false;
        }
    }

    static class NextItemOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) {
            try {
                // Delegates to the ItemSpace's next; an IOException is reported as not found.
                return databaseItemSpace.next(cursor);
            }
            catch (IOException e) {
                return false;
            }
        }
    }

    static class LastComponentOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) {
            // Like FirstComponentOperation, but appends the largest key below the cursor.
            DorsaVoMap<Object, Object> map = new DorsaVoMap<>(databaseItemSpace).getMap(cursor);
            try {
                    Object key = map.lastKey();
                    if (key != null)
                        cursor.append(key);
                    return key != null;
            }
            catch (NoSuchElementException e) {
                return false;
            }
        }
    }

    static class LastTupleOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) {
            // Uses the tuple set at the cursor as it stands and appends its last tuple.
            DorsaVoSet<?> next = new DorsaVoMap<>(databaseItemSpace).getTupleMap(cursor).keyTupleSet();       
            try {
                Object[] tuple = (Object[])next.last();
                if (tuple != null)
                    cursor.append(tuple);
                return tuple != null;
            }
            catch (NoSuchElementException e) {
                return false;
            }
        }
    }

    static class LastItemOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) {
            try {
                // Delegates to the ItemSpace's last; an IOException is reported as not found.
                return databaseItemSpace.last(cursor);
            }
            catch (IOException e) {
                return false;
            }
        }
    }

    static class PreviousComponentOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) {
            // Mirror of NextComponentOperation: uses lowerKey, and puts the key back when there is
            // no previous sibling.
            if (cursor.length() > 0) {
                int last = cursor.getLastComponentOff();
                Object key = cursor.componentAt(last);
                cursor.setLength(last);
                DorsaVoMap<Object, Object> next = new DorsaVoMap<>(databaseItemSpace).getMap(cursor);       
                Object newKey = next.lowerKey(key);
                cursor.append(newKey != null ? newKey : key);
                return newKey != null;
            }
            else
                return false;
        }
    }

    static class PreviousTupleOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) {
            // Mirror of NextTupleOperation over the tuple set, using lower.
            if (cursor.length() > 0) {
                int last = cursor.getLastTupleOff();
                Object[] key = cursor.compositeAt(last);
                cursor.setLength(last);
                DorsaVoSet next = new DorsaVoMap<>(databaseItemSpace).getTupleMap(cursor).keyTupleSet();       
                Object[] newKey = (Object[])next.lower(key);
                cursor.append(newKey != null ? newKey : key);
                return newKey != null;
            }
            else
                return false;
        }
    }

    static class PreviousItemOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) {
            try {
                // Delegates to the ItemSpace's previous; an IOException is reported as not found.
                return databaseItemSpace.previous(cursor);
            }
            catch (IOException e) {
                return false;
            }
        }
    }


    static class ExistsOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) {
            try {
                // An IOException is reported as nonexistent, so the client gets 204 rather than an
                // error.
                return databaseItemSpace.exists(cursor);
            }
            catch (IOException e) {
                return false;
            }
        }
    }

    static class InsertItemOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) throws IOException {
            // Returns true once the insert completes; an IOException propagates through
            // DoTransactionally to runInTransaction, which turns it into a 400.
            databaseItemSpace.insert(cursor);
            return true;
        }
    }

    static class DeleteItemOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) throws IOException {
            // Same contract as InsertItemOperation: true on completion, and a failure becomes a
            // 400.
            databaseItemSpace.delete(cursor);
            return true;
        }
    }

    static class DeleteSubspaceOperation extends DoTransactionally.Operation {
        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) throws IOException {
            // Removes the whole subtree under the cursor; same contract as InsertItemOperation.
            databaseItemSpace.deleteSubspace(cursor);
            return true;
        }
    }

    /**
     * Replaces the blob under the cursor with the stream's bytes and content type, writing through
     * a buffered view that is flushed at the end.
     */
    static class BlobUploadOperation extends DoTransactionally.Operation {
        final String contentType;
        final InputStream in;

        BlobUploadOperation(String contentType, InputStream in) {
            this.contentType = contentType;
            this.in = in;
        }

        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) throws IOException {
            databaseItemSpace.exists(cursor);
            ItemSpace bufferedSpace = new BufferedItemSpace(databaseItemSpace);
            ItemSubspace subspace = new ItemSubspace(bufferedSpace, cursor);
            DorsaVoMap<Attribute, Object> blobMap = new DorsaVoMap<>(subspace).getMap(Attribute.BLOB);
            // Clearing first makes an upload replace any earlier blob, both its MIME type and its
            // data, instead of merging with it.
            blobMap.clear();
            blobMap.put(Attribute.BLOB_MIME_TYPE, contentType);
            OutputStream bout = blobMap.getOutputStream(Attribute.BLOB_DATA);
            final int blockSize = 50000;
            byte[] buf = new byte[blockSize];
            int len2;
            // Copies the whole stream in 50000-byte chunks until read returns -1; an empty body
            // stores an empty blob.
            while ((len2 = in.read(buf)) != -1)
                bout.write(buf, 0, len2);
            // The blob stream is closed before the buffered space is flushed, so its last chunk is
            // included in what the flush writes.
            bout.close();
            bufferedSpace.flush();
            // Returns null; callers do not use the result.
            return null;
        }
    }

    /**
     * Streams a stored blob to the response with its stored MIME type. It reads only the blobMap
     * given at construction, so it works the same whether run through runInTransaction or called
     * directly, as runPatternQuery does.
     */
    static class BlobDownloadOperation extends DoTransactionally.Operation {
        final ServletOutputStream out;
        final DorsaVoMap<Attribute, Object> blobMap;
        final HttpServletResponse response;

        BlobDownloadOperation(HttpServletResponse response, ServletOutputStream out, DorsaVoMap<Attribute, Object> blobMap) {
            this.out = out;
            this.blobMap = blobMap;
            this.response = response;
        }

        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) throws IOException {
            String mimeType = blobMap.getString(Attribute.BLOB_MIME_TYPE);
            // The content type is set before any bytes are written, since the servlet response
            // fixes its headers once output is committed.
            response.setContentType(mimeType);
            InputStream in = blobMap.getInputStream(Attribute.BLOB_DATA);
            final int blockSize = 50000;
            byte[] buf = new byte[blockSize];
            int len2;
            while ((len2 = in.read(buf)) != -1)
                out.write(buf, 0, len2);
            return null;
        }
    }

    static class JsonDownloadOperation extends DoTransactionally.Operation {
        ServletOutputStream out;

        JsonDownloadOperation(ServletOutputStream out) {
            this.out = out;
        }

        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) throws IOException {
            // Prints everything under the cursor as JSON, using a subspace so keys are shown
            // relative to the prefix.
            JsonPrinter printer = new JsonPrinter(true, false);
            ItemSpace space = new ItemSubspace(databaseItemSpace, cursor);
            printer.print(out, space);
            return null;
        }
    }

    /**
     * Merges the request body's JSON into the database at the cursor. The parsed body is cached in
     * jsonSpace, so if execute runs more than once the body stream, which can be read only once,
     * is not read again.
     */
    static class JsonUnionOperation extends DoTransactionally.Operation {
        final HttpServletRequest request;
        VolatileItemSpace jsonSpace;

        JsonUnionOperation(HttpServletRequest request) {
            this.request = request;
        }

        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) throws IOException {
            try {
                databaseItemSpace.exists(cursor);
                if (jsonSpace == null) {
                    jsonSpace = new VolatileItemSpace();
                    readJsonIntoSpace(request, jsonSpace);
                }
                // Union merges the parsed JSON into the existing data under the cursor instead of
                // replacing it.
                databaseItemSpace.union(cursor, jsonSpace, null);
                return true;
            }
            catch (SyntaxException e) {
                // SyntaxException is wrapped because execute may throw only IOException;
                // runInTransaction then reports it as a 400.
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public Object executeNontransactionally(ItemSpace databaseItemSpace,
                Cu cursor) throws IOException {
            // Without a transaction, the body is parsed straight into the subspace at the cursor
            // with no staging space.
            try {
                ItemSpace jsonSubSpace = new ItemSubspace(databaseItemSpace, cursor);
                readJsonIntoSpace(request, jsonSubSpace);
                return true;
            }
            catch (SyntaxException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Adds the request body's JSON under the next free Index below the cursor; the parsed body is
     * cached for repeated runs, as in JsonUnionOperation.
     */
    static class JsonCopyOperation extends DoTransactionally.Operation {
        final HttpServletRequest request;
        VolatileItemSpace jsonSpace;

        JsonCopyOperation(HttpServletRequest request) {
            this.request = request;
        }

        @Override
        public Object execute(ItemSpace databaseItemSpace, Cu cursor) throws IOException {
            try {
                databaseItemSpace.exists(cursor);
                if (jsonSpace == null) {
                    jsonSpace = new VolatileItemSpace();
                    readJsonIntoSpace(request, jsonSpace);
                }
                // The cursor is extended to the new Index before copying. It keeps that value,
                // which lets the POST write handler print where the content landed.
                appendNextIndex(databaseItemSpace, cursor);
                databaseItemSpace.copyFrom(cursor, jsonSpace, null, true);
                return true;
            }
            catch (SyntaxException e) {
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public Object executeNontransactionally(ItemSpace databaseItemSpace, Cu cursor) throws IOException {
            try {
                // The non-transactional path picks the Index first too, then parses the body
                // directly into it.
                appendNextIndex(databaseItemSpace, cursor);
                ItemSubspace jsonSubSpace = new ItemSubspace(databaseItemSpace, cursor);
                readJsonIntoSpace(request, jsonSubSpace);
                return true;
            }
            catch (SyntaxException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Cuts any trailing tuple and appends the Index one past the largest Index key at that level.
     * For example, with Index keys 0 to 4 the cursor gets Index 5. If the key just below
     * Index(Long.MAX_VALUE) is not an Index, or there is none, numbering starts at 0.
     */
    static void appendNextIndex(ItemSpace space, Cu cursor) {
        cursor.setLength(cursor.getLastTupleOff());
        DorsaVoMap<Object, Object> map = new DorsaVoMap<>(space);
        Object key = map.getMap(cursor).lowerKey(new Index(Long.MAX_VALUE));
        long nextIndex = key instanceof Index ? ((Index)key).getIndex() + 1 : 0;
        cursor.appendIndex(nextIndex);
    }

    static void writeEditPage(HttpServletRequest request, HttpServletResponse response,
            String dbName, ItemSpace databaseItemSpace,
            boolean isGetMethod) throws IOException, RemoteItemSpaceException, SyntaxException {
        // cursor holds the current prefix; item is scratch space for parsing one Item at a time in
        // Items format.
        try (       Cu cursor = Cu.alloc(); // the current prefix
                    Cu item = Cu.alloc();
                ) {
            response.setContentType("text/html");
            // The path gives the starting prefix; a posted "current-prefix" field overrides it,
            // and otherwise the field is filled from the path so the page shows it.
            UrlKeys.decodeKeyPrefix(cursor, request.getPathInfo());
            PrefixField currentPrefixField = new PrefixField(request, "Current Prefix", "current-prefix", false);
            if (currentPrefixField.isPresent())
                currentPrefixField.copyValueTo(cursor);
            else
                currentPrefixField.setValue(cursor);
            // The radio index selects the format: 0 table, 1 extended JSON, 2 underscored JSON, 3
            // Items.
            FormatSelector formatSelector = new FormatSelector(request);
            EnableButton saveButton = new EnableButton("save", "Save");
            EnableButton loadButton = new EnableButton("load", "Load");
            EnableButton upButton = new EnableButton("up", "&larr;");
            EnableButton previousButton = new EnableButton("previous", "&nbsp;&uarr;&nbsp;");
            EnableButton nextButton = new EnableButton("next", "&nbsp;&darr;&nbsp;");
            EnableButton endButton = new EnableButton("end", "&nbsp;&darr;&darr;&nbsp;");
            EnableButton downButton = new EnableButton("down", "&rarr;");
            EnableButton insertButton = new EnableButton("insert", "Insert");
            EnableButton deleteButton = new EnableButton("delete", "Delete");
            EnableButton deleteSuffixesButton = new EnableButton("delete-suffixes", "Delete Suffixes");
            EnableButton commitButton = new EnableButton("commit", "Commit");
            EnableButton rollbackButton = new EnableButton("rollback", "Rollback");
            // The edit page defaults to transactional; the transfer and query pages default to
            // non-transactional.
            TransactionalSelector transactionalSelector = new TransactionalSelector(request, true);

            // Save does nothing in table format. Otherwise the textarea content is parsed into a
            // volatile space and force-moved onto the current prefix.
            if (saveButton.isRequested(request) && formatSelector.selectedFormat() != 0) {
                ItemSpace writeable = getWritableItemSpaceByName(request, response, dbName);
                VolatileItemSpace addItems = new VolatileItemSpace();
                switch (formatSelector.selectedFormat()) {
                case 1:
                case 2: {
                    String text = request.getParameter("content");
                    JsonParser parser = new JsonParser(text);
                    // Formats 1 and 2 share the JSON parser and differ only in underscore quoting.
                    parser.setUnderScoreQuoting(formatSelector.selectedFormat() == 2);
                    parser.parse(addItems);
                    break;
                }
                case 3: {
                    String text = request.getParameter("content");
                    FormattedItemParser parser = new FormattedItemParser(text);
                    // Items format has one Item per line. Each parsed Item is inserted and the
                    // scratch cursor cleared before the next line is read.
                    while (!parser.matchEOF()) {
                        parser.matchItemFormattedWithTokens(item);
                        addItems.insert(item);
                        item.clear();
                        parser.matchEOL();
                    }
                    break;
                }
                default:
                    break;
                }
                // The empty addItemsRoot makes the whole parsed space the source, moved onto the
                // current prefix of the writable database.
                try (Cu addItemsRoot = Cu.alloc()) {
                    ItemTransfer transfer = new ItemTransfer();
                    boolean isAllSourceItems = false;
                    boolean isAllDestinationItems = true;
                    boolean isFirstTransaction = false;
                    int batchSize = 20000;
                    long retryTimeOut = 60*1000;
                    transfer.transfer(ItemTransfer.Operation.MOVE_FORCED,
                                     addItems, addItemsRoot,
                                     writeable, cursor, transactionalSelector.isChecked(),
                                     retryTimeOut,
                                     isAllSourceItems, isAllDestinationItems,
                                     isFirstTransaction, batchSize);
                }
                catch (IOException e) {
                    // Transfer failures are shown to the user as a 400 error page.
                    throw new RemoteItemSpaceException(400, e.getMessage());
                }
            }
            ServletOutputStream out = response.getOutputStream();
            // The displayed prefix starts as the field value, and each navigation or mutation
            // branch replaces it with the resulting cursor; commit and rollback leave it as it
            // was.
            String prefix = currentPrefixField.getValue();
            // Only the first requested button in this chain is acted on in a request.
            if (nextButton.isRequested(request)) {
                stepSuffix(databaseItemSpace, cursor, true);
                prefix = cursor.toString();
            }
            else if (previousButton.isRequested(request)) {
                stepSuffix(databaseItemSpace, cursor, false);
                prefix = cursor.toString();
            }
            else if (upButton.isRequested(request)) {
                // Up drops the last component. For example, Person "bob" Age becomes Person "bob".
                cursor.setLength(cursor.getLastComponentOff());
                prefix = cursor.toString();
            }
            else if (downButton.isRequested(request)) {
                // Down looks for the next Item that shares the current prefix; if one exists, the
                // cursor keeps exactly one component past the old end, going down one level.
                int length = cursor.length();
                if (databaseItemSpace.next(cursor, length))
                    cursor.setLength(cursor.skipComponent(length));
                prefix = cursor.toString();
            }
            else if (endButton.isRequested(request)) {
                // End moves to the next free Index at the current level, ready for appending.
                appendNextIndex(databaseItemSpace, cursor);
                prefix = cursor.toString();
            }
            else if (insertButton.isRequested(request)) {
                // Insert, delete and delete-suffixes each look the database up with WRITE
                // permission, so a read-only user gets an error before anything changes.
                getWritableItemSpaceByName(request, response, dbName).insert(cursor);
                prefix = cursor.toString();
            }
            else if (deleteButton.isRequested(request)) {
                getWritableItemSpaceByName(request, response, dbName).delete(cursor);
                prefix = cursor.toString();
            }
            else if (deleteSuffixesButton.isRequested(request)) {
                getWritableItemSpaceByName(request, response, dbName).deleteSubspace(cursor);
                prefix = cursor.toString();
            }
            else if (commitButton.isRequested(request)) {
                getWritableItemSpaceByName(request, response, dbName).commit();
            }
            else if (rollbackButton.isRequested(request)) {
                getWritableItemSpaceByName(request, response, dbName).rollback();
            }
            // In table mode the edit-box session flag is reset to false on every request, and only
            // a "selected-click" turns it back on; it is read below to draw the table.
            if (formatSelector.selectedFormat() == 0) {
                String clickAction = request.getParameter("table-action");
                String editBoxContent = request.getParameter("edit-box");
                request.getSession().setAttribute("is-edit-box-mode", "false");
                if ("click".equals(clickAction)) {
                    // edit box stays off
                }
                else if ("selected-click".equals(clickAction)) {
                    // edit box on
                    request.getSession().setAttribute("is-edit-box-mode", "true");
                }
                else if ("scroll-up".equals(clickAction) || "scroll-down".equals(clickAction)) {
                    // edit box stays off
                }
                else if ("update".equals(clickAction)) {
                    // update, insert and delete all go through applyEditBox with different flags;
                    // it may move the cursor, so the prefix is taken from the cursor afterward.
                    applyEditBox(request, response, dbName, cursor, editBoxContent, false, false, transactionalSelector.isTransactional());
                    prefix = cursor.toString();
                }
                else if ("insert".equals(clickAction)) {
                    // edit box stays off
                    applyEditBox(request, response, dbName, cursor, editBoxContent, true, false, transactionalSelector.isTransactional());
                    prefix = cursor.toString();
                }
                else if ("delete".equals(clickAction)) {
                    // edit box stays off
                    applyEditBox(request, response, dbName, cursor, editBoxContent, false, true, transactionalSelector.isTransactional());
                    prefix = cursor.toString();
                }
            }
            boolean isEditBox = "true".equals(request.getSession().getAttribute("is-edit-box-mode"));

            // The page is rendered only after all mutations, so it shows their result.
            new BannerPage("DorsaVo Database Browser").render(request, response, dbName, cursor);
            out.println("<form action=\"\" method=\"post\" id=\"database-form\">");
            writeHiddenInputs(request, out, dbName, cursor);
            // The prefix field shows the position reached by navigation, not the one that was
            // posted.
            currentPrefixField.setValue(prefix);
            currentPrefixField.write(out);
            // Save is shown only for the two JSON formats.
            if  (formatSelector.selectedFormat() == 1 ||
                 formatSelector.selectedFormat() == 2)
                saveButton.write(out);
            loadButton.write(out);
            upButton.write(out);
            previousButton.write(out);
            nextButton.write(out);
            downButton.write(out);
            endButton.write(out);
            insertButton.write(out);
            deleteButton.write(out);
            deleteSuffixesButton.write(out);
            commitButton.write(out);
            rollbackButton.write(out);
            transactionalSelector.writeTo(out);
            out.println("&nbsp;&nbsp;<a href=\"?action=transfer-suffixes\">Transfer Suffixes</a>");
            out.println("&nbsp;&nbsp;<a href=\"?action=query-page\">Query</a>");
            out.println("<p>");
            formatSelector.write(out);
            out.println("<input type=\"hidden\" name=\"action\" value=\"edit\"/>");
            // The table's links point back to this servlet and database.
            String uri = request.getContextPath() + request.getServletPath() + UrlKeys.encodePath(dbName);
            // Reads for display go through a range-buffered view of the database rather than the
            // database directly.
            RangeBufferedItemSpace rangeBufferedItemSpace = new RangeBufferedItemSpace(databaseItemSpace, 10000);
            if (formatSelector.selectedFormat() == 0) {
                HtmlItemSpaceTable table = new HtmlItemSpaceTable(rangeBufferedItemSpace, uri, "action", "edit", "table-action");
                table.printTable(response.getOutputStream(), cursor, isEditBox);
            }
            else {
                out.println("<p><label for=\"content\">Content:</label>");
                out.println("<br><textarea style=\"height:70%; width:90%\" id=\"content\" name=\"content\">");
                ItemSpace itemSpace2 = new ItemSubspace(rangeBufferedItemSpace, cursor);
                switch (formatSelector.selectedFormat()) {
                case 1:
                case 2: {
                    // The constructor flag selects underscored output for format 2. HTML escaping
                    // is needed because the JSON is written inside a textarea.
                    JsonPrinter printer = new JsonPrinter(formatSelector.selectedFormat() == 2);
                    printer.setHtmlEscaping(true);
                    printer.print(out, itemSpace2);
                    break;
                }
                case 3: {
                    // In Items format the cursor is cleared and reused as the iteration position
                    // inside the subspace; each Item is HTML-escaped for the textarea.
                    cursor.clear();
                    while (itemSpace2.next(cursor)) {
                        out.println(cursor.toHtmlString());
                    }
                }
                }
                out.println("</textarea>");
            }
            out.println("</form>");
            out.println("</body></html>");
        }
    }

    static ItemSpace getWritableItemSpaceByPath(HttpServletRequest request,
            HttpServletResponse response) throws IOException, RemoteItemSpaceException {
        // Like the READ lookup in doGet, but requires WRITE permission for the database named in
        // the path.
        return ServletSupport.getItemSpaceByPathInfo(request, response, ItemSpaceAccessPermissions.WRITE);
    }

    static ItemSpace getWritableItemSpaceByName(HttpServletRequest request,
            HttpServletResponse response, String databaseName) throws IOException, RemoteItemSpaceException {
        // Looks up a database by name rather than by path, requiring WRITE permission.
        return ServletSupport.getItemSpaceByName(request, response, databaseName, ItemSpaceAccessPermissions.WRITE);
    }

    static ItemSpace getReadableItemSpaceByName(HttpServletRequest request,
            HttpServletResponse response, String databaseName) throws IOException, RemoteItemSpaceException {
        // Looks up a database by name with READ permission only, as used for transfer sources.
        return ServletSupport.getItemSpaceByName(request, response, databaseName, ItemSpaceAccessPermissions.READ);
    }

    /**
     * Replaces the last tuple of the current Item with the tuple typed in the edit box. The box
     * must parse to exactly one composite of primitives; a meta component would make
     * skipComposite(0) stop short of the length, and the request is rejected with 400. For
     * example, cursor Person "bob" Age 30 with box text 31 gives newCursor = Person "bob" Age 31. On
     * return the cursor always equals newCursor, including after a delete, so the page redisplays at
     * the edited position.
     */
    static void applyEditBox(HttpServletRequest request, HttpServletResponse response,
            String dbName,
            Cu cursor, String editBoxContent,
            boolean isInsert, boolean isDelete,
            boolean isTransactional) throws SyntaxException, IOException, RemoteItemSpaceException {
        try (Cu boxTuple = Cu.alloc(); Cu newCursor = Cu.alloc()) {
            ItemSpace databaseItemSpace = getWritableItemSpaceByName(request, response, dbName);
            // Parsing fails with SyntaxException if the box text is not valid token syntax.
            boxTuple.parseFromTokens(editBoxContent);
            if (boxTuple.skipComposite(0) != boxTuple.length())
                throw new RemoteItemSpaceException(400,
                    "The edit box may not contain EntityClasses or Attributes. Use the current prefix text area directly.");
            int last = cursor.getLastTupleOff();
            // newCursor is the current cursor cut just before its last tuple, followed by the parsed
            // tuple. If the cursor has no tuple, getLastTupleOff gives its full length and the box
            // text is simply appended.
            newCursor.copyFrom(cursor).setLength(last).append(boxTuple);
            // The branches are tried in order: insert adds the new Item beside the old; delete
            // removes the old Item; an empty old position just inserts; a changed tuple is moved
            // safely; an unchanged tuple is left alone.
            if (isInsert)
                databaseItemSpace.insert(newCursor);
            else if (isDelete)
                databaseItemSpace.delete(cursor);
            else if (databaseItemSpace.isEmpty(cursor, true))
                databaseItemSpace.insert(newCursor);
            else if (!cursor.equals(newCursor)) {
                try {
                    ItemTransfer transfer = new ItemTransfer();
                    boolean isAllSourceItems = true;
                    boolean isAllDestinationItems = true;
                    boolean isFirstTransaction = true;
                    int batchSize = 20000;
                    // This move waits up to 1000 ms for retries, shorter than the 60000 ms used by
                    // the page-level transfers.
                    long retryTimeOut = 1000;
                    transfer.transfer(ItemTransfer.Operation.MOVE_SAFELY,
                                     databaseItemSpace, cursor,
                                     databaseItemSpace, newCursor,
                                     isTransactional,
                                     retryTimeOut,
                                     isAllSourceItems, isAllDestinationItems,
                                     isFirstTransaction, batchSize);
                }
                catch (IOException e) {
                    throw new RemoteItemSpaceException(400, e.getMessage());
                }
                // After the suffixes are moved, the Item at the old cursor itself is deleted.
                databaseItemSpace.delete(cursor);
            }
            cursor.copyFrom(newCursor);
        }
    }


    static void writeTransferPage(HttpServletRequest request, HttpServletResponse response, String dbName,
            ItemSpace databaseItemSpace)
            throws IOException, RemoteItemSpaceException, SyntaxException
    {
        try (   Cu cursor = Cu.alloc();
                Cu copyCursor = Cu.alloc();
        ) {
            ServletOutputStream out = response.getOutputStream();
            response.setContentType("text/html");
            // The source field reads the "current-prefix" parameter, the same name the edit page
            // uses for its prefix.
            PrefixField sourcePrefixField = new PrefixField(request, "Source Prefix", "current-prefix", true);
            sourcePrefixField.setReadOnly(true);
            PrefixField destinationPrefixField = new PrefixField(request, "Destination Prefix", "destination-prefix", true);
            EnableButton copySafelyButton = new EnableButton("copy-safely-button", "Copy Safely");
            EnableButton copyForcedButton = new EnableButton("copy-forced-button", "Copy Forced");
            EnableButton moveSafelyButton = new EnableButton("move-safely-button", "Move Safely");
            EnableButton moveForcedButton = new EnableButton("move-forced-button", "Move Forced");
            EnableButton intersectButton = new EnableButton("intersect-button", "Intersect");
            EnableButton intersectAndDeleteButton = new EnableButton("intersect-and-delete-source-button", "Intersect and delete source");
            EnableButton unionButton = new EnableButton("union-button", "Union");
            EnableButton unionAndDeleteButton = new EnableButton("union-and-delete-source-button", "Union and delete source");
            EnableButton differenceButton = new EnableButton("difference-button", "Difference");
            EnableButton differenceAndDeleteButton = new EnableButton("difference-and-delete-source-button", "Difference and delete source");
            TransactionalSelector transactionalSelector = new TransactionalSelector(request, false);
            // Whether the source field was posted tells an action submission apart from the first
            // display of the page.
            boolean isSource = sourcePrefixField.isPresent();
            sourcePrefixField.copyValueTo(cursor);
            // On first display, the source is seeded from the path and the current database.
            if (!isSource) {
                sourcePrefixField.setDbName(dbName);
                UrlKeys.decodeKeyPrefix(cursor, request.getPathInfo());
                sourcePrefixField.setValue(cursor);
            }
            destinationPrefixField.copyValueTo(copyCursor);
            // The destination defaults to the source prefix in the same database, for the user to
            // edit.
            if (!destinationPrefixField.present) {
                destinationPrefixField.setDbName(dbName);
                copyCursor.copyFrom(cursor);
                destinationPrefixField.setValue(copyCursor);
            }
            String destinationDbName = destinationPrefixField.getDbName();
            if (isSource) {
                // A transfer onto itself, with the same prefix and the same database, is rejected
                // with 400.
                if (copyCursor.equals(cursor) && dbName.equals(destinationDbName))
                    throw new RemoteItemSpaceException(400, "Source must not equal destination");
                String done = null;
                ItemTransfer.Operation operation = null;
                if (copySafelyButton.isRequested(request)) {
                    done = "Copied suffixes of source onto destination";
                    operation = ItemTransfer.Operation.COPY_SAFELY;
                }
                else if (copyForcedButton.isRequested(request)) {
                    done = "Copied suffixes of source onto destination";
                    operation = ItemTransfer.Operation.COPY_FORCED;
                }
                else if (moveSafelyButton.isRequested(request)) {
                    done = "Moved suffixes from source onto destination";
                    operation = ItemTransfer.Operation.MOVE_SAFELY;
                }
                else if (moveForcedButton.isRequested(request)) {
                    done = "Moved suffixes from source onto destination";
                    operation = ItemTransfer.Operation.MOVE_FORCED;
                }
                else if (intersectButton.isRequested(request)) {
                    done = "Intersected into destination";
                    operation = ItemTransfer.Operation.INTERSECT;
                }
                else if (intersectAndDeleteButton.isRequested(request)) {
                    done = "Intersected into destination and deleted source";
                    operation = ItemTransfer.Operation.INTERSECT_AND_DELETE_SOURCE;
                }
                else if (unionButton.isRequested(request)) {
                    done = "Unioned, i.e. merged suffixes of source into destination";
                    operation = ItemTransfer.Operation.UNION;
                }
                else if (unionAndDeleteButton.isRequested(request)) {
                    done = "Unioned, i.e. lmerged suffixes of source into destination and deleted source";
                    operation = ItemTransfer.Operation.UNION_AND_DELETE_SOURCE;
                }
                else if (differenceButton.isRequested(request)) {
                    done = "Deleted suffixes of source from destination";
                    operation = ItemTransfer.Operation.DIFFERENCE;
                }
                else if (differenceAndDeleteButton.isRequested(request)) {
                    done = "Deleted suffixes of source from destination and deleted source";
                    operation = ItemTransfer.Operation.DIFFERENCE_AND_DELETE_SOURCE;
                }
                else
                    throw new RemoteItemSpaceException(200, "No operation selected.");
                // The destination always needs WRITE permission. The source is upgraded from READ
                // to WRITE only for operations that delete or move source data; the switch has no
                // default, so the others keep the READ instance.
                ItemSpace destinationItemSpace = getWritableItemSpaceByName(request, response, destinationDbName);
                switch (operation) {
                case MOVE_SAFELY:
                case MOVE_FORCED:
                case DIFFERENCE_AND_DELETE_SOURCE:
                case UNION_AND_DELETE_SOURCE:
                case INTERSECT_AND_DELETE_SOURCE:
                    databaseItemSpace = getWritableItemSpaceByName(request, response, dbName);
                }
                try {
                    ItemTransfer transfer = new ItemTransfer();
                    boolean isAllSourceItems = true;
                    boolean isAllDestinationItems = true;
                    boolean isFirstTransaction = false;
                    int batchSize = 20000;
                    // Retries may run for up to 60000 ms (one minute) in batches of 20000.
                    long retryTimeOut = 60*1000;
                    transfer.transfer(operation,
                                       databaseItemSpace,
                                       cursor,
                                       destinationItemSpace,
                                       copyCursor,
                                       transactionalSelector.isTransactional(),
                                       retryTimeOut,
                                       isAllSourceItems,
                                       isAllDestinationItems,
                                       isFirstTransaction,
                                       batchSize);
                }
                catch (OptimisticLockConflictException e) {
                    // An optimistic lock conflict is reported as 409 so the client can retry.
                    throw new RemoteItemSpaceException(409, " A transaction lock conflict occurred. "
                                                            + "It is suggested to try again.");
                }
                catch (IOException e) {
                    throw new RemoteItemSpaceException(400, e.getMessage());
                }
                // Success is also sent as a RemoteItemSpaceException with status 200, so the
                // confirmation shows on the error page and the form is not drawn again.
                throw new RemoteItemSpaceException(200, done);
            }
            new BannerPage("DorsaVo Database Transfer Suffixes").render(request, response, dbName, cursor);
            out.println("<form action=\"\" method=\"post\" id=\"copy-form\">");
            sourcePrefixField.write(out);
            destinationPrefixField.write(out);
            copySafelyButton.write(out);
            copyForcedButton.write(out);
            moveSafelyButton.write(out);
            moveForcedButton.write(out);
            intersectButton.write(out);
            intersectAndDeleteButton.write(out);
            unionButton.write(out);
            unionAndDeleteButton.write(out);
            differenceButton.write(out);
            differenceAndDeleteButton.write(out);
            out.println("<p>");
            transactionalSelector.writeTo(out);
            out.println("<input type=\"hidden\" name=\"action\" value=\"transfer-suffixes\"/>");
            writeHiddenInputs(request, out, dbName, null);
            out.println("</form>");
            out.println("</body></html>");
        }
    }

    /**
     * Maps the "pattern-insert-delete-mode" radio choice to an InsertDeleteMode by index. The
     * option order fixes the mapping, so reordering options changes the meaning of a choice.
     */
    static class PatternModeSelector extends RadioGroup {
        int mode = 0;

        PatternModeSelector (HttpServletRequest request) {
            super ("pattern-insert-delete-mode",
                    new RadioGroup.RadioOption("none", "Leave Patterns"),
                    new RadioGroup.RadioOption("delete", "Delete Patterns"),
                    new RadioGroup.RadioOption("delete_suffixes", "Delete Pattern Suffixes"));
            applyRequest(request);
            mode = selectedIndex;
        }

        InsertDeleteMode selectedMode() {
            // Index 0 keeps patterns, 1 deletes them, 2 deletes their suffixes, and any other
            // index falls back to NONE.
            return mode == 0 ? InsertDeleteMode.NONE
                    : mode == 1 ? InsertDeleteMode.DELETE
                            : mode == 2 ? InsertDeleteMode.DELETE_SUFFIXES
                                    : InsertDeleteMode.NONE;
        }

    }

    /**
     * Maps the "result-insert-delete-mode" radio choice by index. The first option, index 0, means
     * INSERT, which is what a query does with its results unless the user picks otherwise.
     */
    static class ResultModeSelector extends RadioGroup {
        int mode = 0;

        ResultModeSelector (HttpServletRequest request) {
            super ("result-insert-delete-mode",
                    new RadioGroup.RadioOption("insert", "Insert Results"),
                    new RadioGroup.RadioOption("delete", "Delete Results"),
                    new RadioGroup.RadioOption("delete-suffixes", "Delete Result Suffixes"),
                    new RadioGroup.RadioOption("none", "Leave Results"));
            applyRequest(request);
            mode = selectedIndex;
        }

        InsertDeleteMode selectedMode() {
            // Index 0 inserts, 1 deletes, 2 deletes suffixes, and index 3 or any other value
            // leaves results alone.
            return mode == 0 ? InsertDeleteMode.INSERT
                    : mode == 1 ? InsertDeleteMode.DELETE
                            : mode == 2 ? InsertDeleteMode.DELETE_SUFFIXES
                                    : InsertDeleteMode.NONE;
        }

    }

    /**
     * The selected index is the format number used throughout writeEditPage; the option order must
     * stay table, extended JSON, underscored JSON, Items.
     */
    static class FormatSelector extends RadioGroup {
        FormatSelector (HttpServletRequest request) {
            super ("format",
                    new RadioGroup.RadioOption("table", "Show Table"),
                    new RadioGroup.RadioOption("json-extended", "Show extended JSON"),
                    new RadioGroup.RadioOption("json-underscore", "Show underscored JSON"),
                    new RadioGroup.RadioOption("items", "Show Items"));
            applyRequest(request);
        }

        int selectedFormat() {
            return selectedIndex;
        }
    }



    /**
     * A checkbox whose initial state is isDefault, then overridden by the posted form value.
     */
    static class TransactionalSelector extends CheckboxField{
        TransactionalSelector (HttpServletRequest request, boolean isDefault) {
            super ("is-transactional", "Transactional", isDefault);
            readRequest(request);
        }

        boolean isTransactional() {
            return isChecked();
        }
    }

    static void writeQueryPage(HttpServletRequest request, HttpServletResponse response, String dbName,
            ItemSpace databaseItemSpace)
        throws IOException, RemoteItemSpaceException, SyntaxException {
        try (   Cu cursor = Cu.alloc();
                Cu copyCursor = Cu.alloc();
                Cu resultCursor = Cu.alloc();
        ) {
            ServletOutputStream out = response.getOutputStream();
            response.setContentType("text/html");
            // The path gives the default query prefix; a posted "current-prefix" field overrides
            // it.
            UrlKeys.decodeKeyPrefix(cursor, request.getPathInfo());
            PrefixField queryPrefixField = new PrefixField(request, "Query to Execute Prefix", "current-prefix", true);
            PrefixField patternInputPrefixField = new PrefixField(request, "Pattern Input Prefix", "pattern-input-prefix", true);
            PrefixField resultOutputPrefixField = new PrefixField(request, "Result Output Prefix", "result-output-prefix", true);
            if (!queryPrefixField.isPresent()) {
                queryPrefixField.setValue(cursor);
                queryPrefixField.setDbName(dbName);
            }
            // The cursor is reloaded from the field, which holds either the posted value or the
            // path-derived default just set.
            queryPrefixField.copyValueTo(cursor);
            patternInputPrefixField.copyValueTo(copyCursor);
            // Pattern input and result output default to the current database when their fields
            // were not posted.
            if (!patternInputPrefixField.present)
                patternInputPrefixField.setDbName(dbName);
            resultOutputPrefixField.copyValueTo(resultCursor);
            if (!resultOutputPrefixField.present)
                 resultOutputPrefixField.setDbName(dbName);
            EnableButton executeButton = new EnableButton("execute", "Execute");
            PatternModeSelector patternModeSelector = new PatternModeSelector(request);
            ResultModeSelector resultModeSelector = new ResultModeSelector(request);
            TransactionalSelector transactionalSelector = new TransactionalSelector(request, false);

            DorsaVoMap<Object, Object>dataMap = new DorsaVoMap<>(databaseItemSpace);
            DorsaVoMap<Object, Object> queryMap = dataMap.getMap(cursor);
            // hasDefinition may cut the cursor back to just before a definition attribute, so a
            // prefix that points inside a definition still names the query.
            if (!hasDefinition(queryMap, cursor))
                throw new RemoteItemSpaceException(400, "The 'definition' attribute was not found in the current prefix.");
            // The field shows the cursor, which hasDefinition may have shortened.
            queryPrefixField.setValue(cursor);

            // Pattern input comes from the current database unless another database is named, in
            // which case READ access is required.
            ItemSpace patternInputDb = databaseItemSpace;
            String patternInputDbName = patternInputPrefixField.getDbName();
            if (!dbName.equals(patternInputDbName))
                patternInputDb = ServletSupport.getItemSpaceByName(request, response, patternInputDbName, ItemSpaceAccessPermissions.READ);
            InsertDeleteMode patternInsertDeleteMode = patternModeSelector.selectedMode();
            InsertDeleteMode resultInsertDeleteMode = resultModeSelector.selectedMode();
            String resultOutputDbName = resultOutputPrefixField.getDbName();
            // When results are left alone, the output database is simply the input database; any
            // other result mode needs the output database with WRITE access.
            ItemSpace resultOutputDb = patternInputDb;
            if (resultInsertDeleteMode != InsertDeleteMode.NONE)
                resultOutputDb = getWritableItemSpaceByName(request, response, resultOutputDbName);

            // Execute sends the query's own output as the response and returns without drawing the
            // form.
            if (executeButton.isRequested(request)) {
                runPatternQuery(queryMap, new DorsaVoMap<Object, Object>(patternInputDb).getMap(copyCursor),
                                new DorsaVoMap<Object, Object>(resultOutputDb).getMap(resultCursor),  transactionalSelector.isTransactional(),
                                patternInsertDeleteMode, resultInsertDeleteMode,
                                new RootMaps.NoOpDataBaseOpener(), request, response);
                return;
            }

            new BannerPage("DorsaVo Database Query").render(request, response, dbName, cursor);
            out.println("<form action=\"\" method=\"post\" id=\"query-form\">");
            queryPrefixField.write(out);
            patternInputPrefixField.write(out);
            resultOutputPrefixField.write(out);
            executeButton.write(out);
            patternModeSelector.write(out);
            resultModeSelector.write(out);
            out.println("<p>");
            transactionalSelector.writeTo(out);
            out.println("<input type=\"hidden\" name=\"action\" value=\"query-page\"/>");
            writeHiddenInputs(request, out, dbName, cursor);
            out.println("</form>");
            out.println("</body></html>");
        }
    }

    static boolean hasDefinition(DorsaVoMap<Object, Object> queryMap,
            Cu cursor) {
        // Scans each component. For example, cursor MyQuery definition ... is cut to MyQuery, and
        // true is returned even if queryMap, built from the longer cursor, has no definition key.
        for (int off = 0; off < cursor.length(); off = cursor.skipComponent(off)) {
            if (PatternQuery.DEFINITION_ATTRIBUTE.equals(cursor.componentAt(off))) {
                cursor.setLength(off);
                return true;
            }
        }
        // With no definition in the cursor, the query map must hold a definition key directly.
        if (queryMap.containsKey(PatternQuery.DEFINITION_ATTRIBUTE))
            return true;
        return false;
    }

    static void runPatternQuery(DorsaVoMap<Object, Object> queryMap, DorsaVoMap<Object, Object> patternInputMap,
            DorsaVoMap<Object, Object> resultOutputMap, boolean isTransactional, InsertDeleteMode patternInsertDeleteMode,
            InsertDeleteMode resultInsertDeleteMode, RootMaps.DataBaseOpener dataBaseOpener,
            HttpServletRequest request, HttpServletResponse response)
        throws RemoteItemSpaceException, IOException, SyntaxException {
        try {
            DorsaVoMap<Object, Object> queryAttributemap = queryMap.getMap(PatternQuery.DEFINITION_ATTRIBUTE);
            // The definition must sit directly under the query prefix; otherwise the request fails
            // with 400.
            if (queryAttributemap.isEmpty())
                throw new RemoteItemSpaceException(400, "The 'definition' attribute was not found "
                                                            + "directly under that query prefix.");
            PatternQuery patternQuery = new PatternQuery(queryMap);
            // The query is compiled before root maps are bound, because compilation tells which
            // roots it references.
            patternQuery.compile(CompilerType.TOPO);
            RootMaps rootMaps = patternQuery.getRootMaps();
            // Each root is built only when the query references it, so the request body is read
            // and the session touched only when needed.
            if (rootMaps.isReferenced(RootMaps.Type.QUERY_DEFINITION)) {
                DorsaVoMap<Object, Object> copyMap = new DorsaVoMap<>(new VolatileItemSpace());
                // The definition is copied into a volatile space, so the query reads a separate
                // copy rather than the stored definition.
                copyMap.keySuffixSet().addAll(queryAttributemap.keySuffixSet());
                rootMaps.setRootMapByType(RootMaps.Type.QUERY_DEFINITION, copyMap);
            }
            if (rootMaps.isReferenced(RootMaps.Type.REQUEST_PARAMETERS)) {
                DorsaVoMap<Object, Object> requestParameterMap = requestParameterMap(request);
                rootMaps.setRootMapByType(RootMaps.Type.REQUEST_PARAMETERS, requestParameterMap);
            }
            if (rootMaps.isReferenced(RootMaps.Type.REQUEST_HEADER)) {
                DorsaVoMap<Object, Object> requestHeaderMap = requestHeaderMap(request);
                rootMaps.setRootMapByType(RootMaps.Type.REQUEST_HEADER, requestHeaderMap);
            }
            DorsaVoMap<Object, Object> responseHeaderMap = null;
            if (rootMaps.isReferenced(RootMaps.Type.RESPONSE_HEADER)) {
                responseHeaderMap = new DorsaVoMap<>(new VolatileItemSpace());
                rootMaps.setRootMapByType(RootMaps.Type.RESPONSE_HEADER, responseHeaderMap);
            }
            if (rootMaps.isReferenced(RootMaps.Type.REQUEST_CONTENT)) {
                // This consumes the request body, which can be read only once.
                DorsaVoMap<Object, Object> contentMap = readRequestContent(request, response);
                rootMaps.setRootMapByType(RootMaps.Type.REQUEST_CONTENT, contentMap);
            }
            DorsaVoMap<Object, Object> responseContentMap = null;
            if (rootMaps.isReferenced(RootMaps.Type.RESPONSE_CONTENT)) {
                responseContentMap = new DorsaVoMap<>(new VolatileItemSpace());
                rootMaps.setRootMapByType(RootMaps.Type.RESPONSE_CONTENT, responseContentMap);
            }
            if (rootMaps.isReferenced(RootMaps.Type.SESSION)) {
                DorsaVoMap<Object, Object> sessionMap = sessionQueryMap(request);
                rootMaps.setRootMapByType(RootMaps.Type.SESSION, sessionMap);
            }
            // Referenced databases are opened only after every built-in root has been bound.
            dataBaseOpener.openDataBases(rootMaps);
            patternQuery.execute(patternInputMap, resultOutputMap, patternInsertDeleteMode, resultInsertDeleteMode);
            // Response headers are applied before any content is written, because headers cannot
            // change once the body starts; a Content-Type set by the query is then seen below.
            if (responseHeaderMap != null)
               applyResponseHeaders(response, responseHeaderMap);
            if (responseContentMap != null) {
                ServletOutputStream out = response.getOutputStream();
                try (Cu cursor = Cu.alloc()) {
                    String contentType = response.getHeader("Content-Type");
                    DorsaVoMap<Attribute, Object> blobMap = responseContentMap.getAttributeMap(Attribute.BLOB);
                    // A BLOB attribute in the response content is streamed as a blob; otherwise
                    // the content is written as JSON, with the JSON type used only when the query
                    // set no Content-Type.
                    if (!blobMap.isEmpty())
                        new BlobDownloadOperation(response, out, blobMap).execute(responseContentMap.getItemSpace(), cursor);
                    else {
                        if (contentType == null)
                            response.setContentType("application/json");
                        new JsonDownloadOperation(out).execute(responseContentMap.getItemSpace(), cursor);
                    }
                }
            }
            else
                response.setContentLength(0);
            if (responseContentMap == null)
                response.setContentType("application/json");
            response.setStatus(200);
        }
        catch (Exception e){
            // Every failure, including the 400 for a missing definition, is rewrapped as a 400
            // whose HTML-escaped message sits under a "Query error" heading; a null message shows
            // as empty.
            throw new RemoteItemSpaceException(400, "<p>Query error: <p>" +
                            Parser.htmlEscape(e.getMessage() == null ? "" : e.getMessage()) + "<p>");
        }
    }

    static void writeHiddenInputs(HttpServletRequest request, ServletOutputStream out, String dbName, Cu cursor)
            throws IOException {
        // The "database" field written here is what doMutation reads first to find the database of
        // a posted form.
        out.println("<input type=\"hidden\" id=\"context-path\" name=\"context-path\" value=\"" +
            Parser.htmlAttributeEscape(request.getContextPath()) + "\"/>");
        out.println("<input type=\"hidden\" id=\"servlet-path\" name=\"servlet-path\" value=\"" +
            Parser.htmlAttributeEscape(request.getServletPath()) + "\"/>");
        out.println("<input type=\"hidden\" id=\"database\" name=\"database\" value=\"" +
            Parser.htmlAttributeEscape(dbName) + "\"/>");
    }

    /**
     * This method handles PUT requests
     */
    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // PUT, POST and DELETE all share one handler, which dispatches on method, Content-Type and
        // action.
        doMutation(request, response);
    }

    /**
     * This method handles POST requests
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        doMutation(request, response);
    }

    /**
     * This method handles DELETE requests
     */
    @Override
    public void doDelete(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        doMutation(request, response);
    }


    final static Object LOCK = new Object();
    /**
     * This method processes mutation requests: POST, DELETE, and PUT.
     */
    public void doMutation(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // The name comes from the "database" form field written by writeHiddenInputs, or else from
        // the path; when neither names one, it is "" for the error page.
        String dbName = request.getParameter("database");
        if (dbName == null)
            dbName = MetaData.getItemSpaceNameFromPathInfo(request.getPathInfo());
        // An empty string instead of null lets the error page and the dbName.equals comparisons
        // work without a null check.
        if (dbName == null)
            dbName = "";
        // The inner try turns SyntaxException into 400 and calls ResponseCleanup.finish in its
        // finally. That finish therefore runs before the outer catch writes any error page.
        try {
            // The method is lowercased so it compares equal to "put", "delete" and "post" whatever
            // case it arrived in.
            String method = request.getMethod().toLowerCase();
            try {
                try (       Cu totalCursor = Cu.alloc();
                ) {
                    String contentType = request.getContentType();
                    String action = request.getParameter("action");
                    // The database is first resolved with READ permission for every content type;
                    // branches that change data look it up again with WRITE.
                    ItemSpace databaseItemSpace = ServletSupport.getItemSpaceByPathInfo(request, response, ItemSpaceAccessPermissions.READ);
                    UrlKeys.decodeKeyPrefix(totalCursor, request.getPathInfo());
                    // The whole header value is compared, ignoring case, so a value with
                    // parameters such as a charset does not match here and is handled by the blob
                    // branch at the end.
                    if ("application/json".equalsIgnoreCase(contentType)) {
                        ItemSpace writeable =
                            getWritableItemSpaceByPath(request, response);
                        // PUT merges the JSON into the prefix, DELETE removes the subtree, and
                        // POST either runs the query stored at the prefix or writes the JSON under
                        // a new Index.
                        if (method.equals("put")) {
                            if ("write".equals(action))
                                throw new RemoteItemSpaceException(400, "Method PUT for application/json does not take action=write");
                            JsonUnionOperation operation = new JsonUnionOperation(request);
                            runInTransaction(request, response, operation, writeable, totalCursor);
                        }
                        else if (method.equals("delete")) {
                            if ("write".equals(action))
                                throw new RemoteItemSpaceException(400, "Method DELETE for application/json does not take action=write");
                            runInTransaction(request, response, new DeleteSubspaceOperation(), writeable, totalCursor);
                        }
                        else if (method.equals("post")) {
                            if ("execute-query".equals(action)) {
                                DorsaVoMap<Object, Object> dataMap = new DorsaVoMap<>(writeable);
                                DorsaVoMap<Object, Object> queryMap = dataMap.getMap(totalCursor);
                                executeQueryDefault(queryMap, dataMap, request, response);
                            }
                            else if ("write".equals(action)) {
                                // JsonCopyOperation moves totalCursor onto the new Index and
                                // returns true, so the client gets 200 and the location of the
                                // added content.
                                boolean added = (boolean) runInTransaction(request, response,
                                        new JsonCopyOperation(request), writeable, totalCursor);
                                writeStatusResult(response, added, totalCursor);
                            }
                            else 
                                throw new RemoteItemSpaceException(400, "Method POST for application/json requires action=query or action=write");
                        }
                        else
                            throw new RemoteItemSpaceException(400, "Method '" + method + "' is not recognized for application/json" );
                    }
                    else if ("application/x-www-form-urlencoded".equalsIgnoreCase(contentType)) {
                        // Form posts come from the HTML pages and reuse their renderers; any other
                        // action gives an empty response.
                        if ("edit".equals(action))
                            writeEditPage(request, response, dbName, databaseItemSpace, false);
                        else if ("transfer-suffixes".equals(action))
                            writeTransferPage(request, response, dbName, databaseItemSpace);
                        else if ("query-page".equals(action))
                            writeQueryPage(request, response, dbName, databaseItemSpace);
                        else if ("execute-query".equals(action)) {
                            ItemSpace writeable = getWritableItemSpaceByPath(request, response);
                            DorsaVoMap<Object, Object> dataMap = new DorsaVoMap<>(writeable);
                            DorsaVoMap<Object, Object> queryMap = dataMap.getMap(totalCursor);
                            executeQueryDefault(queryMap, dataMap, request, response);
                        }
                            
                    }
                    else if ("application/dorsavo".equals(contentType)) {
                        // Transaction control over application/dorsavo is accepted only by POST.
                        if (!method.equalsIgnoreCase("post"))
                            throw new RemoteItemSpaceException(400, "Method '" + method + "' is not recognized for application/dorsavo" );
                        if ("commit".equals(action)) {
                            // Commit waits for durability unless wait-for-durable=false is given;
                            // the ItemSpace is closed after commit or rollback.
                            TransactionParameters parameters = new TransactionParameters(request.getParameterMap());
                            boolean isWaitForDurable = parameters.isWaitForDurable();
                            ItemSpace writeable = getWritableItemSpaceByPath(request, response);
                            writeable.getTransactionManager().commit(isWaitForDurable);
                            writeable.close();
                        }
                        else if ("rollback".equals(action)) {
                            ItemSpace writeable = getWritableItemSpaceByPath(request, response);
                            writeable.getTransactionManager().rollback();
                            writeable.close();
                        }
                        else if ("item-transfer".equals(action)) {
                            transferItemsCommand(request, response, dbName, totalCursor);
                        }
                        else
                            throw new RemoteItemSpaceException(400, "action '" + action + "' is not recognized for application/dorsavo" );
                    }
                    else {
                        // Any other content type is stored as a blob at the prefix; a request with
                        // no Content-Type is rejected with 400.
                        if (contentType == null)
                            throw new RemoteItemSpaceException(400,
                                "Content-Type not specified in request");
                        ItemSpace writeable = getWritableItemSpaceByPath(request, response);
                        runInTransaction(request, response,
                                         new BlobUploadOperation(contentType, request.getInputStream()), writeable, totalCursor);
                    }
                }
            }
            catch (SyntaxException e) {
                throw new RemoteItemSpaceException(400,
                                "<p>Syntax error: <p>" + Parser.htmlEscape(e.getMessage()));
            }
            finally {
                ResponseCleanup.finish(response);
            }
        }
        catch (RemoteItemSpaceException e) {
            // The cursor is decoded again only to give the error page context; a decode failure
            // prints the original error and continues.
            try (Cu cursor = Cu.alloc()) {
                try {
                    UrlKeys.decodeKeyPrefix(cursor, request.getPathInfo());
                }
                catch (SyntaxException eix){
                    e.printStackTrace();
                }
                ErrorPage.writeErrorPage(new BannerPage("DorsaVo"),
                                         request, response,
                                         e, dbName, cursor);
            }
            catch (Exception e3){
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies Items from a source prefix named in the JSON body onto the path prefix of this
     * database, using COPY_SAFELY. The body gives source, an optional source_db and an optional
     * transactional flag that overrides the query parameter.
     */
    static void transferItemsCommand(HttpServletRequest request, HttpServletResponse response,
            String dbName, Cu cursor) throws RemoteItemSpaceException {
        try {
            TransactionParameters parameters = new TransactionParameters(request.getParameterMap());
            boolean defaultIsTransactional = parameters.isTransactionalFlag();
            long retryTimeOut = parameters.retryTimeOut();
            boolean isWaitForDurable = parameters.isWaitForDurable();
            VolatileItemSpace commandJson = new VolatileItemSpace();
            readJsonIntoSpace(request, commandJson);
            Attribute commandAttribute = new Attribute("command");
            Attribute sourceAttribute = new Attribute("source");
            Attribute sourceDbAttribute = new Attribute("source_db");
            Attribute isTransactionalAttribute = new Attribute("transactional");
            DorsaVoMap<Object, Object> commandMap = new DorsaVoMap<>(commandJson);
            boolean isTransactional = commandMap.getBooleanWithDefault(defaultIsTransactional,
                                                    isTransactionalAttribute);
            // The first key of the map under "source" is the whole source prefix as a key array;
            // an empty "source" map may give null or throw NoSuchElementException, and both end in
            // a 400.
            Object[] sourceItemSpaceKeyPrefix = commandMap.getSuffixMap(sourceAttribute).firstKey();
            if (sourceItemSpaceKeyPrefix == null)
                throw new RemoteItemSpaceException(400, "transfer-items command missing 'source'");
            // The destination is this database with WRITE access; the source is this database too
            // unless source_db names another, which needs only READ.
            ItemSpace databaseItemSpace = getWritableItemSpaceByName(request, response, dbName);
            String sourceDbName = commandMap.getString(sourceDbAttribute);
            ItemSpace sourceItemSpace = databaseItemSpace;
            if (sourceDbName != null)
                sourceItemSpace = getReadableItemSpaceByName(request, response, sourceDbName);
            try (Cu sourceCursor = Cu.alloc(sourceItemSpaceKeyPrefix)){
                ItemTransfer transfer = new ItemTransfer();
                boolean isAllSourceItems = true;
                boolean isAllDestinationItems = false;
                boolean isFirstTransaction = true;
                int batchSize = 20000;
                transfer.transfer(ItemTransfer.Operation.COPY_SAFELY,
                                 sourceItemSpace, sourceCursor,
                                 databaseItemSpace, cursor,
                                 isTransactional,
                                 retryTimeOut,
                                 isAllSourceItems, isAllDestinationItems,
                                 isFirstTransaction, batchSize);
            }
        }
        catch (IOException | SyntaxException | NoSuchElementException e) {
            // Input, syntax and missing-key failures are all reported as 400 with their message.
            throw new RemoteItemSpaceException(400, e.getMessage());
        }
    }

    /**
     * Parses the whole request body as JSON with underscore quoting into the given space; the body
     * stream can be read only once per request.
     */
    static void readJsonIntoSpace(HttpServletRequest request, ItemSpace space)
            throws IOException, SyntaxException {
        ServletInputStream in = request.getInputStream();
        JsonParser parser = new JsonParser(in);
        parser.setUnderScoreQuoting(true);
        parser.parse(space);
    }

    static Object runInTransaction(HttpServletRequest request, HttpServletResponse response,
                                   DoTransactionally.Operation operation,
                                   ItemSpace databaseItemSpace,
                                   Cu cursor) throws RemoteItemSpaceException {
        try {
            // Transaction settings come from the request's query parameters, so any action can be
            // made non-transactional, or given a different retry time or durability wait, by the
            // client.
            TransactionParameters parameters= new TransactionParameters(request.getParameterMap());
            DoTransactionally transaction = new DoTransactionally(databaseItemSpace, cursor,
                    parameters.retryTimeOut(),
                    parameters.isWaitForDurable(),
                    parameters.isTransactionalFlag(), false );
            return transaction.execute(operation);
        }
        catch (Exception e) {
            // Any failure inside the operation, including a bad parameter value, is reported as a
            // 400 carrying the exception message.
            throw new RemoteItemSpaceException(400, e.getMessage());
        }
    }

    final static NonEmptyParameter ACTION_PARAMETER = new NonEmptyParameter("action", "", false);
    final static BooleanOption TRANSACTIONAL_PARAMETER = new BooleanOption("transactional", true);
    final static BooleanOption WAIT_FOR_DURABLE_PARAMETER = new BooleanOption("wait-for-durable", true);
    /**
     * Defaults to 3600000 ms (60 * 60 * 1000, one hour) and accepts values from 0 to
     * Long.MAX_VALUE.
     */
    final static LongParameter RETRY_TIMEOUT_PARAMETER = new LongParameter("retry-time-out", 60*60*1000, 0, Long.MAX_VALUE);
    /**
     * The group that TransactionParameters reads the request against: action, transactional,
     * retry-time-out and wait-for-durable.
     */
    final static ParameterGroup PARAMETER_SET = new ParameterGroup(ACTION_PARAMETER, TRANSACTIONAL_PARAMETER,
    		RETRY_TIMEOUT_PARAMETER, WAIT_FOR_DURABLE_PARAMETER);
    static class TransactionParameters extends AbstractSettings {
        TransactionParameters(Map<String, String[]> parameterMap) throws SyntaxException {
            super(parameterMap, PARAMETER_SET);
        }

        boolean isTransactionalFlag() {
            // Defaults to true, so operations run transactionally unless transactional=false is
            // passed.
            return TRANSACTIONAL_PARAMETER.isTrue(this);
        }

        boolean isWaitForDurable() {
            // Defaults to true, so commits wait for durability unless wait-for-durable=false is
            // passed.
            return WAIT_FOR_DURABLE_PARAMETER.isTrue(this);
        }

        long retryTimeOut() {
            return RETRY_TIMEOUT_PARAMETER.resolveLong(this);
        }
    }

    /**
     * The default of Long.MAX_VALUE makes the listing loops run until the data ends when no limit
     * is given.
     */
    final static LongParameter LIMIT_PARAMETER = new LongParameter("limit", Long.MAX_VALUE, 0, Long.MAX_VALUE);
    static class LimitParameters extends AbstractSettings {
        LimitParameters(Map<String, String[]> parameterMap) throws SyntaxException {
            // Reads only action and limit, so the listing actions accept limit alongside the
            // action parameter.
            super(parameterMap, ACTION_PARAMETER, LIMIT_PARAMETER);
        }

        long limit() {
            return LIMIT_PARAMETER.resolveLong(this);
        }
    }
}
