/*
 * JPA entity for one analysis result. It records which analyser implementation and version
 * produced it and when, the measurements with their units, the ABCD scores, colours and structure
 * flags, and the mask images attached to it.
 */
package cylelor.model.analysis;

import cylelor.model.patientimage.PatientImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * The stored result of one analyser on one patient image.
 */
@Entity
public class Analysis {

	/**
	 * Generated by the persistence provider, so null until the entity is persisted.
	 */
	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Many analyses may reference the same patient image, and this side holds the foreign key.
	 */
	@ManyToOne
	private PatientImage patientImage;

	// 16 bytes, as a fixed-length binary(255) would pad it and fail comparisons
	@Column(length = 16)
	private UUID implementation;

	/**
	 * Stored beside the implementation id, so results from different versions of one analyser can
	 * be told apart.
	 */
	private String version;

	/**
	 * Nothing here fills this in; whoever creates the entity must set it.
	 */
	private Date createdAt;

	/**
	 * Units are free strings stored beside each value, so readers should use areaUnit rather than
	 * assume a unit.
	 */
	private double area;

	private String areaUnit;

	private double maxDiameter;

	private String maxDiameterUnit;

	private double scale;

	private String scaleUnit;

	/**
	 * Part scores are ints. totalScore is stored separately as a double and is never derived from
	 * them in this class.
	 */
	private int a_Score;

	private int b_Score;

	private int c_Score;

	private int d_Score;

	private double totalScore;

	// Serialized as a whole, so every colour loads back
	private String[] colors;

	private boolean pigNet;

	private boolean dots;

	private boolean globules;

	private boolean streaks;

	private boolean homogeneousArea;

	/**
	 * This is the inverse side: AnalysisImage.analysis owns the foreign key, so adding to this
	 * list alone stores no link and setAnalysis must also be called. With no cascade, each
	 * AnalysisImage must be persisted on its own.
	 */
	@OneToMany(mappedBy = "analysis")
	private List<AnalysisImage> analysisImages = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public PatientImage getPatientImage() {
		return patientImage;
	}

	public void setPatientImage(PatientImage patientImage) {
		this.patientImage = patientImage;
	}

	public UUID getImplementation() {
		return implementation;
	}

	public void setImplementation(UUID implementation) {
		this.implementation = implementation;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public double getArea() {
		return area;
	}

	public void setArea(double area) {
		this.area = area;
	}

	public String getAreaUnit() {
		return areaUnit;
	}

	public void setAreaUnit(String areaUnit) {
		this.areaUnit = areaUnit;
	}

	public double getMaxDiameter() {
		return maxDiameter;
	}

	public void setMaxDiameter(double maxDiameter) {
		this.maxDiameter = maxDiameter;
	}

	public String getMaxDiameterUnit() {
		return maxDiameterUnit;
	}

	public void setMaxDiameterUnit(String maxDiameterUnit) {
		this.maxDiameterUnit = maxDiameterUnit;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public String getScaleUnit() {
		return scaleUnit;
	}

	public void setScaleUnit(String scaleUnit) {
		this.scaleUnit = scaleUnit;
	}

	public int getA_Score() {
		return a_Score;
	}

	public void setA_Score(int a_Score) {
		this.a_Score = a_Score;
	}

	public int getB_Score() {
		return b_Score;
	}

	public void setB_Score(int b_Score) {
		this.b_Score = b_Score;
	}

	public int getC_Score() {
		return c_Score;
	}

	public void setC_Score(int c_Score) {
		this.c_Score = c_Score;
	}

	public int getD_Score() {
		return d_Score;
	}

	public void setD_Score(int d_Score) {
		this.d_Score = d_Score;
	}

	public double getTotalScore() {
		return totalScore;
	}

	public void setTotalScore(double totalScore) {
		this.totalScore = totalScore;
	}

	/**
	 * Returns the stored array itself, so changing its elements changes the entity.
	 */
	public String[] getColors() {
		return colors;
	}

	public void setColors(String[] colors) {
		this.colors = colors;
	}

	public boolean isPigNet() {
		return pigNet;
	}

	public void setPigNet(boolean pigNet) {
		this.pigNet = pigNet;
	}

	public boolean isDots() {
		return dots;
	}

	public void setDots(boolean dots) {
		this.dots = dots;
	}

	public boolean isGlobules() {
		return globules;
	}

	public void setGlobules(boolean globules) {
		this.globules = globules;
	}

	public boolean isStreaks() {
		return streaks;
	}

	public void setStreaks(boolean streaks) {
		this.streaks = streaks;
	}

	public boolean isHomogeneousArea() {
		return homogeneousArea;
	}

	public void setHomogeneousArea(boolean homogeneousArea) {
		this.homogeneousArea = homogeneousArea;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<AnalysisImage> getAnalysisImages() {
		return analysisImages;
	}

	/**
	 * Adds the image once; an update of the analysis adds the images it already holds again.
	 */
	public void addAnalysisImage(AnalysisImage analysisImage) {
		// AnalysisImage does not override equals, so contains compares by identity. The same
		// instance added twice is kept once, while two distinct instances with the same key are
		// both kept.
		if (!analysisImages.contains(analysisImage)) {
			analysisImages.add(analysisImage);
		}
	}

}
