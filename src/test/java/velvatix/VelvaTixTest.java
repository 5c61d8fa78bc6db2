/*
 * Tests compileLAVConstraintsInViews by comparing Example's describe printout of an index, tests
 * the identity-keyed map helpers, and tests which sources retrievePJs returns for each mix of head
 * and existential positions. Every test builds its own index from Example's helpers, so no index
 * state passes between tests.
 */
package velvatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static velvatix.Example.atom;
import static velvatix.Example.describe;
import static velvatix.Example.source;

import gqr.Index;
import gqr.Predicate;
import gqr.SourcePredicateJoin;
import gqr.WrapperSPJSameObjectAsEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.ac.soton.ecs.RelationalModel.Exceptions.InconsistentAtomException;

/**
 * Each test runs on its own thread and fails after ten seconds, so a compile that keeps finding
 * new work fails instead of hanging the run.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class VelvaTixTest {

	/** V1 satisfies c1, V2 lacks its consequent; c2 comes first and fires on what c1 adds. */
	private static Index exampleIndex() throws InconsistentAtomException {
		// a and b are head variables of both sources, so every node is non-existential, V2's R
		// joins V1's R#0, and S is stored for V1 only.
		return new Index(Arrays.asList(
				source("V1", Arrays.asList("a", "b"), atom("R", "a", "b"), atom("S", "b", "a")),
				source("V2", Arrays.asList("a", "b"), atom("R", "a", "b"))));
	}

	/**
	 * c2 is listed first, so in the first round V2 has no S yet and T for V2 can only come in a
	 * later round.
	 */
	private static List<Constraint> exampleConstraints() throws InconsistentAtomException {
		return Arrays.asList(
				new Constraint("c2", atom("S", "u", "v"), Arrays.asList(atom("T", "v"))),
				new Constraint("c1", atom("R", "x", "y"), Arrays.asList(atom("S", "y", "x"))));
	}

	private static int storedPJs(Index index) {
		int count = 0;
		for (List<SourcePredicateJoin> sameShape : index.getSourcePJs().values()) {
			count += sameShape.size();
		}
		return count;
	}

	@Test
	void compileAddsWhatASourceLacksAndFiresAgainOnWhatWasAdded() throws InconsistentAtomException {
		Index index = exampleIndex();
		VelvaTix.compileLAVConstraintsInViews(exampleConstraints(), index);
		// V1 gains no second S; V2's S joins S#0, joined to R at position 2; T is stored new for
		// V1 and, in the next round, gets V2's box with V2's own variable name.
		assertEquals(""
				+ "  R#0 existential [false, false]\n"
				+ "    V1:  a [ S#0.2 T#0.1 ]  b [ S#0.1 ]\n"
				+ "    V2:  a [ S#0.2 T#0.1 ]  b [ S#0.1 ]\n"
				+ "  S#0 existential [false, false]\n"
				+ "    V1:  b [ R#0.2 ]  a [ R#0.1 T#0.1 ]\n"
				+ "    V2:  b [ R#0.2 ]  a [ R#0.1 T#0.1 ]\n"
				+ "  T#0 existential [false]\n"
				+ "    V1:  a [ S#0.2 R#0.1 ]\n"
				+ "    V2:  a [ S#0.2 R#0.1 ]\n", describe(index));
	}

	@Test
	void mapCallsTellPJsApartByIdentity() {
		Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> map = new HashMap<>();
		SourcePredicateJoin consequent = new SourcePredicateJoin(new Predicate("S"));
		SourcePredicateJoin spj = new SourcePredicateJoin(new Predicate("S"));
		SourcePredicateJoin sameShape = new SourcePredicateJoin(new Predicate("S"));
		// Neither PJ has nodes and both are named S, so they are equal by shape and only identity
		// tells them apart.
		assertEquals(spj, sameShape);

		VelvaTix.putConsequentSourceAndSpjInMap(map, consequent, "V1", spj);
		assertTrue(VelvaTix.containsSpjInConsequentSourcesMap(map, consequent, "V1", spj));
		assertFalse(VelvaTix.containsSpjInConsequentSourcesMap(map, consequent, "V1", sameShape));
		assertFalse(VelvaTix.containsSpjInConsequentSourcesMap(map, consequent, "V2", spj));

		assertTrue(VelvaTix.removeSpjFromConsequentSourcesMap(map, consequent, "V1", spj));
		assertFalse(VelvaTix.removeSpjFromConsequentSourcesMap(map, consequent, "V1", spj));
		// Removing V1's only PJ is expected to drop the V1 entry while the consequent's own entry
		// stays in the map.
		assertNotNull(map.get(new WrapperSPJSameObjectAsEquals(consequent)));
		assertFalse(map.get(new WrapperSPJSameObjectAsEquals(consequent)).containsKey("V1"));
	}

	@Test
	void retrievalServesAQueryNodeInTheHeadOnlyFromSourceNodesInTheHead() throws InconsistentAtomException {
		// R(head, head), R(head, existential), R(existential, head), R(existential, existential)
		Index index = new Index(Arrays.asList(
				source("V1", Arrays.asList("a", "b"), atom("R", "a", "b")),
				source("V2", Arrays.asList("a"), atom("R", "a", "b")),
				source("V3", Arrays.asList("b"), atom("R", "a", "b")),
				source("V4", Arrays.asList(), atom("R", "a", "b"))));
		Map<String, Set<String>> retrievedFor = new HashMap<>();
		// The four sources have four different shapes, so each key is that source's own stored PJ
		// and its first rewriting names the source.
		for (SourcePredicateJoin query : index.getSourcePJs().keySet()) {
			Set<String> retrieved = new HashSet<>();
			for (SourcePredicateJoin spj : index.retrievePJs(query)) {
				retrieved.addAll(spj.getSourcesInHashSet());
			}
			retrievedFor.put(query.getSourcesObjectsList().get(0).getSourceName(), retrieved);
		}
		assertEquals(Set.of("V1"), retrievedFor.get("V1"));
		// V2 is head then existential; turning V1's second node existential yields that shape, and
		// V2's shape is its own key, so V1 and V2 are retrieved.
		assertEquals(Set.of("V1", "V2"), retrievedFor.get("V2"));
		assertEquals(Set.of("V1", "V3"), retrievedFor.get("V3"));
		assertEquals(Set.of("V1", "V2", "V3", "V4"), retrievedFor.get("V4"));
	}

	@Test
	void consequentJoinedToTheAntecedentAtAnotherPositionIsStoredAnew() throws InconsistentAtomException {
		Index index = new Index(Arrays.asList(
				source("V1", Arrays.asList("a", "b"), atom("R", "a", "b"), atom("S", "b"))));
		VelvaTix.compileLAVConstraintsInViews(Arrays.asList(
				new Constraint("c", atom("R", "x", "y"), Arrays.asList(atom("S", "x")))), index);
		// V1's S holds b, R's second argument, but c wants S on R's first, so a second S of the
		// same shape is stored as S#1 and R's first node gains a join to it.
		assertEquals(""
				+ "  R#0 existential [false, false]\n"
				+ "    V1:  a [ S#1.1 ]  b [ S#0.1 ]\n"
				+ "  S#0 existential [false]\n"
				+ "    V1:  b [ R#0.2 ]\n"
				+ "  S#1 existential [false]\n"
				+ "    V1:  a [ R#0.1 ]\n", describe(index));
	}

	@Test
	void consequentsJoinedOnAnExistentialVariableAreSatisfiedOnlyWhenJoinedTheSameWay() throws InconsistentAtomException {
		// z links S's second argument to T's first and w is fresh, so a source satisfies c only if
		// its atoms are joined that way.
		Constraint c = new Constraint("c", atom("R", "x"), Arrays.asList(atom("S", "x", "z"), atom("T", "z", "w")));
		Index sameJoin = new Index(Arrays.asList(
				source("V1", Arrays.asList("a"), atom("R", "a"), atom("S", "a", "c"), atom("T", "c", "d"))));
		VelvaTix.compileLAVConstraintsInViews(Arrays.asList(c), sameJoin);
		// V1 joins S and T as c does, so only its three body atoms stay stored.
		assertEquals(3, storedPJs(sameJoin));

		Index otherJoin = new Index(Arrays.asList(
				source("V2", Arrays.asList("a"), atom("R", "a"), atom("S", "a", "c"), atom("T", "d", "c"))));
		VelvaTix.compileLAVConstraintsInViews(Arrays.asList(c), otherJoin);
		// V2 links S to T's second argument instead, so two more PJs are expected.
		assertEquals(5, storedPJs(otherJoin));
	}

	@Test
	void constraintWithoutAntecedentInSourcesAndASecondCompileAddNothing() throws InconsistentAtomException {
		Index index = exampleIndex();
		String before = describe(index);
		VelvaTix.compileLAVConstraintsInViews(Arrays.asList(
				new Constraint("c", atom("U", "x"), Arrays.asList(atom("S", "x", "x")))), index);
		// No source has a U atom, so c is expected to change nothing.
		assertEquals(before, describe(index));

		List<Constraint> constraints = exampleConstraints();
		VelvaTix.compileLAVConstraintsInViews(constraints, index);
		String once = describe(index);
		VelvaTix.compileLAVConstraintsInViews(constraints, index);
		// Compiling the same Constraint objects again must find every source already satisfied and
		// change nothing.
		assertEquals(once, describe(index));
	}
}
