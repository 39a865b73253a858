/*
 * Reboots a host by switching off and on the smart plug outlet that powers it, using plug and
 * outlet mappings read from a JSON file. parseTuyaConfig must run first: it stores the file and
 * fills a set of plugs, each mapping machine ids to outlet ids. initReboot then asks every plug
 * for a reboot job for the host IP and passes each job to JobRunner.initLongRunningJob. A job
 * switches the outlet off and on through an external script, then polls the host until it answers,
 * retrying and emailing the admin when it does not.
 */
package com.fenvaza.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvaza.util.os.CommandRunnerUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

/** Reboots a machine by power-cycling the Tuya smart plug outlet it is connected to.
 * Plugs and their outlets are read from a JSON config file.
 */
public class TuyaRebooter {
	private static final Logger logger = Logger.getLogger(TuyaRebooter.class);

	/**
	 * Set by parseTuyaConfig and passed to the control script as its file argument; initReboot
	 * also reads its path when no plug matches, so parseTuyaConfig must be called first.
	 */
	private File config;
	private class TuyaSmartPlug {
		private String ip;
		private String id;
		@SuppressWarnings("unused")
		private String localKey;
		/**
		 * Keyed by machine id, so a second outlet listed for the same machine replaces the first.
		 */
		private HashMap<String, String> machineId2OutletId = new HashMap<String, String>();
		
		public TuyaSmartPlug(String id, String ip, String localKey) {
			this.id = id;
			this.ip = ip;
			this.localKey = localKey;
		}
		public void add(String outletId, String machineId) {
			machineId2OutletId.put(machineId, outletId);
		}
		
		/**
		 * Returns null when this plug has no outlet for the machine id derived from the host IP,
		 * which is how initReboot finds the plugs that control the host. Here ip is the host to
		 * reboot, not the plug's own address.
		 */
		public Executable prepareReboot(final String ip, final ObjectCallBack<String, Boolean> hostUpCheck) throws Exception {
			String machineId = PCNGUtil.ip2MachineId(ip);
			final String outletId = machineId2OutletId.get(machineId);
			if(outletId != null) {
				return new Executable() {
					@Override
					public void run() throws Exception {
						Thread.currentThread().setName("Tuya reboot thread for " + ip);
						
						// A null callback falls back to a single ping, where exit code 0 means the
						// host is up.
						ObjectCallBack<String, Boolean> isHostUp = hostUpCheck;
						if(isHostUp==null) {
							isHostUp = new ObjectCallBack<String, Boolean>() {
								public Boolean get(String ip) throws Exception {
									return CommandRunnerUtil.executeCmd(ExternalCmd.fromAbsoluteSafeCmd("ping -c 1 "+ip)) == 0;
								}
							};
						}
						
						// executedTimes starts at 0 and the give-up test is executedTimes >=
						// maxTry, so with maxTry 3 the outlet is cycled with executedTimes 0, 1, 2
						// and 3, four times in all.
						int executedTimes = 0;
						int maxTry = 3;
						while(true) {
							String msg = TuyaSmartPlug.this + ": Attempt "+executedTimes+": try to reboot machine " + machineId + " via outlet " + outletId+ " ...";
							logger.warn(msg);
							
							//use command line to control smart plug
							String cmd = PCNGConfig.getInstance().getConfig("quavibex.tuya.reboot.script", "/opt/build/PCNG_Backend_Server/scripts/tuya-control.sh") 
									+ " "+config+" " + id + " " + outletId+ " ";
							//turn off
							CommandRunnerUtil.executeCmdShowOutput(ExternalCmd.fromAbsoluteSafeCmd(cmd+"false"));
							// The command is the script path, config file, plug id and outlet id,
							// ending in false for off and true for on; the outlet stays off for
							// these 30 seconds.
							Thread.sleep(30000);
							//turn on
							CommandRunnerUtil.executeCmdShowOutput(ExternalCmd.fromAbsoluteSafeCmd(cmd+"true"));
	
							//wait to see if the machine is up again
							long maxWaitTime = PCNGConfig.getInstance().getConfigAsInt("quavibex.reboot.expected.up.time.in.min", 20) * 60000L;
							// With the default of 20 minutes the limit is 1,200,000 ms, and each
							// check follows a 60-second sleep, so about 20 checks run per attempt.
							long waitStart = System.currentTimeMillis();
							while(System.currentTimeMillis() - waitStart < maxWaitTime) {
								Thread.sleep(60000);
								if(isHostUp.get(ip)) {
									logger.warn("Great, " + ip + " is up.");
									return;
								}else {
									logger.warn("Host " + ip +" is not yet up. Have waited " + (System.currentTimeMillis() - waitStart) + "ms of "+maxWaitTime+"ms");
								}
							}
							//machine did not come back up within the wait time
							String msg2 = "Unable to use tuya to reboot " + ip + " after " + (executedTimes)+" times";
							if(executedTimes>=maxTry) {
								DisasterUtil.immediateSendSysAdminEmail(msg2, "Still cannot ping " + ip+". Give up trying to reboot it");
								return;
							}else {
								DisasterUtil.immediateSendSysAdminEmail(msg2, "Try again now...");
								executedTimes++;
							}
						}
					}
				};
			}else {
				return null;
			}
		}
		public String toString() {
			return "Tuya smart plug at " + id + "/" + ip;
		}
		
