/*
 * Keeps an in-memory list of network discovery tasks, loaded from the database by init, and runs
 * each task on a worker pool that scans an IPv4 range in chunks of ten addresses. Each chunk goes
 * to DcmStub.discoverEntities, and each device found is either merged into an existing managed
 * entity or added as a new one through DcModel. The shared task list and its per-task counters are
 * guarded by one read-write lock, and entity creation is serialised by a separate lock.
 * getInstance and init must run before submitTask or startTask, because the pool only exists after
 * init; close shuts the pool down and empties the list.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton whose constructor is private, so every caller shares the one task list, lock and pool
 * reached through getInstance.
 */
public class DiscoveryManager {

	/**
	 * Holds every known task, both running and finished; it is read and changed only while
	 * discovery_task_list_rw_lock is held, and init replaces it with the rows loaded from the
	 * database.
	 */
	LinkedList<DiscoveryTaskInfo> discovery_task_list = new LinkedList<DiscoveryTaskInfo>();
	/**
	 * Writers are submitTask, deleteTask, init, close and the worker counter updates; readers are
	 * the list snapshot and task lookup.
	 */
	ReentrantReadWriteLock discovery_task_list_rw_lock = new ReentrantReadWriteLock();

	/**
	 * Stays null until init runs and is set back to null by close.
	 */
	ThreadPoolExecutor threadPool;
	/**
	 * Makes the lookup of an existing entity and the creation of a new one happen as one step
	 * across all worker threads.
	 */
	private Lock add_entity_lock = new ReentrantLock();

	static DiscoveryManager instance = null;

	private DiscoveryManager() {
	}

	/**
	 * Only creates the object; the pool and the task list are filled later by init.
	 */
	public static DiscoveryManager getInstance() throws ConsoleDbException,
			ConsoleSecurityException {
		if (instance == null) {
			instance = new DiscoveryManager();
		}
		return instance;
	}

