/*
 * Request bean with an export's begin, end and type as strings. Only getters are declared, so
 * nothing here parses or assigns them.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class EventExportData extends BaseBean {

    private static final long serialVersionUID = -960892548260377087L;

    private String begin;
    private String end;
    private String type;

    public String getBegin() {
        return begin;
    }

    public String getEnd() {
        return end;
    }

    public String getType() {
        return type;
    }
}
