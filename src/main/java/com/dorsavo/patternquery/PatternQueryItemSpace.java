/*
 * Abstract item space layered over another ItemSpace through IndirectItemSpace. It declares,
 * without implementing, the controls for attaching a PatternQuery, batch size, enabling the query,
 * pass-through, forceOut, clearBuffer and root maps, and leaves their behaviour to subclasses.
 */
package com.dorsavo.patternquery;

import com.dorsavo.IndirectItemSpace;
import com.dorsavo.ItemSpace;

import java.io.IOException;

public abstract class PatternQueryItemSpace extends IndirectItemSpace
{
    public PatternQueryItemSpace(ItemSpace work)
    {
        super(work);
    }

    public abstract void setPatternQuery(PatternQuery patternQuery);
    public abstract PatternQuery getPatternQuery();
    public abstract void setBatchSize(int size);
    public abstract int getBatchSize();
    public abstract void setPatternQueryEnabled(boolean v);
    public abstract boolean isPatternQueryEnabled();
    public abstract void setPassThrough(boolean v);
    public abstract boolean isPassThrough();
    public abstract void forceOut() throws IOException;
    public abstract void clearBuffer() throws IOException;
    public abstract RootMaps getRootMaps();
    public abstract void setRootMaps(RootMaps rootMaps);
}
