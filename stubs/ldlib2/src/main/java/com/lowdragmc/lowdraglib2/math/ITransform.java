// Stand-in for LDLib2's ITransform: only the members this mod calls.
package com.lowdragmc.lowdraglib2.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Something a transform gizmo can move: world and local position, rotation and local scale. */
public interface ITransform {
    Vector3f position();

    void position(Vector3f position);

    Quaternionf rotation();

    void rotation(Quaternionf rotation);

    Vector3f localPosition();

    void localPosition(Vector3f localPosition);

    Quaternionf localRotation();

    void localRotation(Quaternionf localRotation);

    Vector3f localScale();

    void localScale(Vector3f localScale);
}
