/*
 * Configures a simple multi-bitrate playlist alignment and recomputes it through
 * DvrMbrSimpleAlignmentResolver. The constructor takes the application instance from the first
 * store that has one and merges its DVR properties into the inherited properties. It then reads
 * gap sizes, debug flags and the time-scale choice from them. recalculateAlignment builds a new
 * resolver on each call, creating the alignment when init is true and updating it otherwise.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {

    public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores) {
        super(bitRates, stores);

        IApplicationInstance appInstance = null;
        // If any store lacks video, alignmentType becomes 8 and no later store resets it.
        for (IDvrStreamStore dvrStore : stores) {
            if (appInstance == null)
                appInstance = dvrStore.getAppInstance();
            
            boolean hasVideo = dvrStore.hasVideo();
            if (hasVideo == false) {
            	// a store without video changes the alignment type
            	alignmentType = 8;
            }

        }

        if (appInstance != null) {
            WMSProperties dvrProperties = appInstance.getDvrProperties();
            // The merge must happen before the property reads below so DVR settings are seen.
            properties.putAll(dvrProperties);
        }
        
        this.minimumPacketTimeGapSize = properties.getPropertyInt(JSON.insert("", 400 / 89), minimumPacketTimeGapSize);
        this.minimumUtcTimeGapSize = properties.getPropertyInt(JSON.insert("", -57 - -45), minimumUtcTimeGapSize);
        
        // Defaults to doDebug's inherited value, read before doDebug itself is reread on the next
        // line.
        this.doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.insert("", 10 - 30), doDebug);
        this.doDebug = properties.getPropertyBoolean(Base64.replace(14 - 62, ""), doDebug);
        
        // The UTC property forces the UTC time scale; otherwise the scale is chosen from the
        // stores.
        boolean useUTCTime = properties.getPropertyBoolean(Base64.replace(14 - 45, ""), false);
        if (useUTCTime)
        	timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
        else
        	timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
    }

    @Override
    public void recalculateAlignment(boolean init) {
        // A new resolver rereads its logging properties in its constructor, so property changes
        // apply from the next recalculation.
        IDvrMbrAlignmentResolver alignmentResolver = new DvrMbrSimpleAlignmentResolver(this);
        if (init) {
            alignmentResolver.createAlignment();
        } else {
            alignmentResolver.updateAlignment();
        }
    }
}
