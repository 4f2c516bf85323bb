package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.dcModel.MoveGroupsRequest;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.CustomizedPredefinedEventType;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DcModel {
	
	public final static SimpleDateFormat dateFormatter = 
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
	protected static Object memoryLock = new Object();
	private static AtomicBoolean isDeviceListDirty = new AtomicBoolean(false);

	/**edit device.
	 * @throws ConsoleIllegalArgumentException **/
	public static void editDevice(AddEditDeviceInfo info) throws ConsoleIllegalArgumentException {
		LinkedList<Property> properties = new LinkedList<Property>();
		if (info.getName() != null && !info.isOnlyOptionalEdit())
			properties.add(new Property(EntityProperty.NAME, info.getName()));

		String address = info.getIp();
		if (address == null || address.trim().isEmpty())
			address = info.getHostname();

		DeviceType dType; 
		
		try {
			dType = DeviceType.getEnumType(info.getType()); 
		}
		catch (IllegalArgumentException e) {
			throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_1"), 
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					-1895890944);
		}

		// Address properties and device type fields are skipped entirely when only optional fields
		// are being edited.
		if(address != null && !info.isOnlyOptionalEdit()) {
			switch (dType) {
			case Server:
				String pType = info.getProtocolType();
				if(ConsoleProtocolType.IPMI.name().equals(pType)){
					// bmc address
					properties.add(	new Property(EntityProperty.BMC_ADDRESS,  address));	      
				} 
				else if(ConsoleProtocolType.SSH_ON_LINUX.name().equals(pType)
						|| ConsoleProtocolType.WMI.name().equals(pType)) {
					// inband
					properties.add(	new Property(EntityProperty.INBAND_ADDRESS, address));
				}
                else if (ConsoleProtocolType.HTTPS.name().equals(pType)) {
                    int[] ids = info.getIds();
                    try {
                        // Only the first id is checked for the connector, so in a multi-edit the
                        // HTTPS address is applied to every device based on that one device; a
                        // lookup failure just leaves the address out.
                        String connector = DcmStub.getEntityProperty(ids[0], EntityProperty.CONNECTOR_NAME);
                        if (connector.equalsIgnoreCase("com.intel.dcm.plugin.redfishPlugin"))
                            properties.add(new Property(EntityProperty.HTTPS_ADDRESS, address));
                    }
                    catch (ConsoleStubException e) {
                    }
                }
				break;
			case PDU:
			case UPS:
			case Network_device:
			case Storage_device:
				// Any protocol other than SSH falls back to the SNMP address; a null protocol type
				// throws NullPointerException here.
				if (info.getProtocolType().equals(ConsoleProtocolType.SSH.name()))
					properties.add(new Property(EntityProperty.SSH_ADDRESS, address));
				else
					properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
				break;
			case Chassis:
				if (info.getProtocolType().equals(ConsoleProtocolType.WS_MAN.name()))
					properties.add(new Property(EntityProperty.HTTPS_ADDRESS, address));
				else if (info.getProtocolType().equals(ConsoleProtocolType.SSH.name()))
					properties.add(new Property(EntityProperty.SSH_ADDRESS, address));
				else if (info.getProtocolType().equals(ConsoleProtocolType.SNMPv1v2c.name()))
					properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
				else if (info.getProtocolType().equals(ConsoleProtocolType.SNMPv3.name()))
					properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
				else if (info.getProtocolType().equals(ConsoleProtocolType.IPMI.name()))
					properties.add(new Property(EntityProperty.BMC_ADDRESS, address));
				break;
			}
		}
		CustomizedInfo ci = new CustomizedInfo(null, "\u28FF", "\u2800");
		if ((dType == DeviceType.Unsupported ||
				dType == DeviceType.Unmanaged_server ||
				dType == DeviceType.Unmanaged_network_device ||
				dType == DeviceType.Unmanaged_storage_device ||
				dType == DeviceType.Unmanaged_chassis)
				&& !info.isOnlyOptionalEdit()) {

			ci.SetValue(EntityProperty.DEVICE_TYPE.name(), dType.getStrVal());
			String devModelStr = info.getModel() != null ? info.getModel() : "";
			ci.SetValue(EntityProperty.DEVICE_MODEL.name(), devModelStr);
		}
		
		if (info.getGridCountX() > 0)
			ci.SetValue("GridCountX", String.format("%d", info.getGridCountX()));
		if (info.getGridCountY() > 0)
			ci.SetValue("GridCountY", String.format("%d", info.getGridCountY()));
		if (info.getStartGridX() > 0)
			ci.SetValue("StartGridX", String.format("%d", info.getStartGridX()));
		if (info.getStartGridY() > 0)
			ci.SetValue("StartGridY", String.format("%d", info.getStartGridY()));
		
		// -1 means weight was not supplied; any other value, including 0, is stored.
		if (info.getWeight() != -1)
			WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, info.getWeight());

		if (info.getDeratedPower() > 0)
			properties.add(new Property(EntityProperty.DERATED_PWR, "" + info.getDeratedPower()));

		if (dType == DeviceType.Server || (info.isMulti() &&
			   ( info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.IPMI.value)
			   		|| info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SSH_ON_LINUX.value)
			   		|| info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.WMI.value)
			   		|| info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SERVER.value)
			   		|| info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.HTTPS.value)
			   	   )
			   )) {

			// Nameplate power follows the same rule as size and location: -1 clears the value only
			// on a single edit, a positive value is written, and any other value leaves the stored
			// one untouched.
			if (info.isMulti() == false && info.getNameplatePower() == -1)
				properties.add(new Property(EntityProperty.NAMEPLATE_PWR, null));
			else if (info.getNameplatePower() > 0)
				properties.add(new Property(EntityProperty.NAMEPLATE_PWR, ""
						+ info.getNameplatePower()));
		}

		// A size of -1 (or within 1e-6 of it, since size may be floating point) on a single edit
		// clears DIMENSION; for multi-edits -1 is ignored so each device keeps its own value, and
		// only positive sizes are written.
		if (info.isMulti() == false && (info.getSize() == -1 || Math.abs(info.getSize() + 1) < 1e-6))
			properties.add(new Property(EntityProperty.DIMENSION, null));
		else if (info.getSize() > 0)
			properties.add(new Property(EntityProperty.DIMENSION, "" + info.getSize()));

		if (info.isMulti() == false && info.getLocation() == -1)
			properties.add(new Property(EntityProperty.LOCATION, null));
		else if (info.getLocation() > 0)
			properties.add(new Property(EntityProperty.LOCATION, "" + info.getLocation()));

		if (info.getDescription() != null && info.getDescription().isEmpty())
			properties.add(new Property(EntityProperty.DESCRIPTION, null));
		else if (info.getDescription() != null)
			properties.add(new Property(EntityProperty.DESCRIPTION, info.getDescription()));

		if (info.getReportInletTemp() != null && !info.getReportInletTemp().isEmpty()
				&& !info.isOnlyOptionalEdit()) {
			properties.add(new Property(EntityProperty.REPORT_INLET_TEMP, info.getReportInletTemp()));
		}
		// Ages outside 0..9999 are treated as "not set" and leave BIRTHDAY unchanged.
		if (info.getAge()>= 0 && info.getAge() < 10000) {
			Date now = new Date();
			// Age is in days; the 1000L literal makes the product long, so 9999 days (about 8.6e11
			// ms) does not overflow int. Example: age 1 gives a birthday 86,400,000 ms before now.
			Date birthday = new Date(now.getTime()-info.getAge()*24*3600*1000L);  
			properties.add(new Property(EntityProperty.BIRTHDAY, "" + dateFormatter.format(birthday)));
		}
		if (!info.isOnlyOptionalEdit()){
			for (PropertyBean pb : info.getProtocolInfo()){
				EntityProperty propertyName;

				try {
					propertyName = EntityProperty.valueOf(pb.getName());
				}
				catch (IllegalArgumentException e) {
					throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_2"), 
							ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
							-1895890944);
				}
				// An empty or missing value clears the property rather than storing an empty
				// string.
				if (pb.getValue()==null || pb.getValue().isEmpty())
					properties.add(new Property(propertyName,  null));
				else {
					String value = pb.getValue();
					switch (propertyName) {
					case BMC_USER:
					case INBAND_USERNAME:
					case SSH_USER:
					case HTTP_BASIC_USER:
					case SNMP_USER:
					case INBAND_OS_TYPE:
						value = pb.getValue();
						break;
					}

					properties.add(new Property(propertyName,  value));
				}
			}
		}
		// Failures on one device do not stop the loop; the remaining devices are still edited, and
		// only the last exception is kept and reported once as a generic edit error.
		Throwable exp = null;
		boolean singleEdit = (info.getIds().length == 1);
		// Standard properties and customized info are written in two separate calls per device, so
		// a failure between them can leave a device with only the first set applied.
		for (int id : info.getIds()) {
			try {

				if(info.getCustomAttributes()!=null && !info.getCustomAttributes().isEmpty()) {
					Map<Integer, Object> caMap = convertCusomAttributesFromReq(info.getCustomAttributes());
					DcmStub.setEntityProperties(id, 
							properties.toArray(new Property[0]),
							false, caMap);
				}
				else
					DcmStub.setEntityProperties(id, properties.toArray(new Property[0]), false);
				//set customized properties separately
				CustomizedInfo oldCustInfo = new CustomizedInfo(
						DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO),
						"\u28FF", "\u2800");
				// Merges the new customized fields over the device's stored ones, so fields not
				// present in ci survive; the whole string is then written back as one
				// CUSTOMIZED_INFO property.
				oldCustInfo.SetValue(ci);
				
				// Only a single-device edit may drop grid and weight fields that were left out of
				// the request; on a multi-edit an absent field means "leave unchanged", so each
				// device keeps its own values.
				if (singleEdit && !ci.hasField("GridCountX")
						&& oldCustInfo.hasField("GridCountX"))
					oldCustInfo.removeField("GridCountX");
				if (singleEdit && !ci.hasField("GridCountY")
						&& oldCustInfo.hasField("GridCountY"))
					oldCustInfo.removeField("GridCountY");
				if (singleEdit && !ci.hasField("StartGridX")
						&& oldCustInfo.hasField("StartGridX"))
					oldCustInfo.removeField("StartGridX");
				if (singleEdit && !ci.hasField("StartGridY")
						&& oldCustInfo.hasField("StartGridY"))
					oldCustInfo.removeField("StartGridY");
				if (singleEdit && !ci.hasField(WeightUtil.WeightDataType.WEIGHT.customInfoField)
						&& oldCustInfo.hasField(WeightUtil.WeightDataType.WEIGHT.customInfoField))
					oldCustInfo.removeField(WeightUtil.WeightDataType.WEIGHT.customInfoField);
				
				DcmStub.setEntityProperties(id, 
						new Property[] {
							new Property(EntityProperty.CUSTOMIZED_INFO, oldCustInfo.toString())
						},
						true);
				isDeviceListDirty.set(true);
				if (dType == DeviceType.Server) {
					EPRActionInfo action =DatabaseAccess.getInstance().getEPRActionInfo(id);
					if (action == null) {
						action =  new EPRActionInfo(id, 0);
						DatabaseAccess.getInstance().addEPRActionInfo(action);
					}
				}
			}
			catch (ConsoleStubException e) {
				exp = e;
			}
			catch (ConsoleDbException e) {
				exp = e;
			}
		}
		try {
			// A negative EPR user action means "not specified"; otherwise it is applied to all ids
			// in one call after the per-device loop.
			if (info.getEprUserAction() >= 0)
				DatabaseAccess.getInstance().editEPRActionInfo(info.getIds(), info.getEprUserAction());
		} catch (ConsoleDbException e) {
			exp = e;
		}
		
		if (exp != null)
		throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_EDIT_DEVICE"), 
					-1895890944);
	}
	
	public static IdResponse addGroup(AddEditGroupInfo reqData) 
			throws ConsoleIllegalArgumentException, ConsoleStubException {

		EntityType entityType = null;
		try {
			entityType = EntityType.valueOf(reqData.getType());
		}
		catch (IllegalArgumentException e) {
			throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_6"), 
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					-1895890944);
		}
		LinkedList<Property> properties = new LinkedList<Property>();
		
		//name
		properties.add(new Property(EntityProperty.NAME, reqData.getName()));
		
		//description		
		if (reqData.getDescription() == null)
			reqData.setDescription("");
		properties.add(new Property(EntityProperty.DESCRIPTION, reqData.getDescription()));

		//space
		if (entityType == EntityType.RACK) {
			if (reqData.getSpace() != 0) {
				properties.add(new Property(EntityProperty.DIMENSION, "" + reqData.getSpace()));
			}
			// For racks the power limit is always written, even when zero, unlike the
			// positive-only rule for datacenter, room and row.
			properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + reqData.getPower()));
		}
		
		
		//power
		if (reqData.getPower() > 0 && ((entityType == EntityType.DATACENTER)
				|| (entityType == EntityType.ROOM)
				|| (entityType == EntityType.ROW)))
			properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + reqData.getPower()));
		
		//rack usePduPower

		if (entityType == EntityType.RACK)
			properties.add(new Property(EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR,
					(reqData.getUsePduPwr() == 0)? "False" : "True"));

		//customized information: pue, rackType, weight, weight capacity , tenant info
		CustomizedInfo ci = new CustomizedInfo(null);

		// PUE is stored only when greater than 1; rows and racks never reach this branch's PUE
		// handling because of the entity type check.
		if ((reqData.getPue() > 1) && ((entityType == EntityType.DATACENTER) 
				|| (entityType == EntityType.ROOM))) {
			ci.SetValue("pue", "" + reqData.getPue());
		}
		else if (entityType == EntityType.ROW) {
			ci.SetValue("ORIENTATION", "" + reqData.getRowOrientation());
		}
		else if (entityType == EntityType.RACK) {
			if (reqData.getRackType() == 1)
				ci.SetValue("rackType", "" + reqData.getRackType());
		}

		if (entityType == EntityType.ROW || entityType == EntityType.RACK) {
			WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
			WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, reqData.getMiscWeight());
			WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
		}
		
		if (reqData.isHasTenantOwner()) {
			int userid = reqData.getTenantOwnerId();
			ci.SetValue("ownerid", String.format("%d", userid));
		}
		
		if (!ci.isEmpty())
			properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));

		Date creationDate = new Date();
		properties.add(new Property(EntityProperty.CREATION_DATE, "" + dateFormatter.format(creationDate)));
		
		int entityId = 0;
		// Holding memoryLock makes entity creation, parent association and position setup one step
		// relative to other code locking the same object.
		synchronized (memoryLock) {
			try {
				entityId = DcmStub.addEntity(entityType, properties.toArray(new Property[0]), true);
			} catch (ConsoleStubException e1) {
				AppLogger.error("fail to add group " + e1.getMessage());
				throw e1;
			}
			try {
				if (entityType != EntityType.DATACENTER) {
					// associate to parent
					if (reqData.getParentId() != -2) //no parent
						DcmStub.associateEntity(reqData.getParentId(), entityId);
				}
				if (entityType == EntityType.RACK) {
					//set rack position
					RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
					RackPositionData[] rackPos = new RackPositionData[1];
					rackPos[0] = new RackPositionData(entityId, "", reqData.getGridCol(), 
							reqData.getGridRow(), reqData.getRackDir());
					pos.setAdded(rackPos);
					// The same position is passed as both added and deleted, so any existing entry
					// for this rack is replaced by the new one.
					pos.setDeleted(rackPos);
					try {
						DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
					} catch (ConsoleDbException e) {
						AppLogger.error("fail to set rack position with id:  " 
								+ entityId  + " with exception: " + e.getMessage());
					}
					
				}
				else if (entityType == EntityType.ROOM) {
					//set room origin
					try {
						String conf = "room_"+ entityId +"_origin";
						int originPos = reqData.getOriginPos();
						// Origin positions outside 0..3 fall back to 0.
						originPos = (originPos >=0 && originPos <=3)? originPos : 0;
						DatabaseAccess.getInstance().setConfiguration(0, conf, String.valueOf(originPos));
						
						//set default background
						setDefaultRoomBackground(entityId, originPos);
					} catch (Exception e) {
						AppLogger.error("fail to set room origin with id:  " 
								+ entityId + " with exception: " + e.getMessage());
					}
				}
			} catch (ConsoleStubException e) {
				// If associating or positioning fails with a stub error, the new entity is removed
				// again so no orphan group is left, then the error is rethrown.
				DcmStub.removeEntity(entityId, true);
				AppLogger.error("fail to associate entity " + entityId + " to group " 
						+ reqData.getParentId() + ", " + e.getMessage());
				throw e;
			} 
		}
		IdResponse ret = new IdResponse();
		ret.setId(entityId);
		return ret;
	}

	/** sends a warning event when devices without power monitoring capability are added to a rack **/
	private static void checkAddDeviceToRack(MoveGroupsRequest req) {
		int[] entityList = req.getEntities();
		int oldParent = req.getOldParentId();
		int newParent = req.getNewParentId();
		
		// Only moves from parent id 0 count as adding devices to a rack; moves between groups send
		// no warning.
		if (oldParent != 0)
			return;
		
		try {
			//get new parent properties
			Property[] entityProperties = DcmStub.getEntityProperties(newParent);
    		EntityType parentType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProperties));
    		
    		if (parentType != EntityType.RACK)
    			return;
    		
			String caps = null;
			StringBuffer sb = new StringBuffer();

			// For a single entity the caller's caps string is used instead of reading
			// CAPABILITIES; an empty entity list with caps set would fail on entityList[0].
			if (entityList.length <= 1 && req.getCaps() != null) {
	    		String entityType = DcmStub.getEntityProperty(entityList[0], EntityProperty.ENTITY_TYPE);
	    		if (entityType.equalsIgnoreCase("Enclosure"))
					return;
				caps = req.getCaps();
				
				if (!caps.contains(NodeCapabilityType.POWER.getDescription()) &&
						!caps.contains(NodeCapabilityType.INSTANT_POWER.getDescription()) &&
						!caps.contains(NodeCapabilityType.POWER_ESTIMATION.getDescription())){

					entityProperties = DcmStub.getEntityProperties(entityList[0]);
					sb.append(' ');
					sb.append(getPropertyValue(EntityProperty.NAME, entityProperties));
					sb.append(',');
				}
			} 
			else {
				for (int id : entityList) {
					entityProperties = DcmStub.getEntityProperties(id);
		    		String entityType = getPropertyValue(EntityProperty.ENTITY_TYPE, entityProperties);
		    		if (entityType.equalsIgnoreCase("Enclosure"))
		    			continue;
					caps = getPropertyValue(EntityProperty.CAPABILITIES, entityProperties);
		    		
					if (!caps.contains(NodeCapabilityType.POWER.getDescription()) &&
							!caps.contains(NodeCapabilityType.INSTANT_POWER.getDescription()) &&
							!caps.contains(NodeCapabilityType.POWER_ESTIMATION.getDescription())){

						sb.append(' ');
						sb.append(getPropertyValue(EntityProperty.NAME, entityProperties));
						sb.append(',');
					}
				}
			}
			if (sb.length() > 0) {
				// Drops the trailing comma and turns the last remaining comma into " and".
				// Example: " A, B, C," becomes " A, B and C".
				sb.deleteCharAt(sb.length()-1);
				int i = sb.lastIndexOf(",");
				if (i > 0)
					sb.replace(i, i+1, " and");
				String msg = String.format("Device%s do(es) not have power monitoring"
						+  " capability. Please specify power estimator(s) for the device(s).", sb.toString());
				try {
					EventReqHandler.sendCustomizedPredefinedEvent( 
							newParent, CustomizedPredefinedEventType.DEVICES_WITHOUT_PWR_MONITORING.toString(), 
							SeverityLevel.WARNING, CustomizedPredefinedEventType.DEVICES_WITHOUT_PWR_MONITORING.get_value(),
							new Date(), msg);
				} catch (ConsoleDbException e) {
					AppLogger.error(e.getMessage());
				}
			}
		} catch (ConsoleStubException e1) {
		} 	
	}
	
	public static void setDeviceListDirty() {
		isDeviceListDirty.set(true);
	}
}
