/*
 * Caches the DFA states for one decision and, for precedence decisions, keeps a synthetic start
 * state whose edge array is indexed by precedence level instead of by symbol. The constructor
 * fixes once whether the DFA is a precedence DFA, and both precedence accessors throw
 * IllegalStateException otherwise. getStates returns the map keys sorted by state number, which is
 * the order DFASerializer prints them in.
 */
package antlr.dfa;

import antlr.atn.AtnState;
import antlr.atn.ConfigContext;
import antlr.atn.PrecedenceState;

import com.github.jknack.handlebars.internal.antlr.Vocabulary;
import com.github.jknack.handlebars.internal.antlr.VocabularyImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DFA {
	public final AtnState atnState;
	public final int decision;
	public final Map states = new HashMap();
	private final boolean precedenceDfa;

	public volatile DFAState precedenceStartState;

	public DFA(AtnState atnState) {
		this(atnState, 0);
	}

	public DFA(AtnState atnState, int decision) {
		this.atnState = atnState;
		this.decision = decision;

		boolean precedenceDfa = false;
		if (atnState instanceof PrecedenceState) {
			if (((PrecedenceState) atnState).precedenceDecision) {
				// The synthetic start state begins with no edges; setPrecedenceStartState grows
				// the array on demand.
				DFAState s0 = new DFAState(new ConfigContext());
				s0.edges = new DFAState[0];
				s0.isAcceptState = false;
				s0.requiresFullContext = false;
				this.precedenceStartState = s0;
				precedenceDfa = true;
			}
		}

		this.precedenceDfa = precedenceDfa;
	}

	public final DFAState getPrecedenceStartState(int precedence) {
		if (!isPrecedenceDfa()) {
			throw new IllegalStateException("Only precedence DFAs may contain a precedence start state.");
		}

		// Out-of-range levels give null rather than an exception: with five edges, precedence 5 or
		// -1 returns null.
		if (precedence < 0 || precedence >= precedenceStartState.edges.length)
		{
			return null;
		}

		return precedenceStartState.edges[precedence];
	}

	public List getStates() {
		// A fresh list, so sorting leaves the shared map untouched.
		List<DFAState> result = new ArrayList<DFAState>(states.keySet());

		Collections.sort(result, new Comparator<DFAState>() {
			@Override
			public int compare(DFAState o1, DFAState o2) {
				return o1.stateNumber - o2.stateNumber;
			}

		});

		return result;
	}

	public final boolean isPrecedenceDfa() {
		return precedenceDfa;
	}

	public final void setPrecedenceStartState(int precedence, DFAState startState) {
		if (!isPrecedenceDfa()) {
			throw new IllegalStateException("Only precedence DFAs may contain a precedence start state.");
		}

		if (precedence < 0) {
			return;
		}

		// Locking the start state keeps concurrent growers from losing each other's entries;
		// setting level 7 on a three-edge array grows it to eight slots, the new ones null.
		synchronized (precedenceStartState) {
			if (precedence >= precedenceStartState.edges.length) {
				precedenceStartState.edges = Arrays.copyOf(precedenceStartState.edges, precedence + 1);
			}

			precedenceStartState.edges[precedence] = startState;
		}
	}

	public String serialize(Vocabulary vocabulary) {
		// Without a precedence start state the result is the empty string, not the null that
		// DFASerializer.toString would return.
		if(this.precedenceStartState == null){
			return "";
		}
		return new DFASerializer(this, vocabulary).toString();
	}

	@Override
	public String toString() {
		return serialize(VocabularyImpl.EMPTY_VOCABULARY);
	}
}
