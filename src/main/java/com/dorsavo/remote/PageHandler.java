/*
 * Base for page renderers, given the request, the response and an optional database name and key.
 */
package com.dorsavo.remote;

import com.dorsavo.Cu;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

abstract class PageHandler
{
    abstract void render(
        HttpServletRequest req, HttpServletResponse resp, String db, Cu key)
    throws IOException;
}
