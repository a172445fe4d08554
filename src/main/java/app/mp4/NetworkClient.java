package app.mp4;

import java.util.Objects;

import app.core.CoreComponent;
import app.shared.SharedComponent;

/**
 * Network Interface Entry Point
 */
public final class NetworkClient {

    /**
     * -- Network Client Constructor
     */
    public NetworkClient() {
        this.httpClient = new zf.B_2.a_2()
                .d(null)
                .c();
    }


    /**
     * Send Payload for Verification
     *
     * @param requestBody Request Payload
     * @param appKey      Application AppKey
     * @param callback    Response Callback
     */
    void verify(final zf.s_2 requestBody, final String appKey, final zf.f_2 callback) {

        //Verification Endpoint Resolve
        final AppKeyRegion appKeyRegion = new AppKeyRegion(appKey);
        // The shared instance and its endpoint table are created on first use and reused by later
        // calls.
        if (SdkInstance.instance == null) {
            SdkInstance.instance = new SdkInstance(CoreComponent.companion.getInstance(), SharedComponent.companion.getInstance());
        }
        final SdkInstance sdkInstance = SdkInstance.instance;
        Objects.requireNonNull(sdkInstance);
        RegionEndpoints regionsEndpoints = sdkInstance.regionEndpoints;
        if (regionsEndpoints == null) {
            regionsEndpoints = new RegionEndpoints(new EnvironmentProvider());
            sdkInstance.regionEndpoints = regionsEndpoints;
        }

        //Endpoint URL Construction
        final String region = appKeyRegion.region;
        final int environment = regionsEndpoints.environmentProvider.getEnvironment();
        final String endpoint = (String) regionsEndpoints.endpoints.get(EnvironmentNames.nameOf(environment));
        // An environment with no endpoint entry falls back to the "production" entry.
        // requireNonNull throws if that entry is missing too.
        final String baseUrl = endpoint == null ? (String) regionsEndpoints.endpoints.get("production") : endpoint;
        Objects.requireNonNull(baseUrl);
        // The region suffix is either "" or "-" + region, for example "-eu" for region "eu",
        // combined with the base URL and regionToken.
        final String url = kf.m_2.C(baseUrl, regionsEndpoints.regionToken, kf.m_2.v(region) ? "" : "-" + region, false, 4, null);

        //Request Composition
        final zf.D_2 request = new zf.D_2.a_2().s(url)
                .j(requestBody)
                .b();

        //Write the request body into a local buffer
        final Pf.c_2 buffer = new Pf.c_2();
        final zf.E_2 body = request.a();
        if (body != null) {
            body.i(buffer);
        }

        //Service Execution
        httpClient.a(request).g0(callback);
    }


    /**
     * Network Request Instance
     */
    public final zf.B_2 httpClient;
}
