// Stand-in for Create's IControlContraption: a machine that moves a contraption.
package com.simibubi.create.content.contraptions;

public interface IControlContraption {
    void attach(ControlledContraptionEntity contraption);
}
