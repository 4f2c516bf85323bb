package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Request bean naming a file to import, holding filename, originalname and a password string, each
 * with a plain getter and setter.
 */
public class ImportExcelRequestData extends BaseBean {

    private static final long serialVersionUID = 257319887007593755L;

    /**
     * filename and originalname are kept apart; nothing here ties one to the other or checks
     * either for null or empty.
     */
    private String filename;
    private String originalname;
    private String password;

    public String getFilename() {
        return filename;
    }

    public String getOriginalname() {
        return originalname;
    }

    public String getPassword() {
        return password;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setOriginalname(String originalname) {
        this.originalname = originalname;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
