package com.intel.console.server.event;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.event.emailGroup.EmailSender;
import com.intel.console.server.event.emailGroup.EmailUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Mails events in groups, with repeats silenced, when the owner's email group config is enabled.
 * <ul>
 * <li>Grouping: per receiver, events with the same group key (EmailUtil.getEmailGroupKey) are
 * collected from the first one on for the config's group wait (seconds), then sent in one mail.</li>
 * <li>Silence: an event with the same event key (EmailUtil.getEventDataKey) as one already mailed to
 * the receiver, and in the same life-cycle status, is dropped until the repeat interval (hours) has
 * passed since that one.</li>
 * </ul>
 */
public class EmailProcessorGroupSilence {
	private static EmailProcessorGroupSilence instance = new EmailProcessorGroupSilence();

	public static EmailProcessorGroupSilence get() {
		return instance;
	}

	private static class Group {
		final EmailGroupConfig config;
		final EmailReceiverData receiver;
		final LinkedList<EventData> events = new LinkedList<EventData>();

		Group(EmailGroupConfig config, EmailReceiverData receiver) {
			this.config = config;
			this.receiver = receiver;
		}
	}

	private final HashMap<String, Group> groups = new HashMap<String, Group>();
	private final HashMap<String, EventData> lastMailed = new HashMap<String, EventData>();
	private ScheduledExecutorService timer;

	EmailProcessorGroupSilence() {
	}

	public synchronized void addEmail(EmailGroupConfig config, LinkedList<EmailReceiverData> receivers,
			EventData eventData) {
		final long interval = EmailUtil.getRepeatInterval(config);
		final long time = eventData.getTimestamp().getTime();
		final String ownerPrefix = config.getOwnerId() + "|";
		// what was mailed longer ago than the repeat interval silences nothing any more
		lastMailed.entrySet().removeIf(e -> e.getKey().startsWith(ownerPrefix)
				&& time - e.getValue().getTimestamp().getTime() >= interval);
		for (EmailReceiverData receiver : receivers) {
			if (!EmailUtil.isNeedSend(config.getOwnerId(), receiver, eventData)) {
				continue;
			}
			String receiverKey = ownerPrefix + receiver.getId() + "|" + receiver.getReceiver();
			String eventKey = receiverKey + "|" + EmailUtil.getEventDataKey(eventData);
			EventData last = lastMailed.get(eventKey);
			if (last != null && EmailUtil.isLifeCycleStatusSame(last, eventData)
					&& time - last.getTimestamp().getTime() < interval) {
				EmailUtil.debug("silenced " + eventKey);
				continue;
			}
			lastMailed.put(eventKey, eventData);

			final String groupKey = receiverKey + "|" + EmailUtil.getEmailGroupKey(config, eventData);
			Group group = groups.get(groupKey);
			if (group == null) {
				group = new Group(config, receiver.clone());
				groups.put(groupKey, group);
				if (timer == null) {
					timer = Executors.newSingleThreadScheduledExecutor(r -> {
						Thread t = new Thread(r, "Email group sender");
						t.setDaemon(true);
						return t;
					});
				}
				timer.schedule(new Runnable() {
					@Override
					public void run() {
						send(groupKey);
					}
				}, config.getGroupWait(), TimeUnit.SECONDS);
			}
			group.events.add(eventData);
		}
	}

	private void send(String groupKey) {
		Group group;
		synchronized (this) {
			group = groups.remove(groupKey);
		}
		if (group != null) {
			EmailUtil.debug("send " + groupKey + ": " + EmailUtil.getEventsInfo(group.events));
			EmailSender.sendEmail(group.config, group.receiver, group.events);
		}
	}

	/**
	 * Stops the timer and sends the groups that are still waiting.
	 */
	public void close() {
		ArrayList<String> waiting;
		synchronized (this) {
			if (timer != null) {
				timer.shutdownNow();
				timer = null;
			}
			waiting = new ArrayList<String>(groups.keySet());
		}
		for (String groupKey : waiting) {
			send(groupKey);
		}
	}
}
