/*
 * Renders a DFA as text, one line per existing edge in the form source-label->target, visiting
 * states in ascending state-number order from DFA.getStates. stateString marks accept states with
 * a leading colon and their prediction or accept edges, and full-context states with a trailing
 * caret.
 */
package antlr.dfa;

import com.github.jknack.handlebars.internal.antlr.Vocabulary;
import com.github.jknack.handlebars.internal.antlr.VocabularyImpl;

import java.util.Arrays;
import java.util.List;

public class DFASerializer {
	private final DFA dfa;
	private final Vocabulary vocabulary;

	@Deprecated
	public DFASerializer(DFA dfa, String[] tokenNames) {
		this(dfa, VocabularyImpl.fromTokenNames(tokenNames));
	}

	public DFASerializer(DFA dfa, Vocabulary vocabulary) {
		this.dfa = dfa;
		this.vocabulary = vocabulary;
	}

	protected String getTokenName(int tt) {

        // The edge index is shifted down by one before the vocabulary lookup, so edge 3 is passed
        // as 2.
        return vocabulary.c(tt - 1);
    }

	protected String stateString(DFAState s) {
		int n = s.stateNumber;
		String baseStateStr = (s.isAcceptState ? ":" : "") + "s" + n + (s.requiresFullContext ? "^" : "");
		if( s.isAcceptState) {
			if ( s.acceptEdges!=null ) {
				return baseStateStr + "=>" + Arrays.toString(s.acceptEdges);
			}
			else {
				return baseStateStr + "=>" + s.prediction;
			}
		}
		return baseStateStr;
	}

	@Override
	public String toString() {
		if ( dfa.precedenceStartState == null ){
			return null;
		}

		StringBuilder buf = new StringBuilder();
		List<DFAState> states = dfa.getStates();
		for (DFAState s : states) {
			int n = 0;
			if ( s.edges != null ) {
				n = s.edges.length;
			}
			for (int i=0; i<n; i++) {
				DFAState t = s.edges[i];
				// Missing edges and targets numbered Integer.MAX_VALUE produce no line.
				if ( t == null || t.stateNumber == Integer.MAX_VALUE ){
					continue;
				}
				buf.append(stateString(s));
				String label = getTokenName(i);
				buf.append("-");
				buf.append(label);
				buf.append("->");
				buf.append(stateString(t));
				buf.append('\n');
			}
		}
		String output = buf.toString();
		// A DFA with no printable edges yields null rather than an empty string.
		if (output.length() == 0) {
			return null;
		}
		else {
			return output;
		}
	}

}
