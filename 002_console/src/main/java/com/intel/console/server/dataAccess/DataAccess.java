/*
 * Reads entities, properties and time-series samples through DcmStub and shapes them into response
 * beans for dashboards, trending charts, rack views and CSV exports. A typical method looks up
 * entity properties, picks an aggregation granularity and a time window, pages through
 * EnumerationData handles, then merges samples that share a timestamp or drops stale ones before
 * it fills a bean. getAlignedTimeInfo builds the windows for the trending, metrics and energy
 * queries, and it aligns window ends to local-time boundaries. getCurrentData supplies the latest
 * window of samples to hotspot scans, PDU power and rack measurements. All members are static, and
 * only getGroupInfoList keeps state between calls: a cached utilization batch guarded by
 * groupListLock.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.bean.NameValueRequest;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.bean.dataAccess.BirthdayQuarterInfo;
import com.intel.console.server.bean.dataAccess.DataSummary;
import com.intel.console.server.bean.dataAccess.EntityEngeryData;
import com.intel.console.server.bean.dataAccess.EntityMeasurementData;
import com.intel.console.server.bean.dataAccess.GetAllRackInfoResponse;
import com.intel.console.server.bean.dataAccess.GetLatestEntityDataResponse;
import com.intel.console.server.bean.dataAccess.GetMaxInletTempResponseData;
import com.intel.console.server.bean.dataAccess.GetPowerCapacityResponse;
import com.intel.console.server.bean.dataAccess.GetServerPowerDistributionRequest;
import com.intel.console.server.bean.dataAccess.GetServerPowerDistributionResponse;
import com.intel.console.server.bean.dataAccess.GetSpaceCapacityResponse;
import com.intel.console.server.bean.dataAccess.GetTotalITEquipmentPowerResponseData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dataAccess.GetTrendingMetricsRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingMetricsResponseData;
import com.intel.console.server.bean.dataAccess.GroupData;
import com.intel.console.server.bean.dataAccess.PowerCharDistributionResponse;
import com.intel.console.server.bean.dataAccess.QueryData;
import com.intel.console.server.bean.dataAccess.RackData;
import com.intel.console.server.bean.dataAccess.RackDeviceMeasurementData;
import com.intel.console.server.bean.dataAccess.RoomInletTempData;
import com.intel.console.server.bean.dataAccess.RoomRackInfo;
import com.intel.console.server.bean.dataAccess.SelectedEntity;
import com.intel.console.server.bean.dataAccess.SensorDatas;
import com.intel.console.server.bean.dataAccess.ServerAgeData;
import com.intel.console.server.bean.dataAccess.ServerModelData;
import com.intel.console.server.bean.dataAccess.TrendingData;
import com.intel.console.server.bean.dcModel.DeviceStatusStatisticResponse;
import com.intel.console.server.bean.dcModel.GetVisualRackInfoResponse;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.dcModeling.WeightUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.fanFailure.FanFailure;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.inventory.InventoryManager;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.HistoryType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.AggregationPeriod;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.FanFailureModelState;
import com.intel.dcm.api.helpers.FanFailureModelStatus;
import com.intel.dcm.api.helpers.GroupUtilization;
import com.intel.dcm.api.helpers.GroupUtilizationEx;
import com.intel.dcm.api.helpers.PduSensorData;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.api.helpers.RawPtData;
import com.intel.dcm.api.helpers.RealTimePduData;
import com.intel.dcm.api.helpers.SensorData;
import com.intel.dcm.api.helpers.SensorRawData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.GenericSensorData;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Has no instance state; every field, method and the nested class are static, so callers use it
 * only through the class name.
 */
public class DataAccess {
	/**
	 * Marker that buildPolicyTrendingData writes in place of -1 samples, after the passes that
	 * look for -1 have run, so its step-corner pass can tell gaps from real values.
	 */
	static final long null_value = -2;
	/**
	 * Last group utilization batch loaded by getGroupInfoList with isInit true. It stays null
	 * until the first such call and is reused by calls that pass isInit false.
	 */
	private static GroupUtilizationEx[] groups = null;
	/**
	 * Guards every read and write of groups, so one thread cannot replace the array while another
	 * is building GroupData from it.
	 */
	private static Object groupListLock = new Object();
	/**
	 * Keys that getLatestEntityData uses for weight entries in QueryData; getRoomRackData also
	 * compares the requested rack data type against ED_WEIGHT_CAPACITY.
	 */
	private static final String ED_WEIGHT = "WEIGHT";
	private static final String ED_WEIGHT_USED = "WEIGHT_USED";
	private static final String ED_WEIGHT_CAPACITY = "WEIGHT_CAPACITY";

