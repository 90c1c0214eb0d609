/*
 * Which mask an AnalysisImage holds: the naevus edge, the ABCD score mask or the colour mask;
 * persisted by name.
 */
package cylelor.model.analysis;

public enum AnalysisImageKey {

	EDGE,
	ABCD_MASK,
	COLOR_MASK

}
