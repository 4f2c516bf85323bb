package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Wraps an array of IdProperty entries exposed by a getter only; it is null by default.
 */
public class IdPropertyArray extends BaseBean {

    private static final long serialVersionUID = 4061556799320311419L;

    private IdProperty[] datas;

    public IdProperty[] getDatas() {
        return datas;
    }
}
