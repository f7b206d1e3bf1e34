package com.dorsavo.remote;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Ends a response's output. It may be called more than once.
 */
class ResponseCleanup
{
    static void finish(HttpServletResponse response)
    {
        try
        {
            response.getOutputStream().close();
        }
        catch (IOException | IllegalStateException e)
        {
            // the response has nothing more to end
        }
    }
}
