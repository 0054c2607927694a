/*
 * Holds one class association rule: its constraint rows, labels first, and three object bitsets.
 * From these it computes support, precision, recall, F-beta and overlap measures. build and clone
 * deep-copy the rule and its bitsets, while copyInto overwrites an existing CAR in place. Equality
 * and hashing look only at the rule, so two CARs with the same constraints but different extents
 * are equal.
 */
package com.teldefen.carMiner.base;

import java.util.Arrays;

import org.apache.lucene.util.FixedBitSet;

public class CAR {
	public final int[][] rule;
	/**
	 * extent is the set of objects matching the whole rule; prefixExtent and suffixExtent are the
	 * denominators of precision and recall.
	 */
	public final FixedBitSet extent;
	public final FixedBitSet prefixExtent;
	public final FixedBitSet suffixExtent;
	public final int labelDim;

	/**
	 * Deep-copies every argument, so later changes to the caller's arrays or bitsets do not reach
	 * the new CAR.
	 */
	public static CAR build (int[][] rule, FixedBitSet extent, FixedBitSet prefixExtent, FixedBitSet suffixExtent, int labelDim) {
		return new CAR(cloneAssociationRule(rule), extent.clone(), prefixExtent.clone(), suffixExtent.clone(), labelDim);
	}

	private CAR(int[][] rule, FixedBitSet extent, FixedBitSet prefixExtent, FixedBitSet suffixExtent, int labelDim) {
		this.rule = rule;
		this.extent = extent;
		this.prefixExtent = prefixExtent;
		this.suffixExtent = suffixExtent;
		this.labelDim = labelDim;
	}

	/**
	 * True as soon as one label row has a non-negative first entry, that is, some label is
	 * constrained.
	 */
	public boolean valid() {
		for(int j=0; j<labelDim; ++j)
			if (rule[j][0] >= 0)
				return true;
		return false;
	}

	public int support() {
		return extent.cardinality();
	}

	public int prefixSupport() {
		return prefixExtent.cardinality();
	}

	public int suffixSupport() {
		return suffixExtent.cardinality();
	}

	/**
	 * Plain double ratios, so a zero denominator gives NaN or Infinity instead of an exception;
	 * support 3 over prefix support 4 gives 0.75.
	 */
	public double precision() {
		return (double)support() / prefixSupport();
	}
	public double recall() {
		return (double)support() / suffixSupport();
	}

	/**
	 * Beta 1 gives the harmonic mean: precision 0.75 and recall 0.5 give 2·0.375/1.25 = 0.6.
	 */
	public double fBeta(double beta) {
		final double beta2 = beta*beta;
		final double precision = precision();
		final double recall = recall();
		return (1 + beta2) * (precision * recall) / (beta2*precision + recall);
	}
	/**
	 * The equality test avoids 0/0 when lBeta is 0. As an example, xBeta 10, lBeta 5 and suffix
	 * support 15 give tanh(-1) ≈ -0.762, so beta ≈ 0.119.
	 */
	public double fBeta(double xBeta, double lBeta) {
		// Maps the suffix support to a beta between 0 and 1. When suffixSupport equals xBeta, beta
		// is 0.5. A larger suffix support moves beta toward 0, and a smaller one moves it toward
		// 1. An lBeta of 0 (the default when few labels share the top supports) makes beta 0 or 1
		// elsewhere.
		return fBeta(0.5*(1 + Math.tanh(xBeta == suffixSupport() ? 0.0 : (xBeta-suffixSupport())/lBeta)));
	}

	/**
	 * Jaccard overlap of the full extents; two empty extents give 0/0, which is NaN.
	 */
	public double jaccard(CAR other) {
		return (double)FixedBitSet.intersectionCount(this.extent, other.extent) / FixedBitSet.unionCount(this.extent, other.extent);
	}

	public double prefixJaccard(CAR other) {
		return (double)FixedBitSet.intersectionCount(this.prefixExtent, other.prefixExtent) / FixedBitSet.unionCount(this.prefixExtent, other.prefixExtent);
	}

	/**
	 * The share of the other rule's extent that this extent also holds. With this {0,1,2} and
	 * other {1,2} it is 1.0; with the two swapped it is 2/3.
	 */
	public double cover(CAR other) {
		return (double)FixedBitSet.intersectionCount(this.extent, other.extent) / other.support();
	}

	/**
	 * Only label rows with a positive first entry are predicted, so a label fixed to 0 makes the
	 * rule valid yet is not predicted.
	 */
	public FixedBitSet predictedLabels() {
		final FixedBitSet predictedLabels = new FixedBitSet(labelDim);
		for(int i=0; i<labelDim; ++i)
			if (rule[i][0] > 0)
				predictedLabels.set(i);
		return predictedLabels;
	}

	@Override
	public CAR clone() {
		return build(rule, extent, prefixExtent, suffixExtent, labelDim);
	}

	/**
	 * Overwrites the target in place, and labelDim stays as it is. Each of the target's rule rows
	 * must be at least as long as the matching source row.
	 */
	public void copyInto(CAR car) {
		copyAssociationRuleFromTo(this.rule, car.rule);
		copyFixedBitSetFromTo(this.extent, car.extent);
		copyFixedBitSetFromTo(this.prefixExtent, car.prefixExtent);
		copyFixedBitSetFromTo(this.suffixExtent, car.suffixExtent);
	}

	/**
	 * Built only from deepHashCode of the rule, which keeps it consistent with equals, since
	 * equals compares rules with deepEquals.
	 */
	@Override
	public int hashCode() {
		return 31 + Arrays.deepHashCode(rule);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CAR other = (CAR) obj;
		if (!Arrays.deepEquals(rule, other.rule))
			return false;
		return true;
	}

	/**
	 * Each row goes into a fresh array, so the copy shares no row with the input.
	 */
	private static int[][] cloneAssociationRule(int[][] intent) {
		int[][] clone = new int[intent.length][];
		for (int i=0; i<clone.length; ++i) {
			final int[] elementClone = new int[intent[i].length];
			for (int j=0; j<intent[i].length; ++j)
				elementClone[j] = intent[i][j];
			clone[i] = elementClone;
		}
		return clone;
	}

	private static void copyAssociationRuleFromTo (int[][] source, int[][] destination) {
		for (int i=0; i<source.length; ++i)
			for (int j=0; j<source[i].length; ++j)
				destination[i][j] = source[i][j];
	}

	/**
	 * Clearing first drops bits the destination has but the source lacks; or then sets exactly the
	 * source's bits.
	 */
	private static void copyFixedBitSetFromTo (FixedBitSet source, FixedBitSet destination) {
		destination.clear(0, destination.length());
		destination.or(source);
	}
}
