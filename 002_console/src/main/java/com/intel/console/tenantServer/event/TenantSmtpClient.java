package com.intel.console.tenantServer.event;

import com.intel.console.server.event.SmtpClient;

/**
 * Sends the mails of a tenant's mail receivers.
 */
public class TenantSmtpClient extends SmtpClient {
	public TenantSmtpClient(String smtp, int port, String auth, boolean tls, boolean ssl, String account,
			String sender, String password) {
		super(smtp, port, auth, tls, ssl, account, sender, password);
	}
}
