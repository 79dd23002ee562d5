package auth.admin;

/**
 * A group of terminals (a multihead group): its members' ids and which of them is the primary.
 */
public class UTDtuGroup {

    /**
     * primaryIdx is taken as stored; this class does not check that it lies within dtuCIDs.
     */
    private int primaryIdx;
    private String[] dtuCIDs;

    UTDtuGroup(int primaryIdx, String[] dtuCIDs) {
	this.primaryIdx = primaryIdx;
	this.dtuCIDs = dtuCIDs;
    }

    public int getPrimaryIdx() {
	return primaryIdx;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public String[] getDtuCIDs() {
	return dtuCIDs;
    }
}
