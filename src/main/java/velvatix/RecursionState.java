package velvatix;

import gqr.WrapperSPJSameObjectAsEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The state shared by one recursive check of whether a source PJ can cover a consequent. */
public class RecursionState {

	public enum RecursionType { CASE1, CASE2, UNDECIDED }

	public RecursionType recType = RecursionType.UNDECIDED;

	/** The neighbours accepted during the check, to be rolled back if it fails. */
	public Map<WrapperSPJSameObjectAsEquals, Map<String, Set<WrapperSPJSameObjectAsEquals>>> map = new HashMap<>();
}