	/**
	 * Tasks loaded from the database are marked as finished and not running, so none of them
	 * counts as in progress and any of them can be started again with startTask.
	 */
	public void init() throws ConsoleDbException, ConsoleSecurityException {
		AppLogger.info("init discovery manager...");
		// The queue is unbounded, so once the 16 core threads are busy further tasks wait in the
		// queue rather than starting new threads; idle threads, core ones included, exit after 10
		// seconds.
		threadPool = new ThreadPoolExecutor(16, 32, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		threadPool.allowCoreThreadTimeOut(true);

		discovery_task_list_rw_lock.writeLock().lock();
		try {
			discovery_task_list = DatabaseAccess.getInstance()
					.getDiscoveyTaskInfo();
			for (DiscoveryTaskInfo task : discovery_task_list) {
				task.setProgress(100);
				task.setRunning(false);
			}
		} finally {
			discovery_task_list_rw_lock.writeLock().unlock();
		}

		AppLogger.info("init discovery done.");

	}

	public void close() {
		AppLogger.info("close discovery manager...");

		if (threadPool != null) {
			threadPool.shutdown();
			try {
				// Workers get up to 5 seconds to finish; an interrupt during the wait is ignored
				// and shutdownNow then interrupts whatever is still running.
				threadPool.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			threadPool.shutdownNow();
			threadPool = null;
		}

		discovery_task_list_rw_lock.writeLock().lock();
		try {
			discovery_task_list.clear();
		} finally {
			discovery_task_list_rw_lock.writeLock().unlock();
		}

		AppLogger.info("discovery manager closed.");

	}

	/**
	 * Returns GeneralTaskInfo copies rather than the live tasks, so callers never see the counters
	 * change while they read them; if any copy fails, the copies made so far are returned.
	 */
	public ArrayList<GeneralTaskInfo> getDiscoveryTaskList() {
		discovery_task_list_rw_lock.readLock().lock();
		ArrayList<GeneralTaskInfo> ret = new ArrayList<GeneralTaskInfo>(
				discovery_task_list.size());
		try {
			for (DiscoveryTaskInfo task : discovery_task_list) {
				GeneralTaskInfo taskCopy = new GeneralTaskInfo(task);
				// set elapsed time
				if (taskCopy.getProgress() != 100) {
					// Elapsed whole seconds since the task began; for example, a task begun 95 500
					// ms ago shows 95. Finished tasks keep the elapsed value stored when they
					// ended.
					long elapsed = (new Date().getTime() - task.getBegin_date()
							.getTime()) / 1000;
					taskCopy.setElapsed(elapsed);
				}
				ret.add(taskCopy);
			}
		} catch (Exception e) {
		} finally {
			discovery_task_list_rw_lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * The database row is removed first; if that throws, the in-memory list is left unchanged.
	 */
	public void deleteTask(int taskId) throws ConsoleDbException,
			ConsoleSecurityException {
		DatabaseAccess.getInstance().deleteDiscoveryTask(taskId);
		discovery_task_list_rw_lock.writeLock().lock();
		try {
			for (DiscoveryTaskInfo task : discovery_task_list) {
				if (task.getTaskId() == taskId) {
					// Breaking right after the removal stops the for-each loop before its iterator
					// would see the changed list and throw.
					discovery_task_list.remove(task);
					break;
				}
			}
		} finally {
			discovery_task_list_rw_lock.writeLock().unlock();
		}
	}

	/**
	 * Counters and begin date are reset before the task is stored, and the whole insert-and-start
	 * runs under the write lock so no reader sees the task half added.
	 */
	public int submitTask(DiscoveryTaskInfo task) throws ConsoleDbException,
			ConsoleSecurityException {
		discovery_task_list_rw_lock.writeLock().lock();
		try {
			task.setDiscoveredCount(0);
			task.setElapsed(0);
			task.setBegin_date(new Date());
			DatabaseAccess.getInstance().addDiscoveryTask(task);
			// The id is read from the task only after addDiscoveryTask has stored it.
			int taskId = task.getTaskId();
			discovery_task_list.add(task);
			// startTask takes the read lock while this thread holds the write lock; a
			// ReentrantReadWriteLock lets the writer do this, so it does not block.
			startTask(taskId);
			return taskId;
		} finally {
			discovery_task_list_rw_lock.writeLock().unlock();
		}
	}

	/**
	 * Looks the task up by id; an unknown id or a task already marked running returns silently, so
	 * a task never has two workers at once.
	 */
	public void startTask(int taskId) {
		discovery_task_list_rw_lock.readLock().lock();
		try {
			DiscoveryTaskInfo task = null;
			for (DiscoveryTaskInfo taskInfo : discovery_task_list) {
				if (taskInfo.getTaskId() == taskId) {
					task = taskInfo;
					task.setElapsed(0);
					break;
				}
			}
			if (task == null) {
				return;
			}
			if (task.isRunning()) {
				return;
			}
			// Needs init to have run, since threadPool is null before it and after close.
			threadPool.submit(new DiscoveryThreadPoolTask(task));
			task.setRunning(true);
		} finally {
			discovery_task_list_rw_lock.readLock().unlock();
		}

	}

	/**
	 * Worker for one task: reads its settings from a clone and writes progress back to the shared
	 * task object under the write lock.
	 */
	private class DiscoveryThreadPoolTask implements Runnable, Serializable {
		private static final long serialVersionUID = 3214790712625423949L;

		DiscoveryTaskInfo task;

		public DiscoveryThreadPoolTask(DiscoveryTaskInfo task) {
			this.task = task;
		}

		@Override
		public void run() {
			DiscoveryTaskInfo taskCopy = null;

			discovery_task_list_rw_lock.readLock().lock();
			try {
				// The clone is taken under the read lock so the settings used for the whole run
				// are a consistent snapshot, while the shared task keeps receiving counter
				// updates; if cloning fails, the run ends here.
				taskCopy = (DiscoveryTaskInfo) task.clone();
			} catch (Exception e) {
				return;
			} finally {
				discovery_task_list_rw_lock.readLock().unlock();
			}

			String[] startIpArray = taskCopy.getStartIp().split("\\.");
			String[] endIpArray = taskCopy.getEndIp().split("\\.");

			long startIpTotal = Integer.parseInt(startIpArray[3])
					+ (Integer.parseInt(startIpArray[2]) << 8)
					+ (Integer.parseInt(startIpArray[1]) << 16)
					+ (Integer.parseInt(startIpArray[0]) << 24);
			long endIpTotal = Integer.parseInt(endIpArray[3])
					+ (Integer.parseInt(endIpArray[2]) << 8)
					+ (Integer.parseInt(endIpArray[1]) << 16)
					+ (Integer.parseInt(endIpArray[0]) << 24);

			// A range whose end is below its start is not scanned at all.
			if (endIpTotal < startIpTotal) {
				return;
			}

			int requestCount = 0;
			final int step = 10;

			long subStartIp = 0, subEndIp = 0;
			// cut the big ip range into small ranges with step of 10
			int subIpRanges = (int) ((endIpTotal - startIpTotal + 1) / step);
			for (int i = 0; i < subIpRanges; i++) {
				requestCount++;
			}
			int subIpRangeLeft = (int) ((endIpTotal - startIpTotal + 1) % step);
			if (subIpRangeLeft > 0) {
				requestCount++;
			}

			// Progress counters are reset on the shared task, not the copy, so readers of the list
			// see the new request total before the first chunk is answered.
			discovery_task_list_rw_lock.writeLock().lock();
			try {
				task.setRequestCount(requestCount);
				task.setResponseCount(0);
				task.setDiscoveredCount(0);
				task.setElapsed(0);
				task.setBegin_date(new Date());
			} finally {
				discovery_task_list_rw_lock.writeLock().unlock();
			}

			// Shared across all chunks of this run, so a platform id found again in a later chunk
			// is counted as a duplicate and not as a new device.
			HashSet<String> foundPlatformIds = new HashSet<String>();
			for (int i = 0; i < subIpRanges; i++) {
				subStartIp = startIpTotal + i * step;
				subEndIp = subStartIp + step - 1;
				discoverIPRange(taskCopy, subStartIp, subEndIp, foundPlatformIds);
			}
			// left IP count less than a step
			if (subIpRangeLeft > 0) {
				subStartIp = startIpTotal + subIpRanges * step;
				subEndIp = endIpTotal;
				discoverIPRange(taskCopy, subStartIp, subEndIp, foundPlatformIds);
			}
			// finish discovery
			discovery_task_list_rw_lock.writeLock().lock();
			try {
				// Elapsed time is measured from the begin date reset at the start of this run; any
				// failure while saving is swallowed.
				long elapsed = (new Date().getTime() - task.getBegin_date()
						.getTime()) / 1000;
				task.setElapsed(elapsed);
				// updates task information in database
				DatabaseAccess.getInstance().editDiscoveryTask(task);
				task.setRunning(false);
			} catch (Exception e) {
			} finally {
				discovery_task_list_rw_lock.writeLock().unlock();
			}
		}

		/**
		 * Scans one chunk and adds what it finds to the task's counters; the finally block counts
		 * the chunk as answered even when discovery throws, so responseCount reaches requestCount
		 * once every chunk has been tried.
		 */
		private void discoverIPRange(DiscoveryTaskInfo taskCopy, long subStartIp,
				long subEndIp, HashSet<String> foundPlatformIds) {
			int discoverdCount = 0;
			try {

				List<Property> discoveryProperties = new LinkedList<Property>();
				// Each protocol setting name must match an EntityProperty constant; an unknown
				// name makes valueOf throw, and the chunk then ends with zero devices discovered.
				for (int i = 0; i < taskCopy.getProtocolInfo().length; i++) {
					Property prop = new Property();
					prop.setName(EntityProperty.valueOf(taskCopy.getProtocolInfo()[i]
							.getName()));
					prop.setValue(taskCopy.getProtocolInfo()[i].getValue());
					discoveryProperties.add(prop);
				}
				ProtocolType protocol = ProtocolType.valueOf(taskCopy.getProtocolType());

				// Only the exact text "true", in any letter case, turns on authentication; a
				// missing or different value leaves it off.
				boolean needAuthenticate = "true"
						.equalsIgnoreCase(Configuration
								.getProperty(InternalProperty.VALIDATE_AUTH_IN_DISCOVERY
										.name()));
				// ask the plugins to authenticate discovered entities
				// for these protocols when validation is configured
				if (needAuthenticate && (
						protocol == ProtocolType.HTTPS ||
						protocol == ProtocolType.WS_MAN ||
						protocol == ProtocolType.SSH ||
						protocol == ProtocolType.INBAND_PROTOCOL)) {
					discoveryProperties.add(new Property(EntityProperty.AUTHENTICATE_ENTITY, "True"));
				}

				EntityDiscoverInfo[] disResult;
				// Turns the packed number back into dotted text by taking each byte from the most
				// significant down; for example 167772161 gives 10.0.0.1.
				String startIpString = ((subStartIp >> 24) & 0x000000ff) + "."
						+ ((subStartIp >> 16) & 0x000000ff) + "."
						+ ((subStartIp >> 8) & 0x000000ff) + "."
						+ ((subStartIp >> 0) & 0x000000ff);
				String endIpString = ((subEndIp >> 24) & 0x000000ff) + "."
						+ ((subEndIp >> 16) & 0x000000ff) + "."
						+ ((subEndIp >> 8) & 0x000000ff) + "."
						+ ((subEndIp >> 0) & 0x000000ff);

				LinkedList<EntityDiscoverInfoExtend> result = new LinkedList<EntityDiscoverInfoExtend>();
				// SNMP v1/v2c is probed twice over the same chunk, first as V1 and then as V2C, by
				// changing the value of the one property object already added to the list.
				if (protocol == ProtocolType.SNMPv1v2c) {
					Property prop = new Property();
					prop.setName(EntityProperty.SNMP_PROTOCOL);
					prop.setValue("V1");
					discoveryProperties.add(prop);
					EntityDiscoverInfo[] resultV1 = DcmStub.discoverEntities(
							startIpString, endIpString, taskCopy.getNetMask(),
							ProtocolType.valueOf(taskCopy.getProtocolType()),
							discoveryProperties
									.toArray(new Property[discoveryProperties
											.size()]));
					// After this call the list still carries V2C as the SNMP version, which
					// matters because the same list is later passed to addEntityToDcm.
					prop.setValue("V2C");
					EntityDiscoverInfo[] resultV2C = DcmStub.discoverEntities(
							startIpString, endIpString, taskCopy.getNetMask(),
							ProtocolType.valueOf(taskCopy.getProtocolType()),
							discoveryProperties
									.toArray(new Property[discoveryProperties
											.size()]));
					// Every V2C answer is kept, and a V1 answer is kept only if no V2C answer has
					// the same address, compared ignoring case; for example V2C finding .3 and V1
					// finding .3 and .5 gives .3 as V2C and .5 as V1.
					if (resultV2C != null) {
						for (EntityDiscoverInfo discoverInfo : resultV2C) {
							result.add(new EntityDiscoverInfoExtend(
									discoverInfo, "V2C"));
						}
					}
					if (resultV1 != null) {
						for (EntityDiscoverInfo discoverInfo : resultV1) {
							boolean exist = false;
							if (resultV2C != null && resultV2C.length != 0) {
								for (EntityDiscoverInfo discoverInfoV2C : resultV2C) {
									if (discoverInfoV2C.getAddress()
											.equalsIgnoreCase(
													discoverInfo.getAddress())) {
										exist = true;
										break;
									}
								}
							} else {
								exist = false;
							}
							if (!exist) {
								result.add(new EntityDiscoverInfoExtend(
										discoverInfo, "V1"));
							}
						}
					}
				} else {
					disResult = DcmStub
							.discoverEntities(startIpString, endIpString,
									taskCopy.getNetMask(), ProtocolType
											.valueOf(taskCopy.getProtocolType()),
									discoveryProperties
											.toArray(new Property[discoveryProperties
													.size()]));
					// When an HTTPS scan finds nothing, the user and password settings are renamed
					// to the basic-auth names and the chunk is scanned once more with the same
					// values.
					if (disResult.length == 0 && protocol == ProtocolType.HTTPS) {
						for (Property prop : discoveryProperties) {
							if (prop.getName() == EntityProperty.UCS_USER) {
								prop.setName(EntityProperty.HTTP_BASIC_USER);
							}
							if (prop.getName() == EntityProperty.UCS_PASSWORD) {
								prop.setName(EntityProperty.HTTP_BASIC_PASSWORD);
							}
						}
						disResult = DcmStub.discoverEntities(startIpString,
								endIpString, taskCopy.getNetMask(), ProtocolType
										.valueOf(taskCopy.getProtocolType()),
								discoveryProperties
										.toArray(new Property[discoveryProperties
												.size()]));
					}
					// Only SNMPv3 results are tagged with a version; every other protocol gets an
					// empty tag.
					for (EntityDiscoverInfo discoverInfo : disResult) {
						result.add(new EntityDiscoverInfoExtend(discoverInfo,
								ProtocolType.valueOf(taskCopy.getProtocolType()) == ProtocolType.SNMPv3 ? "V3"
										: ""));
					}
				}
				int failedCount = 0;

				int duplicatedPlatformIdCount = 0;
				// Duplicates are checked only after the add or update succeeded; a result with no
				// platform id is never recorded, so it can never be counted as a duplicate.
				for (EntityDiscoverInfoExtend discoverInfo : result) {
					if (!addEntityToDcm(ProtocolType.valueOf(taskCopy
							.getProtocolType()), discoverInfo,
							discoveryProperties
									.toArray(new Property[discoveryProperties
											.size()]))) {
						failedCount++;
					} else {
						String platformId = discoverInfo.getPlatformId();
						if (foundPlatformIds.contains(platformId)) {
							duplicatedPlatformIdCount++;
						} else if (platformId != null && !platformId.isEmpty()) {
							foundPlatformIds.add(platformId);
						}
					}
				}

				// For example, 6 results with 1 failure and 2 duplicate platform ids add 3 to this
				// chunk's count.
				discoverdCount += result.size() - failedCount - duplicatedPlatformIdCount;
			} catch (Exception e) {
				AppLogger.info("Discovery exception:" + e.getMessage());
			} finally {
				// The counters are updated under the write lock because several chunks of the task
				// share them and readers copy them.
				discovery_task_list_rw_lock.writeLock().lock();
				try {
					task.setResponseCount(task.getResponseCount() + 1);
					task.setDiscoveredCount(task.getDiscoveredCount() + discoverdCount);
				} finally {
					discovery_task_list_rw_lock.writeLock().unlock();
				}
			}
		}

		/**
		 * Returns true when the device was merged into an existing entity or added as a new one,
		 * and false when it was not; all of this runs under add_entity_lock.
		 */
		private boolean addEntityToDcm(ProtocolType protocol,
				EntityDiscoverInfoExtend discoveryDeviceInfo,
				Property[] discoveryProperties) {
			add_entity_lock.lock();
			try {
				// A positive id means an entity already matches this device, so its stored
				// properties are updated rather than a second entity being created.
				int existingEntityId = getManaged(protocol, discoveryDeviceInfo);
				if (existingEntityId > 0) {
					LinkedList<Property> existingDeviceInfo = getExistingDeviceInfo(
							existingEntityId, protocol);
					// A null result means the protocol has no property template or reading the
					// entity failed; the device then counts as failed.
					if (existingDeviceInfo == null) {
						return false;
					}
					Property existingNameProp = null, existingIpProp = null, existingSnmpVersionProp = null;
					// Property names are compared as text ignoring case; whichever address
					// property the template holds becomes the one the new address is written to.
					for (Property prop : existingDeviceInfo) {
						String propName = prop.getName().toString();
						if (propName
								.equalsIgnoreCase(EntityProperty.NAME
										.toString())) {
							existingNameProp = prop;
						}
						if (propName
								.equalsIgnoreCase(EntityProperty.BMC_ADDRESS
										.toString())
								|| propName
										.equalsIgnoreCase(EntityProperty.SNMP_ADDRESS
												.toString())
								|| propName
										.equalsIgnoreCase(EntityProperty.HTTPS_ADDRESS
												.toString())
								|| propName
										.equalsIgnoreCase(EntityProperty.SSH_ADDRESS
												.toString())
								|| propName
										.equalsIgnoreCase(EntityProperty.INBAND_ADDRESS
												.toString())
								) {
							existingIpProp = prop;
						} else if (propName
								.equalsIgnoreCase(EntityProperty.SNMP_PROTOCOL
										.toString())) {
							existingSnmpVersionProp = prop;
						}
					}
					// The update goes ahead only if both a name property and an address property
					// were found among the existing properties.
					if (existingNameProp != null && existingIpProp != null) {
						// keep existing name, change ip, user/password/key to
						// what we discovered
						existingIpProp.setValue(discoveryDeviceInfo.getAddress());
						// Each existing property takes the value of the first discovery setting
						// with the same name, so the stored credentials follow the ones used in
						// this scan.
						for (Property existingProp : existingDeviceInfo) {
							for (Property newProp : discoveryProperties) {
								if (existingProp
										.getName()
										.toString()
										.equalsIgnoreCase(
												newProp.getName().toString())) {
									existingProp.setValue(newProp.getValue());
									break;
								}
							}
						}
						if (existingSnmpVersionProp != null) {
							existingSnmpVersionProp
									.setValue(discoveryDeviceInfo
											.getSnmpVersion());
						}

						updateExistingDeviceInfo(existingEntityId,
								existingDeviceInfo);

						if (protocol == ProtocolType.IPMI || protocol == ProtocolType.SSH) {
							LinkedList<Property> propertyList = new LinkedList<Property>();
							propertyList.addAll(Arrays
									.asList(discoveryProperties));
							propertyList.add(new Property(protocol == ProtocolType.IPMI ?
									EntityProperty.BMC_ADDRESS : EntityProperty.SSH_ADDRESS,
									discoveryDeviceInfo.getAddress()));

						}

						// An updated entity counts as a success even though
						// updateExistingDeviceInfo only logs a failure and does not report it.
						return true;
					} else {
						return false;
					}
				}

				// Left empty unless a connector-specific branch below builds a name; an empty name
				// is then filled from a lookup of the address.
				String hostName = "";
				LinkedList<Property> entityProperties = new LinkedList<Property>();
				// Each protocol stores the discovered address under its own address property; a
				// protocol not listed here is not added, and the method returns false.
				switch (protocol) {
				case IPMI:
					entityProperties
							.add(new Property(EntityProperty.BMC_ADDRESS,
									discoveryDeviceInfo.getAddress()));
					break;
				case SNMPv1v2c:
					entityProperties
							.add(new Property(EntityProperty.SNMP_ADDRESS,
									discoveryDeviceInfo.getAddress()));
					entityProperties
							.add(new Property(EntityProperty.SNMP_PROTOCOL,
									discoveryDeviceInfo.getSnmpVersion()));
					break;
				case SNMPv3:
					entityProperties
							.add(new Property(EntityProperty.SNMP_ADDRESS,
									discoveryDeviceInfo.getAddress()));
					entityProperties
							.add(new Property(EntityProperty.SNMP_PROTOCOL,
									discoveryDeviceInfo.getSnmpVersion()));
					break;
				case WS_MAN:
					entityProperties
							.add(new Property(EntityProperty.HTTPS_ADDRESS,
									discoveryDeviceInfo.getAddress()));
					entityProperties.add(new Property(
							EntityProperty.REQUESTED_TIMEOUT, "60"));
					break;
				case HTTPS:
					entityProperties
							.add(new Property(EntityProperty.HTTPS_ADDRESS,
									discoveryDeviceInfo.getAddress()));
					entityProperties.add(new Property(
							EntityProperty.REQUESTED_TIMEOUT, "60"));
					// For this connector the distinguished name is stored and also used to build a
					// host name, so separate units behind one address get different names.
					if (discoveryDeviceInfo.getConnectorName().contains(
							"ciscoUCS")) {
						entityProperties
								.add(new Property(
										EntityProperty.DISTINGUISHED_NAME,
										discoveryDeviceInfo
												.getDistinguishedName()));
						hostName = "Enclosure - "
								+ discoveryDeviceInfo.getAddress() + " - "
								+ discoveryDeviceInfo.getDistinguishedName();
					}
					break;
				case SSH:
					entityProperties
							.add(new Property(EntityProperty.SSH_ADDRESS,
									discoveryDeviceInfo.getAddress()));
					if ("enclosure".equalsIgnoreCase(discoveryDeviceInfo
							.getDeviceType())) {
						entityProperties.add(new Property(
								EntityProperty.REQUESTED_TIMEOUT, "60"));
					}
					if ("com.intel.dcm.plugin.hpSLAPMPlugin"
							.equalsIgnoreCase(discoveryDeviceInfo
									.getConnectorName())) {
						entityProperties.add(new Property(
								EntityProperty.SERIAL_NUMBER,
								discoveryDeviceInfo.getSerialNumber()));
						hostName = "Enclosure - "
								+ discoveryDeviceInfo.getAddress() + " - "
								+ discoveryDeviceInfo.getAssetTag();
					}
					break;
				case INBAND_PROTOCOL:
					entityProperties
							.add(new Property(EntityProperty.INBAND_ADDRESS,
									discoveryDeviceInfo.getAddress()));
					break;
				default:
					return false;
				}

				// getCanonicalHostName returns the address text when the reverse lookup finds
				// nothing; only an address that cannot be resolved at all falls back to device
				// type plus address.
				if (hostName.equalsIgnoreCase("")) {
					try {
						InetAddress host = InetAddress
								.getByName(discoveryDeviceInfo.getAddress());
						hostName = host.getCanonicalHostName();
					} catch (UnknownHostException e) {
						hostName = discoveryDeviceInfo.getDeviceType() + " - "
								+ discoveryDeviceInfo.getAddress();
					}
				}

				// Only the four PDU connector names listed here get the extra naming and
				// distinguished-name handling.
				if ("com.intel.dcm.plugin.chatsWorthPduPlugin"
						.equalsIgnoreCase(discoveryDeviceInfo.getConnectorName())|| 
						"com.intel.dcm.plugin.raritanPduPlugin"
						.equalsIgnoreCase(discoveryDeviceInfo.getConnectorName())||
						"com.intel.dcm.plugin.bayTechPduPlugin"
						.equalsIgnoreCase(discoveryDeviceInfo.getConnectorName())||
						"com.intel.dcm.plugin.serverTechPduPlugin"
						.equalsIgnoreCase(discoveryDeviceInfo.getConnectorName())) {
					// append the name reported by the PDU to the host name
					String name = discoveryDeviceInfo.getName();
					if (name != null && !name.isEmpty()) {
						hostName = hostName + " - "	+ discoveryDeviceInfo.getName();
					} else {
						hostName = hostName
								+ (discoveryDeviceInfo.getDistinguishedName() != null ? " - "
										+ discoveryDeviceInfo
												.getDistinguishedName() : "");
					}
					if (discoveryDeviceInfo.getDistinguishedName() != null) {
						entityProperties.add(new Property(
								EntityProperty.DISTINGUISHED_NAME,
								discoveryDeviceInfo.getDistinguishedName()));
					}
				}
				// The name, connector and server id are added for every new entity, whatever the
				// protocol.
				entityProperties.add(new Property(EntityProperty.NAME,
						hostName));
				entityProperties.add(new Property(EntityProperty.CONNECTOR_NAME,
						discoveryDeviceInfo.getConnectorName()));
				entityProperties.add(new Property(EntityProperty.DCM_SERVER_ID,
						"-2"));
				// A missing or empty platform id is not stored, and such an entity can later be
				// found again by getManaged only through the HTTPS address and distinguished-name
				// match.
				String platformId = discoveryDeviceInfo.getPlatformId();
				if (platformId != null && !platformId.isEmpty()) {
					entityProperties.add(new Property(EntityProperty.PLATFORM_ID,
							platformId));
				}
				EntityType entityType;
				// Device type "enclosure", in any letter case, becomes an ENCLOSURE entity; every
				// other type becomes a NODE with a derated power of 10 for "pdu" and 400
				// otherwise.
				if ("enclosure".equalsIgnoreCase(discoveryDeviceInfo
						.getDeviceType())) {
					entityType = EntityType.ENCLOSURE;
				} else {

					if ("pdu".equalsIgnoreCase(discoveryDeviceInfo
							.getDeviceType())) {
						entityProperties.add(new Property(
								EntityProperty.DERATED_PWR, "10"));
					} else {
						entityProperties.add(new Property(
								EntityProperty.DERATED_PWR, "400"));
					}
					entityType = EntityType.NODE;
				}
				// PDU and UPS entities get no dimension; for the others it is 10 for an enclosure
				// and 1 for a node.
				if (!"pdu".equalsIgnoreCase(discoveryDeviceInfo.getDeviceType())
						&& !"ups".equalsIgnoreCase(discoveryDeviceInfo.getDeviceType())) {
					entityProperties.add(new Property(EntityProperty.DIMENSION,
							(entityType == EntityType.ENCLOSURE ? "10" : "1")));
				}
				// The scan's SNMP version setting is left out because the switch above already
				// added the version found for this device, which for SNMP v1/v2c can differ from
				// the V2C left in the scan settings.
				for (int i = 0; i < discoveryProperties.length; i++) {
					if (discoveryProperties[i].getName() != EntityProperty.SNMP_PROTOCOL) {
						entityProperties.add(discoveryProperties[i]);
					}
				}
				// The creation date text comes from DcModel.dateFormatter, so it uses the same
				// format as the rest of the model.
				entityProperties.add(new Property(
						EntityProperty.CREATION_DATE, DcModel.dateFormatter
								.format(new Date())));

				try {
					int id = DcModel.addEntity(entityType, entityProperties
							.toArray(new Property[0]), discoveryDeviceInfo
							.getNodeCaps(), discoveryDeviceInfo.getModel(), true);
					// Only Server and Blade device types also get an EPRActionInfo row for the new
					// id; any exception while adding turns into a false result.
					if (discoveryDeviceInfo.getDeviceType().equalsIgnoreCase(
							DeviceType.Server.name())
							|| discoveryDeviceInfo.getDeviceType()
									.equalsIgnoreCase(
											DeviceType.Blade.name())) {
						DatabaseAccess.getInstance().addEPRActionInfo(
								new EPRActionInfo(id, 0));
					}
					return true;
				} catch (Exception e) {
					return false;
				}
			} finally {
				add_entity_lock.unlock();
			}
		}
	}

	/**
	 * Returns the id of an entity that already stands for this device, or 0 when there is none or
	 * a lookup throws.
	 */
	public int getManaged(ProtocolType protocol,
			EntityDiscoverInfoExtend discoveryInfo) {
		try {
			String platformId = discoveryInfo.getPlatformId();
			if (platformId == null || platformId.isEmpty()) {
				// Without a platform id, only HTTPS devices can be matched, and only when one
				// entity has both the same address and the same distinguished name.
				if (protocol == ProtocolType.HTTPS) {
					int[] addressIds = DcmStub.findEntities(
							EntityProperty.HTTPS_ADDRESS,
							discoveryInfo.getAddress(), true);
					if (addressIds.length == 0) {
						return 0;
					} else {
						int[] dnIds = DcmStub.findEntities(
								EntityProperty.DISTINGUISHED_NAME,
								discoveryInfo.getDistinguishedName(), true);
						if (dnIds.length == 0) {
							return 0;
						} else {
							// Returns the first id found in both lists; for example address ids
							// {4, 7} and name ids {7, 9} give 7, and lists with no common id fall
							// through to 0.
							for (int id : addressIds) {
								for (int id1 : dnIds) {
									if (id == id1) {
										return id;
									}
								}
							}
						}
					}
				}
				return 0;
			}
			// When several entities share the platform id, the first one returned is used.
			int[] entityIds = DcmStub.findEntities(EntityProperty.PLATFORM_ID,
					platformId, true);
			return entityIds.length > 0 ? entityIds[0] : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Builds a list of the property names this protocol uses, all with null values, then fills in
	 * the entity's current values by name ignoring case; names the entity lacks stay null.
	 */
	public LinkedList<Property> getExistingDeviceInfo(int entityId,
			ProtocolType protocol) {
		LinkedList<Property> ret = new LinkedList<Property>();
		final Property name = new Property(EntityProperty.NAME, null);
		ret.add(name);
		switch (protocol) {
		case IPMI:
			ret.add(new Property(EntityProperty.BMC_ADDRESS, null));
			ret.add(new Property(EntityProperty.BMC_USER, null));
			ret.add(new Property(EntityProperty.BMC_PASSWORD, null));
			ret.add(new Property(EntityProperty.BMC_KEY, null));
			break;
		case SNMPv1v2c:
			ret.add(new Property(EntityProperty.SNMP_ADDRESS, null));
			ret.add(new Property(EntityProperty.SNMP_COMMUNITY_STRING, null));
			ret.add(new Property(EntityProperty.SNMP_PROTOCOL, null));
			break;
		case SNMPv3:
			ret.add(new Property(EntityProperty.SNMP_ADDRESS, null));
			ret.add(new Property(EntityProperty.SNMP_USER, null));
			ret.add(new Property(EntityProperty.SNMP_AUTHENTICATION_PASSWORD,
					null));
			ret.add(new Property(EntityProperty.SNMP_ENCRYPTION_PASSWORD, null));
			ret.add(new Property(EntityProperty.SNMP_PROTOCOL, null));
			ret.add(new Property(
					EntityProperty.SNMP_AUTHENTICATION_PROTOCOL, null));
			ret.add(new Property(EntityProperty.SNMP_ENCRYPTION_PROTOCOL,
					null));
			break;
		case WS_MAN:
			ret.add(new Property(EntityProperty.HTTPS_ADDRESS, null));
			ret.add(new Property(EntityProperty.HTTP_BASIC_USER, null));
			ret.add(new Property(EntityProperty.HTTP_BASIC_PASSWORD, null));
			break;
		case HTTPS:
			ret.add(new Property(EntityProperty.HTTPS_ADDRESS, null));
			ret.add(new Property(EntityProperty.UCS_USER, null));
			ret.add(new Property(EntityProperty.UCS_PASSWORD, null));
			break;
		case SSH:
			ret.add(new Property(EntityProperty.SSH_ADDRESS, null));
			ret.add(new Property(EntityProperty.SSH_USER, null));
			ret.add(new Property(EntityProperty.SSH_PASSWORD, null));
			break;
		case INBAND_PROTOCOL:
			ret.add(new Property(EntityProperty.INBAND_ADDRESS, null));
			ret.add(new Property(EntityProperty.INBAND_USERNAME, null));
			ret.add(new Property(EntityProperty.INBAND_PASSWORD, null));
			break;
		default:
			return null;
		}
		try {
			Property[] props = DcmStub.getEntityProperties(entityId);
			// Each template property takes the value of the first entity property with the same
			// name.
			for (final Property targetProperty : ret) {
				for (Property prop : props) {
					if (prop.getName().toString()
							.equalsIgnoreCase(targetProperty.getName().toString())) {
						targetProperty.setValue(prop.getValue());
						break;
					}
				}
			}
		} catch (Exception e) {
			// A failure reading the entity gives null, the same as an unsupported protocol, and
			// the caller then treats the device as failed.
			return null;
		}
		return ret;
	}

	/**
	 * Writes the whole property list back to the entity; a failure is only logged and is not
	 * passed on to the caller.
	 */
	public void updateExistingDeviceInfo(int entityId,
			LinkedList<Property> deviceInfo) {
		try {
			DcmStub.setEntityProperties(entityId, deviceInfo
					.toArray(new Property[0]), true);
		} catch (Exception e) {
			AppLogger.info("failed to update entity:" + entityId + e.getMessage());
		}
	}

}
