/*
 * Represents one DFA state: its number, configuration set and context, outgoing edges, and what it
 * predicts when it accepts. Equality and hashing depend only on the context, so two states with
 * equal contexts count as the same key in DFA.states even when their numbers, edges or accept data
 * differ.
 */
package antlr.dfa;

import antlr.atn.ConfigContext;
import antlr.atn.ConfigSet;
import antlr.atn.TransitionTarget;

import antlr.misc.HashUtils;

import java.util.Arrays;

public class DFAState {
	/**
	 * Stays -1 unless the int constructor sets it or a caller assigns it.
	 */
	public int stateNumber = -1;
	public ConfigSet configSet;
	public ConfigContext context = new ConfigContext();

	/** Target states of the outgoing edges, indexed by symbol; a null entry means no edge. */
	public DFAState[] edges;

	public boolean isAcceptState = false;

	public boolean requiresFullContext;

	/** Prediction made when this is an accept state. */
	public int prediction;

	/**
	 * When non-null on an accept state, toString and the serializer print these edges instead of
	 * prediction.
	 */
	public Edge[] acceptEdges;

	public DFAState() { }

	public DFAState(int stateNumber) {
		this.stateNumber = stateNumber;
	}

	public DFAState(ConfigContext context) {
		this.context = context;
	}
	@Override
	public boolean equals(Object o) {
		if ( this == o ){
			return true;
		}
		if ( !(o instanceof DFAState) ) {
			return false;
		}

		DFAState other = (DFAState)o;
		// states are equal when their contexts are equal
		return this.context.equals(other.context);
	}

	@Override
	public int hashCode() {
		// Seeded with 7, mixed with the context hash and finished with a count of one, so the hash
		// uses only the context, as equals does.
		int hash = HashUtils.initialize(7);
		hash = HashUtils.update(hash, this.context.hashCode());
		hash = HashUtils.finish(hash, 1);

		return hash;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(stateNumber).append(":").append(context);

		if (this.isAcceptState) {
			buf.append("=>");

			if (acceptEdges != null) {
				buf.append(Arrays.toString(acceptEdges));
			}
			else {
				buf.append(prediction);
			}
		}

		return buf.toString();
	}

	public static class Edge {
		public int label;

		public TransitionTarget target;

		public Edge(TransitionTarget target, int label) {
			this.label = label;
			this.target = target;
		}

		@Override
		public String toString() {
			return "(" + target + ", " + label + ")";
		}
	}
}
