// Stand-in for Create's AssemblyException: a contraption could not be put together.
package com.simibubi.create.content.contraptions;

public class AssemblyException extends Exception {
    public AssemblyException(String message) {
        super(message);
    }
}
