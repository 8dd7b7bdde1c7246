// Stand-in for Create's AirCurrent: the air a fan moves; nothing is blown here.
package com.simibubi.create.content.kinetics.fan;

public class AirCurrent {
    // Create works out how far the air reaches and what it passes through; there is no world to blow through here.
    public void rebuild() {
    }
}
