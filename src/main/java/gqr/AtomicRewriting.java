/*
 * Groups the source heads of one rewriting with the boxes that point at it; Index adds one head,
 * and every box built or copied for it registers here.
 */
package gqr;

import java.util.ArrayList;
import java.util.List;

public class AtomicRewriting {

	private final List<SourceHead> sourceHeads = new ArrayList<>();
	/** The boxes that refer to this rewriting. */
	private final List<JoinInView> refsToJoiv = new ArrayList<>();

	public void addSourceHead(SourceHead sourceHead) {
		sourceHeads.add(sourceHead);
	}

	public List<SourceHead> getSourceHeads() {
		return sourceHeads;
	}

	public void addRefToJoiv(JoinInView joiv) {
		refsToJoiv.add(joiv);
	}
}
