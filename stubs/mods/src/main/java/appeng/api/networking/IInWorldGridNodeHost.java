// Stand-in for AE2's IInWorldGridNodeHost: a block entity that joins an ME network.
package appeng.api.networking;

public interface IInWorldGridNodeHost {
}
