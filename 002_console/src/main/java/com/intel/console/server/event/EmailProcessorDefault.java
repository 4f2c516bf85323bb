/*
 * Sends one email per receiver for each event, using a single background thread fed by a queue.
 * addEmail first drops repeated health events inside a cool-down window, starts the thread on
 * first use, then queues an EmailSingle for each receiver that EmailUtil approves. run() takes
 * emails off the queue and passes them to EmailSender until close() sets the stop flag, closes the
 * queue and waits for the thread.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.event.emailGroup.EmailQueue;
import com.intel.console.server.event.emailGroup.EmailSender;
import com.intel.console.server.event.emailGroup.EmailUtil;
import com.intel.console.server.event.emailGroup.email.Email;
import com.intel.console.server.event.emailGroup.email.EmailSingle;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class EmailProcessorDefault extends Thread {

    /**
     * Single shared instance reached through get(); its thread is started lazily by
     * startThreadIfNeed.
     */
    private static EmailProcessorDefault instacne = new EmailProcessorDefault();

    public static EmailProcessorDefault get() {
        return instacne;
    }

    protected EmailQueue<Email> emailQueue = new EmailQueue<>();

    protected AtomicBoolean stopFlag = new AtomicBoolean(false);

    protected long timeout = 0;

    protected volatile Boolean isStartThread = false;

    EmailProcessorDefault() {
    }

    /**
     * Latest event sent for each entity-and-component key, shared across calls. The interval is
     * read from configuration on first use, with -1 meaning not yet loaded.
     */
    private static Hashtable<String, EventData> latestHealthEvents = new Hashtable<>();
    private static long healthEventCoolDownInterval = -1;

    public boolean needEmail(EventData event) {
        String faultComponent = event.getFaultComponent();
        if (faultComponent != null) {
            if (healthEventCoolDownInterval == -1) {
                String coolDownIntervalConf = Configuration.getProperty(InternalProperty.HEALTH_EVENT_COOLDOWN_INTERVAL.name());
                // Minutes to milliseconds: a setting of 10 gives 600000.
                healthEventCoolDownInterval = Integer.parseInt(coolDownIntervalConf) * 60 * 1000;//convert to milliseconds
            }
            if (healthEventCoolDownInterval == 0) {//if coolDownInterval is 0 -- no cooldown period, then send event
                return true;
            }

            // The key joins the entity id and the fault component, so entity 7 with component fan
            // gives 7-fan. Events without a fault component skip all of this and always send.
            String lastEventComponent = event.getEntityId() + "-" + faultComponent;
            long curEventTime = event.getTimestamp().getTime();
            EventData lastEvent = latestHealthEvents.get(lastEventComponent);

            if (lastEvent == null) {
                latestHealthEvents.put(lastEventComponent, event);
                return true;
            } else {
                if (!lastEvent.getFaultStatus().equals(event.getFaultStatus())) {  //if faultstatus toggles between error and normal, then send event
                    latestHealthEvents.put(lastEventComponent, event);
                    return true;
                }
                Long lastEventTime = lastEvent.getTimestamp().getTime();
                // With a 10-minute interval, a same-status event 5 minutes after the stored one is
                // dropped and the stored one is kept, so the window counts from the last event
                // sent, not the last one seen.
                if (lastEventTime + healthEventCoolDownInterval < curEventTime) {
                    latestHealthEvents.put(lastEventComponent, event);
                    return true;
                } else {
                    return false;
                }
            }

        }
        return true;

    }

    public void addEmail(EmailGroupConfig config, LinkedList<EmailReceiverData> receivers, EventData eventData) {
        //if General health event need send email
        if (!needEmail(eventData)) return;

        startThreadIfNeed();
        for (EmailReceiverData receiver : receivers) {
            if (EmailUtil.isNeedSend(config.getOwnerId(), receiver, eventData)) {
                addEmailEx1(config, receiver, eventData);
            }
        }
    }

    /**
     * The email is built with receiver.clone() rather than the caller's object. A failure to build
     * or queue it is logged as a warning, and only that receiver is skipped.
     */
    void addEmailEx1(EmailGroupConfig config, EmailReceiverData receiver, EventData eventData) {
        AppLogger.debug("begin add email with reciever:" + receiver.getReceiver());
        try {
            Email email = new EmailSingle(config, receiver.clone(), eventData);

            emailQueue.add(email, timeout);
            AppLogger.debug("end add email with reciever:" + receiver.getReceiver());
        } catch (Exception e) {
            AppLogger.warn("Failed to add email request:" + receiver.getReceiver() + " to queue with exception:" + e.getMessage());
        }
    }

    /**
     * Double-checked start: the unlocked read skips the lock once the thread runs, and the
     * re-check inside the block keeps two callers from both calling start(), which Thread rejects
     * a second time.
     */
    private void startThreadIfNeed() {
        if (isStartThread) {
            return;
        }
        synchronized (isStartThread) {
            if (!isStartThread) {
                start();
                isStartThread = true;
            }
        }
    }


    /**
     * The stop flag is set before the queue is closed so the run loop exits at its next check;
     * join then waits for it, and returns at once if the thread was never started.
     */
    void close() {
        stopFlag.set(true);
        emailQueue.close();

        try {
            join();
        } catch (Exception e) {
            AppLogger.error("EmailProcessorDefault.close(): exception:" + e.getMessage());
        }
    }

    @Override
    public void run() {
        while (!stopFlag.get()) {
            Email email = emailQueue.remove();
            // A null from remove is skipped, and the loop re-checks the stop flag.
            if (email == null) {
                continue;
            }

            EmailSender.sendEmail(email);
        }
    }

}
