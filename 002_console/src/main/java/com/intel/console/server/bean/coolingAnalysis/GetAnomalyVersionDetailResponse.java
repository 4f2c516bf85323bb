/*
 * Response bean pairing an array of VersionInfo entries with a list of servers. getServers
 * converts the list to a fresh Object array on each call, so servers must be set before it is
 * read.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

import java.util.List;

public class GetAnomalyVersionDetailResponse extends BaseBean {

    private static final long serialVersionUID = 2220496838109911688L;

    private VersionInfo[] versions;
    private List<ServerVersionData> servers;

    public VersionInfo[] getVersions() {
        return versions;
    }

    public void setVersions(VersionInfo[] versions) {
        this.versions = versions;
    }

    public Object[] getServers() {
        return servers.toArray();
    }

    public void setServers(List<ServerVersionData> servers) {
        this.servers = servers;
    }
}
