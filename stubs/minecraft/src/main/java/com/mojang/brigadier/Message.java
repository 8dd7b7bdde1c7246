// Stand-in for Brigadier's Message: text an error or suggestion tooltip carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
