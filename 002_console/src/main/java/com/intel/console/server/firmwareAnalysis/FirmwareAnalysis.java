/*
 * Finds firmware versions that stand out among servers of the same device model and serves the
 * results to the console. GetAnomalyVersion enumerates every node, groups them by model and
 * version, and lets ServerFirmwareDetector flag anomalous versions per model. It returns a page of
 * those versions, then swaps freshly built maps into firmwareData and serverList under the write
 * lock. GetAnomalyVersionDetail and exportFirmwareAnomaly only read that last published snapshot
 * under the read lock. As a result, they return nothing for a model until GetAnomalyVersion has
 * run.
 */
package com.intel.console.server.firmwareAnalysis;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.coolingAnalysis.FirmwareVersionData;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionDetailRequest;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionDetailResponse;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionRequest;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionResponse;
import com.intel.console.server.bean.coolingAnalysis.ServerVersionData;
import com.intel.console.server.bean.coolingAnalysis.VersionInfo;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FirmwareAnalysis {
	/**
	 * Model to firmware version to its data, holding every version found for a model, normal or
	 * anomalous.
	 */
	public static HashMap<String, HashMap<String, FirmwareVersionData>> firmwareData = new HashMap<String, HashMap<String, FirmwareVersionData>>();
	/**
	 * Model to the servers running an anomalous version of it; a model with no anomaly maps to an
	 * empty list.
	 */
	public static HashMap<String, ArrayList<ServerVersionData>> serverList = new HashMap<String, ArrayList<ServerVersionData>>();
	/**
	 * Guards only the reading and swapping of the two field references, not the map contents.
	 */
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public static GetAnomalyVersionDetailResponse GetAnomalyVersionDetail(GetAnomalyVersionDetailRequest req,
			CriteriaDescriptor crDes) {
		GetAnomalyVersionDetailResponse resp = new GetAnomalyVersionDetailResponse();

		HashMap<String, HashMap<String, FirmwareVersionData>> tmpFirmwareData;
		HashMap<String, ArrayList<ServerVersionData>> tmpServerList;
		// Only the references are copied under the lock; the rest of the method works on that
		// snapshot, which GetAnomalyVersion replaces as a whole rather than editing.
		try {
			lock.readLock().lock();
			tmpFirmwareData = firmwareData;
			tmpServerList = serverList;
		} catch (Exception e) {
			AppLogger.error("fail to get anomaly version detail with exception " + e.getMessage());
			return resp;
		} finally {
			lock.readLock().unlock();
		}

		// A model not present in the last analysis yields an empty response.
		if (!tmpServerList.containsKey(req.getModel()))
			return resp;

		if (!tmpFirmwareData.containsKey(req.getModel()))
			return resp;

		ArrayList<ServerVersionData> modelServerList = tmpServerList.get(req.getModel());
		// Without criteria the response stays empty even for a known model.
		if (crDes == null) {
			return resp;
		}

		int listSize = modelServerList.size();
		int fromIndex = 0;
		int toIndex = 0;
		PaginationDescriptor pagination = crDes.getPaginationObj();
		if (pagination != null) {
			// With 12 servers at 5 per page, maxPage is 2, so a requested page 4 becomes page 2
			// and returns servers 10 and 11. The caller's pagination object is updated in place.
			int maxPage = (listSize - 1) / pagination.getRowCountPerPage();
			maxPage = maxPage > 0 ? maxPage : 0;

			if (pagination.getCurrentPage() > maxPage) {
				pagination.setCurrentPage(maxPage);
			}
			pagination.setTotalItemsCount(listSize);

			fromIndex = pagination.getCurrentPage() * pagination.getRowCountPerPage();
			toIndex = fromIndex + pagination.getRowCountPerPage();
			toIndex = toIndex > listSize ? listSize : toIndex;
		} else {
			toIndex = listSize;
		}

		// subList is a view into the published list, not a copy.
		List<ServerVersionData> serverPageList = modelServerList.subList(fromIndex, toIndex);
		resp.setServers(serverPageList);

		HashMap<String, FirmwareVersionData> modelData = tmpFirmwareData.get(req.getModel());
		// Lists every version of the model with its count, not only the anomalous ones, in HashMap
		// iteration order.
		VersionInfo versions[] = new VersionInfo[modelData.size()];
		int i = 0;
		for (Iterator<Map.Entry<String, FirmwareVersionData>> iter = modelData.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, FirmwareVersionData> entry = iter.next();
			String version = entry.getKey();
			FirmwareVersionData fvd = entry.getValue();

			versions[i] = new VersionInfo(req.getModel(), version, fvd.count());
			i++;
		}
		resp.setVersions(versions);

		return resp;
	}

	public static GetAnomalyVersionResponse GetAnomalyVersion(GetAnomalyVersionRequest req, CriteriaDescriptor crDes,
			int selectedEntityId) throws ConsoleStubException {
		// Built locally and published only at the end, so readers never see a half-built result.
		HashMap<String, HashMap<String, FirmwareVersionData>> newFirmwareData = new HashMap<String, HashMap<String, FirmwareVersionData>>();
		HashMap<String, ArrayList<ServerVersionData>> newServerList = new HashMap<String, ArrayList<ServerVersionData>>();

		// Get all nodes and its properties
		EntityDetailedInfo edi[] = DcmStub.enumerateEntitiesWithDetails(-1, EntityType.NODE);

		// Get full path of all nodes
		EntityDetailedInfoEx entityPath[] = DcmStub.getSubEntityDetailsRecursively(-1,
				EntityType.NODE, false, true);
		// Indexes node paths by entity id for the lookups in both loops below.
		HashMap<Integer, EntityDetailedInfoEx> entityPathMap = new HashMap<Integer, EntityDetailedInfoEx>();
		for (int i = 0; i < entityPath.length; i++) {
			entityPathMap.put(entityPath[i].getEntityId(), entityPath[i]);
		}

		GetAnomalyVersionResponse resp = new GetAnomalyVersionResponse();
		// When no node is found the method returns before publishing, so the previous snapshot
		// stays in place.
		if (edi == null || edi.length == 0) {
			return resp;
		}

		for (int i = 0; i < edi.length; i++) {
			Property properties[] = edi[i].getEntityProperty();
			if (properties == null) {
				continue;
			}

			// getPropertyValue returns "" for a missing property, so nodes lacking a model or
			// firmware version are left out of the analysis.
			String model = FirmwareAnalysis.getPropertyValue(EntityProperty.DEVICE_MODEL, properties);
			if ("".equals(model)) {
				continue;
			}
			String firmwareVersion = FirmwareAnalysis.getPropertyValue(EntityProperty.FIRMWARE_VERSION, properties);
			if ("".equals(firmwareVersion)) {
				continue;
			}
			// May be null when the node has none of the management address properties.
			String ipAddress = getHostAddress(properties);

			HashMap<String, FirmwareVersionData> modelData;
			if (!newFirmwareData.containsKey(model)) {
				modelData = new HashMap<String, FirmwareVersionData>();
				newFirmwareData.put(model, modelData);
			} else {
				modelData = newFirmwareData.get(model);
			}

			FirmwareVersionData firmwareVersionData;
			if (!modelData.containsKey(firmwareVersion)) {
				firmwareVersionData = new FirmwareVersionData(model, firmwareVersion);
				modelData.put(firmwareVersion, firmwareVersionData);
			} else {
				firmwareVersionData = modelData.get(firmwareVersion);
			}

			String name = getPropertyValue(EntityProperty.NAME, properties);
			int entityId = edi[i].getEntityId();
			EntityDetailedInfoEx fullPath = entityPathMap.get(entityId);
			// A node with no path entry still has its version entry created above but is not added
			// as a server.
			if (fullPath != null) {
				ServerVersionData server = new ServerVersionData(name, fullPath.getPathString(),
						fullPath.getIdPath(), entityId, firmwareVersion);
				server.setIpAddress(ipAddress);
				firmwareVersionData.AddServer(server);
			}
		}

		ArrayList<VersionInfo> anomalyVersionArrayList = new ArrayList<VersionInfo>();
		for (Iterator<Map.Entry<String, HashMap<String, FirmwareVersionData>>> modelIter = newFirmwareData.entrySet()
				.iterator(); modelIter.hasNext();) {
			Map.Entry<String, HashMap<String, FirmwareVersionData>> entry = modelIter.next();
			HashMap<String, FirmwareVersionData> versionData = entry.getValue();
			String model = entry.getKey();

			// Each model's versions are gathered as Detectable objects so the detector can judge
			// them against one another; they are cast back to FirmwareVersionData below.
			Detectable detectList[] = new Detectable[versionData.size()];
			ArrayList<ServerVersionData> anomalyServerArrayList = new ArrayList<ServerVersionData>();

			int i = 0;
			for (Iterator<Map.Entry<String, FirmwareVersionData>> versionIter = versionData.entrySet().iterator(); versionIter
					.hasNext();) {
				detectList[i] = versionIter.next().getValue();
				i++;
			}

			// The whole array goes to the detector, and the result is read back from the same
			// objects through IsAnomaly; i equals the number of versions.
			ServerFirmwareDetector.detect(detectList);
			for (int j = 0; j < i; j++) {
				if (detectList[j].IsAnomaly()) {
					FirmwareVersionData fvd = (FirmwareVersionData) detectList[j];
					// With a selected entity, a version is listed only if one of its servers lies
					// under that entity; the break keeps it from being added twice.
					if (selectedEntityId != -1) {
						for (int k = 0; k < fvd.servers.size(); k++) {
							int entityId = fvd.servers.get(k).getEntityId();
							EntityDetailedInfoEx path = entityPathMap.get(entityId);
							if (path != null && getEntityRelation(selectedEntityId, entityId)) {
								anomalyVersionArrayList
										.add(new VersionInfo(fvd.getModel(), fvd.getVersion(), fvd.count()));
								break;
							}
						}
					} else {
						anomalyVersionArrayList.add(new VersionInfo(fvd.getModel(), fvd.getVersion(), fvd.count()));
					}
					// The server list receives every server of an anomalous version, whether or
					// not that version passed the selected-entity filter above.
					anomalyServerArrayList.addAll(fvd.servers);
				}

			}

			// Every model gets an entry, empty when none of its versions is anomalous.
			newServerList.put(model, anomalyServerArrayList);
		}

		// Pages the anomalous versions across all models in the order they were found. With 7
		// versions at 5 per page and page 3 requested, the page is clamped to 1 and versions 5 and
		// 6 are returned.
		PaginationDescriptor pagination = crDes.getPaginationObj();
		int listSize = anomalyVersionArrayList.size();
		int fromIndex = 0;
		int toIndex = 0;
		if (pagination != null) {
			int maxPage = (listSize - 1) / pagination.getRowCountPerPage();
			maxPage = maxPage > 0 ? maxPage : 0;

			if (pagination.getCurrentPage() > maxPage) {
				pagination.setCurrentPage(maxPage);
			}

			fromIndex = pagination.getCurrentPage() * pagination.getRowCountPerPage();
			toIndex = fromIndex + pagination.getRowCountPerPage();
			toIndex = toIndex > listSize ? listSize : toIndex;
			pagination.setTotalItemsCount(listSize);
		} else {
			// Without pagination, just display the whole list
			toIndex = listSize;
			fromIndex = 0;
		}

		// Sized exactly to the page, so toArray fills and returns this same array.
		VersionInfo anomalyVersionList[] = new VersionInfo[toIndex - fromIndex];
		anomalyVersionList = anomalyVersionArrayList.subList(fromIndex, toIndex).toArray(anomalyVersionList);
		resp.setVersionInfo(anomalyVersionList);

		// Both fields are swapped together under the write lock, so a reader sees the model map
		// and server list from the same run.
		try {
			lock.writeLock().lock();
			firmwareData = newFirmwareData;
			serverList = newServerList;
		} catch (Exception e) {
			AppLogger.error("fail to get anomaly version with exception " + e.getMessage());
			return resp;
		} finally {
			lock.writeLock().unlock();
		}
		return resp;
	}

	/**
	 * Reached only with a selected entity. The walk starts at the node's parent, so a node never
	 * matches its own id; a parent of 0 or a stub error means no match.
	 */
	private static boolean getEntityRelation(int dcEntityId, int nodeEntityId) {
		int entityId = nodeEntityId;
		do {
			try {
				entityId = DcmStub.getPhysicalParent(entityId);
			} catch (ConsoleStubException e) {
				return false;
			}
			if (entityId == 0) {
				return false;
			}
		} while (entityId != dcEntityId);

		return true;
	}

	/**
	 * Scans all properties, so when a name occurs more than once the last value wins; returns ""
	 * when the name is absent.
	 */
	public static String getPropertyValue(EntityProperty name, Property[] properties) {
		String value = "";
		for (Property property : properties) {
			if (property.getName().equals(name)) {
				value = property.getValue();
			}
		}

		return value;
	}

	/**
	 * Checks the five address kinds in the properties' own order, with no preference among kinds;
	 * returns null if none is present.
	 */
	private static String getHostAddress(Property[] properties) {
		// Return the first management address found
		for (Property property : properties) {
			switch (property.getName()) {
			case BMC_ADDRESS:
			case SNMP_ADDRESS:
			case SSH_ADDRESS:
			case HTTPS_ADDRESS:
			case INBAND_ADDRESS:
				return property.getValue();
			default:
				continue;
			}
		}
		return null;
	}

	/**
	 * Writes a CSV of the anomalous servers of the requested model from the last published
	 * snapshot; the header line is written even when the model is unknown.
	 */
	public static void exportFirmwareAnomaly(GetAnomalyVersionDetailRequest reqData, PrintWriter writer) {
		String header = "server name,address,management processor firmware version,percentage of the firmware version";
		writer.println(header);

		HashMap<String, HashMap<String, FirmwareVersionData>> tmpFirmwareData;
		HashMap<String, ArrayList<ServerVersionData>> tmpServerList;
		try {
			lock.readLock().lock();
			tmpFirmwareData = FirmwareAnalysis.firmwareData;
			tmpServerList = serverList;
		} catch (Exception e) {
			AppLogger.error("fail to export firmware anomaly with exception " + e.getMessage());
			return;
		} finally {
			lock.readLock().unlock();
		}

		if (!tmpServerList.containsKey(reqData.getModel())) {
			return;
		}

		if (!tmpFirmwareData.containsKey(reqData.getModel())) {
			return;
		}

		HashMap<String, FirmwareVersionData> modelData = tmpFirmwareData.get(reqData.getModel());
		int count = 0;
		for (FirmwareVersionData versionData : modelData.values()) {
			count += versionData.count();
		}

		HashMap<String, Double> percentage = new HashMap<String, Double>();
		for (String version : modelData.keySet()) {
			// This version's share of all servers counted for the model; for example, counts 3 and
			// 1 give 75.00% and 25.00%.
			double ratio = (modelData.get(version).count() * 1.0 / count) * 100d;
			percentage.put(version, ratio);
		}

		ArrayList<ServerVersionData> modelServerList = tmpServerList.get(reqData.getModel());
		// Only servers in serverList, that is those on anomalous versions, are written; a null
		// address prints as "null".
		for (ServerVersionData sp : modelServerList) {
			if (percentage.containsKey(sp.getVersion())) {
				String csvLine = String.format("%s,%s,%s,%.2f%%", sp.getName(), sp.getIpAddress(), sp.getVersion(),
						percentage.get(sp.getVersion()));
				writer.println(csvLine);
			}
		}

		// Flushed but not closed, so closing the writer is left to the caller.
		writer.flush();
	}
}
