// Stand-in for JourneyMap's IClientPlugin: a client plugin JourneyMap hands its API to.
package journeymap.api.v2.client;

public interface IClientPlugin {
    void initialize(IClientAPI jmClientApi);

    String getModId();
}
