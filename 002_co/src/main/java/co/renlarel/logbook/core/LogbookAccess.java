/*
 * Declares a single accessor that returns an EvidenceRuntime.
 */
package co.renlarel.logbook.core;

public interface LogbookAccess {
    EvidenceRuntime getEvidence();
}
