package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.dcModel.ManageGroupResponse;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;

public class DcModel {
    protected static Object memoryLock = new Object();
    
    public static AddEditGroupInfo getGroupEditInfo(int[] ids) throws ConsoleStubException {
        AddEditGroupInfo info = new AddEditGroupInfo();
        info.setId(ids);
        // -1.0 marks a weight value as unknown or differing across the selection. It stays in
        // place when the entity has no properties or the selection disagrees.
        info.setWeight(-1.0);
        info.setMiscWeight(-1.0);
        info.setWeightCapacity(-1.0);
		String weightUnitConf = DataAccessUtil.getWeightUnitConf();
        // An empty id array skips both branches and returns only the ids and the -1.0 markers.
        if (ids.length == 1) {
            Property[] ps = null;
            int id = ids[0];
			// All DcmStub property reads and writes in this class run while holding memoryLock.
			synchronized (memoryLock) {
				ps = DcmStub.getEntityProperties(id);
			}
            // Without properties, only the ids and the -1.0 weight markers are returned.
            if (ps == null) {
                return info;
            }
            for (Property p : ps) {
                switch (p.getName()) {
                    case NAME:
                        info.setName(p.getValue());
                        break;
                    case DESCRIPTION:
                        info.setDescription(p.getValue());
                        break;
                    case ENTITY_TYPE:
                        if (p.getValue().equalsIgnoreCase("Rack")) {
                            try {
                                // The position is looked up for this rack alone, so the first
                                // returned entry is taken as its own.
                                RoomPositionData pos = DatabaseAccess.getInstance().getRoomRackPosition(new int[]{id});
                                info.setGridRow(pos.getRacks()[0].getY());
                                info.setGridCol( pos.getRacks()[0].getX());
                                info.setRackDir(pos.getRacks()[0].getDir());
                                
                            } catch (ConsoleDbException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (p.getValue().equalsIgnoreCase("ROOM")) {                            
                            try {
                                String conf = "room_" + id + "_origin";
    							String originValue = DatabaseAccess.getInstance().getConfiguration(0, conf);
                                if (originValue != null) {
    							    info.setOriginPos(Integer.parseInt(originValue));
                                }
                            } catch (Exception e) {
                                AppLogger.error("fail to get room origin with id:  " + id + " with exception: " + e.getMessage());
                            }

                        } else if (p.getValue().equalsIgnoreCase("ROW")) {                            
                            try {
                                CustomizedInfo rowCustomInfo = new CustomizedInfo(
                                        DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
                                String orientation = rowCustomInfo.GetValue("ORIENTATION");
                                info.setRowOrientation((orientation == null || orientation == "") ? 0 : Integer.parseInt(orientation));
                            } catch (Exception e) {
                                AppLogger.error("fail to get room origin with id:  " + id + " with exception: " + e.getMessage());
                            }
                        }
                        break;
                    case CUSTOMIZED_INFO:
                        CustomizedInfo ci = new CustomizedInfo(p.getValue());
                        String pueString = ci.GetValue("pue");
                        if (pueString != "") {
                            info.setPue(Double.parseDouble(ci.GetValue("pue")));
                        }
                        String rackType = ci.GetValue("rackType");
                        if (rackType != "") {
                            info.setRackType(Integer.parseInt(rackType)); 
                        }
                        
                        // The entity type is looked up in the whole property array, so this works
                        // whatever order NAME, ENTITY_TYPE and CUSTOMIZED_INFO arrive in.
                        EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, ps));
                        info.setWeight(WeightUtil.getWeight(ci));
                        info.setMiscWeight(WeightUtil.getMiscWeight(ci));
                        info.setWeightCapacity(WeightUtil.getWeightCapacity(entityType, ci, ps, weightUnitConf));
                        
                        break;
                    case DIMENSION:
                        info.setSpace(Integer.parseInt(p.getValue()));
                        break;
                    case PDU_PWR_LIMIT:
                        info.setPower(Integer.parseInt(p.getValue()));
                        break;
                    case PDU_PWR_AS_IT_EQPMNT_PWR:
                        info.setUsePduPwr(p.getValue().equalsIgnoreCase("False") ? 0 : 1);
                        break;
                    default:
                        break;
                }
            }
        } else if (ids.length > 1) {
            // -1 means either no value has been seen yet or the selected entities disagree. The
            // got... flags stop further comparison once a disagreement is found, so the -1 cannot
            // be overwritten. For example, origins 1, 1, 2 give -1.
            int allRoomOrigin = -1;
            int allRowOrientation = -1;
            boolean gotRoomOrigin = false;
            boolean gotRowOrientation = false;
            // Ends as 1 if any selected rack has rack type 1, otherwise 0.
            int rackType = 0;

            HashSet<Double> weights = new HashSet<Double>();
            HashSet<Double> weightCaps = new HashSet<Double>();
            HashSet<Double> miscWeights = new HashSet<Double>();

            for (int id : ids) {
                Property[] ps = null;
                synchronized (memoryLock) {
                    ps = DcmStub.getEntityProperties(id);
                }
                
                String entityType = getPropertyValue(EntityProperty.ENTITY_TYPE, ps);

                CustomizedInfo customInfo = null;
                if ( entityType.equalsIgnoreCase(EntityType.ROW.name())
                    || entityType.equalsIgnoreCase(EntityType.RACK.name())) {
                    EntityType entityType1 = EntityType.valueOf( entityType);
                    customInfo = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));
                    weights.add(WeightUtil.getWeight(customInfo));
                    weightCaps.add(WeightUtil.getWeightCapacity(entityType1, customInfo, ps, weightUnitConf));
                    miscWeights.add(WeightUtil.getMiscWeight(customInfo));
                }
                // A room with no stored origin counts as origin 0 when it is compared with the
                // others.
                if (entityType.equalsIgnoreCase(EntityType.ROOM.name()) && !gotRoomOrigin) {
                    try {
                        String conf = "room_" + id + "_origin";
                        String originValue = DatabaseAccess.getInstance().getConfiguration(0, conf);
                        int curValue = (originValue != null && originValue.length() > 0) ? Integer.parseInt(originValue) : 0;
                        if (allRoomOrigin == -1) {
                            allRoomOrigin = curValue;
                        } else if (allRoomOrigin != curValue) {
                            allRoomOrigin = -1;
                            gotRoomOrigin = true;
                        }
                    } catch (Exception e) {
                        AppLogger.error("fail to get room origin with id:  " + id + " with exception: " + e.getMessage());
                    }
                } 
                else if (entityType.equalsIgnoreCase(EntityType.ROW.name()) && !gotRowOrientation) {                            
                    try {
                        CustomizedInfo rowCustomInfo = customInfo;
                            String orientation = rowCustomInfo.GetValue("ORIENTATION");
                            int orientationValue = (orientation != null && orientation.length() > 0) ? Integer.parseInt(orientation) : 0;
                            if (allRowOrientation == -1) {
                                allRowOrientation = orientationValue;
                            } else if (allRowOrientation != orientationValue) {
                                allRowOrientation = -1;
                                gotRowOrientation = true;
                            }
                    } catch (Exception e) {
                        AppLogger.error("fail to get room origin with id:  " + id + " with exception: " + e.getMessage());
                    }
                } 
                else if (entityType.equalsIgnoreCase(EntityType.RACK.name())) {
                    try {
                        CustomizedInfo rackCustomInfo = customInfo;
                        String rackTypeString = rackCustomInfo.GetValue("rackType");
                        int rackTypeValue = (rackTypeString != "") ? Integer.parseInt(rackTypeString) : 0;
                        if (rackTypeValue == 1) {
                            rackType = rackTypeValue;
                        }
                    } catch (Exception e) {
                        AppLogger.error("fail to get rack type of id:  " + id + " with exception: " + e.getMessage());
                    }
                } 
            }
            // A set of size one means every selected ROW or RACK gave the same value, so it can be
            // shown. For example, weights 2.0 and 2.0 give 2.0, while 2.0 and 3.0 leave the -1.0
            // default. With no ROW or RACK selected, every set is empty and the defaults stay.
            if (weights.size() == 1) {
                info.setWeight(weights.iterator().next());
            }
            if (weightCaps.size() == 1) {
                info.setWeightCapacity(weightCaps.iterator().next());
            }
            if (miscWeights.size() == 1) {
                info.setMiscWeight(miscWeights.iterator().next());
            }
            info.setOriginPos(allRoomOrigin);
            info.setRowOrientation(allRowOrientation);
            info.setRackType(rackType);
        }
        return info;
    }

	/**
	 * Edit groups
	 * 
	 * @param reqData AddEditGroupInfo
	 * @throws ConsoleIllegalArgumentException
	 * @throws ConsoleStubException
	 */
	public static ManageGroupResponse editGroups(AddEditGroupInfo reqData)
            throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleDbException, IOException {
		EntityType entityType = null;
        try {
			// An unknown type name is reported as an illegal argument before anything is changed.
			entityType = EntityType.valueOf(reqData.getType());
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_6"),ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,-1895890944);
        }

        LinkedList<Property> properties = new LinkedList<Property>();
        int[] ids = reqData.getId();

		ManageGroupResponse resp = new ManageGroupResponse();

        // A single entity is edited in full: name and description are always written, even when
        // they are empty in the request.
        if (ids.length == 1) {
            properties.add(new Property((EntityProperty.NAME), reqData.getName()));
            properties.add(new Property((EntityProperty.DESCRIPTION), reqData.getDescription()));
			// Rack level
			if (entityType == EntityType.RACK) {
                if ( reqData.getSpace() > 0) {
                    properties.add(new Property((EntityProperty.DIMENSION), "" + reqData.getSpace()));
                }
				properties.add(new Property((EntityProperty.PDU_PWR_LIMIT), "" + reqData.getPower()));
            }

			if (entityType == EntityType.RACK) {
				properties.add(new Property((EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR),
						reqData.getUsePduPwr() == 0 ? "False" : "True"));
                CustomizedInfo ci = new CustomizedInfo(
                        DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));
                WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
                WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, reqData.getMiscWeight());
                WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
                properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
            }

			if (entityType == EntityType.DATACENTER || entityType == EntityType.ROOM) {
                CustomizedInfo ci = new CustomizedInfo(
                        DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));
                // A PUE of 1.0 or less clears the stored value rather than saving it.
                if (reqData.getPue() <= 1.0) {
                    ci.SetValue("pue", "");
                } else {
                    ci.SetValue("pue", "" + reqData.getPue());
				}
                properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
			} else if (entityType == EntityType.ROW) {
                CustomizedInfo ci = new CustomizedInfo(
                        DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));
                ci.SetValue("ORIENTATION" , "" + reqData.getRowOrientation());
                WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
                properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
            }
			if (entityType == EntityType.DATACENTER || entityType == EntityType.ROOM || entityType == EntityType.ROW) {
				// For a single datacenter, room or row, a power of zero or less writes a null
				// limit instead of a number.
				if (reqData.getPower() > 0) {
					properties.add(new Property((EntityProperty.PDU_PWR_LIMIT), "" + reqData.getPower()));
				} else {
					properties.add(new Property((EntityProperty.PDU_PWR_LIMIT), null));
				}
			}

			synchronized (memoryLock) {
				try { 
                // If the property write fails, the ids are reported as failed, but the rack
                // position or room origin below is still saved.
                DcmStub.setEntityProperties(ids[0], properties.toArray(new Property[0]), true);
				} catch (ConsoleStubException e) {
					resp.setFailureIdList(ids);
				}

				if (entityType == EntityType.RACK) {
					RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
					RackPositionData[] rackPos = new RackPositionData[1];
					rackPos[0] = new RackPositionData(ids[0], "", reqData.getGridCol(), reqData.getGridRow(), reqData.getRackDir());
					pos.setAdded(rackPos);
					// The same array is given as both the deleted and the added entries. The
					// change data therefore describes the rack as removed and re-added at the
					// requested grid position and direction.
					pos.setDeleted(rackPos);
					try {
						DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
					} catch (ConsoleDbException e) {
						e.printStackTrace();
					}
				} else if (entityType == EntityType.ROOM) {
					try {
						String conf = "room_" + ids[0] + "_origin";
						int originPos = reqData.getOriginPos();
						// Only origins 0 to 3 are stored. Any other value is saved as 0; for
						// example, 5 becomes 0.
						originPos = (originPos >= 0 && originPos <= 3) ? originPos : 0;
                        
						DatabaseAccess.getInstance().setConfiguration(0, conf, String.valueOf(originPos));					    
                        // The configuration entry is written first, then the default room
                        // background is set for the same origin.
                        setDefaultRoomBackground(ids[0], originPos);
                    } catch (Exception e) {
                        AppLogger.error("fail to set room origin with id:  " + ids[0] + " with exception: " + e.getMessage());
                    }
                }
            }
        } else if (ids.length > 1) {
            // In a group edit, a failure on one entity is recorded and the loop continues with the
            // rest.
            LinkedList<Integer> failedIds = new LinkedList<Integer>();

            // In a group edit, space and power are only written when positive, so zero keeps each
            // entity's own value.
            if ( reqData.getSpace() > 0) {
                properties.add(new Property((EntityProperty.DIMENSION), "" + reqData.getSpace()));
            }
            if ( reqData.getPower() > 0) {
                properties.add(new Property((EntityProperty.PDU_PWR_LIMIT), "" + reqData.getPower()));
            }

            if (entityType == EntityType.RACK) {
                // In a group edit, "use PDU power" can only be switched on; a value of 0 leaves
                // each rack unchanged.
                if (reqData.getUsePduPwr() == 1) {
                    properties.add(new Property(EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR, "True"));
                }
                // A rack position is only read and rewritten when at least one positional field in
                // the request is positive.
                if (reqData.getGridRow() > 0 || reqData.getGridCol() > 0 || reqData.getRackDir() > 0) {
                    // edit rack pos
                    RoomPositionData allRackPos = DatabaseAccess.getInstance().getRoomRackPosition(ids);
                    RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
                    RackPositionData[] rackPos = new RackPositionData[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        RackPositionData existingRackPos = null;
                        for (RackPositionData rackPosData : allRackPos.getRacks()) {
                            if (rackPosData.getId() == ids[i]) {
                                existingRackPos = rackPosData;
                                break;
                            }
                        }
                        // start from the existing position if there is one,
                        // then override only the values given in the request
                        double gridCol = 0.0;
                        double gridRow = 0.0;
                        int dir = 0;
                        if (existingRackPos != null) {
                            gridCol = existingRackPos.getX();
                            gridRow = existingRackPos.getY();
                            dir = existingRackPos.getDir();
                        }
                        if (reqData.getGridCol() > 0) {
                            gridCol = reqData.getGridCol();
						}
                        if (reqData.getGridRow() > 0) {
                            gridRow = reqData.getGridRow();
                        }
                        if (reqData.getRackDir() > 0) {
                            dir = reqData.getRackDir();
                        }
                        rackPos[i] = new RackPositionData(ids[i], "", gridCol, gridRow, dir);
                    }
					pos.setAdded(rackPos);
                    // As in the single-rack case, each rack appears in both the deleted and the
                    // added entries, carrying its merged position.
                    pos.setDeleted(rackPos);
                    try {
                        DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
                    } catch (ConsoleDbException e) {
                        AppLogger.warn("Failed to edit rack position data with exception:" + e.getMessage());
                    }
                }
            }
            boolean addedCustomizedInfo = false;
            for (int id : ids) {

                // Remove the CustomizedInfo property added for the previous entity
                if (addedCustomizedInfo) {
                    // The property list is reused for every entity, so the per-entity
                    // CUSTOMIZED_INFO entry is always appended last and must be dropped before the
                    // next entity. The flag records whether the last element is such an entry; if
                    // it were wrong, a shared property would be removed instead.
                    properties.removeLast();
                }

                // The existing CUSTOMIZED_INFO is read for each entity and only the weight fields
                // are overwritten, so each rack keeps its other custom values.
                if (entityType == EntityType.RACK) {
                    // Add a different customized info for each rack. (Weight
                    // field might be different)
                    CustomizedInfo ci = new CustomizedInfo(
                            DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
                    WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
                    WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, reqData.getMiscWeight());
                    WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
                    properties.addLast(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
                    addedCustomizedInfo = true;
                } else if (entityType == EntityType.DATACENTER || entityType == EntityType.ROOM) {
                    // When the PUE is 1.0 or less, no CUSTOMIZED_INFO entry is added, and each
                    // entity keeps its stored PUE.
                    if (reqData.getPue() > 1.0) {
                CustomizedInfo ci = new CustomizedInfo(
                        DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
                        ci.SetValue("pue", "" + reqData.getPue());
                        properties.addLast(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
                        addedCustomizedInfo = true;
                    } else {
                        addedCustomizedInfo = false;
                    }
                } else if (entityType == EntityType.ROW) {
                    CustomizedInfo ci = new CustomizedInfo(
                            DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
                    WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
                    // A negative row orientation in a group edit leaves each row's stored
                    // orientation in place.
                    if (reqData.getRowOrientation() >= 0) {
                        ci.SetValue("ORIENTATION" , "" + reqData.getRowOrientation()); 
            }
                    properties.addLast(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
                    addedCustomizedInfo = true;
                } else {
                    addedCustomizedInfo = false;
                }

				synchronized (memoryLock) {
					try {
                DcmStub.setEntityProperties(id, properties.toArray(new Property[0]), true);
                        // The room origin is only written after the property write succeeds, and
                        // only when a non-negative origin was sent.
                        if (entityType == EntityType.ROOM && reqData.getOriginPos() >= 0) {
                    try {
                                String conf = "room_" + id + "_origin";
                        int originPos = reqData.getOriginPos();
                                // Same clamp as in the single-entity case: values outside 0 to 3
                                // are stored as 0.
                                originPos = (originPos >= 0 && originPos <= 3) ? originPos : 0;
                                DatabaseAccess.getInstance().setConfiguration(0, conf, String.valueOf(originPos));
                                setDefaultRoomBackground(id, originPos);
                    } catch (Exception e) {
                                AppLogger.error("fail to set room origin with id:  " + id + " with exception: " + e.getMessage());
                    }
					}
				} catch (ConsoleStubException e) {
						failedIds.add(id);
					}
				}

            }
			// The ids whose property write failed are returned so the caller can report them.
			resp.addIds(failedIds);
        }
		return resp;
	}
}
