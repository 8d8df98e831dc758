/*
 * Contract for supplying the next Long id on each call.
 */
package yrpg.gmscm.rc.rcd.core.orm;

public interface IdGenerator {

	Long nextId();
}
