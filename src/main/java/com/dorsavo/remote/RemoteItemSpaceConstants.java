package com.dorsavo.remote;

/**
 * The name lists of the default SSLCertificateNameVerifier, which KeyStoreAccessor builds when it
 * is given none. All are empty: a server certificate is then verified by the dialled host name or
 * address alone.
 */
public class RemoteItemSpaceConstants
{
	public static final String[] DEFAULT_MATCHING_COMMON_NAMES = {};
	public static final String[] DEFAULT_BLACK_LISTED_COMMON_NAMES = {};
	public static final String[] DEFAULT_MATCHING_DNS_NAMES = {};
	public static final String[] DEFAULT_BLACK_LISTED_DNS_NAMES = {};
	public static final String[] DEFAULT_MATCHING_IPS = {};
	public static final String[] DEFAULT_BLACK_LISTED_IPS = {};
}
