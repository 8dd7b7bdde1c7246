// Stand-in for Create's BehaviourType: the key a block entity's behaviour is found by.
package com.simibubi.create.foundation.blockEntity.behaviour;

public final class BehaviourType<T> {
}
