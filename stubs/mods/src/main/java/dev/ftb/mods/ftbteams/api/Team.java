// Stand-in for FTB Teams' Team: only the members this mod calls.
package dev.ftb.mods.ftbteams.api;

import java.util.Set;
import java.util.UUID;

public interface Team {
    UUID getId();

    boolean isPartyTeam();

    Set<UUID> getMembers();

    UUID getOwner();

    String getShortName();
}
