// Stand-in for Minecraft's TicketType: how long a chunk ticket lasts and what it keeps loaded.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {}
