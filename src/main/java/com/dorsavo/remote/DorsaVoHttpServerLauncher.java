/*
 * Starts an HTTP server from the command line. The arguments are a home directory, the server URL
 * and an optional remote item-space URL; afterwards the main thread sleeps so the process stays
 * alive.
 */
package com.dorsavo.remote;

import com.dorsavo.http.DorsaVoHttpServer;

import java.io.File;
import java.net.URL;

public class DorsaVoHttpServerLauncher
{
    public static void main(String... args)
    {
        try
        {
            if (args.length < 2)
            {
                System.out.println("usage: <homedirectory> <httpserverUrl> [<remoteItemSpaceUrl>]");
                return;
            }
            File home = new File(args[0]);
            URL url = new URL(args[1]);
            URL remoteItemSpaceUrl = args.length >= 3 && !args[2].trim().equals("") ? new URL(
                    args[2]) : null;
            System.out.println("Home=" + home + " httpUrl=" + url + " RemoteItemSpaceUrl="
                    + remoteItemSpaceUrl);
            DorsaVoHttpServer server = new DorsaVoHttpServer(home, null, true, url,
                    remoteItemSpaceUrl, "");
            // Wait forever
            Thread.sleep(Long.MAX_VALUE);
        } catch (Throwable t)
        {
            // Also catches a malformed URL argument, which ends main after printing the trace.
            t.printStackTrace();
        }
    }
}
