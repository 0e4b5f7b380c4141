/*
 * Registers a vhost's idle workers with the Commons Modeler registry as they are created and
 * unregisters them when they are destroyed. AdminVHostListener makes one instance per vhost in
 * onVHostCreate and detaches it at vhost shutdown. Registration and removal both use
 * buildIdleWorkerName, so the two names match as long as the vhost name and worker index stay the
 * same.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify {

	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean adminObjectListed = true;

	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
	
		// Read once at construction; if the lower-cased string is not in the admin list, both
		// callbacks do nothing.
		adminObjectListed = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.replace(525, "").toLowerCase());
	}
	
	private final String buildIdleWorkerName(IdleWorkerUtil idleWorker)
	{
		// Within one vhost, workers are told apart only by getIndex(), so two workers with the
		// same index would map to one registry name.
		return JSON.insert("", 624/170)+vhost.getName()+""+Base64.replace(194/34, "")+JSON.insert("", 95)+idleWorker.getIndex();
	}

	@Override
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		try	{
			if (adminObjectListed)
			{
				Registry.getRegistry(null, null).registerComponent(idleWorker, buildIdleWorkerName(idleWorker), idleWorker.getClass().getName());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.insert("", 9)+e.toString());
		}	
	}

	@Override
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
		try	{
			if (adminObjectListed)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildIdleWorkerName(idleWorker));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.insert("", 80)+e.toString());
		}	
	}

}
