/*
 * Presents power profiles of three device kinds, servers, network devices and storage devices, as
 * one list of GenericPowerProfile. Add, update and remove requests are sent to the matching
 * DcmStub call according to the type code. GenericPowerProfile does the conversion in both
 * directions.
 */
package com.intel.console.server.powerProfile;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.powerProfile.GenericPowerProfile;
import com.intel.console.server.bean.powerProfile.IdType;
import com.intel.console.server.bean.powerProfile.RemoveProfileRequest;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.helpers.NetworkDevicePowerProfile;
import com.intel.dcm.api.helpers.ServerPowerProfile;
import com.intel.dcm.api.helpers.StorageDevicePowerProfile;

public class PowerProfileReqHandler {
	public static GenericPowerProfile[] getPowerProfiles() throws ConsoleStubException {
		ServerPowerProfile[] sp = DcmStub.enumerateServerPowerProfiles();
		NetworkDevicePowerProfile[] np = DcmStub.enumerateNetworkDevicePowerProfiles();
		StorageDevicePowerProfile[] sdp = DcmStub.enumerateStorageDevicePowerProfiles();
		// The result holds servers first, then network devices, then storage devices. With 2, 1
		// and 3 profiles, they fill indices 0-1, 2 and 3-5.
		GenericPowerProfile[] gp = new GenericPowerProfile[sp.length + np.length + sdp.length];
		for (int i = 0; i < sp.length; i++) {
			gp[i] = GenericPowerProfile.toGenericPowerProfile(sp[i]);
		}
		for (int i = 0; i < np.length; i++) {
			gp[i + sp.length] = GenericPowerProfile.toGenericPowerProfile(np[i]);
		}
		for (int i = 0; i < sdp.length; i++) {
			gp[i + sp.length + np.length] = GenericPowerProfile.toGenericPowerProfile(sdp[i]);
		}
		return gp;
	}

	public static IdResponse addPowerProfile(GenericPowerProfile profile) throws ConsoleStubException {
		int id = -1;

		// A type code other than 1, 2 or 3 matches no case, so nothing is added and the response
		// carries id -1.
		switch (profile.getType()) {

		case 1: // network device
			NetworkDevicePowerProfile np = GenericPowerProfile.toNetworkDevicePowerProfile(profile);
			id = DcmStub.addNetworkDevicePowerProfile(np);
			break;
		case 2: // server
			ServerPowerProfile sp = GenericPowerProfile.toServerPowerProfile(profile);
			id = DcmStub.addServerPowerProfile(sp);
			break;
		case 3: // storage device
			StorageDevicePowerProfile sdp = GenericPowerProfile.toStorageDevicePowerProfile(profile);
			id = DcmStub.addStorageDevicePowerProfile(sdp);
			break;
		}
		IdResponse rt = new IdResponse();
		rt.setId(id);
		return rt;
	}

	public static IdResponse updatePowerProfile(GenericPowerProfile profile) throws ConsoleStubException {
		// The response echoes the incoming id, because the update calls here return nothing. An
		// unknown type code changes nothing but still returns that id.
		int id = profile.getId();

		switch (profile.getType()) {

		case 1: // network device
			NetworkDevicePowerProfile np = GenericPowerProfile.toNetworkDevicePowerProfile(profile);
			DcmStub.updateNetworkDevicePowerProfile(np);
			break;
		case 2: // server
			ServerPowerProfile sp = GenericPowerProfile.toServerPowerProfile(profile);
			DcmStub.updateServerPowerProfile(sp);
			break;
		case 3: // storage device
			StorageDevicePowerProfile sdp = GenericPowerProfile.toStorageDevicePowerProfile(profile);
			DcmStub.updateStorageDevicePowerProfile(sdp);
			break;
		}
		IdResponse rt = new IdResponse();
		rt.setId(id);
		return rt;
	}

	public static void removePowerProfile(RemoveProfileRequest req) {
		IdType[] idType = req.getIdType();
		// Each entry carries its own type code, so one request can remove profiles of mixed kinds.
		// An entry with an unknown code is ignored.
		for (IdType it : idType) {
			try {
				switch (it.getType()) {
				case 1: // network device
					DcmStub.removeNetworkDevicePowerProfile(it.getId());
					break;
				case 2: // server
					DcmStub.removeServerPowerProfile(it.getId());
					break;
				case 3: // storage device
					DcmStub.removeStorageDevicePowerProfile(it.getId());
					break;
				}
			} catch (ConsoleStubException e) {
				// a failed removal does not stop the remaining ones
			}
		}
	}

}
