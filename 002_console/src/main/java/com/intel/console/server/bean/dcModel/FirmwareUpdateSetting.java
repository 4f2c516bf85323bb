/*
 * Pairs a setting name with its options as PropertyBean entries. Both are stored and returned
 * unchanged, so the options array is shared with whoever set it.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.PropertyBean;

public class FirmwareUpdateSetting extends BaseBean {

    private static final long serialVersionUID = -3248176106831490293L;

    private String name;
    private PropertyBean[] options;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PropertyBean[] getOptions() {
        return options;
    }

    public void setOptions(PropertyBean[] options) {
        this.options = options;
    }
}
