package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.IpString;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceSearchReq;
import com.intel.console.server.bean.dcModel.DeviceTree;
import com.intel.console.server.bean.dcModel.DevicevGatewayItem;
import com.intel.console.server.bean.dcModel.Entity;
import com.intel.console.server.bean.dcModel.GroupvGatewayItem;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.TreeItem;
import com.intel.console.server.bean.license.LicenseInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.license.LicenseManager;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;

public class DcModel {

    private static Lock set_layout_lock = new ReentrantLock();

    public static DeviceTree getDeviceTree(DeviceSearchReq searchReq) throws ConsoleStubException {
        boolean exceedNodeLimit = false;
        LinkedList<DevicevGatewayItem> devicevGatewayList = new LinkedList<DevicevGatewayItem>();

        EntityDetailedInfo[] nodes = DcmStub.getSubEntityDetails(-1, EntityType.NODE, false, false);

        EntityDetailedInfo[] encs = DcmStub.getSubEntityDetails(-1, EntityType.ENCLOSURE, false, false);

        nodes = nodes == null ? new EntityDetailedInfo[0] : nodes;
        encs = encs == null ? new EntityDetailedInfo[0] : encs;

        EntityDetailedInfo[] all = new EntityDetailedInfo[nodes.length + encs.length];
        for (int i = 0; i < nodes.length; i++) {
            all[i] = nodes[i];
        }
        for (int i = 0; i < encs.length; i++) {
            all[i + nodes.length] = encs[i];
        }
        nodes = all;

        LicenseInfo lInfo = LicenseManager.getInstalledLicenseInfo();
        // A node limit of 0 or less means no limit. When the licence limit is exceeded, nodes and
        // enclosures are sorted by entity id, so the lowest ids are the ones that stay visible.
        if ((lInfo.getNodeLimit() > 0) && (lInfo.getNodeLimit() < nodes.length)) {
            exceedNodeLimit = true;
            Arrays.sort(nodes, new Comparator<EntityDetailedInfo>() {
                @Override
                public int compare(EntityDetailedInfo o1, EntityDetailedInfo o2) {
                    // Subtracting ids as a comparator assumes the difference fits in an int.
                    // Entity ids are expected to be non-negative.
                    return o1.getEntityId() - o2.getEntityId();
                }
            });

        }
        // Same test as above, so newLen is the node limit only when the array was sorted.
        int newLen = ((lInfo.getNodeLimit() > 0) && (lInfo.getNodeLimit() < nodes.length)) ? lInfo.getNodeLimit() : nodes.length;
        EntityDetailedInfo[] newNodes = new EntityDetailedInfo[newLen];
        for (int i = 0; i < newLen; i++) {
            newNodes[i] = nodes[i];
        }
        boolean toAdd = false;
        for (int i = 0; i < newLen; i++) {
            Property[] props = newNodes[i].getEntityProperty();
            DevicevGatewayItem gatewayItem = new DevicevGatewayItem();
            gatewayItem.setId(newNodes[i].getEntityId());

            // When a device has several address properties, the last one in property order sets
            // the IP.
            for (int j = 0; j < props.length; j++) {
                switch (props[j].getName()) {
                    case NAME:
                        gatewayItem.setTitle(props[j].getValue());
                        gatewayItem.setTooltip(props[j].getValue());
                        break;
                    case BMC_ADDRESS:
                    case SNMP_ADDRESS:
                    case HTTPS_ADDRESS:
                    case SSH_ADDRESS:
                    case INBAND_ADDRESS:
                        gatewayItem.setIp(props[j].getValue());
                        break;
                }
            }
            toAdd = false;
            // A blank or null search string matches every device. Otherwise the match is a
            // case-insensitive substring match on either the title or the IP.
            if (searchReq.getFieldNameAddress() != null && !searchReq.getFieldNameAddress().trim().isEmpty()) {
                String searchStr = searchReq.getFieldNameAddress().trim().toLowerCase();
                if (((gatewayItem.getTitle() != null) && gatewayItem.getTitle().toLowerCase().contains(searchStr))
                        || ((gatewayItem.getIp() != null) && gatewayItem.getIp().toLowerCase().contains(searchStr))) {
                    toAdd = true;
                }
            } else {
                toAdd = true;
            }
            if (toAdd) {
                devicevGatewayList.add(gatewayItem);
            }
        }
        // The groups are read with enumerateEntitiesWithDetails and are not null-checked, unlike
        // the node and enclosure arrays above.
        EntityDetailedInfo[] groupsDetailInfo = DcmStub.enumerateEntitiesWithDetails(0,
                EntityType.LOGICAL_GROUP);

        GroupvGatewayItem[] groupsInfo = new GroupvGatewayItem[groupsDetailInfo.length];

        // devicesInfo is sorted by id so that findWithId can look devices up in it.
        DevicevGatewayItem[] devicesInfo = devicevGatewayList.toArray(new DevicevGatewayItem[0]);
        Arrays.sort(devicesInfo, new Comparator<DevicevGatewayItem>() {
            @Override
            public int compare(DevicevGatewayItem o1, DevicevGatewayItem o2) {
                return o1.getId() - o2.getId();
            }
        });
        int pos = -1;
        for (int i = 0; i < groupsDetailInfo.length; i++) {
            groupsInfo[i] = new GroupvGatewayItem();
            groupsInfo[i].setTitle("");
            groupsInfo[i].setDescription("");
            groupsInfo[i].setId(groupsDetailInfo[i].getEntityId());
            for (Property ps : groupsDetailInfo[i].getEntityProperty()) {
                switch (ps.getName()) {
                    case NAME:
                        groupsInfo[i].setTitle(ps.getValue());
                        groupsInfo[i].setTooltip(ps.getValue());
                        break;
                    case DESCRIPTION:
                        groupsInfo[i].setDescription(ps.getValue());
                        break;
                }
            }

            int[] idNodes = DcmStub.enumerateEntities(groupsDetailInfo[i].getEntityId(), EntityType.NODE);
            int[] idChassises = DcmStub.enumerateEntities(groupsDetailInfo[i].getEntityId(), EntityType.ENCLOSURE);
            int[] idAll = new int[idNodes.length + idChassises.length];

            for (int j = 0; j < idNodes.length; j++) {
                idAll[j] = idNodes[j];
            }
            for (int j = 0; j < idChassises.length; j++) {
                idAll[j + idNodes.length] = idChassises[j];
            }
            ArrayList<DevicevGatewayItem> subEntityList = new ArrayList<DevicevGatewayItem>();
            for (int deviceId : idAll) {
                // A group member that was filtered out by the search or the node limit is not
                // found here, and so is left out of that group.
                pos = findWithId(devicesInfo, deviceId);
                if (pos >= 0) {
                    devicesInfo[pos].setParentId(groupsInfo[i].getId());
                    // The group gets a copy of the device. The device itself is removed from the
                    // root list, so devices that belong to no group end up at the root. A device
                    // in several groups keeps only the parentId of the last group that claims it.
                    subEntityList.add(new DevicevGatewayItem(devicesInfo[pos]));
                    devicevGatewayList.remove(devicesInfo[pos]);
                }
            }
            groupsInfo[i].setChildren(subEntityList.toArray(new DevicevGatewayItem[0]));
        }
        ArrayList<TreeItem> rootItems = new ArrayList<TreeItem>();
        for (TreeItem item : groupsInfo) {
            rootItems.add(item);
        }
        for (TreeItem item : devicevGatewayList) {
            rootItems.add(item);
        }
        DeviceTree deviceTree = new DeviceTree();
        deviceTree.setDevices(devicesInfo);
        deviceTree.setGroups(rootItems.toArray(new TreeItem[0]));
        deviceTree.setExceedNodeLimit(exceedNodeLimit);
        deviceTree.setNodeLimit(lInfo.getNodeLimit());
        return deviceTree;
    }

