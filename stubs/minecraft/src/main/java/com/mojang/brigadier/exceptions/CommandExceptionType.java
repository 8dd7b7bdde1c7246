// Stand-in for Brigadier's CommandExceptionType: marks the kinds of syntax error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
