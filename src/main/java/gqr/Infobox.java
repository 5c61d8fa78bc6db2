package gqr;

import java.util.ArrayList;
import java.util.List;

/** The boxes of one node, one per source. */
public class Infobox {

	private final List<JoinInView> joinInViews = new ArrayList<>();

	public List<JoinInView> getJoinInViews() {
		return joinInViews;
	}

	public void addJoinInView(JoinInView jv) {
		joinInViews.add(jv);
	}
}