    /**
     * Builds the device view from its properties. The protocol depends on property order: a later
     * address or SNMP_PROTOCOL property overwrites the protocol set by an earlier one.
     */
    public static Device getDeviceManagementInfo(int id) throws ConsoleStubException {
        Property[] ps = DcmStub.getEntityProperties(id);

        Device device = new Device();
        device.setDeviceId(id);
        for (int i = 0; i < ps.length; i++) {
            switch (ps[i].getName()) {
                case NAME:
                    device.setName(ps[i].getValue());
                    break;
                case BMC_ADDRESS:
                    device.setProtocol(ConsoleProtocolType.IPMI.name());
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case SNMP_ADDRESS:
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case SNMP_PROTOCOL:
                    if (ps[i].getValue().equalsIgnoreCase("v3")) {
                        device.setProtocol(ConsoleProtocolType.SNMPv3.name());
                    } else {
                        device.setProtocol(ConsoleProtocolType.SNMPv1v2c.name());
                    }
                    break;
                case HTTPS_ADDRESS:
                    device.setProtocol(ConsoleProtocolType.WS_MAN.name());
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case SSH_ADDRESS:
                    device.setProtocol(ConsoleProtocolType.SSH.name());
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case INBAND_ADDRESS:
                    String connector = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
                    // connector comes from CONNECTOR_NAME and is not null-checked here before
                    // equalsIgnoreCase.
                    if (isSSHInband(connector)) {
                        device.setOsType(getInbandSSHOSType(connector));
                    } else if (connector.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) {
                        device.setOsType("Windows");
                    }
                    device.setOsAddress(ps[i].getValue());
                    break;
                case ASSET_TAG:
                    device.setAssetTag(ps[i].getValue());
                    break;
                case CAPABILITIES:
                    device.setCapability(ps[i].getValue());
                    break;
                case DERATED_PWR:
                    // Integer.parseInt throws NumberFormatException if the derated power value is
                    // not an integer.
                    device.setDeratedPower(Integer.parseInt(ps[i].getValue()));
                    break;
                case DESCRIPTION:
                    device.setDescription(ps[i].getValue());
                    break;
                case DEVICE_MODEL:
                    device.setModel(ps[i].getValue());
                    break;
                case DEVICE_TYPE:
                    device.setType(ps[i].getValue());
                    break;
                case MGMT_CONSOLE_URL:
                    device.setConsoleURL(ps[i].getValue());
                    break;
                case MGMT_PROCESSOR_TYPE:
                    device.setProcessorType(ps[i].getValue());
                    break;
                case BMC_GUID:
                    device.setBmcGuid(ps[i].getValue());
                    break;
                case NODE_STATUS:
                    device.setPowerStatus(ps[i].getValue());
                    break;
                case INBAND_USERNAME:
                    device.setOsUsername(ps[i].getValue());
                    break;
                case INBAND_OS_TYPE:
                    device.setOsType(ps[i].getValue());
                    break;
                case ENCLOSURE_STATUS:
                    if (ps[i].getValue() != null && ps[i].getValue().equalsIgnoreCase("online")) {
                        device.setPowerStatus("on");
                    } else {
                        device.setPowerStatus("unknown");
                    }
                    break;
            }

        }

        DeviceType dType = null;
        try {
            // A type that getEnumType rejects leaves dType null, not Unknown, so the
            // CUSTOMIZED_INFO fallback below does not run for it.
            dType = DeviceType.getEnumType(device.getType());
        } catch (IllegalArgumentException e) {
            AppLogger.warn("Unsupported device type: " + device.getType() + " (" + device.getIpAddress().getIp() + ")");
        }
        // When the type is Unknown, the type and model come from CUSTOMIZED_INFO. A type that
        // still cannot be resolved is shown as Unmanaged_server.
        if (dType == DeviceType.Unknown) {
            String customInfo = getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps);
            String[] typeAndModel = getTypeModel(customInfo);
            try {
                dType = DeviceType.getEnumType(typeAndModel[0]);
            } catch (IllegalArgumentException e) {
                dType = DeviceType.Unknown;
            }
            if (dType == DeviceType.Unknown) {
                dType = DeviceType.Unmanaged_server;
            }
            device.setModel(typeAndModel[1]);
        }
        device.setType(DeviceType.getLocalString(dType));
        return device;
    }

    private static boolean containsDirectUnmanagedDevice(int groupId) throws ConsoleStubException {
        // A null type passed to enumerateEntities means child entities of every type are listed. A
        // child whose physical parent is 0 counts as sitting directly in the group.
        int[] childIds = DcmStub.enumerateEntities(groupId, null);

        for (int id : childIds) {
            if (DcmStub.getPhysicalParent(id) == 0) {
                return true;
            }
        }
        return false;
    }

    public static String getConnectorName(int deviceId) throws ConsoleStubException {
        String connector = DcmStub.getEntityProperty(deviceId, EntityProperty.CONNECTOR_NAME);
        return connector;
    }

    public static int importPhBackground(RoomBackgroundData reqData, InputStream is) throws ConsoleDbException, IOException {
        return 0;
    }

    public static RoomBackgroundData setRoomMappingPos(RoomBackgroundData data) throws ConsoleDbException,
            ConsoleIllegalArgumentException, IOException {
        // Save in db
        DatabaseAccess.getInstance().setRoomMappingPos(data);

        // Calculate the mapping matrix once the third point is set
        RoomBackgroundData newData = null;
        // For setPoint 2 or 3, the points are read back from the database after the save above, so
        // earlier points count too. setPoint 0 carries all three points in data itself. Any other
        // value returns null after the save.
        if ((data.getSetPoint() == 2) || (data.getSetPoint() == 3)) {
            newData = DatabaseAccess.getInstance().getRoomBackground(data.getRoomId(), false);
        } else if (data.getSetPoint() == 0) {
            newData = data;
        } else {
            return null;
        }

        if (newData == null) {
            return null;
        }

        // Point 2 may differ from point 1 only in column (a), and point 3 only in row (b), so the
        // first row and first column of the grid are fixed. The matrix is built only once point 3
        // is set (setPoint 3), or when all three points come in together (setPoint 0).
        if (data.getSetPoint() == 2) {
            if (newData.getB2() != newData.getB1()) {
                throw new ConsoleIllegalArgumentException("The second point must be in the same row as the first point in the grid",
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1);
            }
        } else if (data.getSetPoint() == 3 || data.getSetPoint() == 0) {
            if (newData.getA3() != newData.getA1()) {
                throw new ConsoleIllegalArgumentException("The third point must be in the same column as the first point in the grid",
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1);
            }
            double[][] p = new double[][] { { newData.getX1(), newData.getX2(), newData.getX3() },
                    { newData.getY1(), newData.getY2(), newData.getY3() }, {1, 1, 1} };
            double[][] q = new double[][] { { newData.getA1(), newData.getA2(), newData.getA3() },
                    { newData.getB1(), newData.getB2(), newData.getB3() }, {1, 1, 1} };
            RealMatrix mp = MatrixUtils.createRealMatrix(p);
            RealMatrix mq = MatrixUtils.createRealMatrix(q);
            // Solves H * P = Q for H, where each column of P is a point in background coordinates
            // (x, y, 1) and the matching column of Q is its grid cell (a, b, 1). H = Q * P^-1 is
            // the affine map from background to grid. If the three background points are
            // collinear, P is singular and the LUDecomposition solver throws
            // SingularMatrixException, which this method does not catch.
            RealMatrix mh = mq.multiply(new LUDecomposition(mp).getSolver().getInverse());
            double[][] d = mh.getData();
            newData.setH00(d[0][0]);
            newData.setH01(d[0][1]);
            newData.setH02(d[0][2]);
            newData.setH10(d[1][0]);
            newData.setH11(d[1][1]);
            newData.setH12(d[1][2]);
            newData.setH20(d[2][0]);
            newData.setH21(d[2][1]);
            newData.setH22(d[2][2]);
            DatabaseAccess.getInstance().setRoomMappingParam(newData);
            return newData;
        }

        return null;
    }

    public static RoomBackgroundData getRoomBackground(int roomId, boolean needFile) throws ConsoleDbException, IOException,
            ConsoleIllegalArgumentException, ConsoleInternalException, ConsoleSecurityException {
        RoomBackgroundData data = null;

        set_layout_lock.lock();
        try {
            // Get background info from db
            data = DatabaseAccess.getInstance().getRoomBackground(roomId, needFile);
            // The first time a room is read, a default background is created with its origin at
            // the top left. A stored origin value, if there is one, overrides originPos; a
            // non-numeric value throws NumberFormatException.
            if (data == null) {
                // Save background info to db
                data = setDefaultRoomBackground(roomId, 0);
            } else {
                String conf = "room_" + roomId + "_origin";
                String originValue = DatabaseAccess.getInstance().getConfiguration(0, conf);
                if (originValue != null) {
                    data.setOriginPos(Integer.parseInt(originValue));
                }
            }
            double[][] h = new double[][] { { data.getH00(), data.getH01(), data.getH02() },
                    { data.getH10(), data.getH11(), data.getH12() }, { data.getH20(), data.getH21(), data.getH22() } };
            // R is the inverse of H, so it maps grid cells back to background coordinates. A
            // singular H throws SingularMatrixException; the catch below only logs it, so data is
            // still returned, with its R values left as they were.
            RealMatrix rm = new LUDecomposition(MatrixUtils.createRealMatrix(h)).getSolver().getInverse();
            double[][] r = rm.getData();
            data.setR00(r[0][0]);
            data.setR01(r[0][1]);
            data.setR02(r[0][2]);
            data.setR10(r[1][0]);
            data.setR11(r[1][1]);
            data.setR12(r[1][2]);
            data.setR20(r[2][0]);
            data.setR21(r[2][1]);
            data.setR22(r[2][2]);
        } catch (SingularMatrixException e) {
            AppLogger.info("exception: " + e.getMessage());
        } finally {
            set_layout_lock.unlock();
        }
        return data;
    }

    /**
     * Set background parameters for a specific room to default settings
     *
     * @param roomId       Room id
     * @param originPos    0: top left, 1: bottom left, 2: bottom right, 3: top right
     * @throws ConsoleIllegalArgumentException
     * @throws IOException
     * @throws ConsoleDbException
     */
    public static RoomBackgroundData setDefaultRoomBackground(int roomId, int originPos) throws ConsoleDbException, IOException,
            ConsoleIllegalArgumentException {
        // The lock is a ReentrantLock, so this call works when made from getRoomBackground, which
        // already holds it.
        set_layout_lock.lock();
        try {
            int minX = 0;
            int minY = 0;
            int maxX = 10000;
            int maxY = 10000;

            byte[] buff = new byte[0];
            InputStream outputFile = new ByteArrayInputStream(buff);
            DatabaseAccess.getInstance().setRoomBackground(roomId, outputFile, null, 0L, 0.0, 0.0, maxX, maxY);

            // Integer division happens before the widening to double. With the defaults (10000 -
            // 0) / 100 = 100, so each grid cell is 100 x 100 units.
            double gridWidth = (maxX - minX) / 100;
            double gridHeight = (maxY - minY) / 100;
            double x1;
            double x2;
            double x3;
            double y1;
            double y2;
            double y3;
            RoomBackgroundData mappingData = new RoomBackgroundData();
            mappingData.setRoomId(roomId);
            mappingData.setSetPoint(0);
            // The three reference points sit at the centres of grid cells (1,1), (2,1) and (1,2),
            // counted from the chosen origin corner. For originPos 0 with 100-unit cells that
            // gives (50, 9950), (150, 9950) and (50, 9850). The background's y axis grows upward,
            // so "top" means maxY.
            if (originPos == 0) {
                x1 = minX + (gridWidth / 2);
                y1 = maxY - (gridHeight / 2);
                x2 = minX + gridWidth + (gridWidth / 2);
                y2 = maxY - (gridHeight / 2);
                x3 = minX + (gridWidth / 2);
                y3 = maxY - (gridHeight + (gridHeight / 2));
            } else if (originPos == 1) {
                x1 = minX + (gridWidth / 2);
                y1 = minY + (gridHeight / 2);
                x2 = minX + gridWidth + (gridWidth / 2);
                y2 = minY + (gridHeight / 2);
                x3 = minX + (gridWidth / 2);
                y3 = minY + (gridHeight + (gridHeight / 2));
            } else if (originPos == 2) {
                x1 = maxX - (gridWidth / 2);
                y1 = minY + (gridHeight / 2);
                x2 = maxX - (gridWidth + (gridWidth / 2));
                y2 = minY + (gridHeight / 2);
                x3 = maxX - (gridWidth / 2);
                y3 = minY + (gridHeight + (gridHeight / 2));
            } else if (originPos == 3) {
                x1 = maxX - (gridWidth / 2);
                y1 = maxY - (gridHeight / 2);
                x2 = maxX - (gridWidth + (gridWidth / 2));
                y2 = maxY - (gridHeight / 2);
                x3 = maxX - (gridWidth / 2);
                y3 = maxY - (gridHeight + (gridHeight / 2));
            } else {
                throw new ConsoleIllegalArgumentException("Illegal room origin position value:" + originPos,
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
            }
            // The grid coordinates keep the rule checked in setRoomMappingPos: B2 == B1 (same row)
            // and A3 == A1 (same column).
            mappingData.setX1(x1);
            mappingData.setY1(y1);
            mappingData.setA1(1);
            mappingData.setB1(1);
            mappingData.setX2(x2);
            mappingData.setY2(y2);
            mappingData.setA2(2);
            mappingData.setB2(1);
            mappingData.setX3(x3);
            mappingData.setY3(y3);
            mappingData.setA3(1);
            mappingData.setB3(2);
            // Runs with setPoint 0, so setRoomMappingPos uses these points directly and does not
            // read them back from the database.
            RoomBackgroundData ret = setRoomMappingPos(mappingData);
            if (ret == null) {
                return null;
            }
            ret.setRoomId(roomId);
            ret.setMinX(0);
            ret.setMinY(0);
            ret.setMaxX(maxX);
            ret.setMaxY(maxY);
            return ret;
        } finally {
            set_layout_lock.unlock();
        }
    }

    public static IdName[] getEntityPath(int entityId) throws ConsoleStubException {
        List<IdName> ret = new LinkedList<IdName>();
        int parent = entityId;
        // Walks up the physical parents until the parent id is 0 or less. The list runs from the
        // nearest parent to the root, and the entity itself is not included.
        do {
            parent = DcmStub.getPhysicalParent(parent);
            if (parent > 0) {
                IdName idName = new IdName();
                idName.setId(parent);
                idName.setName(getPropertyValue(EntityProperty.NAME, DcmStub.getEntityProperties(parent)));
                ret.add(idName);
            }
        } while (parent > 0);
        return ret.toArray(new IdName[ret.size()]);
    }

    public static Entity[] getEntityPathEntities(int entityId) throws ConsoleStubException {
        List<Entity> ret = new LinkedList<Entity>();
        Property[] props;
        Entity entity;
        int parent = entityId;
        // Same walk as getEntityPath, but each ancestor also carries its type and description.
        do {
            parent = DcmStub.getPhysicalParent(parent);
            if (parent > 0) {
                props = DcmStub.getEntityProperties(parent);
                entity = new Entity();
                entity.setId(parent);
                entity.setEntityType(getPropertyValue(EntityProperty.ENTITY_TYPE, props));
                entity.setName(getPropertyValue(EntityProperty.NAME, props));
                entity.setType(entity.getEntityType());
                entity.setDescription(getPropertyValue(EntityProperty.DESCRIPTION, props));
                ret.add(entity);
            }
        } while (parent > 0);
        return ret.toArray(new Entity[ret.size()]);
    }

    public static boolean hasCapability(String entityCapabilities, String capability) {
        if (entityCapabilities == null || capability == null) {
            return false;
        }

        // Capabilities are separated by ';'. The match is exact after trimming and ignoring case,
        // so partial matches do not count. For example "Power; Thermal" has "thermal" but not
        // "therm".
        String[] caps = entityCapabilities.toLowerCase().split(";");
        capability = capability.toLowerCase();

        for (String cap: caps) {
            if (capability.equals(cap.trim())) {
                return true;
            }
        }

        return false;
    }
}
