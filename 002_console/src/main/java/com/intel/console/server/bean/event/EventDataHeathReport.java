/*
 * Report row for one interval in which a device component was unhealthy, opened from a device and
 * the event that started it. The constructor copies the address, name, asset tag, description and
 * start time. The end time and duration stay unset until their setters are called, so a report
 * read earlier has a null end and a duration of 0.
 */
package com.intel.console.server.bean.event;

import java.util.Date;
import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.dcModel.Device;

public class EventDataHeathReport extends BaseBean {

    private static final long serialVersionUID = -1919278877659364738L;

    private String address;
    private String assetTag;
    private String componentName;
    private String desc;
    /**
     * Nothing here derives the duration from the begin and end times; the code that sets the end
     * must set it as well.
     */
    private long duration;
    private String entityName;
    private Date unhealthyBegin;
    private Date unhealthyEnd;

    /**
     * Opens a fault interval of the device's component at the time of the given event.
     */
    public EventDataHeathReport(Device device, String componentName, EventData event) {
        // A device without an IP address gives a null address instead of a NullPointerException.
        this.address = device.getIpAddress() == null ? null : device.getIpAddress().getIp();
        this.entityName = device.getName();
        this.assetTag = device.getAssetTag();
        this.componentName = componentName;
        this.desc = event.getDescription();
        this.unhealthyBegin = event.getTimestamp();
    }

    public String getAddress() {
        return address;
    }

    public String getAssetTag() {
        return assetTag;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getDesc() {
        return desc;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getEntityName() {
        return entityName;
    }

    public Date getUnhealthyBegin() {
        return unhealthyBegin;
    }

    public Date getUnhealthyEnd() {
        return unhealthyEnd;
    }

    public void setUnhealthyEnd(Date unhealthyEnd) {
        this.unhealthyEnd = unhealthyEnd;
    }
}
