// Stand-in for LDLib2's scene ParticleManager (a mixin target): only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.scene;

/** The particles of a scene's virtual level; none are simulated or drawn. */
public class ParticleManager {
    /** Draws the scene's particles: there are none. */
    public void render() {
    }
}
