package gqr;

import gqr.deprecated.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.soton.ecs.RelationalModel.Variable;

/** A PJ that carries the boxes and rewritings of the sources (or of a constraint) it stands for. */
public class SourcePredicateJoin extends PredicateJoin {

	/** Constraint number -> the sources already handled for that constraint on this PJ. */
	private final Map<Integer, Set<String>> triggeredForConstraint = new HashMap<>();

	public SourcePredicateJoin(Predicate predicate) {
		super(predicate);
	}

	public void addRewriting(AtomicRewriting rw) {
		getRewritings().add(rw);
	}

	/** The first source head of each rewriting, in the rewritings' order. */
	public List<SourceHead> getSourcesObjectsList() {
		List<SourceHead> sources = new ArrayList<>();
		for (AtomicRewriting rw : getRewritings()) {
			sources.add(rw.getSourceHeads().get(0));
		}
		return sources;
	}

	public HashSet<String> getSourcesInHashSet() {
		HashSet<String> names = new HashSet<>();
		for (SourceHead sh : getSourcesObjectsList()) {
			names.add(sh.getSourceName());
		}
		return names;
	}

	public void setTriggeredForConstraint(int constraintNo, Set<String> sources) {
		Set<String> triggered = triggeredForConstraint.get(constraintNo);
		if (triggered == null) {
			triggered = new HashSet<>();
			triggeredForConstraint.put(constraintNo, triggered);
		}
		triggered.addAll(sources);
	}

	/** Those of the given sources that are not yet recorded for constraint number constraintNo. */
	public Set<String> sourcesNotBeenTriggeredForConstraint(int constraintNo, Set<String> sources) {
		Set<String> triggered = triggeredForConstraint.get(constraintNo);
		return triggered == null ? new HashSet<>(sources) : Utils.setDifference(sources, triggered);
	}

	/**
	 * On every node, the box with box's source name is replaced, in the same place, by a copy
	 * without joins; the old object may sit in another PJ too and is left as it is. Returns true
	 * when no box of any node, other than the one named spared, has a join left.
	 */
	public boolean emptyAllJoinsInView(JoinInView box, String spared) {
		boolean empty = true;
		for (GQRNode node : getGqrNodes().values()) {
			List<JoinInView> jvs = node.getInfobox().getJoinInViews();
			for (int j = 0; j < jvs.size(); j++) {
				if (jvs.get(j).getSourceName().equals(box.getSourceName()))
					jvs.set(j, copyOfBox(jvs.get(j), false));
				else if (!jvs.get(j).getSourceName().equals(spared) && !jvs.get(j).getJoinDescriptions().isEmpty())
					empty = false;
			}
		}
		return empty;
	}

	/**
	 * The copy that is stored in the index: its own nodes, boxes and join descriptions, but only
	 * the boxes of sources (those holding a rewriting). It shares the predicate and the rewritings.
	 */
	@Override
	public SourcePredicateJoin clone() {
		SourcePredicateJoin copy = new SourcePredicateJoin(getPredicate());
		for (Map.Entry<Integer, GQRNode> entry : getGqrNodes().entrySet()) {
			GQRNode node = entry.getValue();
			GQRNode copyNode = new GQRNode(node.getVariable());
			copyNode.setExistential(node.isExistential());
			copyNode.setOriginallyExistentialInConstraint(node.isOriginallyExistentialInConstraint());
			for (JoinInView jv : node.getInfobox().getJoinInViews()) {
				if (!jv.getRewritings().isEmpty())
					copyNode.getInfobox().addJoinInView(copyOfBox(jv, true));
			}
			copy.getGqrNodes().put(entry.getKey(), copyNode);
		}
		copy.getRewritings().addAll(getRewritings());
		return copy;
	}

	private static JoinInView copyOfBox(JoinInView jv, boolean withJoins) {
		JoinInView copy = new JoinInView(jv.getSourceName());
		copy.setSourceVarName(jv.getSourceVarName());
		for (int position : jv.getSourceHeadPositions()) {
			copy.addSourceHeadPosition(position);
		}
		for (AtomicRewriting rw : jv.getRewritings()) {
			copy.addRewriting(rw);
			rw.addRefToJoiv(copy);
		}
		if (withJoins) {
			for (JoinDescription jd : jv.getJoinDescriptions()) {
				copy.addJoinDescription(new JoinDescription(jd.getPredicate(), jd.getEdgeNo()));
			}
		}
		return copy;
	}

	/**
	 * The keys under which the index files this PJ: one PJ of the same predicate per combination in
	 * which every existential node stays existential and every other node is taken once as each.
	 */
	public List<SourcePredicateJoin> potentialMappings() {
		List<Integer> nonExistential = new ArrayList<>();
		for (int i = 1; i <= getGqrNodes().size(); i++) {
			if (!getGqrNodes().get(i).isExistential())
				nonExistential.add(i);
		}
		List<SourcePredicateJoin> keys = new ArrayList<>();
		for (int combination = 0; combination < (1 << nonExistential.size()); combination++) {
			SourcePredicateJoin key = new SourcePredicateJoin(getPredicate());
			for (int i = 1; i <= getGqrNodes().size(); i++) {
				GQRNode keyNode = new GQRNode(getGqrNodes().get(i).getVariable());
				keyNode.setExistential(getGqrNodes().get(i).isExistential());
				key.getGqrNodes().put(i, keyNode);
			}
			for (int k = 0; k < nonExistential.size(); k++) {
				if ((combination & (1 << k)) != 0)
					key.getGqrNodes().get(nonExistential.get(k)).setExistential(true);
			}
			keys.add(key);
		}
		return keys;
	}

	/** Appends id to the name of every head variable of the source heads of this PJ's rewritings. */
	public void renameRewritingVarsAppending(int id) {
		for (AtomicRewriting rw : getRewritings()) {
			for (SourceHead sh : rw.getSourceHeads()) {
				List<Variable> renamed = new ArrayList<>();
				for (Variable var : sh.getSourceHeadVars()) {
					renamed.add(new Variable(var.getName() + id, var.getType()));
				}
				sh.setSourceHeadVars(renamed);
			}
		}
	}
}
