package com.pelviza.dimensions.enterprise.offline;

import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.message.AppLaunchMessage;
import com.pelviza.dimensions.enterprise.message.Message;
import com.pelviza.dimensions.enterprise.message.MessageSubscriber;
import com.pelviza.dimensions.enterprise.message.RebootMessage;

import java.util.Arrays;
import java.util.List;

/**
 * Singleton that listens for AppLaunchMessage and RebootMessage. It decides whether a timestamp
 * is taken from the server login reference or from the device clock.
 */
public class OfflineManager implements MessageSubscriber {

	static OfflineManager instance = new OfflineManager();
    
	private String logPrefix = "OfflineMgr::";
	
    private OfflineManager() {
    }
    
    public static OfflineManager getInstance() {
    	return instance;
    }

	@Override
	public List<Class<? extends Message>> getMessageTypes() {
		return Arrays.asList(RebootMessage.class, AppLaunchMessage.class);
	}
	
	protected long currentTime() {
		return System.currentTimeMillis();
	}
	
	protected DatabaseManager getSettings() {
		return DatabaseManager.getInstance();
	}
	
	/**
	 * Clears only the reboot flag. After this, resolveTimeStamp can pick server time again if the
	 * other stored values are valid.
	 */
	public void reset() {
		getSettings().clearRebootFlag();
	}
	
	/**
	 * deviceUptime must use the same millisecond base as the stored deviceUptimeAtLogin. Example:
	 * deviceUptimeAtLogin=10,000, deviceUptime=70,000, serverTimeAtLogin=1,000,000 gives a delta of
	 * 60,000 and a result of 1,060,000.
	 */
	public TimeStamp resolveTimeStamp(long deviceUptime) {
		long deviceUptimeAtLogin = getSettings().getDeviceUptimeAtLogin();
		long serverTimeAtLogin = getSettings().getServerTimeAtLogin();
		long deltaTimeMs = deviceUptime - deviceUptimeAtLogin;
		boolean deviceRebootedSinceLogin = getSettings().isRebootSinceLastLogin();
		
		boolean useServerTimePreferred = true;
		// The reboot flag is checked first, so once it is set the login reference is never used,
		// whatever the delta.
		if (deviceRebootedSinceLogin) {
			useServerTimePreferred = false;
			Logs.info(logPrefix + "TimeStamp - using device time because of reboot since last login.");
		} else if (deltaTimeMs <= 0) {
			useServerTimePreferred = false;
			Logs.info(logPrefix + "TimeStamp - using device time because device uptime not available.");
		} else if (deviceUptimeAtLogin == -1 || serverTimeAtLogin == -1) {
			useServerTimePreferred = false;
			Logs.info(logPrefix + "TimeStamp - using device time because logon times not available.");
		} else {
			Logs.info(logPrefix + "TimeStamp - using server time. " + deltaTimeMs / 1000 + " seconds since login.");
		}
		
		// Server time is the login reference advanced by the uptime elapsed since login
		long timeStampToUse = useServerTimePreferred ? serverTimeAtLogin + deltaTimeMs : currentTime();
		return new TimeStamp(timeStampToUse, useServerTimePreferred);
	}
	
	/**
	 * Moves the last known server time back by the device time elapsed. Example:
	 * serverTimeAtSubmission=5,000,000, uptimeAtSubmission=90,000, punchUptime=30,000
	 * gives a delta of 60,000 and a result of 4,940,000.
	 */
	public TimeStamp resolveSubmissionTimeStamp(long serverTimeAtSubmission, long uptimeAtSubmission,
			long punchTime, long punchUptime, boolean deviceRebootedSinceLogin) {
		
		long uptimeSincePunch = uptimeAtSubmission - punchUptime;
		
		boolean useServerTimePreferred = true;
		if (deviceRebootedSinceLogin) {
			useServerTimePreferred = false;
			Logs.info(logPrefix + "TimeStamp - using device time because of reboot since last login.");
		} else if (serverTimeAtSubmission <= 0) {
			useServerTimePreferred = false;
			Logs.info(logPrefix + "TimeStamp - using device time because server time is not available.");
		} else if (uptimeSincePunch <= 0) {
			useServerTimePreferred = false;
			Logs.info(logPrefix + "TimeStamp - using device time because device uptime at punch is greater than at submission.");
		} else if (serverTimeAtSubmission <=  uptimeSincePunch) {
			useServerTimePreferred = false;
			Logs.info(logPrefix + "TimeStamp - using device time because server time is less than difference between punch and submission.");
		} else {
			Logs.info(logPrefix + "TimeStamp - using server time. " + uptimeSincePunch / 1000 + " seconds before submission.");
		}
		
		long timeStampToUse = useServerTimePreferred ? serverTimeAtSubmission - uptimeSincePunch : punchTime;
		return new TimeStamp(timeStampToUse, useServerTimePreferred);
	}

	/**
	 * Device uptime restarts at boot, so less uptime at launch than at login means the device
	 * rebooted since login; the boot's wall time goes out in a RebootMessage.
	 */
	public void onMessage(AppLaunchMessage message) {
		if (message.getResumeTime() < getSettings().getDeviceUptimeAtLogin()) {
			WFDimensions.getInstance().postMessage(new RebootMessage(message.getLaunchTime() - message.getResumeTime()));
		}
	}

	/**
	 * Flags every server first and then the users' existing punches. Any later resolve call falls
	 * back to device time until reset.
	 */
	public void onMessage(RebootMessage message) {
		Logs.info(logPrefix + "Device reboot. Setting reboot flags.");
		Logs.debug(logPrefix + "Setting reboot flag for servers.");
		getSettings().setRebootFlagForAllServers();
		message.getRebootTime();
		Logs.debug(logPrefix + "Setting reboot flag for existing punches.");
		getSettings().setRebootFlagForUsers();
	}
}
