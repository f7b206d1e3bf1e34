package com.dorsavo.remote;

import com.jaltalio.parsing.Parser;
import com.jaltalio.parsing.SyntaxException;
import com.dorsavo.Cu;
import com.dorsavo.FormattedItemParser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility methods for dealing with URLs and keys or key prefixes.
 */
class UrlKeys
{
    /**
     * Decodes a string containing a sequence of tokens representing key prefix
     * components, and appends them to the supplied Cu. The Cu is cleared first.
     * 
     * @param skeyPrefix
     *            a possibly empty string of token representations, separated by slashes, ending in a
     *            slash. E.g. "a/'b'/".
     * @param cursor
     *            a Cu that is cleared, and then has the key prefix components parsed from
     *            skeyPrefix added to it.
     * @throws SyntaxException
     *             if the skeyPrefix does not parse correctly.
     */
    static void decodeKeyPrefix(Cu cursor, String skeyPrefix) throws SyntaxException,
            IOException, RemoteItemSpaceException
    {
        cursor.clear();
        String[] components = Parser.decodeURIComponents(skeyPrefix);
        // the first two components are skipped
        for (int i = 2; i < components.length; i++)
        {
            FormattedItemParser fp = new FormattedItemParser(components[i]);
            boolean ok = fp.matchComponentToken(cursor);
            if (!ok)
                fp.err("badly formatted key prefix component");
        }
    }

    /**
     * The servlet's context path + domain. e.g. /dorsavo
     */
    public static String buildServletPath(HttpServletRequest req, String domain)
    {
        String resource = Parser.encodeURIComponents(domain.split("/"));
        return Parser.htmlAttributeEscape(req.getContextPath()
                + req.getServletPath() + resource);
    }

    /**
     * The servlet's context path + domain + the supplied key. e.g. /dorsavo/fred/'bob'
     * e.g. /infinitidb/serverpageclients/
     * e.g. /infinitidb/Unicode/
     */
    public static String buildKeyUrl(HttpServletRequest req, String domain, Cu key)
    {
        String resource = Parser.encodeURIComponents(domain.split("/"));
        String keyCode = Parser.encodeURIComponents(key.toComponentArrayAsStrings());
        return req.getContextPath() + req.getServletPath() + resource + keyCode;
    }

    /**
     * URL encoding of a collection by String form of domain path. E.g.
     * "ServerPageClients"
     */
    public static String encodePath(String domainPath)
    {
        String[] s = domainPath.split("/");
        return Parser.encodeURIComponents(s);
    }
}
