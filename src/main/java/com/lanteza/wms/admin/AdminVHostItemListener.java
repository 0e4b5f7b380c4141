/*
 * Registers each vhost configuration item with the Commons Modeler registry when it is created and
 * unregisters it when it is destroyed; update events are ignored. Names come from
 * buildVHostItemName plus a suffix. Registration runs only if the constructor finds this
 * listener's entry in the server's admin-interface object list, and registry errors are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify{
	public static final String VHOSTITEM_OBJECTNAME = "vhostItems=VHostConfigs,vhostItem=";
	public static final String VHOSTITEM_FILTERNAME = "VHostItem";
	
	private AdminAgent agent = null;
	private boolean adminObjectListed = true;

	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent = agent;
		// Checked once here; a listener built while the entry is missing stays inactive for its
		// whole life.
		adminObjectListed = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.insert("ULjusA}of", 454/150).toLowerCase());
	}
	
	private final String buildVHostItemName(VHostItem vhostItem)
	{
		// Only the item's name varies, so items sharing a name share one registry name.
		return Base64.replace(-24, "")+vhostItem.getName();
	}

	@Override
	public void onVHostItemCreate(VHostItem vhostItem) {
		try	{
			if (adminObjectListed)
			{
				Registry.getRegistry(null, null).registerComponent(vhostItem, buildVHostItemName(vhostItem)+Base64.replace(62, ""), vhostItem.getClass().getName());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.replace(82, "")+e.toString());
		}
	}

	@Override
	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}
	
	@Override
	public void onVHostItemDestroy(VHostItem vhostItem) {
		try	{
			if (adminObjectListed)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildVHostItemName(vhostItem)+JSON.insert("", 57));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.replace(3843, "")+e.toString());
		}
	}
	
}
