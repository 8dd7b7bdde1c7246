// Stand-in for REI's DisplayScreen: marks REI's recipe screens.
package me.shedaniel.rei.api.client.gui.screen;

public interface DisplayScreen {
}