	/**
	 * Builds the IT-equipment power summary for one entity, or for all datacenters when entityId
	 * is -1: the current total, the highest hourly total over the last thirty whole days, and the
	 * entity name. A PDU node reports its latest PDU power instead and sets the reset-as-PDU flag.
	 * Any stub failure propagates as ConsoleStubException.
	 */
	public static GetTotalITEquipmentPowerResponseData getTotalITEquipmentPower(int entityId) throws ConsoleStubException {
		GetTotalITEquipmentPowerResponseData ret = new GetTotalITEquipmentPowerResponseData();
		Date currentTime = new Date();
		boolean isPdu = false;
		// pick the aggregation period that ends latest
		Date now = new Date();
		AggregationPeriod[] periodList = DcmStub.getQueryAggegationPeriodList(null, now, QueryType.AVG_PWR);
		AggregationPeriod period = null;
		for (AggregationPeriod ap : periodList) {
			// Keeps the period whose end is latest; on a tie the first one seen stays.
			if (period == null || period.getEnd().before(ap.getEnd())) {
				period = ap;
			}
		}
		// -1 stands for every datacenter, so no properties are read and the entity name is left
		// unset.
		if (entityId != -1) {
			Property[] ps = DcmStub.getEntityProperties(entityId);
			// If ENTITY_TYPE is absent, getPropertyValue returns an empty string and
			// EntityType.valueOf throws IllegalArgumentException.
			EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, ps));
			if (entityType == EntityType.NODE) {
				DeviceType deviceType = DeviceType.valueOf(getPropertyValue(EntityProperty.DEVICE_TYPE, ps));
				if (deviceType == DeviceType.PDU) {
					isPdu = true;
				}
			}
			String entityName = getPropertyValue(EntityProperty.NAME, ps);
			ret.setEntityName(entityName);
		}
		
		// Non-PDU path: sum the latest IT-equipment power readings, then find the peak hourly
		// total over thirty days.
		if (isPdu == false) {
			ArrayList<RawPtData> rawPtDatas = new ArrayList<RawPtData>();
			RawPtData rawPtData = null;
			if (entityId != -1) {
				rawPtData = DcmStub.getLatestMetricData(entityId, MetricType.IT_EQPMNT_PWR);
				// Readings without a timestamp are dropped here, so the latest-time comparison
				// below never sees a null time.
				if (rawPtData != null && rawPtData.getTime() != null) {
					rawPtDatas.add(rawPtData);
				}
			} else {
				// entityId is -1 in this branch; the latest reading of each datacenter it lists is
				// collected separately.
				int[] dcs = DcmStub.enumerateEntities(entityId, EntityType.DATACENTER);
				if (dcs != null) {
					for (int dc : dcs) {
						rawPtData = null;
						rawPtData = DcmStub.getLatestMetricData(dc, MetricType.IT_EQPMNT_PWR);
						if (rawPtData != null && rawPtData.getTime() != null) {
							rawPtDatas.add(rawPtData);
						}
					}
				}
			}
			
			// totalValue stays -1 when no reading is recent enough, and that -1 is what setValue
			// receives.
			long totalValue = -1;
			// Readings older than two aggregation periods count as stale; with a 300-second period
			// the cutoff is 600 seconds before now.
			Date fathestTime = new Date(now.getTime() - period.getValue() * 2 * 1000);
			Date latestTime = null;
			for (RawPtData data : rawPtDatas) {
				if (fathestTime.after(data.getTime())) {
					continue;
				}
				// A newer timestamp restarts the sum, so only readings that share the newest time
				// are added. Example: DC1 at 10:00 = 500, DC2 at 10:00 = 300 and DC3 at 09:55 =
				// 400 give 800 in any order.
				if (latestTime == null || data.getTime().after(latestTime)) {
					latestTime = data.getTime();
					totalValue = -1;
				}
				if (data.getTime().equals(latestTime)) {
					long value = data.getValue();
					// While the sum is still -1 the next reading replaces it; after that a -1
					// reading adds nothing.
					if (totalValue == -1) {
						totalValue = value;
					} else {
						totalValue += ((value == -1) ? 0 : value);
					}
				}
			}
			ret.setValue(totalValue);
			
			TimeZone defaultTimeZone = TimeZone.getDefault();
			// Truncates the current time to local midnight: add the zone offset, cut the day
			// remainder, remove the offset again. Example in UTC+8 at 02:00 local: end becomes
			// 00:00 local, which is 16:00 UTC on the previous day.
			long end = currentTime.getTime() + defaultTimeZone.getOffset(currentTime.getTime());
			long endSeconds = end - (end % 86400000) - defaultTimeZone.getOffset(end);
			endSeconds = endSeconds / 1000;
			
			Date last30daysEnd = new Date();
			last30daysEnd.setTime(endSeconds * 1000);
			Calendar last30daysBegin = Calendar.getInstance();
			last30daysBegin.setTime(last30daysEnd);
			last30daysBegin.add(Calendar.DAY_OF_MONTH, -30);
			// The thirty-day window ends at that midnight, so the current partial day is left out.
			// Hourly (3600-second) samples are requested at DATACENTER level for -1, otherwise for
			// the entity itself.
			EnumerationData data = DcmStub.getMetricData(entityId, MetricType.IT_EQPMNT_PWR, 
					entityId == -1?AggregationLevel.DATACENTER : AggregationLevel.SELF,
							last30daysBegin.getTime(), last30daysEnd, 3600);
			LinkedList<PtData> tempPtDataList = new LinkedList<PtData>();
			// Pages through the enumeration: while the handle is positive, getNextData returns the
			// next chunk.
			while (true) {
				PtData[] entityPtData = data.getQueryData();
				if (entityPtData != null) {
					for (PtData ptData : entityPtData) {
						tempPtDataList.add(ptData);
					}
				}
				
				if (data.getEnumerationHandle() > 0) {
					data = DcmStub.getNextData(data.getEnumerationHandle());
				} else {
					break;
				}
			}
			
			// Samples that share a timestamp are merged into the first one seen, which is changed
			// in place, and only positive values are added. Each sample is compared with every
			// kept one, so the cost grows with the square of the sample count.
			LinkedList<PtData> filteredList = new LinkedList<PtData>();
			for (PtData tempData : tempPtDataList) {
				boolean found = false;
				for (PtData filterData : filteredList) {
					if (filterData.getTime().getTime() == tempData.getTime().getTime()) {
						filterData.setValue64(filterData.getValue64() + 
								((tempData.getValue64() > 0) ? tempData.getValue64() : 0));
						found = true;
						break;
					}
				}
				
				if (found == false) {
					filteredList.add(tempData);
				}
			}
			
			// The peak is the largest merged total that is not -1. While the bean still holds -1,
			// the first such total becomes the peak.
			for (PtData ptData : filteredList) {
				if (ptData.getValue64() != -1) {
					if (ret.getMaxValue() == -1) {
						ret.setMaxValue(ptData.getValue64());
					} else if (ret.getMaxValue() < ptData.getValue64()) {
						ret.setMaxValue(ptData.getValue64());
					}
				}
			}
		} else {
			// PDU device, use the latest PDU power
			PtData[] entityPtData = DataAccess.getCurrentData(entityId, QueryType.PDU_PWR,
					null, true, AggregationLevel.SELF);
			
			// Takes the sample with the greatest timestamp; the value stays -1 when getCurrentData
			// finds nothing in either of its two windows.
			long latestValue = -1;
			long latestTime = -1;
			for (PtData ptData : entityPtData) {
				long time = ptData.getTime().getTime();
				if (time > latestTime) {
					latestTime = time;
					latestValue = ptData.getValue64();
				}
			}
			ret.setValue(latestValue);
		}
		
		// The flag is true only on the PDU path above.
		ret.setResetAsPDUPower(isPdu);
		return ret;
	}

	/**
	 * Returns the raw samples of the most recent complete aggregation window for a query type, or
	 * for a metric type when queryType is null; if that window has no usable samples, it tries the
	 * window before. The step is the last listed period for AVG_PWR or AVG_INLET_TEMP, chosen by
	 * powerGranularity. Example: a 60-second step at now = 1,000 s gives a first window of 900 to
	 * 960 s and a second of 840 to 900 s. Returns an empty array when no periods exist, when both
	 * types are null, or when neither window has data.
	 */
	public static PtData[] getCurrentData(int entityId, QueryType queryType, MetricType metricType,
			boolean powerGranularity, AggregationLevel aggregationLevel) throws ConsoleStubException {
		Date currentTime = new Date();
		Date beginTime = new Date();
		Date endTime = new Date();
		int noData = -1;
		AggregationPeriod[] availablePeriods = DcmStub.getQueryAggegationPeriodList(null, null, 
				powerGranularity ? QueryType.AVG_PWR : QueryType.AVG_INLET_TEMP);
		// use the last aggregation period
		if (availablePeriods.length < 1) {
			return new PtData[0];
		}
		int granularity = availablePeriods[availablePeriods.length - 1].getValue();
		
		long granularityBeginSeconds = (currentTime.getTime() / 1000) - 
				((currentTime.getTime() / 1000) % granularity) - granularity;
		long granularityEndSeconds = granularityBeginSeconds + granularity;
		int retryTimes = 2;
		// i = 0 is the latest complete window and i = 1 steps one granularity further back.
		for (int i = 0; i < 2; i++) {
			beginTime.setTime((granularityBeginSeconds - i * granularity) * 1000);
			endTime.setTime((granularityEndSeconds - i * granularity) * 1000);
			EnumerationData data = null;
			if (queryType != null) {
				data = DcmStub.getQueryData(entityId, queryType, aggregationLevel, beginTime, endTime, granularity);
			} else {
				if (metricType != null) {
					data = DcmStub.getMetricData(entityId, metricType, aggregationLevel, beginTime, endTime, granularity);
				} else {
					return new PtData[0];
				}
			}
			long totalValue = -1;
			LinkedList<PtData> allData = new LinkedList<PtData>();
			while (true) {
				PtData[] entityPtData = data.getQueryData();
				// A null page ends this window; samples from earlier pages are kept, and a window
				// with none moves on to the next try.
				if (entityPtData == null) {
					break;
				}
				for (PtData ptData : entityPtData) {
					long ptValue = ptData.getValue64();
					if (totalValue == -1) {
						totalValue = ptValue;
					} else {
						totalValue += ((ptValue == -1) ? 0 : ptValue);
					}
					allData.add(ptData);
				}
				
				if (data.getEnumerationHandle() > 0) {
					data = DcmStub.getNextData(data.getEnumerationHandle());
				} else {
					break;
				}
			}
			
			// totalValue only serves as a found-data flag. A window whose samples are all -1
			// leaves it at -1, so it counts as empty and the older window is tried.
			if (totalValue != -1) {
				return allData.toArray(new PtData[allData.size()]);
			}
		}
		
		return new PtData[0];
	}

	/**
	 * Returns the step in seconds of the last listed aggregation period for power or inlet
	 * temperature. If the list is empty it logs the fact and returns -1, which getAlignedTimeInfo
	 * treats as no usable window.
	 */
	public static int getCurrentGranularity(boolean powerGranularity) throws ConsoleStubException {
		AggregationPeriod[] availablePeriods = DcmStub.getQueryAggegationPeriodList(null, null, 
				powerGranularity ? QueryType.AVG_PWR : QueryType.AVG_INLET_TEMP);
		// use the last aggregation period
		if (availablePeriods.length < 1) {
			AppLogger.error("getQueryAggegationPeriodList return nothing");
			return -1;
		}
		return availablePeriods[availablePeriods.length - 1].getValue();
	}

	/**
	 * Reports the highest current inlet temperature for one entity, or across all datacenters when
	 * entityId is -1. It also lists up to four rooms under the entity with the hottest readings at
	 * the newest common timestamp. Readings older than two MAX_INLET_TEMP periods are ignored.
	 * With no fresh entity reading the value stays -1, and with no fresh room reading the room
	 * list is left unset.
	 */
	public static GetMaxInletTempResponseData getMaxInletTemp(int entityId) throws ConsoleStubException {
		GetMaxInletTempResponseData ret = new GetMaxInletTempResponseData();
		long maxTemperature = -1;
		ArrayList<RawPtData> rawPtDatas = new ArrayList<RawPtData>();
		if (entityId == -1) {
			int[] dcs = DcmStub.enumerateEntities(entityId, EntityType.DATACENTER);
			if (dcs != null) {
				for (int dc : dcs) {
					RawPtData rawPtData = null;
					rawPtData = DcmStub.getLatestQueryData(dc, QueryType.MAX_INLET_TEMP);
					if (rawPtData != null && rawPtData.getTime() != null) {
						rawPtDatas.add(rawPtData);
					}
				}
			}
		} else {
			RawPtData rawPtData = DcmStub.getLatestQueryData(entityId, QueryType.MAX_INLET_TEMP);
			if (rawPtData != null && rawPtData.getTime() != null) {
				rawPtDatas.add(rawPtData);
			}
		}
		
		Date now = new Date();
		AggregationPeriod[] periodList = DcmStub.getQueryAggegationPeriodList(null, now, QueryType.MAX_INLET_TEMP);
		AggregationPeriod period = null;
		for (AggregationPeriod ap : periodList) {
			if (period == null || period.getEnd().before(ap.getEnd())) {
				period = ap;
			}
		}
		
		Date fathestTime = new Date(now.getTime() - period.getValue() * 2 * 1000);
		Date latestTime = null;
		// Same newest-timestamp rule as getTotalITEquipmentPower, but it keeps the maximum instead
		// of a sum.
		for (RawPtData data : rawPtDatas) {
			if (fathestTime.after(data.getTime())) {
				continue;
			}
			if (latestTime == null || data.getTime().after(latestTime)) {
				latestTime = data.getTime();
				maxTemperature = -1;
			}
			if (data.getTime().equals(latestTime) && (maxTemperature == -1 || maxTemperature < data.getValue())) {
				maxTemperature = data.getValue();
			}
		}
		ret.setValue(maxTemperature);
		
		if (entityId != -1) {
			String entityName = getPropertyValue(EntityProperty.NAME, DcmStub.getEntityProperties(entityId));
			ret.setEntityName(entityName);
		}
		
		ArrayList<PtData> ptDatas = new ArrayList<PtData>();
		int[] rooms = DcmStub.enumerateEntities(entityId, EntityType.ROOM);
		if (rooms != null) {
			for (int room : rooms) {
				RawPtData rawPtData = null;
				rawPtData = DcmStub.getLatestQueryData(room, QueryType.MAX_INLET_TEMP);
				if (rawPtData != null && rawPtData.getTime() != null) {
					// Each room reading is wrapped with the room id, so the ranking below can look
					// up the room's name and path.
					ptDatas.add(new PtData(room, rawPtData.getTime(), rawPtData.getValue()));
				}
			}
		}
		
		// Keys run from highest to lowest temperature, and rooms with equal values share one list.
		TreeMap<Long, LinkedList<PtData>> sortMap = new TreeMap<Long, LinkedList<PtData>>(new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				long first = (long)o1;
				long second = (long)o2;
				return (first < second) ? 1 : ((first == second) ? 0 : -1);
			}
		});
		
		// Reuses fathestTime from the entity scan, so rooms follow the same two-period freshness
		// limit; only rooms at the newest timestamp are kept.
		latestTime = null;
		LinkedList<PtData> latestList = new LinkedList<PtData>();
		for (PtData data : ptDatas) {
			if (fathestTime.after(data.getTime())) {
				continue;
			}
			if (latestTime == null || data.getTime().after(latestTime)) {
				latestTime = data.getTime();
				latestList.clear();
			}
			if (data.getTime().equals(latestTime)) {
				latestList.add(data);
			}
		}
		
		for (PtData ptData : latestList) {
			LinkedList<PtData> valueList = new LinkedList<PtData>();
			valueList.add(ptData);
			// put returns the list already stored for that value. Its rooms are appended after the
			// new one, so rooms that tie are merged, not lost.
			LinkedList<PtData> retValueList = sortMap.put(ptData.getValue64(), valueList);
			if (retValueList != null) {
				for (PtData data : retValueList) {
					valueList.add(data);
				}
			}
		}
		
		if (sortMap.size() == 0) {
			return ret;
		}
		
		// A list is admitted while at most three rooms are taken, and the inner loop stops right
		// after the fourth, so at most retRoomNumber + 1 = 4 rooms are returned.
		int retRoomNumber = 3;
		List<RoomInletTempData> roomInleTempDataList = new ArrayList<RoomInletTempData>();
		Iterator<LinkedList<PtData>> it = sortMap.values().iterator();
		while (it.hasNext() && roomInleTempDataList.size() <= retRoomNumber) {
			LinkedList<PtData> ptDataList = it.next();
			for (PtData ptData : ptDataList) {
				// Values in one list are equal and the lists run from high to low, so a negative
				// value ends this list, and every later list also breaks on its first entry.
				if (ptData.getValue64() < 0) {
					break;
				}
				RoomInletTempData roomData = new RoomInletTempData();
				roomData.setMaxTempValue(ptData.getValue64());
				roomData.setRoomEntityId(ptData.getEntityId());
				Property[] props = DcmStub.getEntityProperties(ptData.getEntityId());
				for (Property prop : props) {
					// The room name is found by matching property name text, ignoring case.
					if (prop.getName().toString().equalsIgnoreCase(EntityProperty.NAME.toString())) {
						roomData.setRoomName(prop.getValue());
						break;
					}
				}
				// DcModel.getFullPath supplies the ancestor id path and the display path string
				// for the room.
				EntityFullPath fullPath = DcModel.getFullPath(ptData.getEntityId());
				roomData.setEntityPath(fullPath.entityPath);
				roomData.setPathString(fullPath.pathString);
				roomInleTempDataList.add(roomData);
				if (roomInleTempDataList.size() > retRoomNumber) {
					break;
				}
			}
		}
		ret.setRoomDatas(roomInleTempDataList.toArray(new RoomInletTempData[0]));
		return ret;
	}
	
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone, with a new formatter on each call
	 * because SimpleDateFormat is not thread-safe. On a parse failure it prints the stack trace
	 * and returns the current time.
	 */
	static Date getTimeFromString(String strTime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		try {
			date = format.parse(strTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Returns the first property whose name is the same enum constant, or null when it is absent.
	 * Unlike getPropertyValue, callers must handle null.
	 */
	private static String findEntityProperty(Property[] props, EntityProperty propertyToFind) {
		for (Property p : props) {
			if (p.getName() == propertyToFind) {
				return p.getValue();
			}
		}
		return null;
	}

	/**
	 * Groups all servers and blades by model (lowest idle power / highest peak power)
	 * and by age in quarters (device count and percentage).
	 */
	public static PowerCharDistributionResponse getPowerCharDistribution() throws ConsoleStubException {
		EntityDetailedInfoEx[] subEntityDetailsRecursively = DcmStub.getSubEntityDetailsRecursively(-1, EntityType.NODE, false,
				false);
		// A null detail list gives a null response rather than an empty one. Both groupings are
		// built from the same node array, so they describe the same servers.
		if (subEntityDetailsRecursively == null) {
			return null;
		}
		
		ServerModelData[] serverModelData = getServerModelData(subEntityDetailsRecursively);
		ServerAgeData[] serverAgeData = getServerAgeData(subEntityDetailsRecursively);

		PowerCharDistributionResponse response = new PowerCharDistributionResponse();
		response.setServerModelDatas(serverModelData);
		response.setServerAgeDatas(serverAgeData);
		return response;
	}

	/**
	 * Groups Server and Blade nodes by trimmed model name. For each model it counts devices and
	 * tracks the lowest positive idle power and the highest positive peak power. Each power array
	 * is fetched in one batch and read at the same index as nodes, so the order must match the id
	 * array. Throws NumberFormatException if POWER_DATA_THRESHOLD is missing or not an integer.
	 */
	public static ServerModelData[] getServerModelData(EntityDetailedInfo[] nodes) throws ConsoleStubException {
		String powerThresholdStr = Configuration.getProperty(InternalProperty.POWER_DATA_THRESHOLD.name());
		int powerThreshold = Integer.valueOf(powerThresholdStr);
		
		HashMap<String, ServerModelData> models = new HashMap<String, ServerModelData>();
		int[] entityIds = new int[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			entityIds[i] = nodes[i].getEntityId();
		}
		int[] peakPowerArray = DcmStub.getAllObservedMaxPower(entityIds);
		int[] idlePowerArray = DcmStub.getAllActiveIdlePowerEstimation(entityIds);

		for (int i = 0; i < nodes.length; i++) {
			EntityDetailedInfo entityInfo = nodes[i];
			String deviceType = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.DEVICE_TYPE);
			// The device type is compared ignoring case; a missing property gives null, which
			// equalsIgnoreCase treats as no match.
			if (!(DeviceType.Server.name().equalsIgnoreCase(deviceType) || 
					DeviceType.Blade.name().equalsIgnoreCase(deviceType))) {
				continue;
			}
			
			String serverModel = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.DEVICE_MODEL);
			if (serverModel == null || serverModel.isEmpty()) {
				continue;
			}
			serverModel = serverModel.trim();

			int idlePower = idlePowerArray[i];
			int peakPower = peakPowerArray[i];
			// if idle/peak power is larger than threshold, ignore them
			if (idlePower > powerThreshold || peakPower > powerThreshold) {
				continue;
			}

			// Only nodes that pass the filters are counted, so deviceCount excludes devices with
			// no model or with power above the threshold. A new entry starts at MAX_VALUE and
			// MIN_VALUE so that any positive reading replaces them.
			ServerModelData smd = models.get(serverModel);
			if (smd == null) {
				smd = new ServerModelData();
				smd.setModel(serverModel);
				smd.setLowestIdlePower(Integer.MAX_VALUE);
				smd.setHighestPeakPower(Integer.MIN_VALUE);
				smd.setDeviceCount(1);
				models.put(serverModel, smd);
			} else {
				smd.setDeviceCount(smd.getDeviceCount() + 1);
			}

			// For lowest idle power, Null data is considered value as largest
			// For peak power, Null data is considered value as smallest
			if (idlePower > 0 && idlePower < smd.getLowestIdlePower()) {
				smd.setLowestIdlePower(idlePower);
			}
			if (peakPower > 0 && peakPower > smd.getHighestPeakPower()) {
				smd.setHighestPeakPower(peakPower);
			}
		}

		// Models that never had a positive idle reading are reported as 0. The highest peak power
		// stays at Integer.MIN_VALUE when no positive peak was seen.
		ServerModelData[] smds = models.values().toArray(new ServerModelData[models.size()]);
		for (ServerModelData smd : smds) {
			if (smd.getLowestIdlePower() == Integer.MAX_VALUE) {
				smd.setLowestIdlePower(0);
			}
		}

		// reverse order
		Arrays.sort(smds, new Comparator<ServerModelData>() {
			@Override
			public int compare(ServerModelData o1, ServerModelData o2) {
				// Both values are zero or positive, so the subtraction cannot overflow. Example:
				// idle 150 and 90 sort as 150 first.
				return o2.getLowestIdlePower() - o1.getLowestIdlePower();
			}
		});
		return smds;
	}
	
	/**
	 * Buckets Server and Blade nodes by age in quarters, taken from their BIRTHDAY property, and
	 * sets each bucket's share of all such servers as a whole percentage. Buckets are sorted
	 * youngest first. The denominator counts every server and blade, including those without a
	 * usable birthday, so the percentages can add up to less than 100.
	 */
	public static ServerAgeData[] getServerAgeData(EntityDetailedInfo[] nodes) throws ConsoleStubException {

		// max age: 25 years = 100 Quarters
		int discardAgeInQuarters = 100;
		int totalServerCount = 0;
		HashMap<Integer, ServerAgeData> serverAgeMap = new HashMap<Integer, ServerAgeData>();
		for (int i = 0; i < nodes.length; i++) {
			EntityDetailedInfo entityInfo = nodes[i];
			String deviceType = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.DEVICE_TYPE);
			if (!(DeviceType.Server.name().equalsIgnoreCase(deviceType) || 
					DeviceType.Blade.name().equalsIgnoreCase(deviceType))) {
				continue;
			}
			// Counted before the birthday checks, so servers with no birthday or past the age
			// limit still count in the percentage denominator.
			totalServerCount++;

			String serverBirthDay = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.BIRTHDAY);
			if (serverBirthDay == null || serverBirthDay.isEmpty()) {
				continue;
			}
			// Use birthday to calculate age: server data age in quarters
			BirthdayQuarterInfo ageQuarterInfo = ConsoleUtility.getBirthdayQuarterInfo(serverBirthDay);
			if (ageQuarterInfo == null) {
				continue;
			}
			// Ages above 100 quarters are dropped; exactly 100 is kept.
			if (ageQuarterInfo.getAgeInQuarters() > discardAgeInQuarters) {
				continue;
			}

			// Group by age in quarters
			int ageInQuarters = ageQuarterInfo.getAgeInQuarters();
			ServerAgeData serverAgeData = serverAgeMap.get(ageInQuarters);
			if (serverAgeData == null) {
				serverAgeData = new ServerAgeData();
				serverAgeData.setAgeInQuarters(ageInQuarters);
				serverAgeData.setBirthYear(ageQuarterInfo.getBirthYear());
				serverAgeData.setBirthQuarter(ageQuarterInfo.getBirthQuarter());
				serverAgeMap.put(ageInQuarters, serverAgeData);
			}

			serverAgeData.increaseOneDeviceCount();
		}

		// With no servers at all the result is empty, which also keeps the division below from
		// dividing by zero.
		if (totalServerCount == 0) {
			return new ServerAgeData[0];
		}

		for (ServerAgeData serverAgeData : serverAgeMap.values()) {
			// 100 * count / total is integer division done before Math.round, so it truncates: 1
			// of 3 servers gives 33, 2 of 3 gives 66.
			int percentage = Math.round(100 * serverAgeData.getDeviceCount() / totalServerCount);
			serverAgeData.setPercentage(percentage);
		}
		
		ServerAgeData[] ret = serverAgeMap.values().toArray(new ServerAgeData[serverAgeMap.size()]);
		Arrays.sort(ret, new Comparator<ServerAgeData>() {
			@Override
			public int compare(ServerAgeData o1, ServerAgeData o2) {
				return o1.getAgeInQuarters() - o2.getAgeInQuarters();
			}
		});
		
		return ret;
	}

	/**
	 * Collects up to three readings for a node: the latest average inlet temperature under the
	 * MAX_INLET_TEMP key, the latest average power, and the DIMENSION property as an integer. Each
	 * step sits in its own try block, so a failing stub call, a null reading or an unparsable
	 * dimension drops only that one entry.
	 */
	public static GetLatestEntityDataResponse getLatestNodeData(int entityId) throws ConsoleStubException {
		ArrayList<QueryData> queryData = new ArrayList<QueryData>();
		try {
			RawPtData ptData = DcmStub.getLatestQueryData(entityId, QueryType.AVG_INLET_TEMP);
			queryData.add(new QueryData("MAX_INLET_TEMP", ptData.getValue(),ptData.getTime(),ptData.getPeriod()));
		} catch (Exception e) {}
		try {
			RawPtData ptData = DcmStub.getLatestQueryData(entityId, QueryType.AVG_PWR);
			queryData.add(new QueryData("AVG_PWR", ptData.getValue(),ptData.getTime(),ptData.getPeriod()));
		} catch (Exception e) {
		}
		try {
			Property[] props = DcmStub.getEntityProperties(entityId);
			String dimension = null;
			for (Property property : props) {
				if (property.getName().equals(EntityProperty.DIMENSION)) {
					dimension = property.getValue();
					break;
				}
			}
			if (dimension != null) {
				queryData.add(new QueryData("DIMENSION",  Integer.parseInt(dimension),null,0));
			}
		} catch (Exception e) {
		}
		GetLatestEntityDataResponse response = new GetLatestEntityDataResponse();
		response.setData(queryData.toArray(new QueryData[queryData.size()]));
		response.setEntityId(entityId);			
		return response;
	}
	
	/**
	 * Returns the first matching value, or an empty string when absent, so callers can use string
	 * methods without a null check; a property stored with a null value still returns null.
	 */
	private static String getPropertyValue(EntityProperty name, Property[] properties) {
		String value = "";
		for (Property property : properties) {
			if (property.getName().equals(name)) {
				value = property.getValue();
				break;
			}
		}
		return value;
	}

	/**
	 * Reports space and power used from the group utilization aggregate. The capacity entries are
	 * left out when the aggregate reports -1 for them.
	 */
	public static GetAllRackInfoResponse getAllRackInfo(int entityId) throws ConsoleStubException {
		ArrayList<QueryData> queryData = new ArrayList<QueryData>();
		GroupUtilization gu = DcmStub.aggregateGroupUtilization(entityId);
		if (gu.getSpaceCapacity() != -1) {
			queryData.add(new QueryData("SPACE_CAPACITY", gu.getSpaceCapacity(), null, 0));
		}
		queryData.add(new QueryData("SPACE_USED", gu.getSpaceUsed(), null, 0));

		if (gu.getPowerCapacity() != -1) {
			queryData.add(new QueryData("POWER_CAPACITY", gu.getPowerCapacity(), null, 0));
		}
		queryData.add(new QueryData("POWER", gu.getPowerUsed(), null, 0));
		GetAllRackInfoResponse ret = new GetAllRackInfoResponse();
		ret.setData(queryData.toArray(new QueryData[queryData.size()]));
		return ret;
	}

	/**
	 * Walks physical parents up from id and builds a slash path of ancestor names, without id
	 * itself. Each name is inserted at the front, so for a rack in row R, room M and datacenter D
	 * the string becomes "/D/M/R/". entityPath and entityNamePath list ancestors nearest first. A
	 * stub failure ends the walk and returns what was built so far.
	 */
	public static EntityFullPath getFullPath(int id) {
		StringBuilder pathBuilder = new StringBuilder("/");
		List<Integer> entityPath = new LinkedList<Integer>();
		List<String> entityNamePath = new LinkedList<String>();
		try {
			int parentId = DcmStub.getPhysicalParent(id);
			while (parentId > 0) {
				for (Property prop : DcmStub.getEntityProperties(parentId)) {
					if (prop.getName() == EntityProperty.NAME) {
						pathBuilder.insert(0,  "/" + prop.getValue());
						entityNamePath.add(prop.getValue());
						entityPath.add(parentId);
						break;
					}
				}
				parentId = DcmStub.getPhysicalParent(parentId);
			}
		} catch (ConsoleStubException e) {
		}
		
		EntityFullPath entityFullPath = new EntityFullPath();
		entityFullPath.pathString = pathBuilder.toString();
		entityFullPath.entityPath = entityPath.toArray(new Integer[entityPath.size()]);
		entityFullPath.entityNamePath = entityNamePath.toArray(new String[entityNamePath.size()]);
		return entityFullPath;
	}
	
	/**
	 * Appends the entity's own name to the ancestor path, giving "/D/M/R/Node1" for the rack
	 * example in getFullPath; the id and name arrays still hold ancestors only.
	 */
	public static EntityFullPath getFullPathName(int id) throws ConsoleStubException {
		EntityFullPath fullPath = getFullPath(id);
		String name = DcmStub.getEntityProperty(id, EntityProperty.NAME);
		fullPath.pathString = fullPath.pathString + name;
		return fullPath;
	}

	/**
	 * Turns the cached group utilization batch into GroupData rows, reloading the batch first when
	 * isInit is true; a failed reload keeps the previous cache. powerType picks the power pair
	 * reported: 0 the plain available and utilization pair, 1 the max pair, 2 the derated pair.
	 * Any other value leaves null entries in the array. The whole method runs under groupListLock
	 * because groups is shared by all callers.
	 */
	public static GroupData[] getGroupInfoList(boolean isInit, int powerType, EntityType type) {
		synchronized (groupListLock) {
			if (isInit) {
				try {
					groups = DcmStub.aggregateGroupUtilizationBatch(-1, type, 0, true);
				} catch (ConsoleStubException e) {
				}
				
			}
			if (groups == null || groups.length == 0) {
				return new GroupData[0];
			}
			GroupData[] retdata = new GroupData[groups.length];
			for (int index = 0; index < groups.length; index++) {
				GroupUtilizationEx group = groups[index];
				WeightUtil.WeightStatistics ws;
				try {
					ws = WeightUtil.getStatistics(group.getGroupId(), type);
				} catch (ConsoleStubException e) {
					// A weight lookup failure falls back to zero capacity and zero used, which
					// makes the utilization below NaN.
					ws = new WeightUtil.WeightStatistics(0,0);
				}
				// NaN marks groups with no weight capacity, in place of a division by zero.
				double weightUtilization = ws.getCapacity()>0?
						ws.getUsed()/ws.getCapacity():Double.NaN;
				switch (powerType) {
				case 0:
					retdata[index] = new GroupData(group.getGroupId(), group.getDc(), 
							group.getRoom(), group.getRow(), group.getName(), group.getFullPath(), 
							group.getEntityPath(), (int)group.getSpaceCapacity(), 
							group.getSpaceUsed(), group.getSpaceAvailable(), group.getMaxContinuousSpaceAvailable(),
							group.getSpaceUtilization(),
							group.getPowerCapacity(), group.getPowerUsed(), group.getPowerAvailable(), 
							group.getPowerUtilization(),ws.getCapacity(),ws.getUsed(),
							ws.getCapacity()-ws.getUsed(), weightUtilization);
					break;
				case 1:
					retdata[index] = new GroupData(group.getGroupId(), group.getDc(), 
							group.getRoom(), group.getRow(), group.getName(), group.getFullPath(), 
							group.getEntityPath(), (int)group.getSpaceCapacity(), 
							group.getSpaceUsed(), group.getSpaceAvailable(), group.getMaxContinuousSpaceAvailable(),
							group.getSpaceUtilization(),
							group.getPowerCapacity(), group.getPowerUsed(), group.getMaxPowerAvailable(), 
							group.getMaxPowerUtilization(),ws.getCapacity(),ws.getUsed(),
							ws.getCapacity()-ws.getUsed(), weightUtilization);
					break;
				case 2:
					retdata[index] = new GroupData(group.getGroupId(), group.getDc(), 
							group.getRoom(), group.getRow(), group.getName(), group.getFullPath(), 
							group.getEntityPath(), (int)group.getSpaceCapacity(), 
							group.getSpaceUsed(), group.getSpaceAvailable(), group.getMaxContinuousSpaceAvailable(),
							group.getSpaceUtilization(),
							group.getPowerCapacity(), group.getPowerUsed(), group.getDeratedPowerAvailable(), 
							group.getDeratedPowerUtilization(),ws.getCapacity(),ws.getUsed(),
							ws.getCapacity()-ws.getUsed(), weightUtilization);
					break;
				}
			}
			return retdata;
		}
	}
	
	/**
	 * Builds the detail response for any entity: fresh inlet temperature and power readings,
	 * space, rack, device and weight figures, descriptive properties, protocol and address, and an
	 * estimator capability code chosen by device type and plugin. Failures inside the measurement
	 * try blocks are swallowed, so a partial response still returns; failures outside them, such
	 * as property, aggregate or database errors, propagate.
	 */
	public static GetLatestEntityDataResponse getLatestEntityData(int entityId) throws ConsoleStubException, ConsoleDbException, IOException {
		String dimension = null;
		int spaceCapacity = -1;
		int deviceNum = 0;
		int rackNum = 0;
		boolean insPowerCapa = false;
		boolean inletTempCapa = false;
		int estimatorCapability = 2;
		int usePDUPwr = 0;
		int outletMonitor = 0;
		String pwrEstimator = "";
		int eprAction = -1;
		
		Property[] entityProp = DcmStub.getEntityProperties(entityId);
		EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
		// Capabilities are a semicolon-separated list; only exact matches of the two monitoring
		// names set the flags.
		if (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) {
			String capacitiesStr = getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
			String[] capacities = capacitiesStr.split(";");
			for (String capacity : capacities) {
				if (capacity.equals("Instant power monitoring")) {
					insPowerCapa = true;
				} else if (capacity.equals("Inlet temperature monitoring")) {
					inletTempCapa = true;
				}
			}
		}
		
		ArrayList<QueryData> queryData = new ArrayList<QueryData>();
		Date now = new Date();
		try {
			// Nodes need the inlet capability, while groups and enclosures always try the inlet
			// query.
			if (inletTempCapa || entityType != EntityType.NODE) {
				RawPtData ptData = DcmStub.getLatestQueryData(entityId, QueryType.MAX_INLET_TEMP);
				AggregationPeriod[] periodList = DcmStub.getQueryAggegationPeriodList(null, now, QueryType.MAX_INLET_TEMP);
				AggregationPeriod period = null;
				for (AggregationPeriod ap : periodList) {
					if (period == null || period.getEnd().before(ap.getEnd())) {
						period = ap;
					}
				}
				if (period != null) {
					Date lastDataTime = new Date();
					// Sets the seconds field of a new Date to now's seconds minus two periods.
					// Date normalizes the negative field by borrowing from the minutes and hours,
					// so the result is about two periods before now, and older readings are left
					// out.
					lastDataTime.setSeconds(now.getSeconds() - period.getValue() * 2);
					if (!lastDataTime.after(ptData.getTime())) {
						// The granularity stored with the reading is the current inlet temperature
						// granularity, not the reading's own period.
						queryData.add(new QueryData("MAX_INLET_TEMP", ptData.getValue(),ptData.getTime(),DataAccess.getCurrentGranularity(false)));
					}
				}
			}
		} catch (Exception e) {
		}
		
		try {
			// Entities with instant power use INS_POWER. Others use PDU power when they are
			// logical groups of PDUs only, and IT-equipment power otherwise.
			if (insPowerCapa) {
				RawPtData ptData = DcmStub.getLatestQueryData(entityId, QueryType.INS_PWR);
				AggregationPeriod[] periodList = DcmStub.getQueryAggegationPeriodList(null, now, QueryType.INS_PWR);
				AggregationPeriod period = null;
				for (AggregationPeriod ap : periodList) {
					if (period == null || period.getEnd().before(ap.getEnd())) {
						period = ap;
					}
				}
				if (period != null) {
					Date lastDataTime = new Date();
					lastDataTime.setSeconds(now.getSeconds() - period.getValue() * 2);
					if (!lastDataTime.after(ptData.getTime())) {
						queryData.add(new QueryData("INS_POWER", ptData.getValue(),ptData.getTime(),ptData.getPeriod()));
					}
				}
			} else {
				if (entityType == EntityType.LOGICAL_GROUP && DcModel.isAllDirectDevicesInGroupPdu(entityId)) {
					// Takes the newest sample of the latest PDU power window, or -1 when there is
					// none.
					PtData[] ptDataLogicalGroup = DataAccess.getCurrentData(entityId, QueryType.PDU_PWR,
							null, false, AggregationLevel.SELF);
					long latestValue = -1;
					long latestTime = -1;
					for (PtData data : ptDataLogicalGroup) {
						long time = data.getTime().getTime();
						if (time > latestTime) {
							latestTime = time;
							latestValue = data.getValue64();
						}
					}
					queryData.add(new QueryData("POWER", latestValue, null, 0));
				} else {
					RawPtData ptData = DcmStub.getLatestMetricData(entityId, MetricType.IT_EQPMNT_PWR);
					Date lastDataTime = new Date();
					// This freshness check uses the reading's own period instead of an aggregation
					// period list.
					lastDataTime.setSeconds(now.getSeconds() - ptData.getPeriod() * 2);
					if (!lastDataTime.after(ptData.getTime())) {
						queryData.add(new QueryData("POWER", ptData.getValue(), ptData.getTime(), ptData.getPeriod()));
					}
				}
			}
		} catch (Exception e) {
		}
		
		// Devices report dimension and weight, while groups report counts, capacities and weight
		// totals.
		if (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) {
			dimension = getPropertyValue(EntityProperty.DIMENSION, entityProp);
			try {
				if (entityType == EntityType.NODE) {
					int parent = DcmStub.getPhysicalParent(entityId);
					// A node inside an enclosure gets no DIMENSION entry; a parent of 0 means
					// there is no physical parent.
					if (parent == 0 || !DcmStub.getEntityProperty(parent, EntityProperty.ENTITY_TYPE).equalsIgnoreCase(EntityType.ENCLOSURE.name())) {
						if (dimension != null && !dimension.isEmpty()) {
							queryData.add(new QueryData("DIMENSION", Double.parseDouble(dimension), null, 0));
						}
					}
				} else {
					if (dimension != null && !dimension.isEmpty()) {
						queryData.add(new QueryData("DIMENSION", Double.parseDouble(dimension), null, 0));
					}
				}	
				// Weight is read from the CUSTOMIZED_INFO property, parsed with the same two extra
				// arguments that getOwnerName uses.
				CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityProp), "\u28ff", "\u2800");
				queryData.add(new QueryData(ED_WEIGHT, WeightUtil.getWeight(ci), null, 0));
			} catch (Exception e) {
			}
		} else {
			// The device count is the sum of the recursive enclosure and node counts.
			int[] ret = DcmStub.enumerateEntitiesRecursively(entityId, EntityType.ENCLOSURE);
			if (ret != null) {
				deviceNum = ret.length;
			}
			ret = DcmStub.enumerateEntitiesRecursively(entityId, EntityType.NODE);
			if (ret != null) {
				deviceNum += ret.length;
			}
			queryData.add(new QueryData("DEVICE_NUM", deviceNum, null, 0));
			
			if (entityType == EntityType.RACK) {
				try {
					// A rack's space capacity is its DIMENSION value, and a non-integer value is
					// skipped. Racks also get the aggregate SPACE_CAPACITY below, so the array can
					// hold two entries with that key.
					dimension = getPropertyValue(EntityProperty.DIMENSION, entityProp);
					if (dimension != null && !dimension.isEmpty()) {
						queryData.add(new QueryData("SPACE_CAPACITY", Integer.parseInt(dimension), null, 0));
					}
				} catch (Exception e) {
				}				
			} else {
				try {
					EntityDetailedInfo[] entityInfoArray = DcmStub.enumerateEntitiesWithDetailsRecursively(entityId, EntityType.RACK);
					// rackNum starts at the rack count and drops by one for each cabinet PDU.
					// Logical groups compute it but do not report it.
					if (entityInfoArray.length != 0) {
						rackNum = entityInfoArray.length;
					}
					for (EntityDetailedInfo info : entityInfoArray) {
						if (DcModel.isCabinetPDU(info.getEntityProperty())) {//the Cabinet Pdu is not involved in the rack number.
							rackNum--;
						}
					}
					if (entityType != EntityType.LOGICAL_GROUP) {
						queryData.add(new QueryData("RACK_NUM", rackNum, null, 0));
					}
				} catch (Exception e) {
				}
			}
			// Aggregate capacities are added for every group type, and SPACE_USED is left out when
			// it is -1.
			GroupUtilization gu = DcmStub.aggregateGroupUtilization(entityId);
			queryData.add(new QueryData("SPACE_CAPACITY", gu.getSpaceCapacity(), null, 0));
			long powerCapacity = gu.getPowerCapacity();

			queryData.add(new QueryData("POWER_CAPACITY", powerCapacity, null, 0));

			double groupUsedSpace = gu.getSpaceUsed();
			if (groupUsedSpace != -1) {
				queryData.add(new QueryData("SPACE_USED", groupUsedSpace, null, 0));
			}

			// Weight totals use the configured weight unit from DataAccessUtil.
			WeightUtil.WeightStatistics weightStatistics = 
					WeightUtil.getStatistics(entityId, entityType, entityProp, 
							DataAccessUtil.getWeightUnitConf());
			queryData.add(new QueryData(ED_WEIGHT_USED, weightStatistics.getUsed(), null, 0));
			queryData.add(new QueryData(ED_WEIGHT_CAPACITY, weightStatistics.getCapacity(), null, 0));
		}

		GetLatestEntityDataResponse response = new GetLatestEntityDataResponse();
		QueryData[] retdata = new QueryData[0];
		// The array is built even when the list is empty, so setData never receives null.
		if (!queryData.isEmpty()) {
			retdata = new QueryData[queryData.size()];
			int index = 0;
			for (QueryData data : queryData) {
				retdata[index++] = data;
			}
		}
		response.setData(retdata);

		// getPropertyValue returns an empty string for an absent property, so these null checks
		// pass and empty strings are set.
		String entityName = getPropertyValue(EntityProperty.NAME, entityProp);
		if (entityName != null) {
			response.setEntityName(entityName);
		}
		
		String connectorName = getPropertyValue(EntityProperty.CONNECTOR_NAME, entityProp);
		if (connectorName != null) {
			response.setConnectorName(connectorName);
		}
		
		String entityDesc = getPropertyValue(EntityProperty.DESCRIPTION, entityProp);
		if (entityDesc != null) {
			response.setEntityDescription(entityDesc);
		}
		
		// Any value other than "True", in any case, and an absent property both give 0.
		String usePDUPwrStr = getPropertyValue(EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR, entityProp);
		if ("True".equalsIgnoreCase(usePDUPwrStr)) {
			usePDUPwr = 1;
		} else {
			usePDUPwr = 0;
		}
		
		String connector = getPropertyValue(EntityProperty.CONNECTOR_NAME, entityProp);
		if (connector != null) {
			response.setConnector(connector);
		}

		String link = "";
		String customerInfo = getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityProp);
		if (entityType == EntityType.NODE) {
			String nodeStatus = getPropertyValue(EntityProperty.NODE_STATUS, entityProp);
			if (nodeStatus != null) {
				response.setNodeStatus(nodeStatus);
			}
		}
		// Groups get device status counts. Racks also get their grid cell from the database, and a
		// coordinate below 0 leaves that grid field unset.
		if (entityType != EntityType.NODE && entityType != EntityType.ENCLOSURE) {
			DeviceStatusStatisticResponse resp = DcModel.statisticGroupDeviceStatus(entityId);
			response.setTotal(resp.getTotal());
			response.setNotBeingMonitered(resp.getNotBeingMonitered());
			response.setDisconnected(resp.getDisconnected());
			if (entityType == EntityType.RACK) {
				RackPositionData[] rackPos = DatabaseAccess.getInstance().getRoomRackPosition(new int[]{entityId}).getRacks();
				if (rackPos.length > 0) {
					int posX = (int)rackPos[0].getX();
					if (posX > -1) {
						response.setGridCol(posX);
					} 
					int posY = (int)rackPos[0].getY();
					if (posY > -1) {
						response.setGridRow(posY);
					}
				}
			}
		} else {
			if (entityName != null) {
				String encodedName = "";
				try {
					// The name is URL-encoded with spaces as %20 instead of "+", then put in place
					// of every [device-parameter] token in the EXTERNAL_LINK pattern.
					encodedName = URLEncoder.encode(entityName, "UTF-8").replaceAll("\\+", "%20");
				} catch (UnsupportedEncodingException e) {
					AppLogger.warn(e);
				}
				String urlPattern = Configuration.getProperty("EXTERNAL_LINK");
				if (urlPattern != null) {
					link = urlPattern.replaceAll("\\[device\\-parameter\\]", encodedName);
					response.setExternalLink(link);
				}
			}
			
			String assetTag = getPropertyValue(EntityProperty.ASSET_TAG, entityProp);
			if (assetTag != null) {
				response.setAssetTag(assetTag);
			}
			
			String deviceModel = getPropertyValue(EntityProperty.DEVICE_MODEL, entityProp);
			if (deviceModel != null) {
				response.setDeviceModel(deviceModel);
			}
			
			String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, entityProp);
			DeviceType dType = DeviceType.getEnumType(deviceType);
			response.setOrigDeviceType(deviceType);
			
			String firmwareVersion = getPropertyValue(EntityProperty.FIRMWARE_VERSION, entityProp);
			if (firmwareVersion != null) {
				response.setFirmwareVersion(firmwareVersion);
			}
			
			// Unknown types and dummy-enclosure entries take their type and model from the
			// customized info, and a type that does not parse falls back to unmanaged server.
			if (dType == DeviceType.Unknown || connector.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
				String[] typeAndModel = DcModel.getTypeModel(customerInfo);
				try {
					dType = DeviceType.getEnumType(typeAndModel[0]);
				} catch (IllegalArgumentException e) {
					dType = DeviceType.Unknown;
				}
				response.setDeviceModel(typeAndModel[1]);
				// The unmanaged type chosen sets estimatorCapability; an unmanaged chassis gets 0.
				if (dType == DeviceType.Unknown) {
					dType = DeviceType.Unmanaged_server;
					estimatorCapability = 2;
				} else if (dType == DeviceType.Unmanaged_server)
					estimatorCapability = 2;
				else if (dType == DeviceType.Unmanaged_network_device)
					estimatorCapability = 3;
				else if (dType == DeviceType.Unmanaged_storage_device)
					estimatorCapability = 4;
				else if (dType == DeviceType.Unmanaged_chassis)
					estimatorCapability = 0;
			}
			// The localized type string reflects any override made above.
			response.setDeviceType(DeviceType.getLocalString(dType));
			
			String capacity = getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
			if (capacity != null) {
				response.setOriginalCaps(capacity);
				// The EPR action is looked up only for power-monitoring devices; a database error
				// leaves it at -1.
				if (DcModel.hasPwrMonCapability(capacity)) {
					try {
						EPRActionInfo eprActionInfo = DatabaseAccess.getInstance().getEPRActionInfo(entityId);
						if (eprActionInfo != null) {
							eprAction = eprActionInfo.getUser_action();
						}
					} catch (ConsoleDbException e) {
					}
				}
				response.setCapacity(DcModel.fmtCapabilityString(capacity));
				if (DcModel.hasCapability(capacity, "Real-time outlet monitoring")) {
					outletMonitor = 1;
				}
			}
			
			String capDisabledString = getPropertyValue(EntityProperty.CAPABILITY_DISABLED, entityProp);
			if (capDisabledString != null && !capDisabledString.isEmpty()) {
				// CAPABILITY_DISABLED must be an integer when present, otherwise
				// NumberFormatException escapes.
				response.setCapDisabled(Integer.valueOf(capDisabledString));
			} else {
				response.setCapDisabled(0);
			}
			
			String deratedPower = getPropertyValue(EntityProperty.DERATED_PWR, entityProp);
			if (deratedPower != null) {
				response.setDeratedPower(deratedPower);
			}
			
			String multiplier = getPropertyValue(EntityProperty.AGGREGATION_MULTIPLIER, entityProp);
			if (multiplier != null) {
				response.setMultiplier(multiplier);
			}
			
			// parseEstimator turns the property into display text; an empty or malformed value
			// gives an empty string.
			pwrEstimator = parseEstimator(getPropertyValue(EntityProperty.PWR_ESTIMATOR, entityProp));
			
			String mgmtProcessorType = getPropertyValue(EntityProperty.MGMT_PROCESSOR_TYPE, entityProp);
			if (mgmtProcessorType != null) {
				response.setMgmtProcessorType(mgmtProcessorType);
			}
			
			String mgmtCosoleUrl = getPropertyValue(EntityProperty.MGMT_CONSOLE_URL, entityProp);
			if (mgmtCosoleUrl != null) {
				response.setMgmtConsoleURL(mgmtCosoleUrl);
			}

			String customizedMgmtConsoleUrl = 
					getPropertyValue(EntityProperty.CUSTOMIZED_CONSOLE_URL, entityProp);
			if (customizedMgmtConsoleUrl != null) {
				response.setCustomizedMgmtConsoleURL(customizedMgmtConsoleUrl);
			}
			
			String locationStr = getPropertyValue(EntityProperty.LOCATION, entityProp);
			if (locationStr != null && !locationStr.isEmpty()) {
				// LOCATION must be an integer when present; when absent the location is -1.
				response.setLocation(Integer.parseInt(locationStr));
			} else {
				response.setLocation(-1);
			}
			
			response.setOwner(getOwnerName(customerInfo));
			
			String pluginName = getPropertyValue(EntityProperty.CONNECTOR_NAME, entityProp);
			// Protocol and address come from the connector plugin. Servers and blades get
			// estimator 0 when they have power monitoring, except on the WMI plugin, which always
			// sets 1. Without power monitoring the in-band SSH path sets 1 and the other plugins
			// set 2.
			switch (dType) {
				case Server:	
				case Blade:
					// Fan model status is read only when fan failure analysis is enabled, and any
					// error leaves those fields unset.
					if (FanFailure.isEnabled()) {
						try {
							FanFailureModelStatus status = DcmStub.getFanFailureModelStatus(entityId);
							if (status.getState() == FanFailureModelState.AVAILABLE) {
								response.setFanSpeedModelStatus(true);
								response.setFanSpeedModelBuiltTime(status.getBuiltTime());
							} else {
								response.setFanSpeedModelStatus(false);
							}
						} catch (Exception e) {
						}
					}
					if (DcModel.isSSHInband(pluginName)) {
						response.setProtocol(ProtocolType.SSH.name());	
						response.setIpAddress(getPropertyValue(EntityProperty.INBAND_ADDRESS, entityProp));
						if (DcModel.hasPwrMonCapability(capacity)) {
							estimatorCapability = 0;
						} else {
							estimatorCapability = 1;
						}
					} else if (pluginName.equals("com.intel.dcm.plugin.WMIWindowsPlugin")) {
						response.setProtocol("WMI");	
						response.setIpAddress(getPropertyValue(EntityProperty.INBAND_ADDRESS, entityProp));
						estimatorCapability = 1;
					} else if (pluginName.equals("com.intel.dcm.plugin.sshPlugin")) {
						response.setProtocol("SSH");	
						response.setIpAddress(getPropertyValue(EntityProperty.SSH_ADDRESS, entityProp));
						if (DcModel.hasPwrMonCapability(capacity)) {
							estimatorCapability = 0;
						} else {
							estimatorCapability = 2;
						}
					} else if (pluginName.equals("com.intel.dcm.plugin.snmpPlugin")) {
						String version = getPropertyValue(EntityProperty.SNMP_PROTOCOL, entityProp);
						// The SNMP version text picks v1/v2c or v3; any other text leaves the
						// protocol unset.
						if (version.contains("V1") || version.contains("V2")) {
							response.setProtocol(ProtocolType.SNMPv1v2c.toString());
						} else if (version.contains("V3")) {
							response.setProtocol(ProtocolType.SNMPv3.toString());	
						}
						response.setIpAddress(getPropertyValue(EntityProperty.SNMP_ADDRESS, entityProp));
						if (DcModel.hasPwrMonCapability(capacity)) {
							estimatorCapability = 0;
						} else {
							estimatorCapability = 2;
						}
					} else if (pluginName.equals("com.intel.dcm.plugin.redfishPlugin")) {
						response.setProtocol(ProtocolType.HTTPS.toString());	
						response.setIpAddress(getPropertyValue(EntityProperty.HTTPS_ADDRESS, entityProp));
						if (DcModel.hasPwrMonCapability(capacity)) {
							estimatorCapability = 0;
						} else {
							estimatorCapability = 2;
						}
					} else if (pluginName.equals("com.intel.dcm.plugin.ciscoUCSPlugin")) {
						response.setProtocol(ProtocolType.HTTPS.toString());	
						response.setIpAddress(getPropertyValue(EntityProperty.HTTPS_ADDRESS, entityProp));
						if (DcModel.hasPwrMonCapability(capacity)) {
							estimatorCapability = 0;
						} else {
							estimatorCapability = 2;
						}
					} else {
						response.setProtocol(ProtocolType.IPMI.toString());	
						response.setIpAddress(getPropertyValue(EntityProperty.BMC_ADDRESS, entityProp));
						if (DcModel.hasPwrMonCapability(capacity)) {
							estimatorCapability = 0;
						} else {
							estimatorCapability = 2;
						}
					}
					break;
				case PDU:
				case UPS:
				case Network_device:
				case Storage_device:
					// PDUs and UPSes always get 0. Network and storage devices without power
					// monitoring get 3 and 4.
					estimatorCapability = 0;
					if (dType == DeviceType.Network_device) {
						if (!DcModel.hasPwrMonCapability(capacity)) {
							estimatorCapability = 3;
						}
					} else if (dType == DeviceType.Storage_device) {
						if (!DcModel.hasPwrMonCapability(capacity)) {
							estimatorCapability = 4;
						}
					}
					// The non-short-circuit | evaluates both comparisons, with the same result as
					// ||.
					if (pluginName.equals("com.intel.dcm.plugin.sshPlugin") | 
							pluginName.equals("com.intel.dcm.plugin.emcVNXPlugin")) {
						response.setProtocol(ProtocolType.SSH.name());	
						response.setIpAddress(getPropertyValue(EntityProperty.SSH_ADDRESS, entityProp));
					} else {
						String version = getPropertyValue(EntityProperty.SNMP_PROTOCOL, entityProp);
						if (version.contains("V1") || version.contains("V2")) {
							response.setProtocol(ProtocolType.SNMPv1v2c.toString());
						} else if (version.contains("V3")) {
							response.setProtocol(ProtocolType.SNMPv3.toString());	
						}
						response.setIpAddress(getPropertyValue(EntityProperty.SNMP_ADDRESS, entityProp));
					}
					break;
				// Enclosures report type ENCLOSURE and estimator 0, whatever entity type was read
				// from the properties.
				case Enclosure: 
					if (pluginName.equals("com.intel.dcm.plugin.dellCMCPlugin")) {
						response.setProtocol(ProtocolType.WS_MAN.toString());	
						response.setIpAddress(getPropertyValue(EntityProperty.HTTPS_ADDRESS, entityProp));
					} else if (pluginName.equals("com.intel.dcm.plugin.ciscoUCSChassisPlugin")) {
						response.setProtocol(ProtocolType.HTTPS.toString());	
						response.setIpAddress(getPropertyValue(EntityProperty.HTTPS_ADDRESS, entityProp));
					} else if (pluginName.equals("com.intel.dcm.plugin.snmpPlugin")) {
						String version = getPropertyValue(EntityProperty.SNMP_PROTOCOL, entityProp);
						if (version.contains("V1") || version.contains("V2")) {
							response.setProtocol(ProtocolType.SNMPv1v2c.toString());
						} else if (version.contains("V3")) {
							response.setProtocol(ProtocolType.SNMPv3.toString());	
						}
						response.setIpAddress(getPropertyValue(EntityProperty.SNMP_ADDRESS, entityProp));
					} else if (pluginName.equals("com.intel.dcm.plugin.rsaPlugin") | 
							pluginName.equals("com.intel.dcm.plugin.redfishPlugin")) {
						response.setProtocol(ProtocolType.HTTPS.toString());	
						response.setIpAddress(getPropertyValue(EntityProperty.HTTPS_ADDRESS, entityProp));
					} else if (pluginName.equals("com.intel.dcm.plugin.lenovoFPCPlugin")) {
						response.setProtocol(ProtocolType.IPMI.toString());	
						response.setIpAddress(getPropertyValue(EntityProperty.BMC_ADDRESS, entityProp));
					} else if (pluginName.equals("com.intel.dcm.plugin.supermicroCMMPlugin")) {
						response.setProtocol(ProtocolType.IPMI.toString());	
						response.setIpAddress(getPropertyValue(EntityProperty.BMC_ADDRESS, entityProp));
					} else {
						response.setProtocol(ProtocolType.SSH.toString());	
						response.setIpAddress(getPropertyValue(EntityProperty.SSH_ADDRESS, entityProp));
					}
					entityType = EntityType.ENCLOSURE;
					estimatorCapability = 0;
					break;
			}
		}
		
		response.setEntityType(entityType.name());
		response.setEstimatorCapability(estimatorCapability);
		response.setEntityId(entityId);
		response.setUsePDUPwr(usePDUPwr);
		response.setOutletMonitor(outletMonitor);
		response.setPwrEstimator(pwrEstimator);
		response.setEprAction(eprAction);
		// Inventory is fetched with the entity type, which the enclosure case may have replaced.
		response.setInventory(InventoryManager.getEntityInventory(entityId, entityType));
		return response;
	}

	/**
	 * Resolves the ownerid entry of the customized info to a user name. An absent id, a
	 * non-numeric id, an unknown user or any error gives an empty string.
	 */
	private static String getOwnerName(String custonInfoValue) {
		CustomizedInfo ci = new CustomizedInfo(custonInfoValue, "\u28ff", "\u2800");
		try {	
			String ownerId = ci.GetValue("ownerid");
			if (ownerId == null || ownerId.isEmpty()) {
				return "";
			}
			UserInfo ui = UserMgmtHandler.getUserInfo(Integer.parseInt(ownerId));
			if (ui == null) {
				return "";
			}
			return ui.getName();
		} catch (Exception e) {}
		return "";
	}

	/**
	 * Returns a group's power capacity: its PDU_PWR_LIMIT when set, otherwise the sum of its
	 * children's capacities, recursing down the tree. Racks without a limit and every non-group
	 * type return 0, as do failed property lookups and unparsable limits. Example: a room without
	 * a limit that holds racks limited to 5000 and 3000 returns 8000.
	 */
	private static long getPowerCapacity(int entityId) {
		Property[] props;
		try {
			props = DcmStub.getEntityProperties(entityId);
		} catch (Exception e) {
			AppLogger.error(e);
			return 0;
		}
		EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, props));
		switch (entityType) {
		case RACK:
		case DATACENTER:
		case ROOM:
		case ROW:

			String pduPowerLimit = getPropertyValue(EntityProperty.PDU_PWR_LIMIT, props);
			if (pduPowerLimit != null && !pduPowerLimit.isEmpty()) {
				try {
					return Long.valueOf(pduPowerLimit);
				} catch (Exception e) {
					return 0;
				}
			}
			if (entityType == EntityType.RACK) {
				return 0;
			}

			long powerCapacity = 0;
			try {
				for (int subEntityId : DcmStub.enumerateEntities(entityId, null)) {
					powerCapacity += getPowerCapacity(subEntityId);
				}
			} catch (ConsoleStubException e) {
				AppLogger.error(e);
			}

			return powerCapacity;
		default:
			return 0;
		}
	}

	/**
	 * Converts a PWR_ESTIMATOR property into display text prefixed with its kind.
	 * "ConstantEstimator:150" formats 150 into the constant_estimator message. PowerState and
	 * Utilization values "a,b" pass b and then a to dynamic_estimator.
	 * "PDUOutletEstimator:12,3;15,4" becomes the names of PDUs 12 and 15 with outlets 3 and 4,
	 * joined by "; ". Any other text passes through unchanged, and any exception, such as a
	 * missing field or a non-numeric PDU id, gives an empty string.
	 */
	private static String parseEstimator(String pwrEstimator) {
		String estimatorStr = "";
		if (!pwrEstimator.isEmpty()) {
			try {
				if (pwrEstimator.startsWith("ConstantEstimator:")) {
					estimatorStr = pwrEstimator.split(":")[1];
					estimatorStr = "PowerEstimator:" + 
							String.format(ConsoleResource.getMessage("constant_estimator"), estimatorStr);
				} else if (pwrEstimator.startsWith("PowerStateEstimator:")) {
					estimatorStr = pwrEstimator.split(":")[1];
					String[] estimatorSubStrs = estimatorStr.split(",");
					estimatorStr = "PowerEstimator:" + 
							String.format(ConsoleResource.getMessage("dynamic_estimator"), 
									estimatorSubStrs[1], estimatorSubStrs[0]);
				} else if (pwrEstimator.startsWith("UtilizationEstimator:")) {
					estimatorStr = pwrEstimator.split(":")[1];
					String[] estimatorSubStrs = estimatorStr.split(",");
					estimatorStr = "PowerEstimator:" + 
							String.format(ConsoleResource.getMessage("dynamic_estimator"), 
									estimatorSubStrs[1], estimatorSubStrs[0]);
				} else if (pwrEstimator.startsWith("PDUOutletEstimator:")) {
					estimatorStr = pwrEstimator.split(":")[1];
					String[] pduoutlets = estimatorStr.contains(";") ? estimatorStr.split(";") 
							: new String[]{estimatorStr};
					estimatorStr = "";
					for (String pduoutlet : pduoutlets) {
						if (!estimatorStr.isEmpty()) {
							estimatorStr += "; ";
						}
						String[] pduoutletinfo = pduoutlet.split(",");
						int pduid = Integer.parseInt(pduoutletinfo[0]);
						String pduname = DcmStub.getEntityProperty(pduid, EntityProperty.NAME);
						estimatorStr += pduname + ", " + pduoutletinfo[1];
					}
					estimatorStr = "PDUOutletEstimator:" + estimatorStr;
				} else {
					estimatorStr = pwrEstimator;
				}
			} catch (Exception e) {
				estimatorStr = "";
			}
		}
		return estimatorStr;
	}

	/**
	 * Result of getAlignedTimeInfo: granunarity is the query step in seconds, and alignedBegin and
	 * alignedEnd bound the window.
	 */
	static class AlignedTimeInfo {
		public long granunarity;
		public Date alignedBegin;
		public Date alignedEnd;
	}
	
	/**
	 * Turns a time type and a page into a query window and step. Named types end the window at the
	 * last alignment boundary in local time, move back one window length for each page past the
	 * first, and open the window one span earlier. A custom "begin~end" pair in milliseconds
	 * clamps end to now and uses an hourly step or the current granularity. Returns null for
	 * unparsable input, a begin not before now, no granularity, or an empty window.
	 */
	private static AlignedTimeInfo getAlignedTimeInfo(boolean isPower, String timeType, int timePage) throws ConsoleStubException {
		long granularity = 0;
		long alignedGranularity = 0;
		Date currentTime = new Date();
		Date beginTime = new Date();
		Date endTime = new Date();
		TimeZone defaultTimeZone = TimeZone.getDefault();
		// The step is the query granularity and the alignment unit is where the window end is cut.
		// For 1week the end snaps to the hour while samples are six hours apart, and 3month and
		// 1year snap to the day.
		if (timeType.equalsIgnoreCase("1hour")) {
			granularity = getCurrentGranularity(isPower);
			alignedGranularity = granularity;
		} else if (timeType.equalsIgnoreCase("1day")) {
			granularity = 3600;
			alignedGranularity = granularity;
		} else if (timeType.equalsIgnoreCase("1week")) {
			granularity = 21600;
			alignedGranularity = 3600;
		} else if (timeType.equalsIgnoreCase("1month")) {
			granularity = 86400;
			alignedGranularity = granularity;
		} else if (timeType.equalsIgnoreCase("3month")) {
			granularity = 604800;
			alignedGranularity = 86400;
		} else if (timeType.equalsIgnoreCase("1year")) {
			granularity = 1209600;
			alignedGranularity = 86400;
		} else {
			try {
				// Custom windows have the form "beginMillis~endMillis".
				String[] splits = timeType.split("~");
				if (splits.length != 2) {
					return null;
				}
				beginTime.setTime(Long.parseLong(splits[0]));
				// A custom window must start in the past, and an end after now is cut back to now.
				if (!beginTime.before(currentTime)) {
					return null;
				}
				endTime.setTime(Long.parseLong(splits[1]));
				if (endTime.after(currentTime)) {
					endTime.setTime(currentTime.getTime());
				}
				
				// windows shorter than one hour use the globally configured granularity
				if (endTime.getTime() - beginTime.getTime() < 3600000) {
					granularity = getCurrentGranularity(isPower);
				} else {
					granularity = 3600;
				}
				alignedGranularity = granularity;
				
			} catch (NumberFormatException e) {
				AppLogger.warn("Invalid time window configuration: " + timeType);
				return null;
			}
		}
		
		// -1 comes from getCurrentGranularity when no aggregation periods exist.
		if (alignedGranularity == -1) {
			return null;
		}
		
		// The end is aligned in local time: add the zone offset, cut the remainder of the
		// alignment unit, subtract the offset. Example: 14:37 local with hourly alignment gives
		// 14:00 local.
		long end = endTime.getTime() + defaultTimeZone.getOffset(endTime.getTime());
		long endSeconds = end - (end % (alignedGranularity * 1000)) - defaultTimeZone.getOffset(endTime.getTime());
		endSeconds = endSeconds / 1000;
		timePage = (timePage < 1 ? 1 : timePage);

		// Each page moves the end back by one window, so page 2 of 1day ends 24 hours before page
		// 1.
		if (timeType.equalsIgnoreCase("1hour")) {
			endSeconds = endSeconds - (timePage - 1) * 3600;
			beginTime.setTime(endSeconds * 1000 - 3600000);
		} else if (timeType.equalsIgnoreCase("1day")) {
			endSeconds = endSeconds - (timePage - 1) * 24 * 3600;
			beginTime.setTime(endSeconds * 1000 - 86400000);
		} else if (timeType.equalsIgnoreCase("1week")) {
			endSeconds = endSeconds - (timePage - 1) * 7 * 24 * 3600;
			beginTime.setTime(endSeconds * 1000 - 604800000);
		} else if (timeType.equalsIgnoreCase("1month")) {
			// Months vary in length, so Calendar steps the end back and then goes back one more
			// month for the begin.
			Calendar currEndTime = Calendar.getInstance();
			currEndTime.setTimeInMillis(endSeconds * 1000);
			currEndTime.add(Calendar.MONTH, -(timePage - 1));
			
			endSeconds = currEndTime.getTimeInMillis() / 1000;
			currEndTime.add(Calendar.MONTH, -1);
			beginTime = currEndTime.getTime();
		} else if (timeType.equalsIgnoreCase("3month")) {
			Calendar currEndTime = Calendar.getInstance();
			currEndTime.setTimeInMillis(endSeconds * 1000);
			currEndTime.add(Calendar.MONTH, -(timePage - 1) * 3);
			
			endSeconds = currEndTime.getTimeInMillis() / 1000;
			currEndTime.add(Calendar.MONTH, -3);
			// The begin moves forward by the remainder so the window holds whole steps. Example: a
			// 90-day span with a 7-day step leaves 6 days over, so the begin moves 6 days later
			// and the window is 12 weeks.
			end = endSeconds * 1000 + defaultTimeZone.getOffset(endSeconds * 1000);
			long begin = currEndTime.getTimeInMillis() + defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			begin = begin + ((end - begin) % (granularity * 1000)) - defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			beginTime.setTime(begin);
		} else if (timeType.equalsIgnoreCase("1year")) {
			Calendar currEndTime = Calendar.getInstance();
			currEndTime.setTimeInMillis(endSeconds * 1000);
			currEndTime.add(Calendar.YEAR, -(timePage - 1));
			endSeconds = currEndTime.getTimeInMillis() / 1000;
			
			currEndTime.add(Calendar.YEAR, -1);
			// Same whole-step trim with two-week steps: a 365-day span leaves one day over and
			// keeps 364 days, which is 26 steps.
			end = endSeconds * 1000 + defaultTimeZone.getOffset(endSeconds * 1000);
			long begin = currEndTime.getTimeInMillis() + defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			begin = begin + ((end - begin) % (granularity * 1000)) - defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			beginTime.setTime(begin);
		} else {
			// Custom windows align their begin down to the step in local time, as the end was
			// above.
			long begin = beginTime.getTime() + defaultTimeZone.getOffset(beginTime.getTime());
			begin = begin - (begin % (alignedGranularity * 1000)) - defaultTimeZone.getOffset(beginTime.getTime());
			beginTime.setTime(begin);
		}
		
		endTime.setTime(endSeconds * 1000);
		// A window that is empty or runs backwards after alignment gives null; for example a
		// custom span shorter than one step can shrink to nothing.
		if (!endTime.after(beginTime)) {
			return null;
		}
		AlignedTimeInfo ret = new AlignedTimeInfo();
		ret.alignedBegin = beginTime;
		ret.alignedEnd = endTime;
		ret.granunarity = granularity;
		return ret;
	}

	/**
	 * Returns the newest value of the latest window for a named series as an int, or -1 when there
	 * is no data. dataName is tried as a QueryType first and then as a MetricType, and a name
	 * matching neither reaches getCurrentData with both types null and gives -1. Only "AIRFLOW"
	 * uses the power granularity; every other name uses the inlet temperature granularity.
	 */
	public static int getCurrentData(int entityId, String dataName) throws ConsoleStubException {
		boolean isRefPower = false;
		if ("AIRFLOW".equalsIgnoreCase(dataName)) {
			isRefPower = true;
		}
		QueryType queryType = null;
		MetricType metricType = null;
		try {
			queryType = QueryType.valueOf(dataName);
		} catch (IllegalArgumentException e) {
		}
		if (queryType == null) {
			try {
				metricType = MetricType.valueOf(dataName);
			} catch (IllegalArgumentException e) {
			}
		}
		PtData[] ptDatas = getCurrentData(entityId, queryType, metricType, isRefPower, AggregationLevel.SELF);
		return (int) ((ptDatas != null && ptDatas.length > 0 ) ? ptDatas[ptDatas.length - 1].getValue64() : -1);
	}

	/**
	 * Returns chart series for the requested data types over an aligned window. Each name is tried
	 * as a QueryType, then a MetricType, then a HistoryType, and each valueOf failure falls
	 * through by IllegalArgumentException; names matching none are skipped. Query types are
	 * filtered by node capability and device type. IT-equipment power switches to PDU power for
	 * PDUs and for logical groups of PDUs only. History types are reshaped into step series.
	 * entityId -1 is handed to queryDataCenterTrendingData.
	 */
	public static GetTrendingDataResponseData getTrendingData(GetTrendingDataRequestData requestData) throws ConsoleStubException {
		GetTrendingDataResponseData ret = new GetTrendingDataResponseData();
		LinkedList<TrendingData> responseDataList = new LinkedList<TrendingData>();
		AlignedTimeInfo trendingTimeInfo = getAlignedTimeInfo(requestData.getIsPower(), requestData.getTimeType(), requestData.getTimePage());
		if (trendingTimeInfo == null) {
			return ret;
		}
		Date beginTime = new Date();
		beginTime.setTime(trendingTimeInfo.alignedBegin.getTime());
		Date endTime = new Date();
		endTime.setTime(trendingTimeInfo.alignedEnd.getTime());

		// For an incremental refresh the query starts one step before the last point the client
		// already has, trimmed so that end minus begin is a whole number of steps. Example: step
		// 60 s, end 10:00:00 and last point 09:57:30 give a raw begin of 09:56:30, which moves
		// forward 30 s to 09:57:00.
		if (requestData.getLastTrendingTime() != null) {
			Calendar currEndTime = Calendar.getInstance();
			currEndTime.setTime(requestData.getLastTrendingTime());
			currEndTime.add(Calendar.SECOND, (int) -trendingTimeInfo.granunarity);

			TimeZone defaultTimeZone = TimeZone.getDefault();
			long timeOffset = defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			long endSeconds = trendingTimeInfo.alignedEnd.getTime() / 1000;
			long end = endSeconds * 1000 + timeOffset;
			long begin = currEndTime.getTimeInMillis() + defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			begin = begin + ((end - begin) % (trendingTimeInfo.granunarity * 1000)) - timeOffset;
			beginTime.setTime(begin);
		}
		// Every query starts one more step earlier, so the step just before the window is fetched
		// as well; in the example above the final begin is 09:56:00.
		beginTime.setTime((beginTime.getTime() / 1000 - trendingTimeInfo.granunarity) * 1000);

		ret.setAlignedBegin(trendingTimeInfo.alignedBegin);
		ret.setAlignedEnd(trendingTimeInfo.alignedEnd);
		ret.setWindowBegin(trendingTimeInfo.alignedBegin);
		ret.setWindowEnd(trendingTimeInfo.alignedEnd);
		// For 1hour, power and inlet temperature can have different current granularities. When
		// the other type's aligned window ends later, the reported window becomes that one.
		if (requestData.getTimeType().equalsIgnoreCase("1hour")) {
			AlignedTimeInfo refTrendingTimeInfo = getAlignedTimeInfo(!requestData.getIsPower(),
					requestData.getTimeType(), requestData.getTimePage());
			if (refTrendingTimeInfo == null) {
				return ret;
			}
			if (refTrendingTimeInfo.granunarity != trendingTimeInfo.granunarity) {
				if (refTrendingTimeInfo.alignedEnd.after(trendingTimeInfo.alignedEnd)) {
					ret.setWindowBegin(refTrendingTimeInfo.alignedBegin);
					ret.setWindowEnd(refTrendingTimeInfo.alignedEnd);
				}
			}
		}

		// -1 means all datacenters, and no entity name is set then.
		if (requestData.getEntityId() == -1) { // all datacenter
			queryDataCenterTrendingData(requestData, beginTime, endTime, 
					(int) trendingTimeInfo.granunarity, responseDataList);
		} else {
			Property[] entityProp = DcmStub.getEntityProperties(requestData.getEntityId());
			String entityName = getPropertyValue(EntityProperty.NAME, entityProp);
			ret.setEntityName(entityName);
			EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
			String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, entityProp);
			boolean nodeHasAvgPowerCapability = false;
			boolean nodeHasCupsCapability = false;
			boolean nodeHasHumidityCapability = false;
			// Capabilities are parsed only for nodes. For other entity types the flags stay false,
			// so the MAX_PWR and MIN_PWR filter below skips those types.
			if (entityType.toString().equalsIgnoreCase("NODE")) {
				String nodeCapability = getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
				String[] capabilities = nodeCapability.split(";");
				for (String cap : capabilities) {
					if (cap.equalsIgnoreCase("Power monitoring")) {
						nodeHasAvgPowerCapability = true;
					} else if (cap.equalsIgnoreCase("CUPS monitoring")) {
						nodeHasCupsCapability = true;
					} else if (cap.equalsIgnoreCase("Humidity monitoring")) {
						nodeHasHumidityCapability = true;
					}
				}
			}
			ret.setHasCUPSCap(nodeHasCupsCapability);
			ret.setHasHumidityCap(nodeHasHumidityCapability);
			boolean nodeIsPDU = "PDU".equalsIgnoreCase(deviceType);
			boolean logicalGroupOnlyIncludePDUs = (entityType == EntityType.LOGICAL_GROUP 
					&& DcModel.isAllDirectDevicesInGroupPdu(requestData.getEntityId()));
			for (int i = 0; i < requestData.getDataTypes().length; i++) {
				EnumerationData data = null;
				QueryType queryType = null;
				MetricType metricType = null;
				HistoryType historyType = null;
				boolean resetAsPDUPower = false;
				try {
					queryType = QueryType.valueOf(requestData.getDataTypes()[i]);
					if ((queryType == QueryType.MAX_PWR  || queryType == QueryType.MIN_PWR)
							&& !nodeHasAvgPowerCapability) {
						continue;
					}
					// INS_PWR is charted only for PDUs.
					if (queryType == QueryType.INS_PWR && !nodeIsPDU) {
						continue;
					}
					// CPU_UTIL is kept only for nodes that lack the CUPS capability flag.
					if (queryType == QueryType.CPU_UTIL && !(entityType == EntityType.NODE && !nodeHasCupsCapability)) {
						continue;
					}
					// HUMIDITY is kept for nodes that have the humidity capability and for rooms.
					if (queryType == QueryType.HUMIDITY) {
						if (entityType == EntityType.NODE && nodeHasHumidityCapability == false) {
							continue;
						} else if (entityType != EntityType.NODE && entityType != EntityType.ROOM) {
							continue;
						}
					}
					// Only the first page of the enumeration is read here, while the datacenter
					// path follows getNextData handles.
					data = DcmStub.getQueryData(requestData.getEntityId(), queryType, AggregationLevel.SELF,
							beginTime, endTime, (int) trendingTimeInfo.granunarity);
					PtData[] entityPtData = data.getQueryData();
					if (entityPtData != null) {
						TrendingData responseData2 = new TrendingData();
						responseData2.setDataType(queryType.toString());
						responseData2.setPtDatas(entityPtData);
						responseDataList.add(responseData2);
					}
				} catch (IllegalArgumentException e) {
					try {
						metricType = MetricType.valueOf(requestData.getDataTypes()[i]);
						// For PDUs and for logical groups of PDUs only, IT-equipment power is
						// charted from PDU_PWR and flagged with resetAsPDUPower.
						if (metricType == MetricType.IT_EQPMNT_PWR && (logicalGroupOnlyIncludePDUs || nodeIsPDU)) {
							data = DcmStub.getQueryData(requestData.getEntityId(), QueryType.PDU_PWR, AggregationLevel.SELF,
									beginTime, endTime, (int) trendingTimeInfo.granunarity);
							resetAsPDUPower = true;
						} else {
							data = DcmStub.getMetricData(requestData.getEntityId(), metricType, AggregationLevel.SELF,
									beginTime, endTime, (int) trendingTimeInfo.granunarity);
						}
						PtData[] entityPtData = data.getQueryData();
						if (entityPtData != null) {
							TrendingData responseData2 = new TrendingData();
							responseData2.setDataType(metricType.toString());
							responseData2.setResetAsPDUPower(resetAsPDUPower);
							responseData2.setPtDatas(entityPtData);
							responseDataList.add(responseData2);
						}
					} catch (IllegalArgumentException e2) {
						try {
							historyType = HistoryType.valueOf(requestData.getDataTypes()[i]);	
							// History queries start at the aligned begin, not the shifted begin
							// used above, and take no step argument.
							data = DcmStub.getPolicyHistory(requestData.getEntityId(), historyType, 
									AggregationLevel.SELF, ret.getAlignedBegin(), endTime);		
							PtData[] entityPtData = data.getQueryData();
							if (entityPtData != null) {
								TrendingData responseData2 = new TrendingData();
								responseData2.setDataType(historyType.toString());
								PtData[] ajustedPtData = buildPolicyTrendingData(ret.getAlignedBegin(),
										endTime, entityPtData);
								responseData2.setPtDatas(ajustedPtData);
								responseDataList.add(responseData2);
							}
						} catch (IllegalArgumentException e3) {
						}
					}
				}
			}
		}

		ret.setEntityId(requestData.getEntityId());
		ret.setDatas(responseDataList.toArray(new TrendingData[0]));
		return ret;
	}

	/**
	 * Fetches each requested series at DATACENTER level for entity -1 and follows enumeration
	 * handles to collect every page. Samples with equal timestamps are merged: MAX_INLET_TEMP
	 * keeps the highest value, IT_EQPMNT_PWR sums the positive values, and other types are
	 * returned unmerged. Names that are neither a QueryType nor a MetricType are skipped.
	 */
	private static void queryDataCenterTrendingData(GetTrendingDataRequestData requestData, Date beginTime, Date endTime,
			int granularity, LinkedList<TrendingData> responseDataList) throws ConsoleStubException {
		for (int i = 0; i < requestData.getDataTypes().length; i++) {
			QueryType queryType = null;
			LinkedList<PtData> tempPtDataList = new LinkedList<PtData>();
			try {
				queryType = QueryType.valueOf(requestData.getDataTypes()[i]);
				EnumerationData data = DcmStub.getQueryData(-1, queryType, AggregationLevel.DATACENTER,
						beginTime, endTime, granularity);
				while (true) {
					PtData[] entityPtData = data.getQueryData();
					if (entityPtData != null) {
						for (PtData ptData : entityPtData) {
							tempPtDataList.add(ptData);
						}
					}
					
					if (data.getEnumerationHandle() > 0) {
						data = DcmStub.getNextData(data.getEnumerationHandle());
					} else {
						break;
					}
				}
				
				TrendingData responseData = new TrendingData();
				responseData.setDataType(queryType.toString());
				if (queryType == QueryType.MAX_INLET_TEMP) {
					LinkedList<PtData> filteredList = new LinkedList<PtData>();
					for (PtData tempData : tempPtDataList) {
						boolean found = false;
						for (PtData filterData : filteredList) {
							// Each sample is searched for among the kept samples and the first
							// match is changed in place, so the cost grows with the square of the
							// sample count.
							if (filterData.getTime().getTime() == tempData.getTime().getTime()) {
								if (tempData.getValue64() > filterData.getValue64()) {
									filterData.setValue64(tempData.getValue64());
								}
								found = true;
								break;						
							}
						}
						
						if (found == false) {
							filteredList.add(tempData);
						}
					}
					responseData.setPtDatas(filteredList.toArray(new PtData[0]));
				} else {
					responseData.setPtDatas(tempPtDataList.toArray(new PtData[0]));
				}
				responseDataList.add(responseData);
			} catch (IllegalArgumentException e) {
				MetricType metricType = null;
				try {
					metricType = MetricType.valueOf(requestData.getDataTypes()[i]);
					EnumerationData data = DcmStub.getMetricData(-1, metricType, AggregationLevel.DATACENTER,
							beginTime, endTime, granularity);
					while (true) {
						PtData[] entityPtData = data.getQueryData();
						if (entityPtData != null) {
							for (PtData ptData : entityPtData) {
								tempPtDataList.add(ptData);
							}
						}
						
						if (data.getEnumerationHandle() > 0) {
							data = DcmStub.getNextData(data.getEnumerationHandle());
						} else {
							break;
						}
					}
					
					TrendingData responseData = new TrendingData();
					responseData.setDataType(metricType.toString());
					if (metricType == MetricType.IT_EQPMNT_PWR) {
						LinkedList<PtData> filteredList = new LinkedList<PtData>();
						for (PtData tempData : tempPtDataList) {
							boolean found = false;
							for (PtData filterData : filteredList) {
								if (filterData.getTime().getTime() == tempData.getTime().getTime()) {
									filterData.setValue64(filterData.getValue64() + 
											((tempData.getValue64() > 0) ? tempData.getValue64() : 0));
									found = true;
									break;
								}
							}
							
							if (found == false) {
								filteredList.add(tempData);
							}
						}
						responseData.setPtDatas(filteredList.toArray(new PtData[0]));
					} else {
						responseData.setPtDatas(tempPtDataList.toArray(new PtData[0]));
					}
					responseDataList.add(responseData);
				} catch (IllegalArgumentException e1) {
				}
			}
		}
	}
	
	/**
	 * Reshapes policy history change points into a step series over the span from begin to end. It
	 * carries the last value before begin to begin, drops repeats, adds a point 1 ms before each
	 * -1, extends the last value to end, swaps -1 for null_value, and inserts a corner at each
	 * change between real values. Example: (09:50,5),(10:30,7) with begin 10:00 and end 11:00
	 * becomes (10:00,5),(10:30,5),(10:30,7),(11:00,7).
	 */
	private static PtData[] buildPolicyTrendingData(Date begin, Date end, PtData[] entityPtData) {
		if (entityPtData.length == 0) {
			return entityPtData;
		}
		LinkedList<PtData> retPtDataList = new LinkedList<PtData>();
		int index = 0;
		// Skips samples before begin; index stops at the first sample at or after begin, or at the
		// array length when all are earlier.
		for (; index < entityPtData.length; index++) {
			if (entityPtData[index].getTime().before(begin)) {
				continue;
			}
			break;
		}
		
		// The value in force at begin is the last sample before it, stamped again at begin.
		if (index > 0) {
			PtData newPtData = new PtData();
			newPtData.setEntityId(entityPtData[index - 1].getEntityId());
			newPtData.setValue64(entityPtData[index - 1].getValue64());
			newPtData.setTime(begin);
			retPtDataList.add(newPtData);
		}
		
		for (int i = index; i < entityPtData.length; i++) {
			retPtDataList.add(entityPtData[i]);
		}
		
		// Keeps only the points where the value changes; a run of equal values collapses to its
		// first point.
		if (retPtDataList.size() > 1) {
			LinkedList<PtData> ptDataList = new LinkedList<PtData>();
			ptDataList.add(retPtDataList.get(0));
			long lastValue = retPtDataList.get(0).getValue64();
			for (int i = 1; i < retPtDataList.size(); i++) {
				PtData ptData = retPtDataList.get(i);
				if (ptData.getValue64() != lastValue) {
					ptDataList.add(ptData);
					lastValue = ptData.getValue64();
				}
			}
			retPtDataList.clear();
			retPtDataList.addAll(ptDataList);
		}
		
		if (retPtDataList.size() > 1) {
			// before each entry with value -1, insert a point that keeps the previous value
			// until 1 ms before that entry
			for (int i = 1; i < retPtDataList.size(); i++) {
				PtData ptData = retPtDataList.get(i);
				if (ptData.getValue64() == -1) {
					PtData newPtData = new PtData();
					newPtData.setEntityId(ptData.getEntityId());
					newPtData.setValue64(retPtDataList.get(i - 1).getValue64());
					newPtData.setTime(new Date(ptData.getTime().getTime() - 1));
					retPtDataList.add(i, newPtData);
					// i moves past the inserted point so the -1 entry is not visited again.
					i++;
				}
			}
		}
		
		if (retPtDataList.size() > 0) {
			PtData ptData = retPtDataList.get(retPtDataList.size() - 1);
			// Extends the final value to end so the line reaches the window edge.
			if (ptData.getTime().before(end)) {
				PtData newPtData = new PtData();
				newPtData.setEntityId(ptData.getEntityId());
				newPtData.setValue64(ptData.getValue64());
				newPtData.setTime(end);
				retPtDataList.add(newPtData);
			}
		}
		
		// -1 becomes null_value only after the inserts above, because they search for -1.
		for (PtData ptData : retPtDataList) {
			if (ptData.getValue64() == -1) {
				ptData.setValue64(null_value);
			}
		}
		
		// Adds a point at the next time that carries the previous value, so changes draw as
		// vertical steps; gaps marked with null_value get no corner.
		for (int i = 0; i < retPtDataList.size() - 1; i++) {
			PtData data0 = retPtDataList.get(i);
			PtData data1 = retPtDataList.get(i + 1);
			if (data0.getValue64() != null_value && data1.getValue64() != null_value &&
				data0.getValue64() != data1.getValue64()) {
				PtData newPtData = new PtData();
				newPtData.setEntityId(data0.getEntityId());
				newPtData.setValue64(data0.getValue64());
				newPtData.setTime(data1.getTime());
				retPtDataList.add(i + 1, newPtData);
				i++;
			}
		}
		
		return retPtDataList.toArray(new PtData[0]);
	}

	/**
	 * Finds the PUE for an entity by walking up physical parents until it reaches a datacenter,
	 * finds a "pue" entry above 1.0 in a room's or datacenter's customized info, or reaches parent
	 * 0. Racks, rows, nodes and enclosures move straight to their parent, and other types end the
	 * walk. If nothing above 1.0 is found, the global "pue" configuration is used, and 2.0 when
	 * that is also missing or not above 1.0. A non-numeric pue string throws
	 * NumberFormatException.
	 */
	private static double getPue(int entityId) throws ConsoleStubException, ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
		double pue = 0.0;
		EntityType entityType;
		do {
			entityType = EntityType.valueOf(DcmStub.getEntityProperty(entityId, EntityProperty.ENTITY_TYPE));
			switch (entityType) {
				case RACK:
				case ROW:
				case NODE:
				case ENCLOSURE:
					entityId = DcmStub.getPhysicalParent(entityId);
					break;
				case DATACENTER:
				case ROOM:
				    // A room moves on to its parent after reading, so a room without a usable
				    // value falls back to its datacenter.
				    CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(entityId, EntityProperty.CUSTOMIZED_INFO));
				    String pueString = ci.GetValue("pue");
					if (pueString != "") {
						pue = Double.parseDouble(pueString);
					}
					if (entityType == EntityType.ROOM)
						entityId = DcmStub.getPhysicalParent(entityId);
					break;
				default:
					entityType = EntityType.DATACENTER;
			}
		} while ((entityType != EntityType.DATACENTER) && (pue <= 1.0) && (entityId != 0));
					
		if (pue <= 1.0) {
			String conf = DatabaseAccess.getInstance().getConfiguration(0, "pue");
			if (conf != null) {
				pue = Double.parseDouble(conf);
			}
			if (pue <= 1.0) {
				pue = 2.0;
			}
		}
		return pue;
	}
	
	/**
	 * Returns three energy figures for the aligned window: measured IT-equipment energy, cooling
	 * energy derived from the PUE, and their sum. Each one gets a cost when an electricity rate is
	 * configured and the value is positive. Example: 1000 of IT energy with PUE 1.5 gives a total
	 * of 1500 and cooling of 1500 - 1500/1.5 = 500. With no window or no energy sample the result
	 * is an empty array.
	 */
	public static GetTrendingMetricsResponseData[] getTrendingMetricsData(GetTrendingMetricsRequestData requestData) 
			throws ConsoleStubException, ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		LinkedList<GetTrendingMetricsResponseData> ret = new LinkedList<GetTrendingMetricsResponseData>();
		AlignedTimeInfo trendingTimeInfo = getAlignedTimeInfo(true, requestData.getTimeType(), requestData.getTimePage());
		if (trendingTimeInfo == null) {
			return ret.toArray(new GetTrendingMetricsResponseData[0]);
		}
		Date beginTime = new Date();
		beginTime.setTime(trendingTimeInfo.alignedBegin.getTime());
		Date endTime = new Date();
		endTime.setTime(trendingTimeInfo.alignedEnd.getTime());
		
		Double electricityRate = DatabaseAccess.getInstance().getElectricityRateConfiguration();
		String electricityRateCurrency = DatabaseAccess.getInstance().getElectricityRateCurrencyConfiguration();
		
		GetTrendingMetricsResponseData retData = new GetTrendingMetricsResponseData();
		retData.setEntityId(requestData.getEntityId());
		retData.setAlignedBegin(beginTime);
		retData.setAlignedEnd(endTime);
		// getMetricData asks for one step that covers the whole window, so the first sample holds
		// the energy for the whole window.
		PtData ptData = getMetricData(requestData.getEntityId(), MetricType.IT_EQPMNT_ENERGY, beginTime, endTime);
		if (ptData == null) {
			return new GetTrendingMetricsResponseData[0];
		}
		retData.setData(ptData);
		retData.setDataType(MetricType.IT_EQPMNT_ENERGY.toString());
		if (electricityRate != null && ptData.getValue64() > 0) {
			retData.setElectricityCost(electricityRate * ptData.getValue64());
		}
		retData.setElectricityRateCurrency(electricityRateCurrency);
		ret.add(retData);		
			
		double pue = getPue(requestData.getEntityId());
		double totalValue = (ptData.getValue64() * pue);
		
		retData = new GetTrendingMetricsResponseData();
		retData.setEntityId(requestData.getEntityId());
		retData.setAlignedBegin(beginTime);
		retData.setAlignedEnd(endTime);
		ptData = new PtData();
		ptData.setEntityId(requestData.getEntityId());
		ptData.setTime(beginTime);
		ptData.setValue64((long) (totalValue - (totalValue / pue)));
		retData.setData(ptData);
		retData.setDataType(MetricType.CALC_COOLING_ENERGY.toString());
		if (electricityRate != null && ptData.getValue64() > 0) {
			retData.setElectricityCost(electricityRate * ptData.getValue64());
		}
		retData.setElectricityRateCurrency(electricityRateCurrency);
		ret.add(retData);		
		
		
		retData = new GetTrendingMetricsResponseData();
		retData.setEntityId(requestData.getEntityId());
		retData.setAlignedBegin(beginTime);
		retData.setAlignedEnd(endTime);
		retData.setDataType("TOTOAL_ENERGY");
		ptData = new PtData();
		ptData.setEntityId(requestData.getEntityId());
		ptData.setTime(beginTime);
		ptData.setValue64((long) totalValue);
		retData.setData(ptData);
		ret.add(retData);
		// The cost is set after the entry is added; the list holds the same object, so the cost
		// still appears in the result.
		if (electricityRate != null && ptData.getValue64() > 0) {
			retData.setElectricityCost(electricityRate * ptData.getValue64());
		}
		retData.setElectricityRateCurrency(electricityRateCurrency);
		return ret.toArray(new GetTrendingMetricsResponseData[0]);
	}

	/**
	 * Requests one sample spanning the whole window by passing its length in seconds as the step,
	 * and returns the first sample or null when there is none. Example: a one-day window asks for
	 * an 86,400-second step.
	 */
	public static PtData getMetricData(int entityId, MetricType metricType,
			Date begin, Date end) throws ConsoleStubException {
		EnumerationData data = DcmStub.getMetricData(entityId, metricType, 
				AggregationLevel.SELF, begin, end, (int)((end.getTime() - begin.getTime()) / 1000));
		PtData[] entityPtData = data.getQueryData();
		if (entityPtData != null && entityPtData.length !=0) {
			return entityPtData[0];
		} else {
			return null;
		}
	}
	
	/**
	 * Reduces each sensor group to its highest available reading and returns only the groups that
	 * have one. push inserts at the front, so the array runs in reverse order of the checks: IOH
	 * margin first, CPU temperature last.
	 */
	public static SensorDatas getSensorData(int entityId) throws ConsoleStubException {
		SensorData data = DcmStub.getSensorData(entityId);
		SensorRawData[] cpuTempDatas = data.getCpuTempSensorData();
		SensorRawData[] memTempDatas = data.getMemTempSensorData();
		SensorRawData[] cpuTempMarginDatas = data.getCpuTempMarginSensorData();
		SensorRawData[] memTempMarginDatas = data.getMemTempMarginSensorData();
		SensorRawData[] IohTempMarginDatas = data.getIohTempMarginSensorData();
		int maxCpuTemp = getMaxSensorValue(cpuTempDatas, true);
		int maxMemTemp = getMaxSensorValue(memTempDatas, true);
		int maxCpuTempMargin = getMaxSensorValue(cpuTempMarginDatas, false);
		int maxMemTempMargin = getMaxSensorValue(memTempMarginDatas, false);
		int maxIohTempMargin = getMaxSensorValue(IohTempMarginDatas, false);
		LinkedList<NameValueRequest> ret = new LinkedList<NameValueRequest>();
		if (maxCpuTemp != Integer.MIN_VALUE) {
			ret.push(new NameValueRequest("SENSOR_CPU_TEMP", maxCpuTemp));
		}
		if (maxMemTemp != Integer.MIN_VALUE) {
			ret.push(new NameValueRequest("SENSOR_MEM_TEMP", maxMemTemp));
		}
		if (maxCpuTempMargin != Integer.MIN_VALUE) {
			ret.push(new NameValueRequest("SENSOR_CPU_TEMP_MARGIN", maxCpuTempMargin));
		}
		if (maxMemTempMargin != Integer.MIN_VALUE) {
			ret.push(new NameValueRequest("SENSOR_MEM_TEMP_MARGIN", maxMemTempMargin));
		}
		if (maxIohTempMargin != Integer.MIN_VALUE) {
			ret.push(new NameValueRequest("SENSOR_IOH_TEMP_MARGIN", maxIohTempMargin));
		}
		return new SensorDatas(entityId, ret.toArray(new NameValueRequest[ret.size()]));
	}
	
	/**
	 * Returns the largest reading that is not the unavailable marker, which is -274 for
	 * temperatures and 1 for margins. Returns Integer.MIN_VALUE when the array is null or empty or
	 * holds only unavailable readings, and callers treat MIN_VALUE as no data.
	 */
	public static int getMaxSensorValue(SensorRawData[] datas, boolean isTemp) {
		if (datas == null || datas.length == 0) {
			return Integer.MIN_VALUE;
		}
		
		int not_available = (isTemp ? -274 : 1);
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < datas.length; i++) {
			int value = datas[i].getValue();
			if (value != not_available) {
				if (max == Integer.MIN_VALUE) {
					max = value;
				} else if (value > max) {
					max = value;					
				}
			}
		}
		return max;
	}

	/**
	 * Lists nodes whose latest average inlet temperature exceeds the max_healthy_temp setting, and
	 * enclosures too when COOLING_ANALYSIS_ENCLOSURE is true. Entities without a physical parent
	 * are left out. Each hotspot carries its ancestor path, its name, and the value and time of
	 * the reading.
	 */
	public static ServerPtData[] getHotspots(int entityId) throws ConsoleStubException, 
	NumberFormatException, ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		double max_healthy_temp = Double.parseDouble(
				DatabaseAccess.getInstance().getConfiguration(0, 
						"max_healthy_temp"));
		// A negative setting is read as Fahrenheit and converted to Celsius: -95 becomes (95 - 32)
		// / 1.8 = 35.
		if (max_healthy_temp < 0) {
			max_healthy_temp = -max_healthy_temp;
			max_healthy_temp = (max_healthy_temp - 32) / 1.8;
		}
		List<ServerPtData> hotspots = new LinkedList<ServerPtData>();
		
		// Samples are read at NODE aggregation level, and each sample's entity id becomes the
		// hotspot entity.
		PtData[] entityPtData = DataAccess.getCurrentData(entityId, QueryType.AVG_INLET_TEMP, 
				null, false, AggregationLevel.NODE);
		for (PtData ptData : entityPtData) {
			// Whole-number inlet values are compared against a threshold that can be fractional
			// after conversion.
			if (ptData != null && ptData.getValue64() > max_healthy_temp) {
				if (DcmStub.getPhysicalParent(ptData.getEntityId()) > 0) {
					ServerPtData data = new ServerPtData();
					data.setEntityId(ptData.getEntityId());
					EntityFullPath fullPath = DcModel.getFullPath(ptData.getEntityId());
					String name = "";
					for (Property prop : DcmStub.getEntityProperties(ptData.getEntityId())) {
						if (prop.getName() == EntityProperty.NAME) {
							name = prop.getValue();
							break;
						}
					}
					data.setEntityPath(fullPath.entityPath);
					data.setPath(fullPath.pathString + name);
					data.setName(name);
					data.setValue(ptData.getValue64());
					data.setTime(ptData.getTime());
					hotspots.add(data);
				}
			}
		}
		
		// include enclosures of blades in the hot spots
		String includeEnclosureStr = Configuration.getProperty(InternalProperty.COOLING_ANALYSIS_ENCLOSURE.name());
		if (Boolean.parseBoolean(includeEnclosureStr) == true) {
			entityPtData = DataAccess.getCurrentData(entityId, QueryType.AVG_INLET_TEMP, 
					null, false, AggregationLevel.ENCLOSURE);
			for (PtData ptData : entityPtData) {
				if (ptData != null && ptData.getValue64() > max_healthy_temp) {
					if (DcmStub.getPhysicalParent(ptData.getEntityId()) > 0) {
						ServerPtData data = new ServerPtData();
						data.setEntityId(ptData.getEntityId());
						EntityFullPath fullPath = DcModel.getFullPath(ptData.getEntityId());
						String name = "";
						for (Property prop : DcmStub.getEntityProperties(ptData.getEntityId())) {
							if (prop.getName() == EntityProperty.NAME) {
								name = prop.getValue();
								break;
							}
						}
						data.setEntityPath(fullPath.entityPath);
						data.setPath(fullPath.pathString + name);
						data.setName(name);
						data.setValue(ptData.getValue64());
						data.setTime(ptData.getTime());
						hotspots.add(data);
					}
				}
			}
		}		
		return hotspots.toArray(new ServerPtData[hotspots.size()]);
	}

	/**
	 * Same scan as getHotspots, but it keeps only entities whose owner id from TenantDcModel
	 * equals userId and does not check for a physical parent.
	 */
	public static ServerPtData[] tenantGetHotspots(int entityId, int userId) throws ConsoleStubException, 
	NumberFormatException, ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		double max_healthy_temp = Double.parseDouble(
				DatabaseAccess.getInstance().getConfiguration(0, 
						"max_healthy_temp"));
		if (max_healthy_temp < 0) {
			max_healthy_temp = -max_healthy_temp;
			max_healthy_temp = (max_healthy_temp - 32) / 1.8;
		}
		List<ServerPtData> hotspots = new LinkedList<ServerPtData>();
		PtData[] entityPtData = DataAccess.getCurrentData(entityId, QueryType.AVG_INLET_TEMP, 
				null, false, AggregationLevel.NODE);
		for (PtData ptData : entityPtData) {
			if (ptData != null && ptData.getValue64() > max_healthy_temp &&
					(TenantDcModel.getOwnerId(ptData.getEntityId()) == userId)) {
				ServerPtData data = new ServerPtData();
				data.setEntityId(ptData.getEntityId());
				EntityFullPath fullPath = DcModel.getFullPath(ptData.getEntityId());
				String name = "";
				for (Property prop : DcmStub.getEntityProperties(ptData.getEntityId())) {
					if (prop.getName() == EntityProperty.NAME) {
						name = prop.getValue();
						break;
					}
				}
				data.setEntityPath(fullPath.entityPath);
				data.setPath(fullPath.pathString + name);
				data.setName(name);
				data.setValue(ptData.getValue64());
				data.setTime(ptData.getTime());
				hotspots.add(data);
			}
		}
		
		// include enclosures of blades in the hot spots
		String includeEnclosureStr = Configuration.getProperty(InternalProperty.COOLING_ANALYSIS_ENCLOSURE.name());
		if (Boolean.parseBoolean(includeEnclosureStr) == true) {
			entityPtData = DataAccess.getCurrentData(entityId, QueryType.AVG_INLET_TEMP, 
					null, false, AggregationLevel.ENCLOSURE);
			for (PtData ptData : entityPtData) {
				if (ptData != null && ptData.getValue64() > max_healthy_temp &&
						(TenantDcModel.getOwnerId(ptData.getEntityId()) == userId)) {
					ServerPtData data = new ServerPtData();
					data.setEntityId(ptData.getEntityId());
					EntityFullPath fullPath = DcModel.getFullPath(ptData.getEntityId());
					String name = "";
					for (Property prop : DcmStub.getEntityProperties(ptData.getEntityId())) {
						if (prop.getName() == EntityProperty.NAME) {
							name = prop.getValue();
							break;
						}
					}
					data.setEntityPath(fullPath.entityPath);
					data.setPath(fullPath.pathString + name);
					data.setName(name);
					data.setValue(ptData.getValue64());
					data.setTime(ptData.getTime());
					hotspots.add(data);
				}
			}
		}		
		return hotspots.toArray(new ServerPtData[hotspots.size()]);
	}

	/**
	 * Returns the top IT-equipment power figure for the entity and the top four nodes and top four
	 * enclosures over a time window. "recent_month", null, or any text that is not a "begin~end"
	 * pair means one month back, while "recent_week" and "recent_day" step back a week or a day. A
	 * pair is read as epoch milliseconds. If the begin value fails to parse, both bounds stay at
	 * the current time; if only the end fails, the end stays at the current time.
	 */
	public static DataSummary getDataSummary(String timeWindow, int entityId) throws ConsoleStubException {
		DataSummary ret = new DataSummary();
		Date begin;
		Date current = new Date();
		Date end = current;
		Calendar lastBegin = Calendar.getInstance();
		lastBegin.setTime(current);
		if ("recent_month".equalsIgnoreCase(timeWindow) || timeWindow == null) { // recent month
			lastBegin.add(Calendar.MONTH, -1);
			begin = lastBegin.getTime();
		} else if ("recent_week".equalsIgnoreCase(timeWindow)) {
			lastBegin.add(Calendar.WEEK_OF_MONTH, -1);
			begin = lastBegin.getTime();
		} else if ("recent_day".equalsIgnoreCase(timeWindow)) {
			lastBegin.add(Calendar.DAY_OF_MONTH, -1);
			begin = lastBegin.getTime();
		} else {
			String[] splits = timeWindow.split("~");
			if (splits.length != 2) {
				lastBegin.add(Calendar.MONTH, -1);
				begin = lastBegin.getTime();
			} else {
				begin = new Date();
				end = new Date();
				try {
					begin.setTime(Long.parseLong(splits[0]));
					end.setTime(Long.parseLong(splits[1]));
				} catch(NumberFormatException e) {
					AppLogger.warn("Invalid time window configuration: " + splits[0] + "~" + splits[1]);
				}
			}
		}
		
		ret.setBegin(begin);
		ret.setEnd(end);
		PtData[] datas = DcmStub.getTopITEquipmentPower(null, 1, begin, end, entityId);
		if (datas.length > 0) {
			// Only the first entry of the overall top list is used, narrowed to int.
			ret.setValue((int)datas[0].getValue64());
		}
		
		datas = DcmStub.getTopITEquipmentPower(EntityType.NODE, 4, begin, end, entityId);
		LinkedList<ServerPtData> nodeDatas = new LinkedList<ServerPtData>();
		for (PtData ptData : datas) {
			ServerPtData data = new ServerPtData();
			String name = getPropertyValue(EntityProperty.NAME, DcmStub.getEntityProperties(ptData.getEntityId()));
			data.setName(name);
			EntityFullPath fullPath = DcModel.getFullPath(ptData.getEntityId());
			data.setEntityPath(fullPath.entityPath);
			data.setPath(fullPath.pathString + name);
			data.setValue(ptData.getValue64());
			data.setEntityId(ptData.getEntityId());
			nodeDatas.add(data);
		}
		ret.setServerDatas(nodeDatas.toArray(new ServerPtData[nodeDatas.size()]));
		
		datas = DcmStub.getTopITEquipmentPower(EntityType.ENCLOSURE, 4, begin, end, entityId);
		LinkedList<ServerPtData> enclosureDatas = new LinkedList<ServerPtData>();
		for (PtData ptData : datas) {
			ServerPtData data = new ServerPtData();
			String name = getPropertyValue(EntityProperty.NAME, DcmStub.getEntityProperties(ptData.getEntityId()));
			data.setName(name);
			EntityFullPath fullPath = DcModel.getFullPath(ptData.getEntityId());
			data.setEntityPath(fullPath.entityPath);
			data.setPath(fullPath.pathString + name);
			data.setValue(ptData.getValue64());
			data.setEntityId(ptData.getEntityId());
			enclosureDatas.add(data);
		}
		ret.setEnclosureDatas(enclosureDatas.toArray(new ServerPtData[enclosureDatas.size()]));
		
		return ret;
	}

	/**
	 * Builds idle and peak power histograms for servers and blades of one model, or of one age in
	 * quarters when no model is given. Returns null when neither filter is set (an age of
	 * Integer.MIN_VALUE) or when the node list is null. Each entry reads "power:count"; for
	 * example idle readings 120, 120 and 150 give "120:2" and "150:1" in HashMap order.
	 */
	public static GetServerPowerDistributionResponse getServerPowerDistribution(
			GetServerPowerDistributionRequest req) throws ConsoleStubException {
		boolean byModel = false;
		boolean byAgeInQuarter = false;
		if (req.getModel() != null) {
			byModel = true;
		} else {
			if (req.getAgeInQuarter() == Integer.MIN_VALUE) {
				return null;
			}
			byAgeInQuarter = true;
		}
		
		String powerThresholdStr = Configuration.getProperty(InternalProperty.POWER_DATA_THRESHOLD.name());
		int powerThreshold = Integer.valueOf(powerThresholdStr);
		
		EntityDetailedInfoEx[] subEntityDetailsRecursively = DcmStub.getSubEntityDetailsRecursively(-1, EntityType.NODE, false,
				false);
		if (subEntityDetailsRecursively == null) {
			return null;
		}
		int[] entityIds = new int[subEntityDetailsRecursively.length];
		for (int i = 0; i < subEntityDetailsRecursively.length; i++) {
			entityIds[i] = ((EntityDetailedInfo)subEntityDetailsRecursively[i]).getEntityId();
		}

		int[] peakPowerArray = DcmStub.getAllObservedMaxPower(entityIds);
		int[] idlePowerArray = DcmStub.getAllActiveIdlePowerEstimation(entityIds);
		HashMap<Integer, Integer> allIdlePowerCount = new HashMap<Integer, Integer>(); 
		HashMap<Integer, Integer> allPeakPowerCount = new HashMap<Integer, Integer>(); 
		for (int i = 0; i < subEntityDetailsRecursively.length; i++) {
			EntityDetailedInfo entityInfo = (EntityDetailedInfo)subEntityDetailsRecursively[i];
			String deviceType = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.DEVICE_TYPE);
			if (!(DeviceType.Server.name().equalsIgnoreCase(deviceType) || 
					DeviceType.Blade.name().equalsIgnoreCase(deviceType))) {
				continue;
			}
			if (byModel) {
				String serverModel = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.DEVICE_MODEL);
				// The stored model is trimmed before the exact match; the request model is not.
				if (serverModel == null || serverModel.isEmpty() || !serverModel.trim().equals(req.getModel())) {
					continue;
				}
			} else if (byAgeInQuarter) {
				String birthday = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.BIRTHDAY);
				if (birthday == null || birthday.isEmpty()) {
					continue;
				}
				BirthdayQuarterInfo ageQuarterInfo = ConsoleUtility.getBirthdayQuarterInfo(birthday);
				if (ageQuarterInfo == null || req.getAgeInQuarter() != ageQuarterInfo.getAgeInQuarters()) {
					continue;
				}
			}
			int idlePower = idlePowerArray[i];
			int peakPower = peakPowerArray[i];
			// if idle/peak power is larger than threshold, ignore them
			if (idlePower > powerThreshold || peakPower > powerThreshold) {
				continue;
			}
			// A -1 reading is left out of its own histogram, but the node can still count in the
			// other one.
			if (idlePower != -1) {
				Integer count = allIdlePowerCount.get(idlePower);
				if (count == null) {
					allIdlePowerCount.put(idlePower, 1);
				} else {
					allIdlePowerCount.put(idlePower, count + 1);					
				}
			}
			if (peakPower != -1) {
				Integer count = allPeakPowerCount.get(peakPower);
				if (count == null) {
					allPeakPowerCount.put(peakPower, 1);
				} else {
					allPeakPowerCount.put(peakPower, count + 1);					
				}
			}
		}
		
		ArrayList<String> idleCounts = new ArrayList<String>(allIdlePowerCount.size());
		ArrayList<String> peakCounts = new ArrayList<String>(allPeakPowerCount.size());
		for (Map.Entry<Integer, Integer> entry : allIdlePowerCount.entrySet()) {
			idleCounts.add(entry.getKey() + ":" + entry.getValue());
		}
		for (Map.Entry<Integer, Integer> entry : allPeakPowerCount.entrySet()) {
			peakCounts.add(entry.getKey() + ":" + entry.getValue());
		}
		GetServerPowerDistributionResponse responseData = new GetServerPowerDistributionResponse();
		if (byModel) {
			responseData.setModel(req.getModel());			
		} else if (byAgeInQuarter) {
			responseData.setAgeInQuarter(req.getAgeInQuarter());
		}
		responseData.setTimestamp(new Date());
		responseData.setIdlePowers(idleCounts.toArray(new String[idleCounts.size()]));
		responseData.setPeakPowers(peakCounts.toArray(new String[peakCounts.size()]));
		
		return responseData;
	}

	/**
	 * Returns per-rack data for a room. The capacity types read percentages from a batch
	 * utilization call. Other types build full rack data (dimension, PDU power limit and weight
	 * capacity), then add component health, weight use as a percentage, or the latest IT power
	 * plus the latest reading of the query type that rackDataType names. Readings older than two
	 * steps before the current step boundary are reported as -1.
	 */
	public static RackData[] getRoomRackData(int roomId, String rackDataType) throws ConsoleStubException {
		if (rackDataType.equals("POWER_CAPACITY") || rackDataType.equals("SPACE_CAPACITY")
				|| rackDataType.equals("PEAK_POWER_CAPACITY") || rackDataType.equals("DERATED_POWER_CAPACITY")) {
			GroupUtilizationEx[] allRacks = DcmStub.aggregateGroupUtilizationBatch(roomId, EntityType.RACK, 
					rackDataType.equals("SPACE_CAPACITY")?2:1, true);
			RackData[] ret = new RackData[allRacks.length];
			for (int i = 0; i < allRacks.length; i++) {
				RackData data = new RackData();
				GroupUtilizationEx rackUti = allRacks[i];
				data.setId(rackUti.getGroupId());
				data.setName(rackUti.getName());
				if (rackDataType.equals("POWER_CAPACITY")) {
					// Utilization values are multiplied by 100, so 0.42 becomes 42.
					data.setPowerCapPercentage(rackUti.getPowerUtilization() * 100);
				} else if (rackDataType.equals("PEAK_POWER_CAPACITY")) {
					data.setPowerPeakPercentage(rackUti.getMaxPowerUtilization() * 100);
				} else if (rackDataType.equals("DERATED_POWER_CAPACITY")) {
					data.setPowerDeratedPercentage(rackUti.getDeratedPowerUtilization() * 100);
				} else {
					data.setSpaceCapPercentage(rackUti.getSpaceUtilization() * 100);
				}
				// The path is the ancestor string with its outer slashes removed: "/D/M/R/"
				// becomes "D/M/R".
				String path = getFullPath(data.getId()).pathString;				
				data.setPath(path.substring(1, path.length() - 1));
				ret[i] = data;
			}
			return ret;
		} else {
			Date currentTime = new Date();
			int noData = -1;
			long lastGranularities = 2;
			AggregationPeriod[] availablePeriods = DcmStub.getQueryAggegationPeriodList(null, null, QueryType.AVG_PWR);
			int granularity = 0;
			long lastPowerTime = -1;
			if (availablePeriods.length > 0 ) {
				granularity = availablePeriods[availablePeriods.length - 1].getValue();
				// The cutoff is two steps before the current step boundary. Example: a 60-second
				// step at 1,000 s gives 1,000 - 40 - 120 = 840 s, so a reading before 840 s counts
				// as stale.
				lastPowerTime = (currentTime.getTime() / 1000) - 
						((currentTime.getTime() / 1000) % granularity) - lastGranularities * granularity;
			}
			
			long lastTempTime = -1;
			availablePeriods = DcmStub.getQueryAggegationPeriodList(null, null, QueryType.AVG_INLET_TEMP);
			if (availablePeriods.length > 0) {
				granularity = availablePeriods[availablePeriods.length - 1].getValue();
				lastTempTime = (currentTime.getTime() / 1000) - 
						((currentTime.getTime() / 1000) % granularity) - lastGranularities * granularity;
			}
			
			int[] rackIds = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.RACK);
			RackData[] ret = new RackData[rackIds.length];
			String weightUnitConf = DataAccessUtil.getWeightUnitConf();
			
			for (int i = 0; i < rackIds.length; i++) {
				RackData data = new RackData();
				Property[] props = DcmStub.getEntityProperties(rackIds[i]);
				data.setId(rackIds[i]);
				data.setName(getPropertyValue(EntityProperty.NAME, props));
				// Cabinet PDUs get no space capacity.
				if (!DcModel.isCabinetPDU(props)) {
					String capacity = getPropertyValue(EntityProperty.DIMENSION, props);
					if (!capacity.isEmpty()) {
						// DIMENSION and PDU_PWR_LIMIT must be integers when present, otherwise
						// NumberFormatException escapes.
						data.setCapacity(Integer.parseInt(capacity));
					}
				}
				String pduPowerLimit = getPropertyValue(EntityProperty.PDU_PWR_LIMIT, props);
				if (!pduPowerLimit.isEmpty()) {
					data.setPowerCapacity(Integer.parseInt(pduPowerLimit));
				}
				
				WeightUtil.WeightStatistics ws = WeightUtil.getStatistics(rackIds[i], 
						EntityType.RACK, props, weightUnitConf);
				if (ws != null) {
					data.setWeightCapacity((int)ws.getCapacity());
				}
				
				if (rackDataType.equals("COMPONENT_HEALTH")) {
					data.setComponentHealthy(getRackComponentHealth(rackIds[i]));
				} else if (rackDataType.equals(ED_WEIGHT_CAPACITY)) {
					if (ws != null && ws.getCapacity() > 0) {
						data.setWeightCapPercentage(ws.getUsed() / ws.getCapacity() * 100);
					}
				} else {				
					int value = -1;
					RawPtData mdata = DcmStub.getLatestMetricData(rackIds[i], MetricType.IT_EQPMNT_PWR);
					// With no power periods the cutoff stays -1 and power is reported as -1.
					if (lastPowerTime != -1) {
						value = mdata.getTime() == null ? -1 : 
							mdata.getTime().getTime() < lastPowerTime * 1000? -1 : mdata.getValue();
					}
					data.setPower(value);
					
					// In this branch rackDataType must name a QueryType, or valueOf throws
					// IllegalArgumentException.
					mdata = DcmStub.getLatestQueryData(rackIds[i], QueryType.valueOf(rackDataType));
					if (lastTempTime != -1) {
						value = mdata.getTime() == null ? -1 : 
							mdata.getTime().getTime() < lastTempTime * 1000? -1 : mdata.getValue();
					}
					data.setTemperature(value);				
				}
				String path = getFullPath(data.getId()).pathString;
				data.setPath(path.substring(1, path.length() - 1));
				ret[i] = data;
			}
			return ret;
		}
	}

	/**
	 * Returns false if any entity below the rack appears in the latest unhealthy list, and true
	 * otherwise. The test scans ids once for each child, so the cost grows with the product of the
	 * two lengths. Any failure, including a null array, is logged and reported as healthy.
	 */
	public static boolean getRackComponentHealth(int rackId) {
		try {
			int[] kids = DcmStub.enumerateEntitiesRecursively(rackId, null);
			int[] ids = DcmStub.getLatestUnhealthyEntities();
			
			int[] intersection = Arrays.stream(kids).filter(x -> Arrays.stream(ids).anyMatch(y -> y == x)).toArray();
			return (intersection.length == 0);
		} catch (Exception e) {
			AppLogger.warn("Fail to getRackComponentHealth, rackId:" + rackId, e);
			return true;
		}
	}
	
	/**
	 * Lists a room's racks with name, size, cabinet PDU flag and, when the direct parent is a row,
	 * the row name and id. It then fills in the grid positions stored in the database. Racks with
	 * no stored position keep the bean's default grid values.
	 */
	public static RoomRackInfo[] getRoomRacks(int roomId) throws ConsoleStubException, ConsoleDbException, IOException {
		int[] rackIds = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.RACK);
		RoomRackInfo[] ret = new RoomRackInfo[rackIds.length];
		for (int i = 0; i < rackIds.length; i++) {
			RoomRackInfo data = new RoomRackInfo();
			data.setId(rackIds[i]);
			Property[] props = DcmStub.getEntityProperties(rackIds[i]);
			data.setName(getPropertyValue(EntityProperty.NAME, props));
			String size = getPropertyValue(EntityProperty.DIMENSION, props);
			if (!size.isEmpty()) {
				data.setSize(Double.parseDouble(size));
			}
			data.setCabinetPDU(DcModel.isCabinetPDU(props));
			int parentId = DcmStub.getPhysicalParent(rackIds[i]);
			if (parentId > 0) {
				props = DcmStub.getEntityProperties(parentId);
				String type = getPropertyValue(EntityProperty.ENTITY_TYPE, props);
				if (type.equalsIgnoreCase(EntityType.ROW.toString())) {
					data.setRow(getPropertyValue(EntityProperty.NAME, props));
					data.setRowId(parentId);
				}
			}
			ret[i] = data;
		}
		
		RackPositionData[] rackPos = DatabaseAccess.getInstance().getRoomRackPosition(rackIds).getRacks();
		// Positions are matched to racks by id with a nested scan.
		for (int i = 0; i < rackPos.length; i++) {
			for (int j = 0; j < ret.length; j++) {
				if (ret[j].getId() == rackPos[i].getId()) {
					ret[j].setGrid_x(rackPos[i].getX());
					ret[j].setGrid_y(rackPos[i].getY());
					break;
				}
			}
		}		
		return ret;
	}

	/**
	 * Returns the racks whose stored grid position has -1 in x or y, each with name, size and row.
	 */
	public static RoomRackInfo[] getExcludedRoomRacks(int roomId) throws ConsoleStubException, ConsoleDbException, IOException {
		int[] rackIds = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.RACK);
		ArrayList<Integer> excludedRacks = new ArrayList<Integer>(rackIds.length);

		RackPositionData[] rackPos = DatabaseAccess.getInstance().getRoomRackPosition(rackIds).getRacks();
		for (int i = 0; i < rackPos.length; i++) {
			if (rackPos[i].getX() == -1 || rackPos[i].getY() == -1) {
				excludedRacks.add(rackPos[i].getId());
			}
		}

		RoomRackInfo[] ret = new RoomRackInfo[excludedRacks.size()];
		int j = 0;
		for (int rack : excludedRacks) {
			RoomRackInfo data = new RoomRackInfo();
			data.setId(rack);
			Property[] props = DcmStub.getEntityProperties(rack);
			data.setName(getPropertyValue(EntityProperty.NAME, props));
			String size = getPropertyValue(EntityProperty.DIMENSION, props);
			// An absent DIMENSION returns the same empty-string literal from getPropertyValue, so
			// the identity check matches and the size is 0.
			data.setSize(size == "" ? 0.0 : Double.parseDouble(size));
			int parentId = DcmStub.getPhysicalParent(rack);
			if (parentId > 0) {
				props = DcmStub.getEntityProperties(parentId);
				String type = getPropertyValue(EntityProperty.ENTITY_TYPE, props);
				if (type.equalsIgnoreCase(EntityType.ROW.toString())) {
					data.setRow(getPropertyValue(EntityProperty.NAME, props));
					data.setRowId(parentId);
				}
			}
			ret[j++] = data;
		}

		return ret;
	}

	/**
	 * Returns true as soon as one rack in the room has a stored x or y of -1, the same test that
	 * getExcludedRoomRacks uses.
	 */
	public static boolean checkExcludedRoomRacks(int roomId) throws ConsoleStubException, ConsoleDbException, IOException {
		int[] rackIds = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.RACK);

		RackPositionData[] rackPos = DatabaseAccess.getInstance().getRoomRackPosition(rackIds).getRacks();
		for (int i = 0; i < rackPos.length; i++) {
			if (rackPos[i].getX() == -1 || rackPos[i].getY() == -1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Lists a row's racks with name, integer capacity from DIMENSION, description and cabinet PDU
	 * flag, then adds grid positions from the database. A non-integer DIMENSION throws
	 * NumberFormatException.
	 */
	public static RackData[] getRowRackData(int rowId) throws ConsoleStubException, ConsoleDbException, IOException {
		int[] rackIds = DcmStub.enumerateEntitiesRecursively(rowId, EntityType.RACK);
		RackData[] ret = new RackData[rackIds.length];
		for (int i = 0; i < rackIds.length; i++) {
			RackData data = new RackData();
			data.setId(rackIds[i]);
			Property[] props = DcmStub.getEntityProperties(rackIds[i]);
			for (Property prop : props) {
				if (prop.getName() == EntityProperty.NAME) {
					data.setName(prop.getValue());
				} else if (prop.getName() == EntityProperty.DIMENSION) {
					data.setCapacity(Integer.parseInt(prop.getValue()));
				} else if (prop.getName() == EntityProperty.DESCRIPTION) {
					data.setDesc(prop.getValue());
				}
			}
			data.setCabinetPDU(DcModel.isCabinetPDU(props));
			ret[i] = data;
		}
		
		RackPositionData[] rackPos = DatabaseAccess.getInstance().getRoomRackPosition(rackIds).getRacks();
		for (int i = 0; i < rackPos.length; i++) {
			for (int j = 0; j < ret.length; j++) {
				if (ret[j].getId() == rackPos[i].getId()) {
					ret[j].setGridX(rackPos[i].getX());
					ret[j].setGridY(rackPos[i].getY());
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Builds the front view for each rack id. Racks whose lookup fails are logged and left out, so
	 * the result can be shorter than ids.
	 */
	public static GetVisualRackInfoResponse[] getRacksDeviceLocationData(int[] ids) throws ConsoleStubException {
		LinkedList<GetVisualRackInfoResponse> ret = new LinkedList<GetVisualRackInfoResponse>();
		for (int i = 0; i < ids.length; i++) {
			try {
				ret.add(DcModel.getFrontViewRackInfo(ids[i]));
			} catch (ConsoleStubException e) {
				AppLogger.warn(e);
			}
		}
		return ret.toArray(new GetVisualRackInfoResponse[ret.size()]);
	}
	
	/**
	 * For each rack, pairs the measurements of its direct children with those of the children of
	 * any enclosure among them. A rack whose lookups throw is logged and skipped.
	 */
	public static RackDeviceMeasurementData[] getRacksDeviceMeasurementData(int[] ids) throws ConsoleStubException {
		LinkedList<RackDeviceMeasurementData> ret = new LinkedList<RackDeviceMeasurementData>();
		for (int i = 0; i < ids.length; i++) {
			try{
				LinkedList<EntityMeasurementData> devices = getSubEntityMeasurementData(ids[i]);
				LinkedList<EntityMeasurementData> blades = new LinkedList<EntityMeasurementData>();
				for (EntityMeasurementData device : devices) {
					int deviceId = device.getId();
					String entityType = DcmStub.getEntityProperty(deviceId, EntityProperty.ENTITY_TYPE);
					if (EntityType.ENCLOSURE.toString().equals(entityType)) {
						LinkedList<EntityMeasurementData> deviceBlades = getSubEntityMeasurementData(deviceId);
						blades.addAll(deviceBlades);
					}
				}
				ret.add(new RackDeviceMeasurementData(ids[i], 
						devices.toArray(new EntityMeasurementData[devices.size()]), 
						blades.toArray(new EntityMeasurementData[blades.size()])));
			} catch (ConsoleStubException e) {
				AppLogger.warn(e);
			}
		}
		return ret.toArray(new RackDeviceMeasurementData[ret.size()]);
	}

	/**
	 * Reads the latest inlet temperature and IT-equipment power of each direct child, with -1 when
	 * a series has no data. Status is 1 only when the child has power monitoring and a power
	 * reading. A stub failure stops the scan and returns the children gathered so far.
	 */
	public static LinkedList<EntityMeasurementData> getSubEntityMeasurementData(int id) throws ConsoleStubException {
		LinkedList<EntityMeasurementData> ret = new LinkedList<EntityMeasurementData>();
		try {
			int[] deviceIds = DcmStub.enumerateEntities(id, null);
			for (int j = 0; j < deviceIds.length; j++) {
				EntityMeasurementData device = new EntityMeasurementData();
				device.setId(deviceIds[j]);
				// The boolean argument picks the step: temperature uses the inlet temperature
				// granularity and the power call below uses the power granularity.
				PtData[] data = DataAccess.getCurrentData(deviceIds[j], QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.SELF);
				if (data.length == 0) {
					device.setTemp(-1);
				} else {
					device.setTemp((int)data[data.length - 1].getValue64());
				}
				
				data = DataAccess.getCurrentData(deviceIds[j], null, MetricType.IT_EQPMNT_PWR, true, AggregationLevel.SELF);
				if (data.length == 0) {
					device.setItPower(-1);
				} else {
					device.setItPower((int)data[data.length - 1].getValue64());
				}
				
				String cap = getPropertyValue(EntityProperty.CAPABILITIES, DcmStub.getEntityProperties(deviceIds[j]));
				// Capability text is lowercased before the check.
				cap = cap.toLowerCase();
				if (DcModel.hasPwrMonCapability(cap) && device.getItPower() != -1) {
					device.setStatus(1);
				} else {
					device.setStatus(0);
				}
				ret.add(device);
			}			
		} catch (ConsoleStubException e) {
			AppLogger.warn(e);
		}
		return ret;
	}

	public static int getTemperatureRise(int entityId) throws ConsoleStubException {
		return DcmStub.getTemperatureRise(entityId);
	}

	/**
	 * Escapes a value for one CSV field: line breaks become spaces, quotes are doubled, and the
	 * field is wrapped in quotes when it held a quote or a comma. Example: Rack "A", top becomes
	 * "Rack ""A"", top".
	 */
	private static String toListString(String str) {
		StringBuilder strBuilder = new StringBuilder();
		boolean toEnclose = false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '\n' || c == '\r') {
				strBuilder.append(' ');
			} else if (c == '\"') {
				toEnclose = true;
				strBuilder.append("\"\"");
			} else {
				if (c == ',') {
					toEnclose = true;
				}
				strBuilder.append(c);
			}
		}
		
		if (toEnclose) {
			strBuilder.insert(0, '"');
			strBuilder.append('"');
		}
		return strBuilder.toString();
	}
	
	/**
	 * Writes the CSV header and then one row per matching server, without the model column, to the
	 * caller's writer; this code neither flushes nor closes the writer.
	 */
	public static void exportServerPowerDistribution(PrintWriter writer, GetServerPowerDistributionRequest req)
			throws ConsoleStubException {
		String header = "Name,dc,room,row,rack,enclosure,Active Idle Power,Peak Power";
		writer.println(header);
		fillServerPowerDistributionData(writer, req, false);
	}
	
	/**
	 * Writes one CSV row per server or blade that matches the request's model or age filter, with
	 * the same power threshold rule as getServerPowerDistribution. Rows hold the escaped name, the
	 * location columns, the requested model when exportModel is set, then idle and peak power,
	 * with -1 written as an empty cell. Nodes without a name are skipped. Nothing is written when
	 * no filter is set or the node list is null.
	 */
	public static void fillServerPowerDistributionData(PrintWriter writer, GetServerPowerDistributionRequest req, 
			boolean exportModel) throws ConsoleStubException {
		boolean byModel = false;
		boolean byAgeInQuarter = false;
		if (req.getModel() != null) {
			byModel = true;
		} else {
			if (req.getAgeInQuarter() == Integer.MIN_VALUE) {
				return;
			}
			byAgeInQuarter = true;
		}
		
		String powerThresholdStr = Configuration.getProperty(InternalProperty.POWER_DATA_THRESHOLD.name());
		int powerThreshold = Integer.valueOf(powerThresholdStr);
		
		// Here the last argument is true, unlike getServerPowerDistribution; the location fields
		// read below come from these details.
		EntityDetailedInfoEx[] nodes = DcmStub.getSubEntityDetailsRecursively(-1, EntityType.NODE, false, true);
		if (nodes == null) {
			return;
		}
		int[] entityIds = new int[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			entityIds[i] = nodes[i].getEntityId();
		}

		int[] peakPowerArray = DcmStub.getAllObservedMaxPower(entityIds);
		int[] idlePowerArray = DcmStub.getAllActiveIdlePowerEstimation(entityIds);
		for (int i = 0; i < nodes.length; i++) {
			EntityDetailedInfoEx entityInfo = nodes[i];
			String deviceType = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.DEVICE_TYPE);
			if (!(DeviceType.Server.name().equalsIgnoreCase(deviceType) || 
					DeviceType.Blade.name().equalsIgnoreCase(deviceType))) {
				continue;
			}
			if (byModel) {
				String serverModel = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.DEVICE_MODEL);
				if (serverModel == null || serverModel.isEmpty() || !serverModel.trim().equals(req.getModel())) {
					continue;
				}
			} else if (byAgeInQuarter) {
				String birthday = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.BIRTHDAY);
				if (birthday == null || birthday.isEmpty()) {
					continue;
				}
				BirthdayQuarterInfo ageQuarterInfo = ConsoleUtility.getBirthdayQuarterInfo(birthday);
				if (ageQuarterInfo == null || req.getAgeInQuarter() != ageQuarterInfo.getAgeInQuarters()) {
					continue;
				}
			}
			
			String serverName = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.NAME);
			if (serverName == null || serverName.isEmpty()) {
				continue;
			}
			int idlePower = idlePowerArray[i];
			int peakPower = peakPowerArray[i];
			// if idle/peak power is larger than threshold, ignore them
			if (idlePower > powerThreshold || peakPower > powerThreshold) {
				continue;
			}
			String csvLine;
			if (!exportModel) {
				// Only the name is escaped; the location columns are written as returned.
				csvLine = String.format("%s,%s,%s,%s,%s,%s,%s,%s",
					toListString(serverName), entityInfo.getDc(), entityInfo.getRoom(),
					entityInfo.getRow(), entityInfo.getRack(), entityInfo.getEnclosure(),
					idlePower == -1?"":idlePower + "", 
					peakPower == -1?"":peakPower + "");
			} else {
				csvLine = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s",
						toListString(serverName), entityInfo.getDc(), entityInfo.getRoom(),
						entityInfo.getRow(), entityInfo.getRack(), entityInfo.getEnclosure(), 
						req.getModel() == null?"":req.getModel(), 
						idlePower == -1?"":idlePower + "",
						peakPower == -1?"":peakPower + "");
			}
			writer.println(csvLine);
		}
	}

	/**
	 * Returns live sensor readings sorted by name. For PDUs the temperature and humidity sensors
	 * are converted to generic readings, and other devices' readings come straight from the stub.
	 * A stub failure gives an empty array.
	 */
	public static GenericSensorData[] getRealTimeSensorData(int entityId) throws ConsoleStubException {
		GenericSensorData[] data = new GenericSensorData[0];
		try {
			String deviceType = DcmStub.getEntityProperty(entityId, EntityProperty.DEVICE_TYPE);
			if (DeviceType.PDU.toString().equalsIgnoreCase(deviceType)) {
				RealTimePduData pduData = DcmStub.getRTPDUData(entityId);
				ArrayList<GenericSensorData> sensorList = new ArrayList<GenericSensorData>();
				ArrayList<GenericSensorData> tempData = pduSensor2ServerSensor
						(pduData.getTemperatureSensorReading(), "degrees C");
				ArrayList<GenericSensorData> humidityData = pduSensor2ServerSensor
						(pduData.getHumiditySensorReading(), "%");
				sensorList.addAll(tempData);
				sensorList.addAll(humidityData);
				data = sensorList.toArray(new GenericSensorData[0]);
			} else {
				data = DcmStub.getRealTimeSensorData(entityId);
			}
		} catch (ConsoleStubException e) {
		}

		Arrays.sort(data, new Comparator<GenericSensorData>() {
			@Override
			public int compare(GenericSensorData o1, GenericSensorData o2) {
				return o1.getSensorName().compareTo(o2.getSensorName());
			}
		});
		return data;
	}
	
	/**
	 * Converts PDU sensor readings to analog generic sensors with the given unit. A value of -1
	 * marks the sensor unavailable and leaves the unit and reading unset. A divisor of -1 or 0
	 * means the value is used as is; otherwise it is divided by the divisor. A null array gives an
	 * empty list.
	 */
	private static ArrayList<GenericSensorData> pduSensor2ServerSensor(PduSensorData[] pduSensors, String unit) {
		ArrayList<GenericSensorData> ret = new ArrayList<GenericSensorData>();
		
		if (pduSensors != null) {
			for (int i = 0; i < pduSensors.length; i++) {
				GenericSensorData s = new GenericSensorData();
				PduSensorData psd = pduSensors[i];
				s.setAnalog(true);
				s.setSensorName(pduSensors[i].getName());
				if (psd.getValue() == -1) {
					s.setStateUnavailable(true);
				} else {
					s.setStateUnavailable(false);
					
					s.setUnit(unit);
					if (psd.getValueUnitDivisor() == -1 || psd.getValueUnitDivisor() == 0) {
						s.setSensorReading(psd.getValue());
					} else {
						s.setSensorReading(psd.getValue() / psd.getValueUnitDivisor());
					}
				}
				ret.add(s);
			}
		}
		return ret;
	}
	
	/**
	 * Returns IT-equipment energy over the current window of timeType for each entity the user
	 * selected, in the order the database returns them. When no window can be built, every entity
	 * gets -1 with no bounds. Entities whose lookups fail are logged and left out.
	 */
	public static EntityEngeryData[] getSelectedEntityEnergy(int userId, String timeType) throws ConsoleStubException, ConsoleDbException {
		List<EntityEngeryData> ret = new LinkedList<EntityEngeryData>();
		
		AlignedTimeInfo alignTimeInfo = getAlignedTimeInfo(true, timeType, 1);
		List<SelectedEntity> allSelectedEntities = DatabaseAccess.getInstance().getSelectedEntitySortedByTime(userId);
		for (SelectedEntity entity : allSelectedEntities) {
			try {
				int entityId = entity.getEntityId();
				String entityName = DcmStub.getEntityProperty(entityId, EntityProperty.NAME);
				if (alignTimeInfo == null) {
					ret.add(new EntityEngeryData(entityId, entityName, -1, null, null));
					continue;
				}
				
				PtData energyData = getMetricData(entityId, MetricType.IT_EQPMNT_ENERGY, alignTimeInfo.alignedBegin, alignTimeInfo.alignedEnd);
				// A window with no energy data makes energyData null; it is reported as -1.
				ret.add(new EntityEngeryData(entityId, entityName, energyData == null ? -1 : energyData.getValue64(), alignTimeInfo.alignedBegin, alignTimeInfo.alignedEnd));
			} catch (ConsoleStubException e) {
				AppLogger.warn("getSelectedEntityEnergy met exception:" + e.getMessage(), e);
			}
		}
		
		return ret.toArray(new EntityEngeryData[ret.size()]);
	}
	
	/**
	 * Copies space capacity and space used from the entity's aggregate, passing -1 values through
	 * unchanged.
	 */
	public static Object getSpaceCapacity(int entityId) throws ConsoleStubException {
		ArrayList<QueryData> queryData = new ArrayList<QueryData>();
		GroupUtilization gu = DcmStub.aggregateGroupUtilization(entityId);
		GetSpaceCapacityResponse ret = new GetSpaceCapacityResponse();
		ret.setSpaceCapacity(gu.getSpaceCapacity());
		ret.setSpaceUsed(gu.getSpaceUsed());
		return ret;
	}
	
	/**
	 * Like getSpaceCapacity, but copies power capacity and power used.
	 */
	public static Object getPowerCapacityForDashboard(int entityId) throws ConsoleStubException {
		ArrayList<QueryData> queryData = new ArrayList<QueryData>();
		GroupUtilization gu = DcmStub.aggregateGroupUtilization(entityId);
		GetPowerCapacityResponse ret = new GetPowerCapacityResponse();
		ret.setPowerCapacity(gu.getPowerCapacity());		
		ret.setPowerUsed(gu.getPowerUsed());
		return ret;
	}
}
