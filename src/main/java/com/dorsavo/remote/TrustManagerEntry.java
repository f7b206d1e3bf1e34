/*
 * Wraps a single TrustManager as a trust entry and returns it unchanged. Its text form is the
 * fixed word "TrustManager".
 */
package com.dorsavo.remote;

import java.io.IOException;

import javax.net.ssl.TrustManager;

class TrustManagerEntry extends TrustEntry
{
    private TrustManager trustManager;

    TrustManagerEntry(TrustManager trustManager) throws IOException
    {
        this.trustManager = trustManager;
    }

    @Override
    TrustManager getTrustManager()
    {
        return trustManager;
    }

    public String toString()
    {
        return "TrustManager";
    }
}
