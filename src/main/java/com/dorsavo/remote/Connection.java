/*
 * Bundles what one request needs: input and output streams, the parsed HTTP header, the
 * credentials, the request path, form parameters, item-space permissions and a Closeable. The
 * package-private constructor sets every field and the public getters return them as given. The
 * class opens and closes nothing itself, so the caller using getCloseable decides when the
 * underlying resource is released.
 */
package com.dorsavo.remote;

import com.dorsavo.http.DorsaVoHttpHeader;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class Connection {
	private InputStream input;
	private OutputStream output;
	private DorsaVoHttpHeader header;
	private Authority authority;
	private String requestUrlPath;
	/**
	 * Held apart from the streams; closing it is left to whoever obtains it from getCloseable.
	 */
	private Closeable closeable;
	private Map<String, String> formParams;
	private ItemSpaceAccessPermissions permissions;

	Connection(
			InputStream input,
			OutputStream output,
			DorsaVoHttpHeader header,
			Authority authority,
			String requestUrlPath,
			Closeable closeable,
			Map<String, String> formParams,
			ItemSpaceAccessPermissions permissions) {
		super();
		this.input = input;
		this.output = output;
		this.header = header;
		this.authority = authority;
		this.requestUrlPath = requestUrlPath;
		this.closeable = closeable;
		this.formParams = formParams;
		this.permissions = permissions;
	}

	public InputStream getConnectedInputStream() {
		return input;
	}

	public OutputStream getConnectedOutputStream() {
		return output;
	}

	public Closeable getCloseable() {
		return closeable;
	}

	public DorsaVoHttpHeader getHeader() {
		return header;
	}

	public Authority getAuthority() {
		return authority;
	}

	public String getRequestUrlPath() {
		return requestUrlPath;
	}

	public Map<String, String> getFormParams() {
		return formParams;
	}

	public ItemSpaceAccessPermissions getItemSpaceAccessPermissions() {
		return permissions;
	}
}
