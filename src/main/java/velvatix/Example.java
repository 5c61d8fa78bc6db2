package velvatix;

import gqr.GQRNode;
import gqr.Index;
import gqr.JoinDescription;
import gqr.SourceHead;
import gqr.SourcePredicateJoin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.ac.soton.ecs.RelationalModel.Atom;
import uk.ac.soton.ecs.RelationalModel.ConjunctiveQuery;
import uk.ac.soton.ecs.RelationalModel.DataType;
import uk.ac.soton.ecs.RelationalModel.Variable;
import uk.ac.soton.ecs.RelationalModel.Exceptions.InconsistentAtomException;

/**
 * Compiles two constraints into an index of two sources and prints the index before and after.
 * V1 already satisfies c1; V2 lacks its consequent and gains it. c2 fires on the S that c1 adds
 * to V2 in the round after that.
 */
public class Example {

	public static void main(String[] args) throws InconsistentAtomException {
		Index index = new Index(Arrays.asList(
				source("V1", Arrays.asList("a", "b"), atom("R", "a", "b"), atom("S", "b", "a")),
				source("V2", Arrays.asList("a", "b"), atom("R", "a", "b"))));
		Constraint c1 = new Constraint("c1", atom("R", "x", "y"), Arrays.asList(atom("S", "y", "x")));
		Constraint c2 = new Constraint("c2", atom("S", "u", "v"), Arrays.asList(atom("T", "v")));
		
		System.out.println("c1: R(x,y) -> S(y,x)   c2: S(u,v) -> T(v)");
		System.out.print("Before:\n" + describe(index));
		// c2 comes first, so it reaches what c1 adds only in a later round.
		VelvaTix.compileLAVConstraintsInViews(Arrays.asList(c2, c1), index);
		System.out.print("After:\n" + describe(index));
	}
	
	static Atom atom(String name, String... vars) throws InconsistentAtomException {
		List<Variable> variables = new ArrayList<>();
		for (String var : vars) {
			variables.add(new Variable(var, DataType.STRING));
		}
		return new Atom(name, variables);
	}
	
	static SourceHead source(String name, List<String> head, Atom... body) throws InconsistentAtomException {
		SourceHead sh = new SourceHead(name);
		sh.setSourceHeadVars(atom(name, head.toArray(new String[0])).getVariables());
		sh.setQuery(new ConjunctiveQuery(Arrays.asList(body)));
		return sh;
	}
	
	/** For each stored PJ: predicate#repeated id, existential flags, then per source each node's variable and joins. */
	static String describe(Index index) {
		StringBuilder text = new StringBuilder();
		for (List<SourcePredicateJoin> sameShape : index.getSourcePJs().values()) {
			for (SourcePredicateJoin spj : sameShape) {
				List<Boolean> existential = new ArrayList<>();
				for (GQRNode node : spj.getGqrNodes().values()) {
					existential.add(node.isExistential());
				}
				text.append("  ").append(spj.getPredicate().getName()).append("#").append(spj.getPredicate().getRepeatedId()).append(" existential ").append(existential).append("\n");
				for (int box = 0; box < spj.getGqrNodes().get(1).getInfobox().getJoinInViews().size(); box++) {
					text.append("    ").append(spj.getGqrNodes().get(1).getInfobox().getJoinInViews().get(box).getSourceName()).append(":");
					for (GQRNode node : spj.getGqrNodes().values()) {
						text.append("  ").append(node.getInfobox().getJoinInViews().get(box).getSourceVarName()).append(" [");
						for (JoinDescription jd : node.getInfobox().getJoinInViews().get(box).getJoinDescriptions()) {
							text.append(" ").append(jd.getPredicate().getName()).append("#").append(jd.getPredicate().getRepeatedId()).append(".").append(jd.getEdgeNo());
						}
						text.append(" ]");
					}
					text.append("\n");
				}
			}
		}
		return text.toString();
	}
}
