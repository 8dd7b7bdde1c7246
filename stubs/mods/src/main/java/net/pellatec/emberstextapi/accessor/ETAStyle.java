// Stand-in for Ember's Text API's ETAStyle: the text effects that mod's mixin adds to a text style.
package net.pellatec.emberstextapi.accessor;

import java.util.List;

public interface ETAStyle {
    List<?> emberstextapi$getEffects();
}
