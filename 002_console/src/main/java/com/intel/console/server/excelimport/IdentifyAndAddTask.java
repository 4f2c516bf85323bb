/*
 * Imports one spreadsheet row as a device, cabinet PDU or unmanaged item, and returns an
 * ImportExcelResponseData that describes the outcome. call() chooses one of two paths. With owner
 * left at -1 it runs execute(), which can build the datacenter/room/row/rack chain, then adds or
 * updates the entity and places it. With owner 0 or more it runs executeTenant(), which skips
 * physical placement, writes an ownerid into customized info and enforces the owner's device
 * limit. Both paths classify the row's type, call DcmStub to identify managed devices, look for an
 * entity to update, and add or update it. They then attach the optional logical group and report
 * the outcome through updateTaskInfo. Tasks share the row's taskInfo counters, the static date
 * formatter and the static hierarchyLock.
 */
package com.intel.console.server.excelimport;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.ImportExcelResponseData;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class IdentifyAndAddTask implements Callable<ImportExcelResponseData> {
	/**
	 * Couple and field separators passed to CustomizedInfo for device customized info. Group info
	 * in isGroupOwner, the tenant logical group and the cabinet PDU rack are built with the
	 * one-argument CustomizedInfo constructor instead.
	 */
	private static final String COUPLE_SEPARATOR = "\u28FF";
	private static final String FIELD_SEPARATOR = "\u2800";
	/**
	 * Derated power written when the row gives none: 400 for devices in general, and 10 when the
	 * discovered device type is "pdu".
	 */
	private static final String DEFAULT_DERATED_POWER = "400";
	private static final String DEFAULT_PDU_DERATED_POWER = "10";
	/**
	 * SimpleDateFormat keeps mutable state and this instance is static and shared by all tasks, so
	 * formatNow locks on it. The pattern yields a local time with an ISO offset such as +08:00.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

	private ImportExcelData excelData;
	private ImportTaskInfo taskInfo;
	private RowData rowData;
	/**
	 * Static, so every task in the JVM shares it. It serializes physical hierarchy lookup and
	 * creation, logical group lookup and creation, and the tenant device count plus add. Without
	 * it, two rows naming the same new room could each create one.
	 */
	private static Object hierarchyLock = new Object();
	/**
	 * Set by execute or executeTenant before processEntityHierarchy runs; that method reads it to
	 * decide whether a rack level is required.
	 */
	private boolean isCabinetPDU;
	/**
	 * -1 selects execute(); any value of 0 or more is the tenant id, which is matched against the
	 * ownerid key in customized info.
	 */
	private int owner = -1;

	/**
	 * Leaves owner at -1, so call() takes the execute() path.
	 */
	IdentifyAndAddTask(RowData rowData, ImportExcelData data, ImportTaskInfo taskInfo){
		this.rowData = rowData;
		this.excelData = data;
		this.taskInfo = taskInfo;
	}
	
	IdentifyAndAddTask(RowData rowData, ImportExcelData data, ImportTaskInfo taskInfo, int owner){
		this.rowData = rowData;
		this.excelData = data;
		this.taskInfo = taskInfo;
		this.owner = owner;
	}
	
	/**
	 * Counter updates are read-modify-write on a taskInfo shared by the row tasks, so they run
	 * under its monitor to avoid lost increments. A failed database update is only logged, so the
	 * row's result is still returned.
	 */
	private void updateTaskInfo(boolean success) {
		synchronized (taskInfo) {
			if (success) {
				taskInfo.setSuccessCount(taskInfo.getSuccessCount() + 1);
			} else {
				taskInfo.setFailCount(taskInfo.getFailCount() + 1);
			}
			try {
				DatabaseAccess.getInstance().updateImportTask(taskInfo);
			} catch (Throwable e) {
				AppLogger.error(e.getMessage());
			}
		}
	}

	/**
	 * Used for CREATION_DATE on new entities and new hierarchy groups.
	 */
	private static String formatNow() {
		synchronized (formatter) {
			return formatter.format(new Date());
		}
	}

	@Override
	public ImportExcelResponseData call() throws Exception {
		if (owner < 0) {
			return execute();
		}
		return executeTenant();
	}

	/**
	 * Fills the response from the row, then rejects cancelled tasks, missing or unknown types and
	 * duplicates owned elsewhere. It then places the row in the physical hierarchy, adds or
	 * updates the entity, and applies the logical group. Expected failures are returned as result
	 * codes rather than thrown. Any other Exception becomes Unexpected Error.
	 */
	private ImportExcelResponseData execute() throws Exception {
		ImportExcelResponseData importResponseData = new ImportExcelResponseData();
		importResponseData.setNeedSendEvent(false);
		importResponseData.setAssociatedRack(-1);
		importResponseData.setEnclosureName(rowData.getEnclosure());
		importResponseData.setExcelData(excelData);
		try {
			// The cancellation flag is read under taskInfo's read lock. The finally block releases
			// it even when the cancelled branch returns early.
			taskInfo.lockReadLock();
			if (taskInfo.isCancelled()) {
				importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_ALREADY_CANCELLED);
				importResponseData.setResultString("Already Cancelled");
				updateTaskInfo(false);
				return importResponseData;
			}
		} finally {
			taskInfo.unlockReadLock();
		}
		try {
			importResponseData.setName(rowData.getName());
			importResponseData.setAddress(rowData.getAddress());
			// A blank type cell arrives here as null, so the row fails as Cannot Identify before
			// any lookup.
			if (rowData.getType() == null) {
				importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_NOT_IDENTIFIED);
				importResponseData.setResultString("Cannot Identify");
				importResponseData.setErrorMessage("The field \"type\" is null");
				updateTaskInfo(false);
				return importResponseData;
			}
			ProtocolType protocol = null;
			String type = rowData.getType().trim();
			// Type matching is trimmed and case-insensitive for the four unmanaged names and
			// "Cabinet PDU". Any other text must be a ProtocolType constant name.
			boolean isUnmanaged = type.equalsIgnoreCase("Unmanaged server")
					|| type.equalsIgnoreCase("Unmanaged network device")
					|| type.equalsIgnoreCase("Unmanaged storage device")
					|| type.equalsIgnoreCase("Unmanaged chassis");
			isCabinetPDU = type.equalsIgnoreCase("Cabinet PDU");

			if (!isUnmanaged && !isCabinetPDU) {
				try {
					// Enum valueOf matches the exact constant name, so "ipmi" or "SNMP v3" throws
					// IllegalArgumentException. Its message becomes the error text.
					protocol = ProtocolType.valueOf(type);
				} catch (Exception e) {
					importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_NOT_IDENTIFIED);
					importResponseData.setResultString("Cannot Identify");
					importResponseData.setErrorMessage(e.getMessage());
					updateTaskInfo(false);
					return importResponseData;
				}
			}
			// The result is set to OK here, and each later failure branch overwrites code and text
			// before returning.
			importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_OK);
			importResponseData.setResultString("Imported");
			// -2 means the row has no usable physical location. processEntityHierarchy returns it
			// when the dc, room, row or required rack column is blank, and later steps skip
			// association and logical grouping on -2.
			int groupId = -2;
			synchronized (hierarchyLock) {
				groupId = processEntityHierarchy(rowData);
			}

			if (isUnmanaged) {
				// For unmanaged rows with an Enclosure column, the parent becomes the same-named
				// enclosure inside the rack when one exists. Otherwise the rack id is kept.
				groupId = getPhysicalParent(rowData, groupId);
			}

			ArrayList<Property> entityProperties = null;
			int existedEntityId = -1;
			EntityDiscoverInfo entityDiscoverInfo = null;
			if (!isUnmanaged && !isCabinetPDU) {
				// The connection properties built from the row are used first to identify the
				// device. The same list is then extended and stored.
				entityProperties = convertRowDataToProperty(protocol, rowData);
				try {
					entityDiscoverInfo = DcmStub.identifyEntityByProtocol(protocol,
							entityProperties.toArray(new Property[entityProperties.size()]));
				} catch (ConsoleStubException e) {
					importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_NOT_IDENTIFIED);
					importResponseData.setResultString("Cannot Identify");
					importResponseData.setErrorMessage(e.getMessage());
					updateTaskInfo(false);
					return importResponseData;
				}

				importResponseData.setByEntityDiscoverInfo(entityDiscoverInfo);

				// A discovered platform id that already exists marks the entity as one to update
				// rather than add. Only the first match is used. It must use the same connector,
				// otherwise the row is rejected as Already Managed.
				if (null != entityDiscoverInfo.getPlatformId() && !entityDiscoverInfo.getPlatformId().isEmpty()) {
					int[] ret = DcmStub.findEntities(EntityProperty.PLATFORM_ID, entityDiscoverInfo.getPlatformId(),
							true);
					if (ret.length > 0)
						existedEntityId = ret[0];
					if (existedEntityId != -1) {
						String connector = DcmStub.getEntityProperty(existedEntityId, EntityProperty.CONNECTOR_NAME);
						if (null == connector || !connector.equalsIgnoreCase(entityDiscoverInfo.getConnectorName())) {
							importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_ALREADY_MANAGED);
							importResponseData.setResultString("Already Managed");
							importResponseData.setErrorMessage("the entity is already managed with other connector!");
							updateTaskInfo(false);
							return importResponseData;
						}
					}
				}
			} else {
				if (isUnmanaged) {
					// Unmanaged items have no platform id, so an existing one is matched by name,
					// by the DEVICE_TYPE stored in its customized info, and by parent. Example:
					// row "Unmanaged server" named X resolved to rack 12 reuses an entity named X
					// whose info holds that type and whose physical parent is 12. The same X under
					// rack 13 yields a new entity.
					int[] sameNameEntities = DcmStub.findEntities(EntityProperty.NAME, rowData.getName(), true);
					for (int id : sameNameEntities) {
						String customizedInfo = DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO);
						if (customizedInfo == null || customizedInfo.isEmpty())
							continue;
						CustomizedInfo ci = new CustomizedInfo(customizedInfo, COUPLE_SEPARATOR, FIELD_SEPARATOR);
						if (type.equalsIgnoreCase(ci.GetValue(EntityProperty.DEVICE_TYPE.name()))) {
							if (groupId == DcmStub.getPhysicalParent(id)) {
								existedEntityId = id;
								break;
							}
						}
					}
					// The connector is only set when adding. The chassis connector also gets an
					// aggregation multiplier of 1.0, and an update keeps whatever connector the
					// entity already has.
					entityProperties = processUnmanagedPropertyInfo(rowData, existedEntityId);
					if (existedEntityId == -1) {
						if (rowData.getType().equalsIgnoreCase("Unmanaged chassis")) {
							entityProperties.add(new Property(EntityProperty.CONNECTOR_NAME,
									"com.intel.dcm.plugin.DummyEnclosurePlugin"));
							entityProperties.add(new Property(EntityProperty.AGGREGATION_MULTIPLIER, "1.0"));
						} else {
							entityProperties
									.add(new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.DummyPlugin"));
						}
					}
				} else {
					entityProperties = processCabinetPDUPropertyInfo(rowData);
				}

				// Unmanaged and cabinet PDU rows report the row's trimmed type as the device type,
				// since there is no discovery info.
				importResponseData.setDeviceType(type);
			}
			
			// Starts as the existing id, or -1 for a new entity, until addEntity returns. The
			// ConsoleStubException handler uses it to tell whether any entity exists to finish.
			int id = existedEntityId;
			try {
				if (existedEntityId == -1) {
					// The creation date is stamped only on add, so an update keeps the original
					// value.
					entityProperties.add(new Property(EntityProperty.CREATION_DATE, formatNow()));
					if (isCabinetPDU) {
						// A cabinet PDU is stored as a RACK entity built from
						// processCabinetPDUPropertyInfo, and its grid position is imported right
						// after. Its groupId is the row, because processEntityHierarchy stops
						// there for PDUs.
						id = DcModel.addEntity(EntityType.RACK,
								entityProperties.toArray(new Property[entityProperties.size()]), null, "", true);
						importRackPosition(id, rowData);
					} else {
						if (!isUnmanaged) {
							// New managed devices gain connector, SNMP version, platform id and
							// derated power, then size, in-band, grid and console URL info, then a
							// power estimator.
							appendEntityDiscoverInfoToProperty(protocol, entityProperties, entityDiscoverInfo, rowData);
							appendOtherInfoToProperty(entityProperties, entityDiscoverInfo, rowData, existedEntityId);
							appendPowerEstimatorInfoToProperty(entityProperties, entityDiscoverInfo, rowData);
						}
						// entityDiscoverInfo is null for unmanaged rows, so the conditional guards
						// the device type check. Only managed devices reported as Enclosure take
						// this branch.
						if (null == entityDiscoverInfo ? false :
							entityDiscoverInfo.getDeviceType().equalsIgnoreCase(DeviceType.Enclosure.name())) {
							if (protocol == ProtocolType.SNMPv1v2c) {
								// SNMPv1v2c enclosures are first added with SNMP_PROTOCOL V1 and a
								// final flag of false. On any exception the last list element,
								// which is that V1 entry, is removed and the add is retried with
								// V2C and true. An exception from the retry propagates.
								try {
									entityProperties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V1"));
									id = DcModel.addEntity(EntityType.ENCLOSURE,
											entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(),
											entityDiscoverInfo.getNodeCaps(), "", false);
								} catch (Exception e) {
									entityProperties.remove(entityProperties.size() - 1);
									entityProperties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V2C"));
									id = DcModel.addEntity(EntityType.ENCLOSURE,
											entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(),
											entityDiscoverInfo.getNodeCaps(), "", true);
								}
							} else {
								id = DcModel.addEntity(EntityType.ENCLOSURE,
										entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(),
										entityDiscoverInfo.getNodeCaps(), "", true);
							}
						} else if (null != entityDiscoverInfo && entityDiscoverInfo.getConnectorName().contains("snmpPlugin")
								&& protocol == ProtocolType.SNMPv1v2c) {
							try {
								entityProperties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V1"));
								id = DcModel.addEntity(EntityType.NODE,
										entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(),
										null == entityDiscoverInfo ? "" : entityDiscoverInfo.getNodeCaps(),
										null == entityDiscoverInfo ? "" : entityDiscoverInfo.getModel(), false);
							} catch (Exception e) {
								entityProperties.remove(entityProperties.size() - 1);
								entityProperties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V2C"));
								id = DcModel.addEntity(EntityType.NODE,
										entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(),
										null == entityDiscoverInfo ? "" : entityDiscoverInfo.getNodeCaps(),
										null == entityDiscoverInfo ? "" : entityDiscoverInfo.getModel(), true);
							}
						} else if (type.equalsIgnoreCase("Unmanaged chassis")) {
							// An unmanaged chassis becomes an ENCLOSURE entity. Every other
							// unmanaged item, and managed devices not handled above, become NODE
							// entities.
							id = DcModel.addEntity(EntityType.ENCLOSURE,
									entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(),
									null == entityDiscoverInfo ? "" : entityDiscoverInfo.getNodeCaps(),
									null == entityDiscoverInfo ? "" : entityDiscoverInfo.getModel(), true);
						} else {
							id = DcModel.addEntity(EntityType.NODE,
									entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(),
									null == entityDiscoverInfo ? "" : entityDiscoverInfo.getNodeCaps(),
									null == entityDiscoverInfo ? "" : entityDiscoverInfo.getModel(), true);
						}
						// Discovered servers and blades get an EPR action record. When the row was
						// placed in the hierarchy, the record also stores the room above the new
						// entity, found by walking its physical parents.
						if (!isUnmanaged && (entityDiscoverInfo.getDeviceType().equalsIgnoreCase(DeviceType.Server.name())
										|| entityDiscoverInfo.getDeviceType().equalsIgnoreCase(DeviceType.Blade.name())
								)) {
							EPRActionInfo action = new EPRActionInfo(id, 0);
							if (groupId != -2) {
								action.setEpr_room(DcModel.getPhysicalParent(id, EntityType.ROOM));
							}
							DatabaseAccess.getInstance().addEPRActionInfo(action);
						}
					}
					// Placement happens only when a location was resolved. The response is flagged
					// with the rack id when the device can neither report power nor has an
					// estimator. Example: a managed node without POWER or INSTANT_POWER capability
					// and no typical power is flagged. Unmanaged items are judged on the estimator
					// alone.
					if (groupId != -2) {
						DcmStub.associateEntity(groupId, id);
						if(!isCabinetPDU){
							if (!isUnmanaged){
								if(!entityDiscoverInfo.getNodeCaps().contains(NodeCapabilityType.POWER.getDescription()) && 
										!entityDiscoverInfo.getNodeCaps().contains(NodeCapabilityType.INSTANT_POWER.getDescription()) && 
										getPropertyValue(EntityProperty.PWR_ESTIMATOR, entityProperties).isEmpty()){
									importResponseData.setNeedSendEvent(true);
									importResponseData.setAssociatedRack(groupId);
								}
							} else if(getPropertyValue(EntityProperty.PWR_ESTIMATOR, entityProperties).isEmpty()){
								importResponseData.setNeedSendEvent(true);
								importResponseData.setAssociatedRack(groupId);
							}
						}
					}
				} else {
					// With owner -1, isEntityOwner is true only when the entity has no ownerid. An
					// entity stamped by a tenant, e.g. ownerid 5, is refused here.
					if (!isEntityOwner(existedEntityId, owner)) {
						importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_ALREADY_MANAGED_BY_OTHERUSER);
						importResponseData.setResultString("Already Managed By Other User");
						importResponseData.setErrorMessage("the entity is already managed by other user!");
						updateTaskInfo(false);
						return importResponseData;
					}

					// Updates skip appendEntityDiscoverInfoToProperty, so connector and platform
					// id are not rewritten. Derated power is sent only when the row has a value,
					// so a blank cell keeps the stored one.
					if (!isCabinetPDU && !isUnmanaged) {
						appendOtherInfoToProperty(entityProperties, entityDiscoverInfo, rowData, existedEntityId);
						appendPowerEstimatorInfoToProperty(entityProperties, entityDiscoverInfo, rowData);
						if (!entityDiscoverInfo.getDeviceType().equalsIgnoreCase(EntityType.ENCLOSURE.name())) {
							if (null != rowData.getDeratedPower()) {
								entityProperties.add(new Property(EntityProperty.DERATED_PWR, rowData.getDeratedPower()));
							}
						}
					}
					// Same V1-then-fallback pattern as adding, with the same "V2C" fallback.
					if (null != protocol && protocol == ProtocolType.SNMPv1v2c) {
						// SNMPv1v2c devices whose connector lacks snmpPlugin and that are not
						// enclosures are updated once with the final flag true and no extra
						// SNMP_PROTOCOL entry.
						if (!entityDiscoverInfo.getConnectorName().contains("snmpPlugin")
								&& !entityDiscoverInfo.getDeviceType().equalsIgnoreCase(EntityType.ENCLOSURE.name())) {
							DcmStub.setEntityProperties(existedEntityId,
									entityProperties.toArray(new Property[entityProperties.size()]), true, rowData.getCustomAttrs());
						} else {
							try {
								entityProperties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V1"));
								DcmStub.setEntityProperties(existedEntityId,
										entityProperties.toArray(new Property[entityProperties.size()]), false,
										rowData.getCustomAttrs());
							} catch (Exception e) {
								entityProperties.remove(entityProperties.size() - 1);
								entityProperties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V2C"));
								DcmStub.setEntityProperties(existedEntityId,
										entityProperties.toArray(new Property[entityProperties.size()]), true,
										rowData.getCustomAttrs());
							}
						}
					} else {
						DcmStub.setEntityProperties(existedEntityId,
								entityProperties.toArray(new Property[entityProperties.size()]), true, rowData.getCustomAttrs());
					}

					// The entity is re-parented only when the row resolved a location different
					// from the current parent. The old link is removed first, unless the old
					// parent id is 0.
					int oldGroupId = DcmStub.getPhysicalParent(existedEntityId);
					
					if (groupId != -2 && oldGroupId != groupId) {
						// For servers and blades moved to a different room, the EPR record's room
						// is updated. The record is created first if none is stored.
						if (!isCabinetPDU && !isUnmanaged && (entityDiscoverInfo.getDeviceType().equalsIgnoreCase(DeviceType.Server.name())
								|| entityDiscoverInfo.getDeviceType().equalsIgnoreCase(DeviceType.Blade.name())
						)) {
							int oldRoom = DcModel.getPhysicalParent(existedEntityId, EntityType.ROOM);
							int newRoom = DcModel.getPhysicalParent(groupId, EntityType.ROOM);
							if (oldRoom != newRoom) {
								EPRActionInfo action = DatabaseAccess.getInstance().getEPRActionInfo(existedEntityId);
								if( action == null ) { 
									action = new EPRActionInfo(existedEntityId, 0);
								}
								action.setEpr_room(newRoom);
								DatabaseAccess.getInstance().updateEPRActionInfo(action);
							}
						}
						if (oldGroupId != 0) {
							DcmStub.disassociateEntity(oldGroupId, existedEntityId);
						}
						DcmStub.associateEntity(groupId, existedEntityId);
					}
				}
			} catch (ConsoleStubException e) {
				// The code becomes Not Imported, but when an entity id exists the row still counts
				// as a success. Example: addEntity returns 57 and associateEntity then throws, so
				// the response carries id 57, the logical group is still applied, and the success
				// counter rises.
				importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_NOT_ADDED_TO_SDK);
				importResponseData.setResultString("Not Imported");
				importResponseData.setErrorMessage(e.getMessage());
				if (id == -1) {
					updateTaskInfo(false);
					return importResponseData;
				}
				processLogicalGroupInfo(id, groupId, rowData);
				importResponseData.setId(id);
				updateTaskInfo(true);
				return importResponseData;
			}
			processLogicalGroupInfo(id, groupId, rowData);
			importResponseData.setId(id);
			updateTaskInfo(true);
			return importResponseData;
		} catch (Exception e) {
			// Catches everything else, including runtime errors from helpers such as a non-numeric
			// grid value in importRackPosition, and counts the row as failed.
			importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_UNEXPECTED_EXCEPTION);
			importResponseData.setResultString("Unexpected Error");
			importResponseData.setErrorMessage(e.getMessage());
			updateTaskInfo(false);
			return importResponseData;
		}
	}

	/**
	 * Same flow as execute but scoped to one owner. Cabinet PDUs are refused and no physical
	 * hierarchy is built or changed. Unmanaged duplicates must belong to the owner, and found
	 * devices owned by someone else are refused. New entities carry ownerid and respect the
	 * owner's device limit, and the logical group is looked up per owner.
	 */
	private ImportExcelResponseData executeTenant() throws Exception {
		ImportExcelResponseData importResponseData = new ImportExcelResponseData();
		importResponseData.setNeedSendEvent(false);
		importResponseData.setAssociatedRack(-1);
		importResponseData.setEnclosureName(rowData.getEnclosure());
		importResponseData.setExcelData(excelData);
		try {
			taskInfo.lockReadLock();
			if (taskInfo.isCancelled()) {
				importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_ALREADY_CANCELLED);
				importResponseData.setResultString("Already Cancelled");
				updateTaskInfo(false);
				return importResponseData;
			}
		} finally {
			taskInfo.unlockReadLock();
		}
		try {
			importResponseData.setName(rowData.getName());
			importResponseData.setAddress(rowData.getAddress());
			if (rowData.getType() == null) {
				importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_NOT_IDENTIFIED);
				importResponseData.setResultString("Cannot Identify");
				importResponseData.setErrorMessage("The field \"type\" is null");
				updateTaskInfo(false);
				return importResponseData;
			}
			ProtocolType protocol = null;
			String type = rowData.getType().trim();
			boolean isUnmanaged = type.equalsIgnoreCase("Unmanaged server")
					|| type.equalsIgnoreCase("Unmanaged network device")
					|| type.equalsIgnoreCase("Unmanaged storage device")
					|| type.equalsIgnoreCase("Unmanaged chassis");
			isCabinetPDU = type.equalsIgnoreCase("Cabinet PDU");
			// Cabinet PDUs are racks in the physical hierarchy, which this path never touches, so
			// they are rejected outright.
			if (isCabinetPDU) {
				importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_INCOMPATIBLE);
				importResponseData.setResultString("Not compatible");
				importResponseData.setErrorMessage("Tenant user cannot add cabinet PDU.");
				updateTaskInfo(false);
				return importResponseData;
			}

			if (!isUnmanaged && !isCabinetPDU) {
				try {
					protocol = ProtocolType.valueOf(type);
				} catch (Exception e) {
					importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_NOT_IDENTIFIED);
					importResponseData.setResultString("Cannot Identify");
					importResponseData.setErrorMessage(e.getMessage());
					updateTaskInfo(false);
					return importResponseData;
				}
			}
			importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_OK);
			importResponseData.setResultString("Imported");

			ArrayList<Property> entityProperties = null;
			int existedEntityId = -1;
			EntityDiscoverInfo entityDiscoverInfo = null;
			if (isUnmanaged) {
				// Tenant rows have no physical parent, so same-name unmanaged items are matched by
				// stored DEVICE_TYPE and owner instead. Another owner's item with the same name
				// and type leads to a new entity.
				int[] sameNameEntities = DcmStub.findEntities(EntityProperty.NAME, rowData.getName(), true);
				for (int id : sameNameEntities) {
					String customizedInfo = DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO);
					if (customizedInfo == null || customizedInfo.isEmpty())
						continue;
					CustomizedInfo ci = new CustomizedInfo(customizedInfo, COUPLE_SEPARATOR, FIELD_SEPARATOR);
					if (type.equalsIgnoreCase(ci.GetValue(EntityProperty.DEVICE_TYPE.name())) && isEntityOwner(id, owner)) {
						existedEntityId = id;
						break;
					}
				}
				entityProperties = processUnmanagedPropertyInfo(rowData, existedEntityId);
				if (existedEntityId == -1) {
					if (rowData.getType().equalsIgnoreCase("Unmanaged chassis")) {
						entityProperties.add(new Property(EntityProperty.CONNECTOR_NAME,
								"com.intel.dcm.plugin.DummyEnclosurePlugin"));
						entityProperties.add(new Property(EntityProperty.AGGREGATION_MULTIPLIER, "1.0"));
					} else {
						entityProperties
								.add(new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.DummyPlugin"));
					}
				}
				importResponseData.setDeviceType(type);
			} else {
				entityProperties = convertRowDataToProperty(protocol, rowData);
				try {
					entityDiscoverInfo = DcmStub.identifyEntityByProtocol(protocol,
							entityProperties.toArray(new Property[entityProperties.size()]));
				} catch (ConsoleStubException e) {
					importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_NOT_IDENTIFIED);  
					importResponseData.setResultString("Cannot Identify");
					importResponseData.setErrorMessage(e.getMessage());
					updateTaskInfo(false);
					return importResponseData;
				}

				importResponseData.setByEntityDiscoverInfo(entityDiscoverInfo);

				if (null != entityDiscoverInfo.getPlatformId() && !entityDiscoverInfo.getPlatformId().isEmpty()) {
					int[] ret = DcmStub.findEntities(EntityProperty.PLATFORM_ID, entityDiscoverInfo.getPlatformId(),
							true);
					if (ret.length > 0)
						existedEntityId = ret[0];
					if (existedEntityId != -1) {
						// Ownership is checked before the connector, so another owner's device
						// reports Already Managed By Other User rather than a connector mismatch.
						if (!isEntityOwner(existedEntityId, owner)) {
							importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_ALREADY_MANAGED_BY_OTHERUSER);
							importResponseData.setResultString("Already Managed By Other User");
							importResponseData.setErrorMessage("the entity is already managed by other user!");
							updateTaskInfo(false);
							return importResponseData;
						}
						String connector = DcmStub.getEntityProperty(existedEntityId, EntityProperty.CONNECTOR_NAME);
						if (null == connector || !connector.equalsIgnoreCase(entityDiscoverInfo.getConnectorName())) {
							importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_ALREADY_MANAGED);
							importResponseData.setResultString("Already Managed");
							importResponseData.setErrorMessage("the entity is already managed with other connector!");
							updateTaskInfo(false);
							return importResponseData;
						}
					}
				}
			}
			
			int id = existedEntityId;
			try {
				if (existedEntityId == -1) {
					entityProperties.add(new Property(EntityProperty.CREATION_DATE, formatNow()));
					if (!isUnmanaged) {
						appendEntityDiscoverInfoToProperty(protocol, entityProperties, entityDiscoverInfo, rowData);
						appendOtherInfoToProperty(entityProperties, entityDiscoverInfo, rowData, existedEntityId);
						appendPowerEstimatorInfoToProperty(entityProperties, entityDiscoverInfo, rowData);
					}
					// Runs after appendOtherInfoToProperty. For managed rows it therefore rewrites
					// that CUSTOMIZED_INFO entry with ownerid added, rather than adding a second
					// one.
					setOwner(entityProperties, owner);
					synchronized (hierarchyLock) {
						// The owner's devices are counted and the entity is added under one lock,
						// so concurrent rows of one owner cannot both pass the check. Example:
						// with a limit of 10 and 10 owned devices, the row fails with result code
						// 7 and nothing is added.
						Device[] deviceList = DcModel.getDeviceList(-1, null, -1, true);
						int deviceNumber = 0;
						for (Device device : deviceList) {
							if (isEntityOwner(device.getDeviceId(), owner)) {
								deviceNumber++;
							}
						}
						UserInfo userinfo = UserMgmtHandler.getUserInfo(owner);						
						if (deviceNumber >= userinfo.getDeviceNumberLimit()) {
							importResponseData.setResultCode(7);
							importResponseData.setResultString("Node Limit Exceeded");
							updateTaskInfo(false);
							return importResponseData;
						}

						if (null == entityDiscoverInfo ? false :
							entityDiscoverInfo.getDeviceType().equalsIgnoreCase(DeviceType.Enclosure.name())) {
							if (protocol == ProtocolType.SNMPv1v2c) {
								try {
									entityProperties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V1"));
									id = DcModel.addEntity(EntityType.ENCLOSURE,
											entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(),
											entityDiscoverInfo.getNodeCaps(), "", false);
								} catch (Exception e) {
									entityProperties.remove(entityProperties.size() - 1);
									entityProperties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V2C"));
									id = DcModel.addEntity(EntityType.ENCLOSURE,
											entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(),
											entityDiscoverInfo.getNodeCaps(), "", true);
								}
							} else {
								id = DcModel.addEntity(EntityType.ENCLOSURE,
										entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(),
										entityDiscoverInfo.getNodeCaps(), "", true);
							}
						} else if (null != entityDiscoverInfo && entityDiscoverInfo.getConnectorName().contains("snmpPlugin")
								&& protocol == ProtocolType.SNMPv1v2c) {
							try {
								entityProperties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V1"));
								id = DcModel.addEntity(EntityType.NODE,
										entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(),
										null == entityDiscoverInfo ? "" : entityDiscoverInfo.getNodeCaps(),
										null == entityDiscoverInfo ? "" : entityDiscoverInfo.getModel(), false);
							} catch (Exception e) {
								entityProperties.remove(entityProperties.size() - 1);
								entityProperties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V2C"));
								id = DcModel.addEntity(EntityType.NODE,
										entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(),
										null == entityDiscoverInfo ? "" : entityDiscoverInfo.getNodeCaps(),
										null == entityDiscoverInfo ? "" : entityDiscoverInfo.getModel(), true);
							}
						} else if (type.equalsIgnoreCase("Unmanaged chassis")) {
							id = DcModel.addEntity(EntityType.ENCLOSURE,
									entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(),
									null == entityDiscoverInfo ? "" : entityDiscoverInfo.getNodeCaps(),
									null == entityDiscoverInfo ? "" : entityDiscoverInfo.getModel(), true);
						} else {
							id = DcModel.addEntity(EntityType.NODE,
									entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(),
									null == entityDiscoverInfo ? "" : entityDiscoverInfo.getNodeCaps(),
									null == entityDiscoverInfo ? "" : entityDiscoverInfo.getModel(), true);
						}
						if (!isUnmanaged && (entityDiscoverInfo.getDeviceType().equalsIgnoreCase(DeviceType.Server.name())
										|| entityDiscoverInfo.getDeviceType().equalsIgnoreCase(DeviceType.Blade.name())
								)) {
							// Tenant devices have no room placement, so the EPR record is created
							// without a room.
							EPRActionInfo action = new EPRActionInfo(id, 0);
							DatabaseAccess.getInstance().addEPRActionInfo(action);
						}
					}
				} else {
					// Unmanaged matches were already filtered by owner, and managed ones were
					// checked above. This check repeats the test right before the update.
					if (!isEntityOwner(existedEntityId, owner)) {
						importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_ALREADY_MANAGED_BY_OTHERUSER);
						importResponseData.setResultString("Already Managed By Other User");
						importResponseData.setErrorMessage("the entity is already managed by other user!");
						updateTaskInfo(false);
						return importResponseData;
					}

					if (!isCabinetPDU && !isUnmanaged) {
						appendOtherInfoToProperty(entityProperties, entityDiscoverInfo, rowData, existedEntityId);
						appendPowerEstimatorInfoToProperty(entityProperties, entityDiscoverInfo, rowData);
						if (!entityDiscoverInfo.getDeviceType().equalsIgnoreCase(EntityType.ENCLOSURE.name())) {
							if (null != rowData.getDeratedPower()) {
								entityProperties.add(new Property(EntityProperty.DERATED_PWR, rowData.getDeratedPower()));
							}
						}
					}
					if (null != protocol && protocol == ProtocolType.SNMPv1v2c) {
						if (!entityDiscoverInfo.getConnectorName().contains("snmpPlugin")
								&& !entityDiscoverInfo.getDeviceType().equalsIgnoreCase(EntityType.ENCLOSURE.name())) {
							DcmStub.setEntityProperties(existedEntityId,
									entityProperties.toArray(new Property[entityProperties.size()]), true, rowData.getCustomAttrs());
						} else {
							try {
								entityProperties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V1"));
								DcmStub.setEntityProperties(existedEntityId,
										entityProperties.toArray(new Property[entityProperties.size()]), false,
										rowData.getCustomAttrs());
							} catch (Exception e) {
								entityProperties.remove(entityProperties.size() - 1);
								entityProperties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V2C"));
								DcmStub.setEntityProperties(existedEntityId,
										entityProperties.toArray(new Property[entityProperties.size()]), true,
										rowData.getCustomAttrs());
							}
						}
					} else {
						DcmStub.setEntityProperties(existedEntityId,
								entityProperties.toArray(new Property[entityProperties.size()]), true, rowData.getCustomAttrs());
					}

				}
			} catch (ConsoleStubException e) {
				// As in execute, a failure after an entity id exists still counts as success and
				// gets its tenant logical group.
				importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_NOT_ADDED_TO_SDK);
				importResponseData.setResultString("Not Imported");
				importResponseData.setErrorMessage(e.getMessage());
				if (id == -1) {
					updateTaskInfo(false);
					return importResponseData;
				}
				processTenantLogicalGroupInfo(id, rowData, owner);
				importResponseData.setId(id);
				updateTaskInfo(true);
				return importResponseData;
			}
			processTenantLogicalGroupInfo(id, rowData, owner);
			importResponseData.setId(id);
			updateTaskInfo(true);
			return importResponseData;
		} catch (Exception e) {
			importResponseData.setResultCode(ImportExcelResponseData.RESULT_CODE_UNEXPECTED_EXCEPTION);
			importResponseData.setResultString("Unexpected Error");
			importResponseData.setErrorMessage(e.getMessage());
			updateTaskInfo(false);
			return importResponseData;
		}
	}
	
	/**
	 * Finds CUSTOMIZED_INFO among the entity's properties and judges its ownerid. With no
	 * customized info, only a negative owner matches. If the properties cannot be read, the result
	 * is false. Example: an entity with no customized info belongs to owner -1 but not to owner 5.
	 */
	private static boolean isEntityOwner(int entityId, int owner) {
		try {
			Property[] props = DcmStub.getEntityProperties(entityId);
			for (Property prop : props) {
				if (prop.getName() == EntityProperty.CUSTOMIZED_INFO)
					return isEntityOwner(prop, owner);
			}
		} catch (Exception e) {
			return false;
		}
		if (owner < 0)
			return true;
		return false;
	}

	/**
	 * An empty or missing ownerid belongs only to a negative owner, and otherwise the parsed id
	 * must equal owner. Example: "5" matches 5, "7" does not, and a non-numeric value throws
	 * inside the try and yields false.
	 */
	private static boolean isGroupOwner(String prop, int owner) {	
		CustomizedInfo ci = new CustomizedInfo(prop);
		try {
			String ownerId = ci.GetValue("ownerid");
			if (ownerId == null || ownerId.isEmpty()) {
				if (owner < 0)
					return true;
				return false;
			}
			if (Integer.parseInt(ownerId) != owner)
				return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Same rule as isGroupOwner, but the value is parsed with the device separators.
	 */
	private static boolean isEntityOwner(Property prop, int owner) {
		CustomizedInfo ci = new CustomizedInfo(prop.getValue(), COUPLE_SEPARATOR, FIELD_SEPARATOR);
		try {
			String ownerId = ci.GetValue("ownerid");
			if (ownerId == null || ownerId.isEmpty()) {
				if (owner < 0)
					return true;
				return false;
			}
			if (Integer.parseInt(ownerId) != owner)
				return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Puts ownerid into the first CUSTOMIZED_INFO property in place, keeping its other keys. Only
	 * when none exists is a new property holding just ownerid appended. Example: owner 12 is
	 * stored as "12".
	 */
	private static void setOwner(ArrayList<Property> entityProperties, int owner) {
		CustomizedInfo ci = null;
		for (Property prop : entityProperties) {
			if (prop.getName() == EntityProperty.CUSTOMIZED_INFO) {
				ci = new CustomizedInfo(prop.getValue(), COUPLE_SEPARATOR, FIELD_SEPARATOR);
				ci.SetValue("ownerid", String.format("%d", owner));
				prop.setValue(ci.toString());
				return;
			}
		}
		ci = new CustomizedInfo(null, COUPLE_SEPARATOR, FIELD_SEPARATOR);
		ci.SetValue("ownerid", String.format("%d", owner));
		entityProperties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
	}

	/**
	 * Skips rows without a created or found entity and rows whose logical group is blank after
	 * trimming. The group is reused only if it carries this owner's id. Otherwise one stamped with
	 * ownerid is created. Association failures are only logged at debug level.
	 */
	private static void processTenantLogicalGroupInfo(int deviceId, RowData rowData, int owner) {
		if (deviceId == -1)
			return;
		String logicalGroup = rowData.getLogicalGroup();
		if (logicalGroup == null)
			return;
		logicalGroup = logicalGroup.trim();
		if (logicalGroup.length() == 0)
			return;

		synchronized (hierarchyLock) {
			// Looks the name up across all entities rather than under a parent, so two owners may
			// each have a group with the same name.
			int existingLogicalGroup = getTenantExistedGroup(EntityType.LOGICAL_GROUP, -1, logicalGroup, owner);
			if (existingLogicalGroup == -1) {
				List<Property> props = new LinkedList<Property>();
				props.add(new Property(EntityProperty.NAME, logicalGroup));
                props.add(new Property(EntityProperty.DESCRIPTION, ""));
				CustomizedInfo ci = new CustomizedInfo(null);
				ci.SetValue("ownerid", String.format("%d", owner));
				props.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
				try {
					existingLogicalGroup = DcmStub.addEntity(EntityType.LOGICAL_GROUP, props.toArray(new Property[props.size()]), true);
				} catch (ConsoleStubException e) {
					AppLogger.warn("create group " + logicalGroup + " with exception:" + e.getMessage());
					return;
				}
			}
			try {
				DcmStub.associateEntity(existingLogicalGroup, deviceId);
			} catch (ConsoleStubException e) {
				AppLogger.debug("associate group " + logicalGroup + " with exception:" + e.getMessage());
			}
		}
	}

	/**
	 * Besides a missing entity or a blank name, also skips rows without a physical location.
	 * Example: a row with a logical group but an empty rack column gets no logical group. An
	 * existing group is reused only if it has no ownerid.
	 */
	private static void processLogicalGroupInfo(int deviceId, int parentId, RowData rowData) {
		if (deviceId == -1)
			return;
		String logicalGroup = rowData.getLogicalGroup();
		if (logicalGroup == null)
			return;
		logicalGroup = logicalGroup.trim();
		if (logicalGroup.length() == 0)
			return;
		if (parentId == -2)
			return;
		synchronized (hierarchyLock) {
			int existingLogicalGroup = getExistedGroup(EntityType.LOGICAL_GROUP, -1, logicalGroup);
			if (existingLogicalGroup == -1) {
				List<Property> props = new LinkedList<Property>();
				props.add(new Property(EntityProperty.NAME, logicalGroup));
				props.add(new Property(EntityProperty.DESCRIPTION, ""));
				try {
					existingLogicalGroup = DcmStub.addEntity(EntityType.LOGICAL_GROUP, props.toArray(new Property[props.size()]), true);
				} catch (ConsoleStubException e) {
					AppLogger.warn("create group " + logicalGroup + " with exception:" + e.getMessage());
					return;
				}
			}
			try {
				DcmStub.associateEntity(existingLogicalGroup, deviceId);
			} catch (ConsoleStubException e) {
				AppLogger.debug("associate group " + logicalGroup + " with exception:" + e.getMessage());
			}
		}
	}
	
	/**
	 * An estimator is added only for devices lacking both POWER and INSTANT_POWER capabilities.
	 * CPU-utilization monitoring plus idle and peak values gives
	 * "UtilizationEstimator:peak,idle,-1", e.g. peak 350 and idle 120 give
	 * "UtilizationEstimator:350,120,-1". Otherwise typical power 200 gives
	 * "ConstantEstimator:200". With neither, nothing is added.
	 */
	private static void appendPowerEstimatorInfoToProperty(ArrayList<Property> propList, EntityDiscoverInfo entityDiscoverInfo, RowData rowData){
		String caps = entityDiscoverInfo.getNodeCaps();
		if (!caps.contains(NodeCapabilityType.POWER.getDescription()) && 
			!caps.contains(NodeCapabilityType.INSTANT_POWER.getDescription())){
			if (caps.contains(NodeCapabilityType.MONITORING_NODE_CPU_UTIL.getDescription()) && rowData.getIdlePower() != null && !rowData.getIdlePower().isEmpty() && 
					rowData.getPeakPower() != null && !rowData.getPeakPower().isEmpty()){
				propList.add(new Property(EntityProperty.PWR_ESTIMATOR, "UtilizationEstimator:" + rowData.getPeakPower() + ','
						+ rowData.getIdlePower() + ",-1"));
			}else if (rowData.getTypicalPower() != null && !rowData.getTypicalPower().isEmpty()){
				propList.add(new Property(EntityProperty.PWR_ESTIMATOR, "ConstantEstimator:" + rowData.getTypicalPower()));
			}
		}
	}
	
	/**
	 * Copies the connector and platform id from discovery. For SNMPv1v2c with a connector outside
	 * snmpPlugin, it sets SNMP_PROTOCOL to V1, or to V2C when the connector name contains the
	 * token tested below. Non-enclosures always get derated power: the row value, else 10 for type
	 * "pdu", else 400.
	 */
	private static void appendEntityDiscoverInfoToProperty(ProtocolType protocol, ArrayList<Property> propList, EntityDiscoverInfo entityDiscoverInfo, RowData rowData) {
		String connector = entityDiscoverInfo.getConnectorName();
		if (connector != null) {
			propList.add(new Property(EntityProperty.CONNECTOR_NAME, connector));
			if (protocol == ProtocolType.SNMPv1v2c && !connector.contains("snmpPlugin")) {
				String snmpVersion = "V1";
				if (connector.contains("serverTech"))
					snmpVersion = "V2C";
				propList.add(new Property(EntityProperty.SNMP_PROTOCOL, snmpVersion));
			}
		}
		if (entityDiscoverInfo.getPlatformId() != null)
			propList.add(new Property(EntityProperty.PLATFORM_ID, entityDiscoverInfo.getPlatformId()));
		
		if (!entityDiscoverInfo.getDeviceType().equalsIgnoreCase(EntityType.ENCLOSURE.name())) {
			if (rowData.getDeratedPower() != null) {
				propList.add(new Property(EntityProperty.DERATED_PWR, rowData.getDeratedPower()));
			} else if ("pdu".equalsIgnoreCase(entityDiscoverInfo.getDeviceType())) {
				propList.add(new Property(EntityProperty.DERATED_PWR, DEFAULT_PDU_DERATED_POWER));
			} else {
				propList.add(new Property(EntityProperty.DERATED_PWR, DEFAULT_DERATED_POWER));
			}
		}
	}
	
	/**
	 * Returns the value of the last matching property, or "" when the list is null, empty or has
	 * no match. Callers test isEmpty() on the result.
	 */
	private static String getPropertyValue(EntityProperty name, ArrayList<Property> properties){
		String value = "";
		
		if (null != properties && properties.size() >0){
			for (Property property : properties) {
				if (property.getName().equals(name)){
					value = property.getValue();
				}
			}		
		}
		
		return value;
	}

	/**
	 * A cabinet PDU is modelled as a rack. Without a capacity cell its power limit is 40000, and
	 * its customized info carries rackType "1".
	 */
	private static ArrayList<Property> processCabinetPDUPropertyInfo(RowData rowData){
		ArrayList<Property> propList = new ArrayList<Property>();
		
		if (rowData.getName() != null) {
			propList.add(new Property(EntityProperty.NAME, rowData.getName()));
		}
		if(rowData.getDescription() != null) {
			propList.add(new Property(EntityProperty.DESCRIPTION, rowData.getDescription()));
		}
		if (rowData.getCabinetPduPowerCapacity() != null) {
			propList.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + rowData.getCabinetPduPowerCapacity()));
		} else {
			propList.add(new Property(EntityProperty.PDU_PWR_LIMIT, String.valueOf(40000)));
		}
		propList.add(new Property(EntityProperty.DIMENSION, "42"));  // cabinet PDU is always 42U
		if(rowData.getBirthday() != null) {
			propList.add(new Property(EntityProperty.BIRTHDAY, rowData.getBirthday()));
		}
		CustomizedInfo ci = new CustomizedInfo("");
		ci.SetValue("rackType", "1");
		propList.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
		
		return propList;
	}

	/**
	 * Builds properties for an unmanaged item. Defaults for derated power and size are written
	 * only when adding, so an update with blank cells keeps stored values. Customized info starts
	 * fresh with DEVICE_TYPE for a new item, or from the stored info for an existing one, so
	 * earlier keys survive.
	 */
	private static ArrayList<Property> processUnmanagedPropertyInfo(RowData rowData, int existedEntityId) {
		ArrayList<Property> propList = new ArrayList<Property>();
		boolean isChassis = rowData.getType().equalsIgnoreCase("Unmanaged chassis");
		boolean isServer = rowData.getType().equalsIgnoreCase("Unmanaged server");

		if (rowData.getName() != null) {
			propList.add(new Property(EntityProperty.NAME, rowData.getName()));
		}
		if (rowData.getDescription() != null) {
			propList.add(new Property(EntityProperty.DESCRIPTION, rowData.getDescription()));
		}
		if (rowData.getLocation() != null) {
			propList.add(new Property(EntityProperty.LOCATION, rowData.getLocation()));
		}
		if (!isChassis){
			if(null != rowData.getDeratedPower())
				propList.add(new Property(EntityProperty.DERATED_PWR, rowData.getDeratedPower()));
			else if(existedEntityId == -1)
				propList.add(new Property(EntityProperty.DERATED_PWR, DEFAULT_DERATED_POWER));
		}
		// Size must be 0.5 or a whole number. "2" and "0.5" are kept, while "1.5" or "abc" fall
		// back to 3 for a chassis or 1 otherwise. Unlike a blank size, that fallback is written
		// even on update.
		if (null != rowData.getSize()) {
			try {
				double size = new Double(rowData.getSize());
				if (size == 0.5 || size == new Double(size).intValue()) {
					propList.add(new Property(EntityProperty.DIMENSION, rowData.getSize()));
				} else {
					if (isChassis) {
						propList.add(new Property(EntityProperty.DIMENSION, "3"));
					} else {
						propList.add(new Property(EntityProperty.DIMENSION, "1"));
					}
				}
			} catch (Exception e) {
				if (isChassis) {
					propList.add(new Property(EntityProperty.DIMENSION, "3"));
				} else {
					propList.add(new Property(EntityProperty.DIMENSION, "1"));
				}
			}
		} else if (existedEntityId == -1) {
			if (isChassis) {
				propList.add(new Property(EntityProperty.DIMENSION, "3"));
			} else {
				propList.add(new Property(EntityProperty.DIMENSION, "1"));
			}
		}
		if(rowData.getBirthday() != null) {
			propList.add(new Property(EntityProperty.BIRTHDAY, rowData.getBirthday()));
		}

		CustomizedInfo ci;
		if (existedEntityId == -1) {
			ci = new CustomizedInfo(null, COUPLE_SEPARATOR, FIELD_SEPARATOR);
			ci.SetValue(EntityProperty.DEVICE_TYPE.name(), rowData.getType().trim());
		} else {
			// If the stored info cannot be read, an empty CustomizedInfo is used, and only keys
			// set below are written.
			try {
				ci = new CustomizedInfo(DcmStub.getEntityProperty(existedEntityId, EntityProperty.CUSTOMIZED_INFO),
						COUPLE_SEPARATOR, FIELD_SEPARATOR);
			} catch (ConsoleStubException e) {
				ci = new CustomizedInfo(null, COUPLE_SEPARATOR, FIELD_SEPARATOR);
			}
		}
		
		if (rowData.getModel() != null && !rowData.getModel().trim().isEmpty())
			ci.SetValue(EntityProperty.DEVICE_MODEL.name(), rowData.getModel().trim());
		
		// Grid size applies to chassis and servers, start cells only to servers. Values must parse
		// as positive ints: "4" is stored, while "0" or " 4" with a space fails and is ignored.
		if (isChassis || isServer) {
			if (rowData.getWidth() != null) {
				try {
					int width = Integer.parseInt(rowData.getWidth());
					if (width > 0)
						ci.SetValue("GridCountX", rowData.getWidth());
				} catch (Exception e) {
				}
			}
			if (rowData.getHeight() != null) {
				try {
					int height = Integer.parseInt(rowData.getHeight());
					if (height > 0)
						ci.SetValue("GridCountY", rowData.getHeight());
				} catch (Exception e) {
				}
			}
		}
		if (isServer) {
			if (rowData.getStartX() != null) {
				try {
					int startX = Integer.parseInt(rowData.getStartX());
					if (startX > 0)
						ci.SetValue("StartGridX", rowData.getStartX());
				} catch (Exception e) {
				}
			}
			if (rowData.getStartY() != null) {
				try {
					int startY = Integer.parseInt(rowData.getStartY());
					if (startY > 0)
						ci.SetValue("StartGridY", rowData.getStartY());
				} catch (Exception e) {
				}
			}
		}
		
		// Customized info is added only when it has keys, so an update with nothing to change does
		// not overwrite the stored info.
		if (!ci.isEmpty())
			propList.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
		
		// Chassis get no power estimator. Other unmanaged items get a constant estimator from
		// typical power when given.
		if (!isChassis){
			if (null != rowData.getTypicalPower() && !rowData.getTypicalPower().isEmpty()){
				propList.add(new Property(EntityProperty.PWR_ESTIMATOR, "ConstantEstimator:" + rowData.getTypicalPower()));
			}
		}
		
		return propList;
	}

	/**
	 * Adds size, nameplate power, inlet temperature, in-band OS access, grid placement and console
	 * URL for managed devices. Defaults are applied only when adding (existedEntityId -1). Reading
	 * the stored customized info for an update can throw ConsoleStubException to the caller.
	 */
	private static void appendOtherInfoToProperty(ArrayList<Property> propList, EntityDiscoverInfo entityDiscoverInfo,
			RowData row, int existedEntityId) throws ConsoleStubException {
		boolean addEntity = (existedEntityId == -1);

		String sizeInfo = row.getSize();
		// Servers and blades take 0.5 or whole sizes with default 1. Enclosures take whole sizes
		// only, with default 10. Other types get a valid size or nothing. An unparsable size adds
		// nothing here, even when adding.
		if (entityDiscoverInfo.getDeviceType().equalsIgnoreCase("Server")
				|| entityDiscoverInfo.getDeviceType().equalsIgnoreCase("Blade")) {
			if (sizeInfo != null) {
				try {
					double size = new Double(sizeInfo);
					if (size == 0.5 || size == new Double(size).intValue()) {
						propList.add(new Property(EntityProperty.DIMENSION, sizeInfo));
					} else if (addEntity) {
						propList.add(new Property(EntityProperty.DIMENSION, "1"));
					}
				} catch (Exception e) {
				}
			} else if (addEntity) {
				propList.add(new Property(EntityProperty.DIMENSION, "1"));
			}
			if (row.getNamePlatePower() != null)
				propList.add(new Property(EntityProperty.NAMEPLATE_PWR, row.getNamePlatePower()));

		} else if (entityDiscoverInfo.getDeviceType().equalsIgnoreCase("Enclosure")) {
			if (sizeInfo != null) {
				try {
					double size = new Double(sizeInfo);
					if (size == new Double(size).intValue()) {
						propList.add(new Property(EntityProperty.DIMENSION, sizeInfo));
					} else if (addEntity) {
						propList.add(new Property(EntityProperty.DIMENSION, "10"));
					}
				} catch (Exception e) {
				}
			} else if (addEntity) {
				propList.add(new Property(EntityProperty.DIMENSION, "10"));
			}
		} else {
			if (null != sizeInfo) {
				try {
					double size = new Double(sizeInfo);
					if (size == 0.5 || size == new Double(size).intValue())
						propList.add(new Property(EntityProperty.DIMENSION, sizeInfo));
				} catch (Exception e) {
				}
			}
			
			if (row.getReportIntletTemp() != null)
				propList.add(new Property(EntityProperty.REPORT_INLET_TEMP, row.getReportIntletTemp()));
		}
		
		// For IPMI rows, in-band OS access is stored only when all four fields are present, plus
		// the SSH port for non-Windows OS types. On update, a partial set writes nulls to the four
		// properties instead.
		if (row.getType().equalsIgnoreCase("IPMI")) {
			if (row.getOstype() != null && row.getOsaddress() != null && row.getOsusername() != null
					&& row.getOspassword() != null) {
				propList.add(new Property(EntityProperty.INBAND_OS_TYPE, row.getOstype()));
				propList.add(new Property(EntityProperty.INBAND_ADDRESS, row.getOsaddress()));
				propList.add(new Property(EntityProperty.INBAND_USERNAME, row.getOsusername()));
				propList.add(new Property(EntityProperty.INBAND_PASSWORD, row.getOspassword()));
				if (!row.getOstype().equalsIgnoreCase("Windows") && row.getOsSshPort()!=null) {
					propList.add(new Property(EntityProperty.INBAND_SSH_PORT, row.getOsSshPort()));
				}
			} else if (!addEntity) {
				propList.add(new Property(EntityProperty.INBAND_OS_TYPE, null));
				propList.add(new Property(EntityProperty.INBAND_ADDRESS, null));
				propList.add(new Property(EntityProperty.INBAND_USERNAME, null));
				propList.add(new Property(EntityProperty.INBAND_PASSWORD, null));
			}
		}

		// Unlike the unmanaged case, the info is always added, empty or not. For an update it
		// starts from the stored value, so other keys are kept while grid values are replaced.
		CustomizedInfo ci;
		if (addEntity) {
			ci = new CustomizedInfo(null, COUPLE_SEPARATOR, FIELD_SEPARATOR);
		} else {
			ci = new CustomizedInfo(DcmStub.getEntityProperty(existedEntityId, EntityProperty.CUSTOMIZED_INFO),
					COUPLE_SEPARATOR, FIELD_SEPARATOR);
		}
		// Parsing uses the raw cell but the trimmed text is stored, so a padded value like " 4"
		// fails parseInt and is skipped.
		if (row.getWidth() != null && !row.getWidth().trim().isEmpty()) {
			try {
				int width = Integer.parseInt(row.getWidth());
				if (width > 0)
					ci.SetValue("GridCountX", row.getWidth().trim());
			} catch (Exception e) {
			}
		}
		if (row.getHeight() != null && !row.getHeight().trim().isEmpty()) {
			try {
				int height = Integer.parseInt(row.getHeight());
				if (height > 0)
					ci.SetValue("GridCountY", row.getHeight().trim());
			} catch (Exception e) {
			}
		}
		if (row.getStartX() != null && !row.getStartX().trim().isEmpty()) {
			try {
				int startX = Integer.parseInt(row.getStartX());
				if (startX > 0)
					ci.SetValue("StartGridX", row.getStartX().trim());
			} catch (Exception e) {
			}
		}
		if (row.getStartY() != null && !row.getStartY().trim().isEmpty()) {
			try {
				int startY = Integer.parseInt(row.getStartY());
				if (startY > 0)
					ci.SetValue("StartGridY", row.getStartY().trim());
			} catch (Exception e) {
			}
		}
		propList.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
		
		handleMgmConsoleURL(propList, entityDiscoverInfo, row);
	}
	
	private static void handleMgmConsoleURL(ArrayList<Property> propList, EntityDiscoverInfo entityDiscoverInfo, RowData row){
		// The connector names are compared exactly, and the row type must equal "INBAND_PROTOCOL"
		// exactly, for the skip to apply.
		if ("com.intel.dcm.plugin.DummyPlugin".equals(entityDiscoverInfo.getConnectorName()) ||
				"com.intel.dcm.plugin.DummyEnclosurePlugin".equals(entityDiscoverInfo.getConnectorName()) ||
					"INBAND_PROTOCOL".equals(row.getType())) {
			// don't set mgmt url for these types
			return;
		}

		// accept only "https://<address>:<port>" for the row's own address
		boolean validURL = false;
		try {
			String consoleURL = row.getCustomConsoleURL();
			if (consoleURL != null) {
				consoleURL = consoleURL.trim();
				String[] strs = consoleURL.split(":");
				if (strs != null && strs.length == 3) {
					if (strs[0].equalsIgnoreCase("https") && strs[1].equalsIgnoreCase("//" + row.getAddress().trim())) {
						int port = Integer.parseInt(strs[2]);
						if (port > 0)
							validURL = true;
					}
				}
			}
		} catch (Exception e) {
			AppLogger.warn("handleMgmConsoleURL with exception:" + e.getMessage());
		}

		if (validURL) {
			// The stored value is the trimmed URL that passed the check above.
			String mgmUrl = row.getCustomConsoleURL().trim();
			propList.add(new Property(EntityProperty.CUSTOMIZED_CONSOLE_URL, mgmUrl));
		}
	}
	
	/**
	 * Maps the row to the connection properties its protocol needs. Blank IPMI, SSH and in-band
	 * credentials become "". HTTPS/WS_MAN default to port 443 and SSH to port 22, both with a 60
	 * timeout. SNMPv3 fixes SNMP_PROTOCOL to V3, and SNMPv1v2c adds a community string only when
	 * given.
	 */
	private static ArrayList<Property> convertRowDataToProperty(ProtocolType protocol, RowData rowData){
		ArrayList<Property> propList = new ArrayList<Property>();
		
		if (rowData.getName() != null) {
			propList.add(new Property(EntityProperty.NAME, rowData.getName()));
		}
		if(rowData.getDescription() != null) {
			propList.add(new Property(EntityProperty.DESCRIPTION, rowData.getDescription()));
		}
		if (rowData.getLocation()!= null){
			propList.add(new Property(EntityProperty.LOCATION, rowData.getLocation()));
		}
		if(rowData.getBirthday() != null) {
			propList.add(new Property(EntityProperty.BIRTHDAY, rowData.getBirthday()));
		}

		// Both callers pass a protocol produced by ProtocolType.valueOf, so it is non-null here.
		// WS_MAN falls through to the HTTPS case.
		switch (protocol){
		case IPMI:
			propList.add(new Property(EntityProperty.BMC_ADDRESS, rowData.getAddress()));
			if (rowData.getUsername() != null) {
				propList.add(new Property(EntityProperty.BMC_USER, rowData.getUsername()));
			} else {
				propList.add(new Property(EntityProperty.BMC_USER, ""));
			}
			if (rowData.getPassword() != null) {
				propList.add(new Property(EntityProperty.BMC_PASSWORD, rowData.getPassword()));
			} else {
				propList.add(new Property(EntityProperty.BMC_PASSWORD, ""));
			}
			if (rowData.getKey() != null) {
				propList.add(new Property(EntityProperty.BMC_KEY, rowData.getKey()));
			} else {
				propList.add(new Property(EntityProperty.BMC_KEY, ""));
			}
			break;
		case SNMPv1v2c:
			propList.add(new Property(EntityProperty.SNMP_ADDRESS, rowData.getAddress()));
			if (rowData.getSnmpCommunityString() != null) {
				propList.add(new Property(EntityProperty.SNMP_COMMUNITY_STRING, rowData.getSnmpCommunityString()));
			}
			break;
		case SNMPv3:
			propList.add(new Property(EntityProperty.SNMP_ADDRESS, rowData.getAddress()));
			propList.add(new Property(EntityProperty.SNMP_PROTOCOL, "V3"));
			if (rowData.getUsername() != null) {
				propList.add(new Property(EntityProperty.SNMP_USER, rowData.getUsername()));
			}
			if (rowData.getPassword() != null) {
				propList.add(new Property(EntityProperty.SNMP_AUTHENTICATION_PASSWORD, rowData.getPassword()));
			} else {
				propList.add(new Property(EntityProperty.SNMP_AUTHENTICATION_PASSWORD, ""));
			}
			if (rowData.getSnmpEncryptionPassword() != null) {
				propList.add(new Property(EntityProperty.SNMP_ENCRYPTION_PASSWORD, rowData.getSnmpEncryptionPassword()));
			} else {
				propList.add(new Property(EntityProperty.SNMP_ENCRYPTION_PASSWORD, ""));
			}
			if (rowData.getSnmpAuthenticationProtocol() != null) {
				propList.add(new Property(EntityProperty.SNMP_AUTHENTICATION_PROTOCOL, rowData.getSnmpAuthenticationProtocol()));
			} else {
				propList.add(new Property(EntityProperty.SNMP_AUTHENTICATION_PROTOCOL, ""));
			}
			if (rowData.getSnmpEncryptionProtocol() != null) {
				propList.add(new Property(EntityProperty.SNMP_ENCRYPTION_PROTOCOL, rowData.getSnmpEncryptionProtocol()));
			} else {
				propList.add(new Property(EntityProperty.SNMP_ENCRYPTION_PROTOCOL, ""));
			}
			break;
		case WS_MAN:
		case HTTPS:
			propList.add(new Property(EntityProperty.HTTPS_ADDRESS, rowData.getAddress()));
			propList.add(new Property(EntityProperty.REQUESTED_TIMEOUT, "60"));
			if (rowData.getHttpsPort() != null) {
				propList.add(new Property(EntityProperty.HTTPS_PORT, rowData.getHttpsPort()));
			} else {
				propList.add(new Property(EntityProperty.HTTPS_PORT, "443"));
			}
			if (rowData.getUsername() != null) {
				propList.add(new Property(EntityProperty.HTTP_BASIC_USER, rowData.getUsername()));
			}
			if (rowData.getPassword() != null) {
				propList.add(new Property(EntityProperty.HTTP_BASIC_PASSWORD, rowData.getPassword()));
			}
			if (rowData.getAuthenticateEntity() != null) {
				propList.add(new Property(EntityProperty.AUTHENTICATE_ENTITY, rowData.getAuthenticateEntity()));
			}
			break;
		case SSH:
			propList.add(new Property(EntityProperty.SSH_ADDRESS, rowData.getAddress()));
			propList.add(new Property(EntityProperty.REQUESTED_TIMEOUT, "60"));
			if (rowData.getSshPort() != null) {
				propList.add(new Property(EntityProperty.SSH_PORT, rowData.getSshPort()));
			} else {
				propList.add(new Property(EntityProperty.SSH_PORT, "22"));
			}
			if (rowData.getUsername() != null) {
				propList.add(new Property(EntityProperty.SSH_USER, rowData.getUsername()));
			} else {
				propList.add(new Property(EntityProperty.SSH_USER, ""));
			}
			if (rowData.getPassword() != null) {
				propList.add(new Property(EntityProperty.SSH_PASSWORD, rowData.getPassword()));
			} else {
				propList.add(new Property(EntityProperty.SSH_PASSWORD, ""));
			}
			break;
		case INBAND_PROTOCOL:
			propList.add(new Property(EntityProperty.INBAND_ADDRESS, rowData.getAddress()));
			if (rowData.getUsername() != null) {
				propList.add(new Property(EntityProperty.INBAND_USERNAME, rowData.getUsername()));
			} else {
				propList.add(new Property(EntityProperty.INBAND_USERNAME, ""));
			}
			if (rowData.getPassword() != null) {
				propList.add(new Property(EntityProperty.INBAND_PASSWORD, rowData.getPassword()));
			} else {
				propList.add(new Property(EntityProperty.INBAND_PASSWORD, ""));
			}
			if (rowData.getOsSshPort() != null) {
				propList.add(new Property(EntityProperty.INBAND_SSH_PORT, rowData.getOsSshPort()));
			}
			break;
		default:
			break;
		}
		
		return propList;
	}

	/**
	 * Finds a group by exact name among the given parent's children; only the first NAME property
	 * of each is checked, and a group a tenant owns is passed over. Returns -1 if absent or on error.
	 */
	private static int getExistedGroup(EntityType type, int parentId, String name) {
		try {
			// Callers pass -1 when looking up datacenters and logical groups, and the parent
			// group's id for rooms, rows and racks.
			EntityDetailedInfo[] ret = DcmStub.enumerateEntitiesWithDetails(parentId, type);
			for (EntityDetailedInfo info : ret) {
				Property[] props = info.getEntityProperty();
				for (Property prop : props) {
					if (prop.getName() == EntityProperty.NAME) {
						if (prop.getValue().equals(name) && isGroupOwner(DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props), -1)) {
							return info.getEntityId();
						} else {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			return -1;
		}
		return -1;
	}

	/**
	 * Matches any entity whose NAME equals the given name, skips those without customized info,
	 * and returns the first owned by owner, or -1.
	 */
	private static int getTenantExistedGroup(EntityType type, int parentId, String name, int owner) {
		try {
			int[] groups = DcmStub.findEntities(EntityProperty.NAME, name, true);
			for(int group : groups) {
				String custom = DcmStub.getEntityProperty(group, EntityProperty.CUSTOMIZED_INFO);
				if (custom != null && isGroupOwner(custom, owner))
					return group;
			}
		} catch (Exception e) {
			return -1;
		}
		return -1;
	}

	/**
	 * One level to create in a new physical chain: the entity type and the name from the row.
	 */
	class PhysicalGroupInfo {
		EntityType type;
		String name;
		PhysicalGroupInfo(EntityType type, String name){
			this.type = type;
			this.name = name;
		}
	}
	/**
	 * Levels ordered top-down. A null slot is skipped, as for the rack of a cabinet PDU row.
	 */
	class PhysicalGroupHierarchy{
		PhysicalGroupInfo[] newHierarchyInfo;
	}

	/**
	 * Creates each non-null level under the previous one and returns the last id. A parentId of -2
	 * means the first level has no parent. Example: datacenter 7 exists and the room is new, so
	 * room, row and rack are created under 7 and the rack id is returned. On any exception it
	 * returns -1, and groups already created stay.
	 */
	private static synchronized int generateNewGroupHierarchy(int parentId, PhysicalGroupHierarchy hierarchy, RowData rowData){
		int retId = -1;

		PhysicalGroupInfo[] groups = hierarchy.newHierarchyInfo;
		Property[] props = null;
		try{
			for(PhysicalGroupInfo group : groups){
				if (group != null){
					props = new Property[2];
					props[0] = new Property(EntityProperty.NAME, group.name);
					props[1] = new Property(EntityProperty.CREATION_DATE, formatNow()); 
					retId = DcmStub.addEntity(group.type, props, true);
					if(parentId!=-2){
						DcmStub.associateEntity(parentId,retId);
					}
					parentId = retId;
					
					// New racks get their capacity and power limit, with defaults. Other new
					// levels get the row's power capacity for that level.
					if (group.type == EntityType.RACK){
						updateRackProperty(retId, rowData, true);
					} else {
						updateGroupPower(retId, group.type, rowData);
					}
				}
			}
		}
		catch(Exception e){
			retId = -1;
		}
		return retId;
	}
	
	/**
	 * With an Enclosure column, returns the enclosure directly under the rack whose name matches
	 * ignoring case. Otherwise, or when none matches or the lookup fails, returns rackId
	 * unchanged.
	 */
	private int getPhysicalParent(RowData rowData, int rackId){
		int ret = rackId;
		
		if (rowData.getEnclosure() == null)
			return ret;
		
		try{
			int[] enclosures = DcmStub.enumerateEntities(rackId, EntityType.ENCLOSURE);
			if (enclosures.length == 0)
				return ret;
			
			for(int enclosure : enclosures){
				if(DcmStub.getEntityProperty(enclosure, EntityProperty.NAME).equalsIgnoreCase(rowData.getEnclosure())){
					return enclosure;
				}
			}
		}catch(ConsoleStubException e){
		}
		
		return ret;
	}

	/**
	 * Walks datacenter, room, row and rack top-down. Existing levels are reused and get their
	 * power limits refreshed from the row, and the first missing level plus everything below is
	 * created in one call. Returns the rack id, or the row id for a cabinet PDU, whose rack is
	 * created later.
	 */
	private int processEntityHierarchy(RowData rowData){
		int newDc;
		int newRoom;
		int newRow;
		int newRack;
		int parentId = -2;

		String rack = null;
		String dc = rowData.getDc();
		String room = rowData.getRoom();
		String row = rowData.getRow();
		rack = rowData.getRack();
	
		// Without dc, room and row, and without rack unless the row is a cabinet PDU, the row gets
		// no location and -2 is returned.
		if(null == dc || dc.isEmpty() || null == room || room.isEmpty() || null == row || row.isEmpty())
			return parentId;
		if(!isCabinetPDU && (null == rack || rack.isEmpty()))
			return parentId;

		newDc = getExistedGroup(EntityType.DATACENTER, -1, dc);
		if (newDc == -1) {
			PhysicalGroupHierarchy hierarchy = new PhysicalGroupHierarchy();
			hierarchy.newHierarchyInfo = new PhysicalGroupInfo[4];
			hierarchy.newHierarchyInfo[0] = new PhysicalGroupInfo(EntityType.DATACENTER, dc);
			hierarchy.newHierarchyInfo[1] = new PhysicalGroupInfo(EntityType.ROOM, room);
			hierarchy.newHierarchyInfo[2] = new PhysicalGroupInfo(EntityType.ROW, row);
			if(!isCabinetPDU) hierarchy.newHierarchyInfo[3] = new PhysicalGroupInfo(EntityType.RACK, rack);
			parentId = generateNewGroupHierarchy(-2, hierarchy, rowData);
		}else{
			updateGroupPower(newDc, EntityType.DATACENTER, rowData);
			newRoom = getExistedGroup(EntityType.ROOM, newDc, room);
			if(newRoom == -1){
				PhysicalGroupHierarchy hierarchy = new PhysicalGroupHierarchy();
				hierarchy.newHierarchyInfo = new PhysicalGroupInfo[3];
				hierarchy.newHierarchyInfo[0] = new PhysicalGroupInfo(EntityType.ROOM, room);
				hierarchy.newHierarchyInfo[1] = new PhysicalGroupInfo(EntityType.ROW, row);
				if(!isCabinetPDU) hierarchy.newHierarchyInfo[2] = new PhysicalGroupInfo(EntityType.RACK, rack);			
				parentId = generateNewGroupHierarchy(newDc, hierarchy, rowData);
			}else{
				updateGroupPower(newRoom, EntityType.ROOM, rowData);
				newRow = getExistedGroup(EntityType.ROW, newRoom, row);
				if(newRow == -1){
					PhysicalGroupHierarchy hierarchy = new PhysicalGroupHierarchy();
					hierarchy.newHierarchyInfo = new PhysicalGroupInfo[2];
					hierarchy.newHierarchyInfo[0] = new PhysicalGroupInfo(EntityType.ROW, row);
					if(!isCabinetPDU) hierarchy.newHierarchyInfo[1] = new PhysicalGroupInfo(EntityType.RACK, rack);	
					parentId = generateNewGroupHierarchy(newRoom, hierarchy, rowData);
				}else{
					updateGroupPower(newRow, EntityType.ROW, rowData);
					if(!isCabinetPDU){
						newRack = getExistedGroup(EntityType.RACK, newRow, rack);
						if(newRack == -1){
							PhysicalGroupHierarchy hierarchy = new PhysicalGroupHierarchy();
							hierarchy.newHierarchyInfo = new PhysicalGroupInfo[1];
							hierarchy.newHierarchyInfo[0] = new PhysicalGroupInfo(EntityType.RACK, rack);
							parentId = generateNewGroupHierarchy(newRow, hierarchy, rowData);
						} else {
							parentId = newRack;
							// An existing rack receives only valid capacities from the row; the
							// defaults apply to new racks only.
							updateRackProperty(parentId, rowData, false);
						}
					} else {
						parentId = newRow;
					}
				}
			}
		}
		// A cabinet PDU's position is imported after its rack is created, so it is skipped here.
		if (! isCabinetPDU)
			importRackPosition(parentId, rowData);
		return parentId;
	}

	
	/**
	 * Loads the rack's current position and overrides x, y and direction from the row's grid
	 * cells, keeping any blank one. It saves the result as removal plus re-adding of the same
	 * record. Non-numeric cells throw NumberFormatException, which is not caught here.
	 */
	private static void importRackPosition(int id, RowData rowData) {
		try {
			RackPositionData existingPos = DatabaseAccess.getInstance().getRoomRackPosition(new int[]{id}).getRacks()[0];
			if (rowData.getGridColumn() != null) {
				existingPos.setX(Float.parseFloat(rowData.getGridColumn()));
			}
			
			if (rowData.getGridRow() != null) {
				existingPos.setY(Float.parseFloat(rowData.getGridRow()));
			}
			
			if (rowData.getRackDir() != null) {
				existingPos.setDir(Integer.parseInt(rowData.getRackDir()));
			}
			
			RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
			RackPositionData[] rackPos = new RackPositionData[1];
			rackPos[0] = existingPos;
			pos.setDeleted(rackPos);
			pos.setAdded(rackPos);
			DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
		} catch (ConsoleDbException e) {
			AppLogger.warn("failed to import rack position with exception:" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.warn("failed to import rack position with exception:" + e.getMessage());
		}
	}

	/**
	 * Power capacity must parse to a positive int; otherwise new racks get 4000. Rack capacity
	 * must lie in 1 to 100; otherwise new racks get 42. Example: "0" and "150" give a new rack
	 * 4000 and 42, while an existing rack is left unchanged. Accepted values are stored as the raw
	 * cell text.
	 */
	private static void updateRackProperty(int rack, RowData rowData, boolean isNewRack){
		ArrayList<Property> props = new ArrayList<Property>();
		int rackPowerCapacity = 0;
		int rackCapacity = 0;
		
		try{

			rackPowerCapacity = Integer.parseInt(rowData.getRackPowerCapacity());
		}catch (Exception t){
			AppLogger.trace("Illegal rack capacity" + rowData.getRackPowerCapacity());
		}
		try{
			rackCapacity = Integer.parseInt(rowData.getRackCapacity());
		}catch(Exception t){
			AppLogger.trace("Illegal rack capacity" + rowData.getRackCapacity());
		}
		
		if (rackPowerCapacity <=0 ){
			if (isNewRack) 
				props.add(new Property(EntityProperty.PDU_PWR_LIMIT, String.valueOf(4000)));
		} else {
			props.add(new Property(EntityProperty.PDU_PWR_LIMIT, rowData.getRackPowerCapacity()));
		}
		if ((rackCapacity < 1) || (rackCapacity >100)){
			if (isNewRack)
				props.add(new Property(EntityProperty.DIMENSION, String.valueOf(42)));
		} else {
			props.add(new Property(EntityProperty.DIMENSION, rowData.getRackCapacity()));
		}
		try{
			DcmStub.setEntityProperties(rack, props.toArray(new Property[props.size()]), true);
		}catch(ConsoleStubException e){
			AppLogger.trace("fail to update rack properties with exception:" + e.getMessage());
		}
	}
	
	/**
	 * Sets PDU_PWR_LIMIT for a datacenter, room or row from that level's capacity column when it
	 * is present. The text is stored without validation, and other types or blank cells make no
	 * call.
	 */
	private static void updateGroupPower(int group, EntityType type, RowData rowData){
		Property[] prop = new Property[1];
		switch(type) {
		case DATACENTER:
			if (rowData.getDcPowerCapacity() != null)
				prop[0] = new Property(EntityProperty.PDU_PWR_LIMIT, rowData.getDcPowerCapacity());
			break;
		case ROOM:
			if (rowData.getRoomPowerCapacity() != null)
				prop[0] = new Property(EntityProperty.PDU_PWR_LIMIT, rowData.getRoomPowerCapacity());
			break;
		case ROW:
			if (rowData.getRowPowerCapacity() != null)
				prop[0] = new Property(EntityProperty.PDU_PWR_LIMIT, rowData.getRowPowerCapacity());
			break;
		default:
			break;
		}
		
		try{
			if (prop[0] != null)
				DcmStub.setEntityProperties(group, prop, true);
		}catch(ConsoleStubException e){
			AppLogger.trace("fail to update rack properties with exception:" + e.getMessage());
		}
	}
}
