/*
 * Derives a region string from an app key. The region stays "us" unless the second entry of the
 * list built from the key is non-null, in which case that entry is used.
 */
package app.mp4;

import java.util.List;

/**
 * Application AppKey Information
 */
public final class AppKeyRegion {

    public String region = "us";

    /**
     * Parse Verification Region
     *
     * @param appKeyWithRegion App AppKey
     */
    public AppKeyRegion(final String appKeyWithRegion) {
        final List<String> result = kf.m_2.x0(appKeyWithRegion, new String[]{"-"}, false, 2, 2, null);
        final String appKey = Oe.r_2.f0(result, 0);
        final String regionInfo = Oe.r_2.f0(result, 1);
        region = (regionInfo != null) ? regionInfo : region;
    }

}
