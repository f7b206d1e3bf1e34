/*
 * Abstract source of one TrustManager, supplied by each subclass.
 */
package com.dorsavo.remote;

import javax.net.ssl.TrustManager;

abstract class TrustEntry
{
    abstract TrustManager getTrustManager();
}
