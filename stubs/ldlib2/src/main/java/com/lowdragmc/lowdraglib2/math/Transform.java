// Stand-in for LDLib2's Transform: only the members this mod calls.
package com.lowdragmc.lowdraglib2.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A plain transform with no parent: world and local values are the same. */
public class Transform implements ITransform {
    private final Vector3f position = new Vector3f(), scale = new Vector3f(1);
    private final Quaternionf rotation = new Quaternionf();

    @Override public Vector3f position() { return new Vector3f(position); }
    @Override public void position(Vector3f p) { position.set(p); }
    @Override public Quaternionf rotation() { return new Quaternionf(rotation); }
    @Override public void rotation(Quaternionf r) { rotation.set(r); }
    @Override public Vector3f localPosition() { return position(); }
    @Override public void localPosition(Vector3f p) { position(p); }
    @Override public Quaternionf localRotation() { return rotation(); }
    @Override public void localRotation(Quaternionf r) { rotation(r); }
    @Override public Vector3f localScale() { return new Vector3f(scale); }
    @Override public void localScale(Vector3f s) { scale.set(s); }
}
