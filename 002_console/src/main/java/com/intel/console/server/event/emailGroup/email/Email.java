/*
 * Contract for a message that EmailSender can send: its receiver, subject, priority and body,
 * where building the body may fail with ConsoleIllegalArgumentException.
 */
package com.intel.console.server.event.emailGroup.email;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.event.emailGroup.EmailPriority;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;

public interface Email {
	public EmailReceiverData getReceiver();
	public String getSubject();
	public EmailPriority getPriority();
	public String getContent() throws ConsoleIllegalArgumentException;
}
