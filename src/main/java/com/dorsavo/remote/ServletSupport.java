/*
 * Holds one static MetaData shared by every servlet: init sets it, close clears it, and both lock
 * the class, so only the first init opens it and an init after close opens it again. Each request
 * lookup first runs getValidAuthority, which parses the Basic header and has the MetaData check
 * the password, then forwards to one MetaData method with the resulting Authority. Failures reach
 * the servlets as RemoteItemSpaceException carrying the HTTP status: 401 for a missing or
 * unparsable header, 503 while no MetaData is open, and whatever the MetaData calls themselves
 * throw.
 */
package com.dorsavo.remote;

import com.dorsavo.ItemSpace;
import com.dorsavo.http.DorsaVoServletContext;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What the servlets share: the MetaData of the server's data directory, opened once by the first
 * servlet's init, the check of a request's HTTP Basic credentials, and the lookups that forward to
 * the MetaData with those credentials.
 */
public class ServletSupport
{
    private static MetaData metaData;

    /**
     * Builds the DirectoryConfiguration from the context, opens its MetaData and, when the server
     * was given a remote item space URL, starts the remote item space server.
     */
    public static synchronized void init(ServletConfig config) throws ServletException
    {
        // A second init, from another servlet, returns here; after close the field is null again
        // and the next init reopens it.
        if (metaData != null)
            return;
        try
        {
            // The cast expects this server's context; any other ServletContext throws
            // ClassCastException, which the generic catch below wraps in a ServletException.
            DorsaVoServletContext context = (DorsaVoServletContext) config.getServletContext();
            DirectoryConfiguration dirConfig = new DirectoryConfiguration(context.getWebDirectory(),
                    context, context.getHttpUrl(), context.getRemoteItemSpaceUrl());
            // The field is set before the remote server starts, so if starting it throws, metaData
            // stays set and later init calls return early without starting it.
            metaData = MetaDataFactory.getMetaData(dirConfig, true);
            if (context.getRemoteItemSpaceUrl() != null)
                metaData.startRemoteItemSpaceServer(context.getRemoteItemSpaceUrl(),
                        context.getServletContextName(), metaData.isWriteable());
        }
        catch (ServletException e)
        {
            // Rethrown as is so the catch below does not wrap a ServletException a second time.
            throw e;
        }
        catch (Exception e)
        {
            throw new ServletException("DorsaVo: cannot open the metadata: " + e.getMessage(), e);
        }
    }

    public static synchronized void close()
    {
        if (metaData == null)
            return;
        try
        {
            // A failed close is only printed; the field is still cleared below, so a later init
            // opens a fresh MetaData.
            metaData.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        metaData = null;
    }

    static synchronized MetaData getMetaData() throws RemoteItemSpaceException
    {
        // Callers get 503 both before the first init and after close.
        if (metaData == null)
            throw new RemoteItemSpaceException(503, "The metadata is not open");
        return metaData;
    }

    /**
     * The request's Basic credentials, checked against the MetaData: 401 when they are absent or
     * wrong.
     */
    static Authority getValidAuthority(HttpServletRequest req, HttpServletResponse resp)
            throws RemoteItemSpaceException
    {
        String authorization = req.getHeader("Authorization");
        Authority authority = null;
        try
        {
            authority = Authority.getAuthorizationBasic(authorization);
        }
        catch (IllegalArgumentException e)
        {
            // not Basic, or not base 64
        }
        // Both a header the parser rejects and a null result from it end here as 401.
        if (authority == null)
            throw new RemoteItemSpaceException(401, "Please log in");
        // Runs on every lookup below, so each request pays one password check before any database
        // is touched.
        getMetaData().checkUserPassWordMatch(authority);
        return authority;
    }

    /**
     * The database named by the request's path, or null when the path names none.
     */
    static ItemSpace getItemSpaceByPathInfo(HttpServletRequest req, HttpServletResponse resp,
            ItemSpaceAccessPermissions permissions) throws IOException, RemoteItemSpaceException
    {
        Authority authority = getValidAuthority(req, resp);
        String pathInfo = req.getPathInfo();
        // The credentials are checked first, so a path naming no database still gets 401 without
        // valid credentials, and null only with them.
        if (MetaData.getItemSpaceNameFromPathInfo(pathInfo) == null)
            return null;
        return getMetaData().getItemSpaceByPathInfo(pathInfo, authority, permissions);
    }

    static ItemSpace getItemSpaceByName(HttpServletRequest req, HttpServletResponse resp,
            String itemSpaceName, ItemSpaceAccessPermissions permissions)
            throws IOException, RemoteItemSpaceException
    {
        // The receiver getMetaData() is evaluated before the argument, so here an unopened
        // MetaData gives 503 before any credential check, unlike getItemSpaceByPathInfo, where a
        // missing header gives 401 first.
        return getMetaData().openItemSpace(itemSpaceName, getValidAuthority(req, resp), permissions);
    }

    static Set<String> getItemSpaceNames(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, RemoteItemSpaceException
    {
        return getMetaData().getItemSpaceNames(getValidAuthority(req, resp));
    }

    static Set<String> getGrantedItemSpaceNames(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, RemoteItemSpaceException
    {
        return getMetaData().getGrantedItemSpacesForUser(getValidAuthority(req, resp));
    }

    static String getItemSpaceUrl(HttpServletRequest req, HttpServletResponse resp,
            String itemSpaceName) throws IOException, RemoteItemSpaceException
    {
        return getMetaData().getItemSpaceUrl(getValidAuthority(req, resp), itemSpaceName);
    }

    static long getItemSpaceSize(HttpServletRequest req, HttpServletResponse resp,
            String itemSpaceName) throws IOException, RemoteItemSpaceException
    {
        return getMetaData().getItemSpaceSize(getValidAuthority(req, resp), itemSpaceName);
    }

    static Set<String> getItemSpaceRoles(HttpServletRequest req, HttpServletResponse resp,
            String itemSpaceName) throws IOException, RemoteItemSpaceException
    {
        return getMetaData().getItemSpaceRoles(itemSpaceName, getValidAuthority(req, resp));
    }

    static Set<String> getItemSpacePermissions(HttpServletRequest req, HttpServletResponse resp,
            String itemSpaceName) throws IOException, RemoteItemSpaceException
    {
        return getMetaData().getItemSpacePermissionsForUser(itemSpaceName, getValidAuthority(req, resp));
    }

    static String getItemSpaceUser(HttpServletRequest req, HttpServletResponse resp,
            String itemSpaceName) throws IOException, RemoteItemSpaceException
    {
        return getMetaData().getItemSpaceUser(getValidAuthority(req, resp), itemSpaceName);
    }

    /**
     * The MetaData, for the admin user or a member of the admin role only (403 otherwise).
     */
    static MetaData getAdminMetaData(HttpServletRequest req, HttpServletResponse resp)
            throws RemoteItemSpaceException
    {
        // As in getItemSpaceByName, 503 comes before the credential and admin checks.
        MetaData metaData = getMetaData();
        metaData.checkIsAdmin(getValidAuthority(req, resp));
        return metaData;
    }
}
