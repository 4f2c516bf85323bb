/*
 * Turns the text of a cooling anomaly event into inlet-temperature and temperature-rise
 * statistics, and formats them back into one readable line. The parsing constructor fills the
 * fields from the text. generateInfo reads whatever the fields hold when it is called, including
 * values set later through the setters.
 */
package com.intel.console.server.bean.coolingAnalysis;

import java.util.Date;
import com.intel.console.server.bean.BaseBean;
import java.sql.Timestamp;

public class CoolingAnomalyStatusData extends BaseBean {

    private static final long serialVersionUID = 415913634784622452L;

    private Date date;
    private Double dtavg;
    private Integer dtmax;
    private Integer dtmin;
    private int entityId;
    private Double tavg;
    private Integer tmax;
    private Integer tmin;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Double getDtavg() {
        return dtavg;
    }

    public void setDtavg(Double dtavg) {
        this.dtavg = dtavg;
    }

    public Integer getDtmax() {
        return dtmax;
    }

    public void setDtmax(Integer dtmax) {
        this.dtmax = dtmax;
    }

    public Integer getDtmin() {
        return dtmin;
    }

    public void setDtmin(Integer dtmin) {
        this.dtmin = dtmin;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public Double getTavg() {
        return tavg;
    }

    public void setTavg(Double tavg) {
        this.tavg = tavg;
    }

    public Integer getTmax() {
        return tmax;
    }

    public void setTmax(Integer tmax) {
        this.tmax = tmax;
    }

    public Integer getTmin() {
        return tmin;
    }

    public void setTmin(Integer tmin) {
        this.tmin = tmin;
    }


    /**
     * Leaves every statistic null and the entity id 0.
     */
    public CoolingAnomalyStatusData() {
    }

    /**
     * The status of a cooling anomaly event. Its Info lists the inlet temperatures and the
     * temperature rises of the anomaly as NAME=VALUE items (tavg, tmax, tmin, dtavg, dtmax, dtmin);
     * items it lacks stay unset.
     */
    public CoolingAnomalyStatusData(int entityId, Date eventTime, String eventInfo) {
        this.entityId = entityId;
        this.date = eventTime;
        // A null Info counts as empty text. Items are split on runs of commas, semicolons or
        // whitespace, so "tavg=24.5, tmax=30;dtmin=2" yields three items.
        for (String item : (eventInfo == null ? "" : eventInfo).split("[,;\\s]+")) {
            // Splits at the first "=" only, so an item without "=" is skipped, and "tmax=3=4"
            // keeps "3=4", which then fails to parse.
            String[] pair = item.split("=", 2);
            try {
                if (pair.length < 2) {
                    continue;
                } else if (pair[0].equals("tavg")) {
                    tavg = Double.valueOf(pair[1]);
                } else if (pair[0].equals("tmax")) {
                    // Integer.valueOf rejects decimals, so "tmax=30.5" leaves tmax null while
                    // "tavg=30.5" parses.
                    tmax = Integer.valueOf(pair[1]);
                } else if (pair[0].equals("tmin")) {
                    tmin = Integer.valueOf(pair[1]);
                } else if (pair[0].equals("dtavg")) {
                    dtavg = Double.valueOf(pair[1]);
                } else if (pair[0].equals("dtmax")) {
                    dtmax = Integer.valueOf(pair[1]);
                } else if (pair[0].equals("dtmin")) {
                    dtmin = Integer.valueOf(pair[1]);
                }
            } catch (NumberFormatException e) {
                // an item that is no number stays unset
            }
        }
    }

    /**
     * The event's description.
     */
    public String generateInfo() {
        // Unset fields print as "null"; for example, an event with only tavg=24.5 gives "average
        // 24.5, max null, min null".
        return String.format("Cooling anomaly: inlet temperature average %s, max %s, min %s; temperature rise average %s, max %s, min %s",
                tavg, tmax, tmin, dtavg, dtmax, dtmin);
    }
}
