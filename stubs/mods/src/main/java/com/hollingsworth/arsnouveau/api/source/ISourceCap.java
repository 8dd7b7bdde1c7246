// Stand-in for Ars Nouveau's ISourceCap: a block's store of source.
package com.hollingsworth.arsnouveau.api.source;

public interface ISourceCap {
    boolean canAcceptSource(int source);

    boolean canProvideSource(int source);

    int getMaxExtract();

    int getMaxReceive();

    int getSource();

    int getSourceCapacity();

    void setSource(int source);

    void setMaxSource(int max);

    int receiveSource(int source, boolean simulate);

    int extractSource(int source, boolean simulate);
}
