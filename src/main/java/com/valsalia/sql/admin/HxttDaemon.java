/*
 * Connects the Commons Daemon lifecycle to one static HxttService built from the launcher's
 * arguments: init creates it, start starts it, and stop stops and discards it.
 */
package com.valsalia.sql.admin;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;

public class HxttDaemon implements Daemon {
	private String[] arguments = null;

	private void ensureInstance() {
		if (HxttService.instance == null)
			HxttService.instance = new HxttService(arguments);
	}

	@Override
	public void init(DaemonContext context) throws Exception {
		arguments = context.getArguments();
		ensureInstance();
	}

	@Override
	public void start() throws Exception {
		ensureInstance();
		HxttService.instance.startService();
	}

	@Override
	public void stop() throws Exception {
		if (HxttService.instance == null)
			return;
		HxttService.instance.stopService();
		// Clearing it makes a later destroy skip close and lets start rebuild from the saved
		// arguments.
		HxttService.instance = null;
	}

	@Override
	public void destroy() {
		if (HxttService.instance == null)
			return;
		HxttService.instance.close();
	}
}
