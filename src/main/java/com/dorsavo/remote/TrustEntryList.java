/*
 * Keeps an ordered list of trust entries and turns it into the TrustManager array that SSL setup
 * expects. Plain managers are wrapped into entries on the way in.
 */
package com.dorsavo.remote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;

/**
 * An ArrayList of trust entries.
 */
class TrustEntryList extends ArrayList<TrustEntry>
{
    /**
     * The output array keeps list order, one manager per entry; an empty list gives an empty
     * array.
     */
    TrustManager[] toTrustManagers()
    {
        List<TrustManager> l = new ArrayList<TrustManager>();
        for (TrustEntry e : this)
        {
            l.add(e.getTrustManager());
        }
        return l.toArray(new TrustManager[size()]);
    }

    void addTrustManager(TrustManager tm) throws IOException
    {
        add(new TrustManagerEntry(tm));
    }

    void addTrustManagers(TrustManager[] tma) throws IOException
    {
        for (TrustManager tm : tma)
            addTrustManager(tm);
    }

    /**
     * Each entry is put on its own tab-indented line; an empty list gives an empty string.
     */
    public String toString()
    {
        String result = "";
        for (TrustEntry e : this)
        {
            result += "\n\t" + e;
        }
        return result;
    }
}
