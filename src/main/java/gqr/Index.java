package gqr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.ac.soton.ecs.RelationalModel.Atom;
import uk.ac.soton.ecs.RelationalModel.Variable;

/**
 * The index of source descriptions. getSourcePJs() maps a shape to every stored PJ of that shape
 * (the i-th with repeated id i); getIndexSourcePJs() maps a potential-mapping key to the first
 * stored PJ of each shape filed under it.
 */
public class Index {

	private final Map<SourcePredicateJoin, List<SourcePredicateJoin>> sourcePJs = new LinkedHashMap<>();
	private final Map<SourcePredicateJoin, List<SourcePredicateJoin>> indexSourcePJs = new LinkedHashMap<>();

	/** Files each body atom of each source's definition, and joins the positions that share a variable. */
	public Index(List<SourceHead> sources) {
		for (SourceHead source : sources) {
			List<Atom> body = source.getQuery().getBody();
			// For each atom, the predicate of the PJ it was filed into, and its boxes by position.
			List<Predicate> filedInto = new ArrayList<>();
			List<List<JoinInView>> boxes = new ArrayList<>();
			for (Atom atom : body) {
				SourcePredicateJoin pj = new SourcePredicateJoin(new Predicate(atom.getName()));
				AtomicRewriting rw = new AtomicRewriting();
				rw.addSourceHead(source);
				List<JoinInView> atomBoxes = new ArrayList<>();
				for (int i = 1; i <= atom.getVariables().size(); i++) {
					Variable var = atom.getVariables().get(i - 1);
					Variable nodeVar = new Variable(var.getName(), var.getType());
					nodeVar.setPositionInHead(headPosition(source, var.getName()));
					GQRNode node = new GQRNode(nodeVar);
					node.setExistential(nodeVar.getPositionInHead() == -1);
					
					JoinInView box = new JoinInView(source.getSourceName());
					box.setSourceVarName(var.getName());
					if (nodeVar.getPositionInHead() != -1)
						box.addSourceHeadPosition(nodeVar.getPositionInHead());
					box.addRewriting(rw);
					rw.addRefToJoiv(box);
					
					node.getInfobox().addJoinInView(box);
					pj.getGqrNodes().put(i, node);
					atomBoxes.add(box);
				}
				pj.addRewriting(rw);
				filedInto.add(file(pj, source.getSourceName()));
				boxes.add(atomBoxes);
			}
			
			for (int a = 0; a < body.size(); a++) {
				for (int i = 0; i < body.get(a).getVariables().size(); i++) {
					for (int b = 0; b < body.size(); b++) {
						for (int j = 0; j < body.get(b).getVariables().size(); j++) {
							if ((a != b || i != j) && body.get(a).getVariables().get(i).getName().equals(body.get(b).getVariables().get(j).getName()))
								boxes.get(a).get(i).addJoinDescription(new JoinDescription(filedInto.get(b), j + 1));
						}
					}
				}
			}
		}
	}
	
	private static int headPosition(SourceHead source, String varName) {
		for (int i = 0; i < source.getSourceHeadVars().size(); i++) {
			if (source.getSourceHeadVars().get(i).getName().equals(varName))
				return i;
		}
		return -1;
	}
	
	/**
	 * The atom's boxes and rewriting join the first stored PJ of its shape that has no box for
	 * this source yet; when there is none, the atom's PJ is stored. Returns the predicate of the
	 * PJ it was filed into.
	 */
	private Predicate file(SourcePredicateJoin pj, String sourceName) {
		List<SourcePredicateJoin> sameShape = sourcePJs.get(pj);
		if (sameShape == null) {
			sameShape = new ArrayList<>();
			sourcePJs.put(pj, sameShape);
			for (SourcePredicateJoin key : pj.potentialMappings()) {
				List<SourcePredicateJoin> l = indexSourcePJs.get(key);
				if (l == null) {
					l = new ArrayList<>();
					indexSourcePJs.put(key, l);
				}
				l.add(pj);
			}
		}
		
		for (SourcePredicateJoin stored : sameShape) {
			if (stored.getSourcesInHashSet().contains(sourceName))
				continue;
			for (int i = 1; i <= pj.getGqrNodes().size(); i++) {
				stored.getGqrNodes().get(i).getInfobox().addJoinInView(pj.getGqrNodes().get(i).getInfobox().getJoinInViews().get(0));
			}
			stored.getRewritings().addAll(pj.getRewritings());
			return stored.getPredicate();
		}
		
		pj.getPredicate().setRepeatedId(sameShape.size());
		pj.getPredicate().setSPJ(pj);
		sameShape.add(pj);
		return pj.getPredicate();
	}

	public Map<SourcePredicateJoin, List<SourcePredicateJoin>> getSourcePJs() {
		return sourcePJs;
	}

	public Map<SourcePredicateJoin, List<SourcePredicateJoin>> getIndexSourcePJs() {
		return indexSourcePJs;
	}

	/** A new list of every stored PJ of every shape filed under pj's shape. */
	public List<SourcePredicateJoin> retrievePJs(SourcePredicateJoin pj) {
		List<SourcePredicateJoin> result = new ArrayList<>();
		List<SourcePredicateJoin> firstsOfShapes = indexSourcePJs.get(pj);
		if (firstsOfShapes != null) {
			for (SourcePredicateJoin first : firstsOfShapes) {
				result.addAll(sourcePJs.get(first));
			}
		}
		return result;
	}
}
