/*
 * Compiles LAV-style constraints, each an antecedent PJ with consequent PJs, into the index of
 * source predicate joins, repeating until a round adds nothing. For each constraint and each
 * indexed source PJ matching its antecedent, a fresh copy of the consequents is rewired to that
 * source PJ and given one box per untriggered source. Each consequent is then merged into a
 * retrieved source PJ that passes the recursive consistency check, or merged into stored equal PJs
 * that lack its sources, or stored as a new renamed PJ. The check records accepted and rejected
 * pairs in two maps (consequent → source name → SPJs) and a shared RecursionState, and rolls them
 * back on failure. Joins are two-way references between boxes of different PJs, and the change/add
 * helpers keep both ends in step.
 */
package velvatix;

import gqr.AtomicRewriting;
import gqr.GQRNode;
import gqr.Index;
import gqr.Infobox;
import gqr.JoinDescription;
import gqr.JoinInView;
import gqr.Pair;
import gqr.PoolOfNames;
import gqr.PredicateJoin;
import gqr.SourceHead;
import gqr.SourcePredicateJoin;
import gqr.WrapperSPJSameObjectAsEquals;
import gqr.deprecated.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import uk.ac.soton.ecs.RelationalModel.DataType;
import uk.ac.soton.ecs.RelationalModel.Exceptions.InconsistentAtomException;
import uk.ac.soton.ecs.RelationalModel.Variable;

public class VelvaTix {