		/**
		 * Equality and hash use only the plug id, so config entries with the same id count as one
		 * plug.
		 */
		public int hashCode() {
			return id.hashCode();
		}
		
		public boolean equals(Object obj) {
			if(obj instanceof TuyaSmartPlug) {
				TuyaSmartPlug tsp = (TuyaSmartPlug)obj;
				return this.id.equals(tsp.id);
			}
			return false;
		}
	}
	
	/*
	{
    "tuyaPlugs": [
        {
            "id": "<id>",
            "ip": "<ip>",
            "localKey" : "<localKey>",
            "outlets" : [{
                	"outletId": "<outletId>",
                	"machineId": "quavibex-<ip>"
                }, {
                	"outletId": "<outletId>",
                	"machineId": "quavibex-<ip>"
                }
            ]
        }
    ]
	}
	*/
	private HashSet<TuyaSmartPlug> tuyaSmartPlugs = new HashSet<TuyaSmartPlug>();
	/**
	 * Each plug needs id, localKey and an outlets array whose objects have outletId and machineId;
	 * ip is optional and stays null when absent. Returns this for chaining.
	 */
	public TuyaRebooter parseTuyaConfig(File config) throws Exception {
		this.config = config;
		JsonElement jelement = new JsonParser().parse(PCNGUtil.readAll(config));
		JsonArray plugs = jelement.getAsJsonObject().getAsJsonArray("tuyaPlugs");
		for(JsonElement plugElement : plugs) {
			JsonObject plug = plugElement.getAsJsonObject();
			String id = plug.get("id").getAsString();
			String localKey = plug.get("localKey").getAsString();
			String ip = null;
			JsonElement ipElement = plug.get("ip");
			if(ipElement != null) {
				ip = ipElement.getAsString();
			}
			TuyaSmartPlug tsp = new TuyaSmartPlug(id, ip, localKey);
			// For a repeated id, add returns false and tsp is swapped for the stored plug, so
			// outlets merge: two entries with id "p1" listing outlets "1" and "2" give one plug
			// with both.
			if(!tuyaSmartPlugs.add(tsp)) {
				for(TuyaSmartPlug p : tuyaSmartPlugs) {
					if(p.equals(tsp)) tsp = p;
				}
			}
			JsonArray outlets = plug.getAsJsonArray("outlets");
			for(JsonElement outletElement : outlets) {
				JsonObject outlet = outletElement.getAsJsonObject();
				String outletId = outlet.get("outletId").getAsString();
				String machineId = outlet.get("machineId").getAsString();
				tsp.add(outletId, machineId);
			}
		}
		return this;
	}

	public boolean initReboot(String ip, ObjectCallBack<String, Boolean> isHostUp) throws Exception {
		HashSet<Executable> hs = new HashSet<Executable>();
		for(TuyaSmartPlug tsp : tuyaSmartPlugs) {
			Executable e = tsp.prepareReboot(ip, isHostUp);
			if(e!=null) {
				hs.add(e);
			}
		}
		// False means no job was started; true means jobs were only queued, not that the host came
		// back.
		if(hs.size()==0) {
			logger.warn("No tuya plug is controlling " + ip +". Check the plug and its config at "+config.getAbsolutePath());
			return false;
		}else {
			for(Executable e : hs) {
				JobRunner.getInstance().initLongRunningJob(e);
			}
			return true;
		}
	}
	
	/**
	 * Manual entry point. The config path and host are read from quavibex.tuya.plugs.config and
	 * quavibex.tuya.reboot.host, with the fixed ones as defaults.
	 */
	public static void main(String[] args) throws Exception{
		PCNGUtil.configureLog4J();
		
		// The null host check below makes each job fall back to ping.
		TuyaRebooter t = new TuyaRebooter();
		t.parseTuyaConfig(new File(PCNGConfig.getInstance().getConfig("quavibex.tuya.plugs.config", "/opt/build/tuya-plugs.config")));
		t.initReboot(PCNGConfig.getInstance().getConfig("quavibex.tuya.reboot.host", "10.11.11.152"), null);
	}
}
