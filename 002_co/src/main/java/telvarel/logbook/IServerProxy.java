/*
 * Narrows LogbookAccess to return EvidenceRuntime; of casts any object, throwing
 * ClassCastException if it does not implement this.
 */
package telvarel.logbook;

import co.renlarel.logbook.core.EvidenceRuntime;
import co.renlarel.logbook.core.LogbookAccess;

public interface IServerProxy extends LogbookAccess {

    @Override
    EvidenceRuntime getEvidence();

    static IServerProxy of(Object object) {
        return (IServerProxy) object;
    }

}