	/**
	 * Runs rounds over all constraints until no constraint finds an antecedent match with
	 * untriggered sources. New consequent PJs stored in one round can match antecedents in the
	 * next. conCount is the constraint's position in the list and keys the per-source triggered
	 * marks, so the list order must stay the same across rounds.
	 */
	@SuppressWarnings("unused")
	public static void compileLAVConstraintsInViews(List<Constraint> constraints, Index index) {
		boolean converged = false;
		
		while (!converged) {
			converged = true;
			
			int conCount = 0;
			for (Constraint con : constraints) {
				// Only the antecedent of this set is used, as the key for retrieving matching
				// source PJs from the index.
				Pair<SourcePredicateJoin, List<SourcePredicateJoin>> constraintPJs = createConstraintPJs(con);
				List<SourcePredicateJoin> source_pjs_for_antecedent = index.retrievePJs(constraintPJs.getA());

				String constraintName = con.getName();

				boolean someUsefulPJsRetrievedForAntecedent = false;
				for (SourcePredicateJoin ant_in_views : source_pjs_for_antecedent) {
					HashSet<String> sourcesInSourceAntecedent = ant_in_views.getSourcesInHashSet();
					// setTriggeredForConstraint below records these sources, and the outer loop
					// ends only when every match yields an empty set here.
					Set<String> limitToSources = ant_in_views.sourcesNotBeenTriggeredForConstraint(conCount, sourcesInSourceAntecedent);
					if (limitToSources.isEmpty()) continue; // we need to check for the specific sources, not overall
					
					// create fresh constraint pjs from the constraints so that the substitutions are not included
					Pair<SourcePredicateJoin, List<SourcePredicateJoin>> clonedConstraintPJs = createConstraintPJs(con.clone());
					SourcePredicateJoin antecedentInConstraint = clonedConstraintPJs.getA();

					someUsefulPJsRetrievedForAntecedent = true;
					
					// This must run before the typing and source-box steps. Afterwards the
					// consequents' joins name the retrieved antecedent PJ's predicate, which is
					// what getTypesFromAntecedent and putSourceBoxesInConsequent compare against.
					changeAllConsequentsReferencesToAntSourcePJ(antecedentInConstraint, ant_in_views, clonedConstraintPJs.getB());

					// The marks are set before any consequent is processed, so this match counts
					// as done for these sources whatever the merge outcome.
					ant_in_views.setTriggeredForConstraint(conCount, limitToSources);
					
					// The used map holds pairs accepted or tentatively accepted during the
					// consistency recursion. The illegal map holds pairs proven unusable, which
					// are skipped for the rest of this match.
					Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> consequentsUsedMap = new HashMap<>();
					Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> illegalSPJsForConsequents = new HashMap<>();
					
					// initialize source boxes for each consequent for each source and get types from antecedent
					for (SourcePredicateJoin cpj : clonedConstraintPJs.getB()) {
						getTypesFromAntecedent(ant_in_views, cpj);
						
						putSourceBoxesInConsequent(ant_in_views, cpj, limitToSources);
					}
					
					// Each consequent leaves by one of three paths: a merge into a retrieved PJ, a
					// merge into stored equal PJs, or storage as a new PJ. Removing it through the
					// iterator and jumping ahead skips the later paths. The list is a subList view
					// of the cloned constraint's PJ list, so a removal also shrinks that list.
					inner_loop:
					for (Iterator<SourcePredicateJoin> it = clonedConstraintPJs.getB().iterator(); it.hasNext(); ) {
						SourcePredicateJoin cpj = it.next();
						
						// Retrieved PJs may belong to any sources, so only those sharing a source
						// with limitToSources are considered.
						List<SourcePredicateJoin> source_pjs_for_consequent = index.retrievePJs(cpj);
						
						for (SourcePredicateJoin spj_retrieved : source_pjs_for_consequent) {
							Set<String> commonSources = Utils.setIntersection(limitToSources, spj_retrieved.getSourcesInHashSet());
							if (commonSources.isEmpty()) continue;
							
							for (int source_no = 0; source_no < spj_retrieved.getGqrNodes().get(1).getInfobox().getJoinInViews().size(); source_no++) {
								// the first node is used to enumerate the sources of the retrieved PJ
								JoinInView currentSourceInSPJ = spj_retrieved.getGqrNodes().get(1).getInfobox().getJoinInViews().get(source_no);

								assert (!currentSourceInSPJ.getSourceName().equals(constraintName));
								
								if (!commonSources.contains(currentSourceInSPJ.getSourceName())) continue;
								
								// A pair already proven illegal for this consequent and source is
								// not tried again.
								if (containsSpjInConsequentSourcesMap(illegalSPJsForConsequents, cpj, currentSourceInSPJ.getSourceName(), spj_retrieved))
									continue;
							
								if (containsSpjInConsequentSourcesMap(consequentsUsedMap, cpj, currentSourceInSPJ.getSourceName(), spj_retrieved)) {
									// A pair already in the used map was accepted by an earlier
									// recursion from another consequent, so it is merged without
									// checking again. A true result means the consequent was
									// emptied and is dropped.
									if (updateInfoboxes(currentSourceInSPJ.getSourceName(), spj_retrieved, cpj, clonedConstraintPJs, ant_in_views, constraintName)) {
										it.remove();
										continue inner_loop;
								    }
								} else {
									// The pair is marked used before checking. A recursive check
									// that reaches this consequent again through a join cycle then
									// treats it as satisfied instead of recursing without end.
									putConsequentSourceAndSpjInMap(consequentsUsedMap, cpj, currentSourceInSPJ.getSourceName(), spj_retrieved);
													
									// Each top-level check gets its own state, so case decisions
									// and tentative acceptances from one candidate do not carry
									// into the next.
									RecursionState recState = new RecursionState();
									boolean consistent = checkSourceCanBeUsed(ant_in_views, spj_retrieved, cpj, 
																			  currentSourceInSPJ, consequentsUsedMap, 
																			  illegalSPJsForConsequents, constraintName, recState);

									if (!consistent) {
										// remove from used map
										removeSpjFromConsequentSourcesMap(consequentsUsedMap, cpj, currentSourceInSPJ.getSourceName(), spj_retrieved);
										
										// check-and-put in remove list!!!
										putConsequentSourceAndSpjInMap(illegalSPJsForConsequents, cpj, currentSourceInSPJ.getSourceName(), spj_retrieved);
										
										// This rolls back every neighbour pair the failed
										// recursion had accepted, moving each from the used map to
										// the illegal map. A partial success along one path then
										// cannot make those neighbours look usable later in this
										// match.
										for (Map.Entry<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> recStateMapEntry : recState.map.entrySet()) {
											WrapperSPJSameObjectAsEquals cpjInRecState = recStateMapEntry.getKey();
											
											Map<String, Set<WrapperSPJSameObjectAsEquals>> map = recState.map.get(cpjInRecState);
											if (map != null) {
												for (Map.Entry<String, Set<WrapperSPJSameObjectAsEquals>> inner_map_entry : map.entrySet()) {
													String sname = inner_map_entry.getKey();
													
													if (map.get(sname) != null) {
														Set<WrapperSPJSameObjectAsEquals> set = map.get(sname);
														
														for (WrapperSPJSameObjectAsEquals spjInRecState : set) {
															// remove from used map
															removeSpjFromConsequentSourcesMap(consequentsUsedMap, cpjInRecState.getSpj(), sname, spjInRecState.getSpj());
															
															// check-and-put in remove list!!!
															putConsequentSourceAndSpjInMap(illegalSPJsForConsequents, cpjInRecState.getSpj(), sname, spjInRecState.getSpj());
														}
													}
												}
											}
										}
									} else {
										// If the merge does not empty the consequent, scanning
										// goes on with the next source or retrieved PJ, so one
										// consequent can be merged into several source PJs.
										if (updateInfoboxes(currentSourceInSPJ.getSourceName(), spj_retrieved, cpj, clonedConstraintPJs, ant_in_views, constraintName)) {
											it.remove();
											continue inner_loop;
										}
									}	
								}
							}
						}
						
						/**
						 * Merge the consequent into the existing source PJs that lack some of its sources; if it is not
						 * removed on the way, store a renamed clone of it in the index.
						 */
						List<SourcePredicateJoin> irrelevant_source_pjs_to_consequent = index.getSourcePJs().get(cpj);
						// The lookup uses cpj as key, so these are the PJs stored under a key
						// equal to it. cpj's sources include the boxes added by
						// putSourceBoxesInConsequent, and only those absent from each stored PJ
						// are moved into it.
						if (irrelevant_source_pjs_to_consequent != null) {
							for (SourcePredicateJoin spj_retrieved : irrelevant_source_pjs_to_consequent) {
								Set<String> sourcesInConsequentButNotInPJ = Utils.setDifference(cpj.getSourcesInHashSet(), spj_retrieved.getSourcesInHashSet());
								
								for (String source : sourcesInConsequentButNotInPJ) {
									// The constraint's own box is never moved into a stored PJ.
									if (source.equals(constraintName)) continue;
									
									// The order matters. The antecedent first gains joins to the
									// stored PJ, then neighbours are redirected to it, and only
									// then are the antecedent's joins gathered, leaving out those
									// to the stored PJ, and added to the moved box.
									changeAntecedentSourcePJToIncludeAntecedentInConstraintBUTForPreexistingPJ(ant_in_views, antecedentInConstraint, spj_retrieved, cpj, source);
									
									changeOtherConsequentsReferencesFromConstraintPJToSPJ(ant_in_views, cpj, spj_retrieved, source);
									
									Map<Integer, List<JoinDescription>> nodesOfAntecedentInSourceAndTheirJoins = getNodesOfAntecedentInSourceAndTheirJoins(ant_in_views, spj_retrieved, source);
									
									JoinInView sourceBox_in_consequent = changeSourcePJAddSourceToIncludeConsequentAndAddAntecedentJoins(cpj, spj_retrieved, source, nodesOfAntecedentInSourceAndTheirJoins, ant_in_views);
									
									if (cpj.emptyAllJoinsInView(sourceBox_in_consequent, constraintName)) {
										// corner case: singleton satisfied consequent of the constraint. Remove it
										it.remove();
										continue inner_loop;
									}
								}
							}
						}
						
						// The constraint's own box is looked up on node 1 and has its joins
						// emptied, with null in place of the constraint name, before the
						// consequent is copied into the index.
						JoinInView constraintBox = null;
						for (JoinInView jv : cpj.getGqrNodes().get(1).getInfobox().getJoinInViews()) {
							if (jv.getSourceName().equals(constraintName)) {
								constraintBox = jv;
								break;
							}
						}
						cpj.emptyAllJoinsInView(constraintBox, null);
						
						// Any failure from clone is rethrown unchecked.
						try {
							cpj = cpj.clone();
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						
						// Stored PJs with an equal key share one list, and a copy's position in it
						// sets its repeated id. The first copy keeps the predicate's own id and is
						// registered under every key from potentialMappings. Later copies only
						// join the list; for example, own id 0 with two copies already stored
						// gives id 2.
						List<SourcePredicateJoin> repeatedSPJs = index.getSourcePJs().get(cpj);
						int repId = 0;
						if (repeatedSPJs == null) {
							repId = cpj.getPredicate().getRepeatedId();
							repeatedSPJs = new ArrayList<>();
							index.getSourcePJs().put(cpj, repeatedSPJs);
							
							for (SourcePredicateJoin key : cpj.potentialMappings()) {
								List<SourcePredicateJoin> l = index.getIndexSourcePJs().get(key);
								// Each list is created on demand; when it already existed, put
								// stores the same list again.
								if (l == null)
									l = new ArrayList<>();
								l.add(cpj);
								index.getIndexSourcePJs().put(key, l);
							}
						} else {
							repId = cpj.getPredicate().getRepeatedId() + repeatedSPJs.size();
						}
						// The predicate points back to the stored PJ. Its rewriting variables get
						// repId appended, so copies under the same key carry different suffixes.
						cpj.getPredicate().setRepeatedId(repId);
						cpj.getPredicate().setSPJ(cpj);
						cpj.renameRewritingVarsAppending(repId);
						repeatedSPJs.add(cpj);
						
						// For each of the stored PJ's sources, the antecedent gains joins to it
						// and it gains the antecedent's other joins. This mirrors the merge into
						// stored PJs above, with the new PJ passed as both consequent arguments.
						for (String s : cpj.getSourcesInHashSet()) {
							changeAntecedentSourcePJToIncludeAntecedentInConstraintBUTForPreexistingPJ(ant_in_views, antecedentInConstraint, cpj, cpj, s);

							Map<Integer, List<JoinDescription>> nodesOfAntecedentInSourceAndTheirJoins = getNodesOfAntecedentInSourceAndTheirJoins(ant_in_views, cpj, s);
							changeCPJAddAntecedentJoins(cpj, s, nodesOfAntecedentInSourceAndTheirJoins, ant_in_views);
						}
					}
				}
				
				// Any constraint that did work this round forces another round, because the PJs it
				// stored may match antecedents.
				if (someUsefulPJsRetrievedForAntecedent)
					converged = false;
				
				// conCount restarts at zero each round, so each constraint keeps the same number
				// in every round.
				conCount++;
			}
		}
	}
	
	/**
	 * Numbers equal PJs of one constraint by order of appearance through their predicate's
	 * repeated id, and links each predicate back to its PJ. The counting map uses PJ equality, so
	 * three equal PJs get ids 0, 1 and 2. The first constraint PJ is returned as the antecedent
	 * and the rest as a subList view of the constraint's own list.
	 */
	private static Pair<SourcePredicateJoin, List<SourcePredicateJoin>> createConstraintPJs(Constraint constraint) {
		Map<PredicateJoin, Integer> occurrences_of_the_same_pj = new HashMap<>();
		for (SourcePredicateJoin spj : constraint.computeConstraintPJs()) {
			Integer times = occurrences_of_the_same_pj.get(spj);
			if (times == null)
				times = 0;

			spj.getPredicate().setRepeatedId(times);
			spj.getPredicate().setSPJ(spj);

			occurrences_of_the_same_pj.put(spj, times + 1);
		}
		
		return new Pair<SourcePredicateJoin, List<SourcePredicateJoin>>(constraint.getConstraintPJs().get(0), constraint.getConstraintPJs().subList(1, constraint.getConstraintPJs().size()));
	}
	
	/**
	 * In each consequent node's single constraint box, joins to the constraint's antecedent are
	 * redirected to the matched source PJ's predicate, and the node is marked not originally
	 * existential. The node also records its joins split into antecedent and consequent joins.
	 * These lists hold the same JoinDescription objects as the box, so later predicate changes
	 * show in both. checkSourceCanBeUsed reads both the mark and the antecedent joins.
	 */
	private static void changeAllConsequentsReferencesToAntSourcePJ(PredicateJoin antecedent,
			PredicateJoin sourcePJ, List<SourcePredicateJoin> list) {
		for (PredicateJoin pj : list) {
			Map<Integer, GQRNode> map = pj.getGqrNodes();
			// Nodes are read by number from 1 to the map's size, so the keys must be exactly 1..n;
			// the same holds for every node loop here.
			for (int i = 1; i <= map.size(); i++) {
				GQRNode pjsNode = map.get(i);
				
				List<JoinDescription> joinsWithAntecedent = new ArrayList<>();
				List<JoinDescription> joinsWithConsequents = new ArrayList<>();
				assert (pjsNode.getInfobox().getJoinInViews().size() == 1);
				
				JoinInView jv = pjsNode.getInfobox().getJoinInViews().iterator().next();
				for (JoinDescription jd : jv.getJoinDescriptions()) {
					if (jd.getPredicate().equals(antecedent.getPredicate())) {
						jd.setPredicate(sourcePJ.getPredicate());
						joinsWithAntecedent.add(jd);
						
						pjsNode.setOriginallyExistentialInConstraint(false);
					} else {
						joinsWithConsequents.add(jd);
					}
				}
				
				pjsNode.setJoinsWithAntecedent(joinsWithAntecedent);
				pjsNode.setJoinsWithConsequents(joinsWithConsequents);
			}
		}
	}
	
	/**
	 * Marks a consequent node non-existential if any of its joins to the antecedent lands on a
	 * non-existential antecedent node; other nodes keep their flag. For example, a consequent node
	 * joined to antecedent edge 1, where antecedent node 1 is non-existential, becomes
	 * non-existential.
	 */
	private static void getTypesFromAntecedent(PredicateJoin antecedent, PredicateJoin consequent) {
		Map<Integer, GQRNode> consequentPJNodes = consequent.getGqrNodes();
		for (int i = 1; i <= consequentPJNodes.size(); i++) {
			GQRNode consequentPJNode = consequentPJNodes.get(i);
			
			assert (consequentPJNode.getInfobox().getJoinInViews().size() == 1);
			
			Infobox constraintVarBox = consequentPJNode.getInfobox();
			
			JoinInView jvInConsequent = constraintVarBox.getJoinInViews().iterator().next();
			
			for (JoinDescription jd : jvInConsequent.getJoinDescriptions()) {
				if (!jd.getPredicate().equals(antecedent.getPredicate()))
					continue;

				// A join's edge number is the node number in the PJ it names.
				GQRNode antecedentVariableNode = antecedent.getGqrNodes().get(jd.getEdgeNo());

				if (!antecedentVariableNode.isExistential()) {
					consequentPJNode.setExistential(false);
					break;
				}
			}
		}
	}
	
	/**
	 * Adds one box to every consequent node for each antecedent source in limitToSources. All
	 * boxes of one source share a single AtomicRewriting, whose source head is named after the
	 * source, has one fresh variable per source head variable and takes a cloned query from the
	 * antecedent's rewriting at the same position. The same index picks the source, the antecedent
	 * node's box and the rewriting, so these lists must be in the same order.
	 */
	private static void putSourceBoxesInConsequent(SourcePredicateJoin antecedent, SourcePredicateJoin consequent, Set<String> limitToSources) {
		Map<Integer, GQRNode> consequentPJNodes = consequent.getGqrNodes();

		for (int source_no = 0; source_no < antecedent.getSourcesObjectsList().size(); source_no++) {
			if (!limitToSources.contains(antecedent.getSourcesObjectsList().get(source_no).getSourceName()))
				continue;
			
			AtomicRewriting rw = new AtomicRewriting();
			List<String> head_variables = new ArrayList<>();

			for (int i = 1; i <= consequentPJNodes.size(); i++) {
				GQRNode consequentPJNode = consequentPJNodes.get(i);
				Infobox constraintVarInfoBox = consequentPJNode.getInfobox();

				JoinInView sourceBoxInConsequent = constraintVarInfoBox.getJoinInViews().iterator().next();
				GQRNode antecedentVariableNode = null;
				for (JoinDescription jd : sourceBoxInConsequent.getJoinDescriptions()) {
					if (jd.getPredicate().equals(antecedent.getPredicate())) {
						// The first join to the antecedent gives the antecedent node whose source
						// variable and head position the new box takes.
						antecedentVariableNode = antecedent.getGqrNodes().get(jd.getEdgeNo());
						break;
					}
				}
				
				JoinInView joiv = new JoinInView(antecedent.getSourcesObjectsList().get(source_no).getSourceName());

				// The joins are copied as new JoinDescription objects, so later edits to one box
				// do not change the other.
				for (JoinDescription jd : sourceBoxInConsequent.getJoinDescriptions()) {
					joiv.addJoinDescription(new JoinDescription(jd.getPredicate(), jd.getEdgeNo()));
				}

				if (antecedentVariableNode != null) {
					joiv.setSourceVarName(antecedentVariableNode.getInfobox().getJoinInViews().get(source_no).getSourceVarName());
					// A head position of -1 marks a variable outside the head; only other
					// positions go to the box and to the consequent's variable.
					if (antecedentVariableNode.getVariable().getPositionInHead() != -1) {
						joiv.addSourceHeadPosition(antecedentVariableNode.getVariable().getPositionInHead());
						consequentPJNode.getVariable().setPositionInHead(antecedentVariableNode.getVariable().getPositionInHead());
					}
				} else {
					// A node not joined to the antecedent gets a fresh name from PoolOfNames
					// instead.
					joiv.setSourceVarName(PoolOfNames.getName("DC"));
				}
				
				joiv.addRewriting(rw);
				rw.addRefToJoiv(joiv);

				constraintVarInfoBox.addJoinInView(joiv);	
			}
			
			SourceHead sh;
			try {
				sh = new SourceHead(antecedent.getSourcesObjectsList().get(source_no).getSourceName());
			} catch (InconsistentAtomException e1) {
				throw new RuntimeException(e1);
			}
			
			// Each name is built from the index, the source and the consequent predicate; for i 0,
			// source S and predicate p it is Z0ATSDOTpCiD0DiC.
			for (int i = 0; i < antecedent.getSourcesObjectsList().get(source_no).getSourceHeadVars().size(); i++) {
				head_variables.add("Z" + i + "AT" + antecedent.getSourcesObjectsList().get(source_no).getSourceName() + "DOT" + consequent.getPredicate().getName() + "CiD" + 0 + "DiC");
			}
			
			sh.setSourceHeadVars(head_variables.stream().map(var -> new Variable(var, DataType.STRING)).collect(Collectors.toList()));
			
			try {
				/*
				 * THIS IS INCORRECT AS THE ORDER OF SOURCE HEADS AND SIMILAR HEADS SHOULD FOLLOW THE SAME ORDER AS THE ORDER OF SOURCE BOXES IN THE ANTECEDENT
				 */
				sh.setQuery(antecedent.getRewritings().get(source_no).getSourceHeads().iterator().next().getQuery().clone());
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
			
			rw.addSourceHead(sh);
			consequent.addRewriting(rw);
		}
	}
	
	/**
	 * Before the consequent's box for sourceName moves into sourcePJ, every other consequent
	 * joined to it through that box must point at sourcePJ instead. For each non-antecedent join,
	 * the neighbour node's box for the same source has its joins to constraintPJ's predicate
	 * redirected. Antecedent joins are recognised by object identity of the predicate.
	 */
	private static void changeOtherConsequentsReferencesFromConstraintPJToSPJ(PredicateJoin antecedentInSource, PredicateJoin constraintPJ, PredicateJoin sourcePJ, String sourceName) {
		Map<Integer, GQRNode> map = constraintPJ.getGqrNodes();
		for (int i = 1; i <= map.size(); i++) {
			GQRNode thisConsequentNode = map.get(i);
			JoinInView jv = null;
			Iterator<JoinInView> joiv_it = thisConsequentNode.getInfobox().getJoinInViews().iterator();
			while (joiv_it.hasNext()) {
				jv = joiv_it.next();
				if (jv.getSourceName().equals(sourceName))
					break;
			}
			for (JoinDescription jdToOther : jv.getJoinDescriptions()) {
				if (jdToOther.getPredicate() == antecedentInSource.getPredicate()) {
					continue;
				}
				
				PredicateJoin other_consequent_pj = jdToOther.getPredicate().getSPJ();
				
				GQRNode otherConsequentNode = other_consequent_pj.getGqrNodes().get(jdToOther.getEdgeNo());
				JoinInView jvInOtherCons = null;
				Iterator<JoinInView> joiv_iter = otherConsequentNode.getInfobox().getJoinInViews().iterator();
				while (joiv_iter.hasNext()) {
					jvInOtherCons = joiv_iter.next();
					if (jvInOtherCons.getSourceName().equals(sourceName))
						break;
				}
				for (Iterator<JoinDescription> iter = jvInOtherCons.getJoinDescriptions().iterator(); iter.hasNext(); ) {
					JoinDescription jd = iter.next();
					if (jd.getPredicate().equals(constraintPJ.getPredicate()))
						jd.setPredicate(sourcePJ.getPredicate());
				}
			}
		}
	}
	
	/**
	 * Adds back-edges from the antecedent source PJ to a consequent for one source. Each join of
	 * constraint antecedent node i to consequentInConstraint is copied into source antecedent node
	 * i's box, now naming consequentInSources' predicate with the same edge number. Both
	 * antecedents are walked by the same node numbers, so they must have equal arity.
	 */
	private static void changeAntecedentSourcePJToIncludeAntecedentInConstraintBUTForPreexistingPJ(PredicateJoin antecedentInSources, 
			PredicateJoin antecedentInConstraint, PredicateJoin consequentInSources, PredicateJoin consequentInConstraint, String source) {
		Map<Integer, GQRNode> constraintNodes = antecedentInConstraint.getGqrNodes();
		Map<Integer, GQRNode> sourcePJNodes = antecedentInSources.getGqrNodes();
		for (int i = 1; i <= constraintNodes.size(); i++) {
			GQRNode constraintNode = constraintNodes.get(i);
			
			GQRNode sourcePJNode = sourcePJNodes.get(i);
			
			assert (constraintNode.getInfobox().getJoinInViews().size() == 1);
			JoinInView jvInConstraintAntecedent = constraintNode.getInfobox().getJoinInViews().iterator().next();
			
			JoinInView jvInSourceAntecedent = null;
			for (JoinInView jv : sourcePJNode.getInfobox().getJoinInViews()) {
				if (jv.getSourceName().equals(source)) {
					jvInSourceAntecedent = jv;
					break;
				}
			}
			
			for (JoinDescription jdInConAntecedent : jvInConstraintAntecedent.getJoinDescriptions()) {
				if (jdInConAntecedent.getPredicate().equals(consequentInConstraint.getPredicate())) {
					jvInSourceAntecedent.addJoinDescription(new JoinDescription(consequentInSources.getPredicate(), jdInConAntecedent.getEdgeNo()));
				}
			}
		}
	}
	
	/**
	 * Collects, per antecedent node number, the joins of its box for source, leaving out joins to
	 * dontCopyPointersToThis so that a PJ is not joined to itself when these lists are copied into
	 * its boxes. Returns null as soon as any node lacks a box for the source.
	 */
	private static Map<Integer, List<JoinDescription>> getNodesOfAntecedentInSourceAndTheirJoins(PredicateJoin antecedentInSPJ, PredicateJoin dontCopyPointersToThis, String source) {
		Map<Integer, List<JoinDescription>> nodesOfAntecedentInSourceAndTheirJoins = new HashMap<>();
		Map<Integer, GQRNode> antecedentInSpjNodes = antecedentInSPJ.getGqrNodes();
		for (int i = 1; i <= antecedentInSpjNodes.size(); i++) {
			GQRNode antecedentInSpjNode = antecedentInSpjNodes.get(i);
			
			JoinInView jvInAntecedent = null;
			for (JoinInView jv : antecedentInSpjNode.getInfobox().getJoinInViews()) {
				if (jv.getSourceName().equals(source)) {
					jvInAntecedent = jv;
					break;
				}
			}
			
			if (jvInAntecedent == null) {
				return null;
			}

			List<JoinDescription> gatherUpJoinDescriptions = new ArrayList<JoinDescription>();
			
			for (JoinDescription jd : jvInAntecedent.getJoinDescriptions()) {
				if (jd.getPredicate().equals(dontCopyPointersToThis.getPredicate())) {
					continue;
				}

				gatherUpJoinDescriptions.add(jd);
			}
			
			nodesOfAntecedentInSourceAndTheirJoins.put(i, gatherUpJoinDescriptions);
		}
		
		return nodesOfAntecedentInSourceAndTheirJoins;
	}
	
	/**
	 * Puts the consequent box of `sourceName` into the source PJ `spj`: for every node, the JoinInView of the consequent PJ
	 * for that source is added to the matching node of `spj`, and the joins of the antecedent are added to it and to the
	 * antecedent's neighbours. Finally `spj` takes over the rewritings of the consequent box.
	 */
	private static JoinInView changeSourcePJAddSourceToIncludeConsequentAndAddAntecedentJoins(PredicateJoin conPJ, PredicateJoin spj, String sourceName,
			Map<Integer, List<JoinDescription>> nodesOfAntecedentInSourceAndTheirJoins, PredicateJoin antecedentInSources) {
		JoinInView jvInConstraint = null;
		Map<Integer, GQRNode> constraintNodes = conPJ.getGqrNodes();
		Map<Integer, GQRNode> sourcePJNodes = spj.getGqrNodes();
		// Every box of one source in a consequent shares one AtomicRewriting, as built by
		// putSourceBoxesInConsequent, so the last node's box is enough for the rewriting step
		// below.
		for (int i = 1; i <= constraintNodes.size(); i++) {
			GQRNode constraintNode = constraintNodes.get(i);
			GQRNode sourcePJNode = sourcePJNodes.get(i);
			
			Iterator<JoinInView> joiv_it = constraintNode.getInfobox().getJoinInViews().iterator();
			boolean found = false;
			while (joiv_it.hasNext()) {
				jvInConstraint = joiv_it.next();
				if (jvInConstraint.getSourceName().equals(sourceName)) {
					found = true;
					break;
				}
			}
			if (!found || jvInConstraint == null)
				throw new RuntimeException("Merging consequent PJ with source PJ for a source which is not found in consequent PJ");

			// The box object itself is added, not copied, so the joins added to it next appear in
			// the source PJ too.
			sourcePJNode.getInfobox().addJoinInView(jvInConstraint);
			JoinDescription jdToThisVariable = new JoinDescription(spj.getPredicate(), i);
			
			addToConsequentSourceBoxAntecedentJoinsAndToAntecedentsNeighboursJoinsToThisConsequent(antecedentInSources,
					jvInConstraint, nodesOfAntecedentInSourceAndTheirJoins, jdToThisVariable, sourceName);
		}
		// because we use just the reference
		spj.getRewritings().addAll(jvInConstraint.getRewritings());
		
		return jvInConstraint;
	}
	
	/**
	 * Does the same join wiring for a PJ stored as itself: its box for sourceName stays in place
	 * and gets the antecedent's joins, and the antecedent's neighbours get joins back to its node
	 * i. Returns null, leaving later nodes untouched, when a node lacks the box.
	 */
	private static JoinInView changeCPJAddAntecedentJoins(PredicateJoin conPJ, String sourceName,
			Map<Integer, List<JoinDescription>> nodesOfAntecedentInSourceAndTheirJoins, PredicateJoin antecedentInSources) {
		JoinInView jvInConstraint = null;
		Map<Integer, GQRNode> constraintNodes = conPJ.getGqrNodes();
		for (int i = 1; i <= constraintNodes.size(); i++) {
			GQRNode constraintNode = constraintNodes.get(i);
			
			Iterator<JoinInView> joiv_it = constraintNode.getInfobox().getJoinInViews().iterator();
			boolean found = false;
			while (joiv_it.hasNext()) {
				jvInConstraint = joiv_it.next();
				if (jvInConstraint.getSourceName().equals(sourceName)) {
					found = true;
					break;
				}
			}
			if (!found || jvInConstraint == null)
				return null;

			JoinDescription jdToThisVariable = new JoinDescription(conPJ.getPredicate(), i);
			
			addToConsequentSourceBoxAntecedentJoinsAndToAntecedentsNeighboursJoinsToThisConsequent(antecedentInSources,
					jvInConstraint, nodesOfAntecedentInSourceAndTheirJoins, jdToThisVariable, sourceName);
		}
		
		return jvInConstraint;
	}
	
	/**
	 * Used when a retrieved PJ already has a box for sourceName: the consequent's joins for that
	 * source are appended to it, except joins to the antecedent. The JoinDescription objects are
	 * shared, not copied. Throws if the retrieved PJ lacks the box, and returns the consequent's
	 * box of the last node.
	 */
	private static JoinInView mergeConsequentAndExistingSourceInSPJDontKeepPointersToAntecedent(PredicateJoin conPJ, PredicateJoin spj, String sourceName, 
			SourcePredicateJoin antecedentInSource) {
		JoinInView jvInConstraint = null;
		Map<Integer, GQRNode> constraintNodes = conPJ.getGqrNodes();
		Map<Integer, GQRNode> sourcePJNodes = spj.getGqrNodes();
		for (int i = 1; i <= constraintNodes.size(); i++) {
			GQRNode constraintNode = constraintNodes.get(i);
			GQRNode sourcePJNode = sourcePJNodes.get(i);
			
			Iterator<JoinInView> joiv_it = constraintNode.getInfobox().getJoinInViews().iterator();
			while (joiv_it.hasNext()) {
				jvInConstraint = joiv_it.next();
				if (jvInConstraint.getSourceName().equals(sourceName))
					break;
			}

			JoinInView jvInSourcePJ = null;
			boolean found = false;
			joiv_it = sourcePJNode.getInfobox().getJoinInViews().iterator();
			while (joiv_it.hasNext()) {
				jvInSourcePJ = joiv_it.next();
				if (jvInSourcePJ.getSourceName().equals(sourceName)) {
					found = true;
					break;
				}
			}
			if (!found || jvInSourcePJ == null)
				throw new RuntimeException("Merging consequent PJ with source PJ for a source which is not found in source PJ");
			
			// Do not copy joins to the antecedent
			for (JoinDescription jd : jvInConstraint.getJoinDescriptions()) {
				if (jd.getPredicate().equals(antecedentInSource.getPredicate())) {
					continue;
				}
				
				jvInSourcePJ.addJoinDescription(jd);
			}
		}
		
		return jvInConstraint;
	}

	/**
	 * For each join of this box to the antecedent at edge E, antecedent node E's joins for this
	 * source are given to this box unless a join to the same predicate is already there. Each such
	 * neighbour's box gets jdToThisVariable, one object shared by all of them, unless it holds
	 * that predicate already. Additions to this box wait until the scan ends, because the scan
	 * walks the box's own join list.
	 */
	private static void addToConsequentSourceBoxAntecedentJoinsAndToAntecedentsNeighboursJoinsToThisConsequent(
				PredicateJoin antecedentInSources, JoinInView jvInConstraint,
				Map<Integer, List<JoinDescription>> nodesOfAntecedentInSourceAndTheirJoins,
				JoinDescription jdToThisVariable, String source) {
		List<JoinDescription> trulyAdded = new ArrayList<JoinDescription>();
		for (JoinDescription jd : jvInConstraint.getJoinDescriptions()) {
			if (!jd.getPredicate().equals(antecedentInSources.getPredicate()))
				continue;
			
			for (JoinDescription joinOfAntecedent : nodesOfAntecedentInSourceAndTheirJoins.get(jd.getEdgeNo())) {
				if (jvInConstraint.containsDescriptionsWithSamePredicate(Arrays.asList(joinOfAntecedent)))
					continue;
				
				trulyAdded.add(joinOfAntecedent);
				
				// The neighbour is reached through the join's predicate, which must point back to
				// its PJ through setSPJ.
				GQRNode variableInIrrelevantSPJ = joinOfAntecedent.getPredicate().getSPJ().getGqrNodes().get(joinOfAntecedent.getEdgeNo());
				JoinInView sourceBoxInOtherSPJ = null;
				Iterator<JoinInView> joiv_it = variableInIrrelevantSPJ.getInfobox().getJoinInViews().iterator();
				while (joiv_it.hasNext()) {
					sourceBoxInOtherSPJ = joiv_it.next();
					if (sourceBoxInOtherSPJ.getSourceName().equals(source))
						break;
				}
				if (!sourceBoxInOtherSPJ.containsDescriptionsWithSamePredicate(Arrays.asList(jdToThisVariable)))
					sourceBoxInOtherSPJ.addJoinDescription(jdToThisVariable);
			}
		}
		jvInConstraint.addJoinDescriptions(trulyAdded);
	}
	
	/**
	 * Handles a retrieved PJ that already holds this source: other consequents are redirected
	 * first, then the consequent's joins are appended. The emptyAllJoinsInView result tells the
	 * caller whether to drop the consequent.
	 */
	private static boolean updateInfoboxes(String currentSourceName, PredicateJoin spj_retrieved, SourcePredicateJoin cpj, 
										   Pair<SourcePredicateJoin, List<SourcePredicateJoin>> clonedConstraintPJs, SourcePredicateJoin antecedentInSource, String constraintName) {
		changeOtherConsequentsReferencesFromConstraintPJToSPJ(antecedentInSource, cpj, spj_retrieved, currentSourceName);
		
		JoinInView sourceBox_in_consequent = mergeConsequentAndExistingSourceInSPJDontKeepPointersToAntecedent(cpj, spj_retrieved, 
																												currentSourceName, antecedentInSource);
		
		return cpj.emptyAllJoinsInView(sourceBox_in_consequent, constraintName);
	}
	
	/**
	 * Two-level lookup from consequent to source name to SPJs; a missing level gives false. Keys
	 * are wrapped in WrapperSPJSameObjectAsEquals, so the maps use the wrapper's equality.
	 */
	public static boolean containsSpjInConsequentSourcesMap(Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> illegalSPJsForConsequents, 
			SourcePredicateJoin consequentPJ, String sourceName, SourcePredicateJoin spj) {
		Map<String, Set<WrapperSPJSameObjectAsEquals>> map = illegalSPJsForConsequents.get(new WrapperSPJSameObjectAsEquals(consequentPJ));
		if (map == null)
			return false;
		
		Set<WrapperSPJSameObjectAsEquals> spjSet = map.get(sourceName);
		
		if (spjSet == null)
			return false;
		
		return spjSet.contains(new WrapperSPJSameObjectAsEquals(spj));
	}
	
	/**
	 * Creates the inner map and set on demand; adding a pair twice leaves one entry, since the set
	 * ignores duplicates.
	 */
	public static void putConsequentSourceAndSpjInMap(Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> usedOrIllegalMap, 
			SourcePredicateJoin consequentPJ, String sourceName, SourcePredicateJoin spj) {
		Map<String, Set<WrapperSPJSameObjectAsEquals>> map = usedOrIllegalMap.get(new WrapperSPJSameObjectAsEquals(consequentPJ));

		if (map == null) {
			map = new HashMap<>();
			Set<WrapperSPJSameObjectAsEquals> spjSet = new HashSet<>();
			
			spjSet.add(new WrapperSPJSameObjectAsEquals(spj));
			
			map.put(sourceName, spjSet);
		} else if (map.get(sourceName) == null) {
			Set<WrapperSPJSameObjectAsEquals> spjSet = new HashSet<>();
			
			spjSet.add(new WrapperSPJSameObjectAsEquals(spj));
			
			map.put(sourceName, spjSet);
		} else {
			Set<WrapperSPJSameObjectAsEquals> spjSet = map.get(sourceName);
			spjSet.add(new WrapperSPJSameObjectAsEquals(spj));
			
			map.put(sourceName, spjSet);
		}
		
		usedOrIllegalMap.put(new WrapperSPJSameObjectAsEquals(consequentPJ), map);
	}
	
	/**
	 * Decides whether spj_retrieved can stand in for consequentPJ in currentSource, walking both
	 * by node number. Nodes joined to the antecedent need their source box to reproduce those
	 * joins. Existential nodes are checked against the constraint box: CASE2 needs every
	 * constraint join matched by a source join, and CASE1 needs every source join matched by a
	 * constraint join, recursing into neighbouring consequents. recState is shared by the whole
	 * recursion, so the first case chosen binds later nodes and neighbours.
	 */
	private static boolean checkSourceCanBeUsed(SourcePredicateJoin antecedentInSources, SourcePredicateJoin spj_retrieved, SourcePredicateJoin consequentPJ, 
			JoinInView currentSource, Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> consequentsUsedMap, 
			Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> illegalSPJsForConsequents,
			String constraintName, RecursionState recState) {
		/*
		 * Corner case is the following :( 
		 * 
		 * Q(X) as : - A(X,Y,Z), B(Y,Z,W), C(W,X,O) 
		 * 
		 * A(X,Y,Z) as : F'(X,Y,Z)   // source of interest : F 
		 * B(Y,Z,W) as : F'(Y,Z,W)   // source of interest : F 
		 * C(W,X,O) as : F'(X,O,W)   // source of interest : F
		 * 
		 * 1  <=>  Q(X) as  : - A(X,Y,Z), B(Y,Z,W), C(W,X,O)		MAP should not have BOTH C(W,X,O) : F'(X,O,W) and B(Y,Z,W) : F'(Y,Z,W)
		 * 2  <=>  B(Y,Z,W) as : F'(Y,Z,W)
		 * 3  <=>  C(W,X,O) as : F'(X,O,W))
		 */
		if (containsSpjInConsequentSourcesMap(illegalSPJsForConsequents, consequentPJ, currentSource.getSourceName(), spj_retrieved))
			return false;
		
		Map<Integer, GQRNode> spj_nodes = spj_retrieved.getGqrNodes();
		for (int i = 1; i <= spj_nodes.size(); i++) {
			GQRNode constraintNode = consequentPJ.getGqrNodes().get(i);
			GQRNode variableSPJNode = spj_nodes.get(i);
		
			JoinInView sourceBoxInSPJ = null;
			Iterator<JoinInView> joiv_it = variableSPJNode.getInfobox().getJoinInViews().iterator();
			while (joiv_it.hasNext()) {				
				sourceBoxInSPJ = joiv_it.next();
				if (sourceBoxInSPJ.getSourceName().equals(currentSource.getSourceName()))
					break;
			}

			if (sourceBoxInSPJ == null)
				return false;
				
			// The mark is cleared only for nodes joined to the antecedent, so nodes with such a
			// join skip this branch.
			if (constraintNode.isOriginallyExistentialInConstraint()) {
				// A non-existential source node can match only by reproducing the constraint's
				// joins, which is CASE2, so a recursion already committed to CASE1 fails here.
				if (!variableSPJNode.isExistential()) {
					if (recState.recType.equals(RecursionState.RecursionType.CASE1)) {
						return false;
					}
					recState.recType = RecursionState.RecursionType.CASE2;
					
					// This quick filter runs before any recursion: the source box must hold all
					// joins of the node's first box, with repeated ids ignored.
					if (!sourceBoxInSPJ.containsDescriptionsIgnoreRepID(constraintNode.getInfobox().getJoinInViews().iterator().next().getJoinDescriptions())) {
						return false;
					}
					
					JoinInView constraintBoxInConsequent = null;
					for (JoinInView jv : constraintNode.getInfobox().getJoinInViews()) {
						if (jv.getSourceName().equals(constraintName)) {
							constraintBoxInConsequent = jv;
							break;
						}
					}
					
					if (!checkCase2(sourceBoxInSPJ, constraintBoxInConsequent, currentSource, 
									consequentsUsedMap, illegalSPJsForConsequents, antecedentInSources, constraintName, recState)) 
						return false;
				} else {
					JoinInView constraintBoxInConsequent = null;
					for (JoinInView jv : constraintNode.getInfobox().getJoinInViews()) {
						if (jv.getSourceName().equals(constraintName)) {
							constraintBoxInConsequent = jv;
							break;
						}
					}

					if (!sourceBoxInSPJ.getJoinDescriptions().isEmpty()) {
						/**
						 * Study of three cases is performed here to understand the true existential nature of the particular node.
						 * The case1 on antecedent node means that the edge is used to satisfy the antecedent node
						 * The case2 on the antecedent node means that the edges originating in the antecedent have to directly correspond to the consequent graph
						 * Undecided case on antecedent nodes means that it remains unclear what the smaller set of edges directly correspond
						 * 
						 *            Antecedent node/view			type of antecedent edges		type of consequent edges		outcome of the function
						 *           Existential node			  no edges			AND			  edges from constraint			FALSE		==> case1 
						 *      Non-existential node			  edges				OR				  no edges to constraint		FALSE		==> case2
						 */
						if (recState.recType.equals(RecursionState.RecursionType.CASE2)) {
							if (!checkCase2(sourceBoxInSPJ, constraintBoxInConsequent, currentSource, 
											consequentsUsedMap, illegalSPJsForConsequents, antecedentInSources, constraintName, recState)) 
								return false;
						} else {
							if (recState.recType.equals(RecursionState.RecursionType.CASE1)) {
								if (!checkCase1(sourceBoxInSPJ, constraintBoxInConsequent, currentSource, 
												consequentsUsedMap, illegalSPJsForConsequents, antecedentInSources, constraintName, recState)) 
									return false;
							} else if (recState.recType.equals(RecursionState.RecursionType.UNDECIDED)) {
								// When the case is UNDECIDED, CASE2 is tried against a copy of the
								// illegal map, so the pairs it rules out are dropped if CASE1 is
								// chosen instead. putAll copies only the outer level, so inner
								// maps already present stay shared with the original.
								Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> newIllegalMap = new HashMap<>();
								newIllegalMap.putAll(illegalSPJsForConsequents);
								if (!checkCase2(sourceBoxInSPJ, constraintBoxInConsequent, currentSource, 
										consequentsUsedMap, newIllegalMap, antecedentInSources, constraintName, recState)) {
									recState.recType = RecursionState.RecursionType.CASE1;
									
									/**
									 * Case2 failed: if a neighbouring consequent is already covered by this source, case1 cannot be used either
									 */
									for (Iterator<JoinDescription> it_jd = constraintBoxInConsequent.getJoinDescriptions().iterator(); 
												it_jd.hasNext(); ) {
										JoinDescription JdInConstraint = it_jd.next();
										
										SourcePredicateJoin neighbourConsequentPJ = JdInConstraint.getPredicate().getSPJ();
										
										Map<String, Set<WrapperSPJSameObjectAsEquals>> sourcethatcoverthisconsequent = consequentsUsedMap.get(new WrapperSPJSameObjectAsEquals(neighbourConsequentPJ));
										if (sourcethatcoverthisconsequent != null) {
											Set<WrapperSPJSameObjectAsEquals> spjsForNeighborConsequentPJForthisSource = sourcethatcoverthisconsequent.get(currentSource.getSourceName());
											if (spjsForNeighborConsequentPJForthisSource != null && !spjsForNeighborConsequentPJForthisSource.isEmpty()) {
												return false;
											}
										}
									}
								} else {
									// case2 shows that we can use that and we take this path - swap case 2 state map for old illegal map!!!
									illegalSPJsForConsequents = newIllegalMap;
								}
								
								// CASE1 is checked as well. If it fails while CASE1 is forced, the
								// source fails; otherwise the state becomes CASE2. If it passes,
								// the state stays as it was and may remain UNDECIDED.
								if (!checkCase1(sourceBoxInSPJ, constraintBoxInConsequent, currentSource, 
												consequentsUsedMap, illegalSPJsForConsequents, antecedentInSources, constraintName, recState)) {
									if (recState.recType.equals(RecursionState.RecursionType.CASE1)) {
										return false;
									} else {
										recState.recType = RecursionState.RecursionType.CASE2;
									}
								}
							}
						}
					} else {
						// The source box has no joins but the constraint box has some, so only
						// CASE1 can hold and a recursion committed to CASE2 fails. If both boxes
						// are empty, the node passes unchanged.
						if (!constraintBoxInConsequent.getJoinDescriptions().isEmpty()) {
							if (recState.recType.equals(RecursionState.RecursionType.CASE2)) {
								return false;
							}
							recState.recType = RecursionState.RecursionType.CASE1;

							/**
							 * Case1 with edges from the constraint: fail if a neighbouring consequent is already covered by this source
							 */
							for (Iterator<JoinDescription> it_jd = constraintBoxInConsequent.getJoinDescriptions().iterator(); 
									it_jd.hasNext(); ) {
								JoinDescription JdInConstraint = it_jd.next();
								
								SourcePredicateJoin neighbourConsequentPJ = JdInConstraint.getPredicate().getSPJ();
								
								Map<String, Set<WrapperSPJSameObjectAsEquals>> sourcethatcoverthisconsequent = consequentsUsedMap.get(new WrapperSPJSameObjectAsEquals(neighbourConsequentPJ));
								if (sourcethatcoverthisconsequent != null) {
									Set<WrapperSPJSameObjectAsEquals> spjsForNeighborConsequentPJForthisSource = sourcethatcoverthisconsequent.get(currentSource.getSourceName());
									if (spjsForNeighborConsequentPJForthisSource != null && !spjsForNeighborConsequentPJForthisSource.isEmpty()) {
										return false;
									}
								}
							}
						}
					}
				}
			} else {
				/**
				 * Joins with antecedent matter
				 */
				if (!sourceBoxInSPJ.joinsWithAntecedentSatisfyingConsequentJoins(antecedentInSources, constraintNode.getJoinsWithAntecedent(), currentSource.getSourceName()))
					return false;
			}
		}
		
		// Every node passed; a retrieved PJ with no nodes passes at once.
		return true;
	}

	/**
	 * Every join of the source box must be matched by at least one constraint-box join through
	 * areJoinsSatisfiedRecursively, and an empty source box passes. Each attempt writes to the
	 * maps, so a failed attempt leaves its pair marked illegal even if a later pair matches.
	 */
	private static boolean checkCase1(JoinInView sourceBoxInSPJ, JoinInView constraintBoxInConsequent, JoinInView currentSource, 
										Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> consequentsUsedMap,
										Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> illegalSPJsForConsequents, 
										SourcePredicateJoin antecedentInSources, String constraintName, RecursionState recState) {
		for (Iterator<JoinDescription> it_jd_spj = sourceBoxInSPJ.getJoinDescriptions().iterator(); it_jd_spj.hasNext(); ) {
			JoinDescription JdInSPJ = it_jd_spj.next();
			boolean one_is_ok = false;
			
			for (Iterator<JoinDescription> it_jd = constraintBoxInConsequent.getJoinDescriptions().iterator(); it_jd.hasNext(); ) {
				JoinDescription JdInConstraint = it_jd.next();
				
				if (areJoinsSatisfiedRecursively(JdInSPJ, JdInConstraint, currentSource, consequentsUsedMap, 
												 illegalSPJsForConsequents, antecedentInSources, constraintName, recState)) {
					one_is_ok = true;
					break;
				}
			}
			
			if (!one_is_ok) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Mirrors checkCase1 with the roles swapped: every constraint-box join needs a matching source
	 * join, and an empty constraint box passes.
	 */
	private static boolean checkCase2(JoinInView sourceBoxInSPJ, JoinInView constraintBoxInConsequent, JoinInView currentSource, 
										Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> consequentsUsedMap,
										Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> illegalSPJsForConsequents, 
										SourcePredicateJoin antecedentInSources, String constraintName, RecursionState recState) {
		for (Iterator<JoinDescription> it_jd = constraintBoxInConsequent.getJoinDescriptions().iterator(); it_jd.hasNext(); ) {
			JoinDescription JdInConstraint = it_jd.next();
			boolean one_is_ok = false;
			
			for (Iterator<JoinDescription> it_jd_spj = sourceBoxInSPJ.getJoinDescriptions().iterator(); it_jd_spj.hasNext(); ) {
				JoinDescription JdInSpj = it_jd_spj.next();

				if (areJoinsSatisfiedRecursively(JdInSpj, JdInConstraint, currentSource, consequentsUsedMap, 
												 illegalSPJsForConsequents, antecedentInSources, constraintName, recState)) {
					one_is_ok = true;
					break;
				}
			}
			
			if (!one_is_ok) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Two joins match only if equalsIgnoreRepeatedID holds. The pair is then marked used before
	 * recursing, so a join cycle that leads back to it succeeds instead of looping. On success it
	 * goes into recState.map so the top-level caller can roll it back; on failure it moves to the
	 * illegal map.
	 */
	private static boolean areJoinsSatisfiedRecursively(JoinDescription JdInSpj, JoinDescription JdInConstraint, JoinInView currentSource,
							Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> consequentsUsedMap,
							Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> illegalSPJsForConsequents,
							SourcePredicateJoin antecedentInSources, String constraintName, RecursionState recState) {
		SourcePredicateJoin neighbourSourceSPJ = JdInSpj.getPredicate().getSPJ();

		if (JdInSpj.equalsIgnoreRepeatedID(JdInConstraint)) {
			SourcePredicateJoin neighbourConsequentPJ = JdInConstraint.getPredicate().getSPJ();
			
			/**
			 * If the neighbouring consequent has no box for the constraint and the joins have the same predicate,
			 * the neighbour is satisfied by the source; otherwise we go to the recursion
			 */
			boolean foundConstraintBox = false;
			for (JoinInView jv : neighbourConsequentPJ.getGqrNodes().get(1).getInfobox().getJoinInViews()) {
				if (jv.getSourceName().equals(constraintName)) {
					foundConstraintBox = true;
					break;
				}
			}
			if (!foundConstraintBox && JdInSpj.equalsWithSamePred(JdInConstraint)) {
				return true;
			}
			
			// if we already used it, obviously it is consistent, use it in the same manner as in previous case
			if (containsSpjInConsequentSourcesMap(consequentsUsedMap, neighbourConsequentPJ, currentSource.getSourceName(), neighbourSourceSPJ)) {
				return true;
			} else {
				// if it was used in any illegal case, nothing to do here
				if (containsSpjInConsequentSourcesMap(illegalSPJsForConsequents, neighbourConsequentPJ, currentSource.getSourceName(), neighbourSourceSPJ)) {
					return false;
				}
				
				// otherwise check if the recursion holds
				// put the graph in TRYING state
				putConsequentSourceAndSpjInMap(consequentsUsedMap, neighbourConsequentPJ, currentSource.getSourceName(), neighbourSourceSPJ);
				
				if (checkSourceCanBeUsed(antecedentInSources, neighbourSourceSPJ, neighbourConsequentPJ, currentSource, 
										 consequentsUsedMap, illegalSPJsForConsequents, constraintName, recState)) 
				{
					// yes, the constraint can be used, put the state in potentially-usable
					putConsequentSourceAndSpjInMap(recState.map, neighbourConsequentPJ, currentSource.getSourceName(), neighbourSourceSPJ);
					
					// and continue to check the other neighbouring consequent of the relevant consequent PJ
					return true;
				} else {
					// remove from used map
					removeSpjFromConsequentSourcesMap(consequentsUsedMap, neighbourConsequentPJ, currentSource.getSourceName(), neighbourSourceSPJ);
					
					// check-and-put in remove list!!!
					putConsequentSourceAndSpjInMap(illegalSPJsForConsequents, neighbourConsequentPJ, currentSource.getSourceName(), neighbourSourceSPJ);
					return false;
				}
			}
		}
		
		return false;
	}

	/**
	 * Removes one pair and drops the source key once its set is empty, while the consequent's
	 * entry stays even if its inner map becomes empty. Returns whether the pair was present.
	 */
	public static boolean removeSpjFromConsequentSourcesMap(Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> usedOrIllegalMap, 
			SourcePredicateJoin consequentPJ, String sourceName, SourcePredicateJoin spj) {
		Map<String, Set<WrapperSPJSameObjectAsEquals>> map = usedOrIllegalMap.get(new WrapperSPJSameObjectAsEquals(consequentPJ));
		
		if (map == null)
			return false;
		
		Set<WrapperSPJSameObjectAsEquals> spjSet = map.get(sourceName);
		
		if (spjSet == null) {
			return false;
		}
		
		boolean ret = spjSet.remove(new WrapperSPJSameObjectAsEquals(spj));
		if (ret && spjSet.isEmpty())
			map.remove(sourceName);
		
		return ret;
	}
}
