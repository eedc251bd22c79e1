// Stand-in for JourneyMap API (not served): a client plugin, handed the API at start.
package journeymap.api.v2.client;

public interface IClientPlugin {
    void initialize(IClientAPI api);

    String getModId();
}
