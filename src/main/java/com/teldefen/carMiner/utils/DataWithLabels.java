package com.teldefen.carMiner.utils;

import org.apache.lucene.util.FixedBitSet;

/**
 * A multi-label data set. Each values array holds one row per object; attribute names keep the
 * file order within each kind. Every booleanValues row has booleanDim bits and every labelValues
 * row has labelDim bits.
 */
public class DataWithLabels {
	public final int objCount;
	public final int numericDim;
	public final int symbolicDim;
	public final int booleanDim;
	public final int labelDim;
	public final int dim;

	public final double[][] numericValues;
	public final String[][] symbolicValues;
	public final FixedBitSet[] booleanValues;
	public final FixedBitSet[] labelValues;

	public final String[] numericIds;
	public final String[] symbolicIds;
	public final String[] booleanIds;
	public final String[] labelIds;

	public DataWithLabels(double[][] numericValues, String[][] symbolicValues, FixedBitSet[] booleanValues, FixedBitSet[] labelValues,
			String[] numericIds, String[] symbolicIds, String[] booleanIds, String[] labelIds) {
		this.numericValues = numericValues;
		this.symbolicValues = symbolicValues;
		this.booleanValues = booleanValues;
		this.labelValues = labelValues;
		this.numericIds = numericIds;
		this.symbolicIds = symbolicIds;
		this.booleanIds = booleanIds;
		this.labelIds = labelIds;
		objCount = labelValues.length;
		numericDim = numericIds.length;
		symbolicDim = symbolicIds.length;
		booleanDim = booleanIds.length;
		labelDim = labelIds.length;
		dim = numericDim + symbolicDim + booleanDim;
	}

	public String statistics() {
		return "Objects: " + objCount
				+ "\nNumeric attributes: " + numericDim
				+ "\nSymbolic attributes: " + symbolicDim
				+ "\nBoolean attributes: " + booleanDim
				+ "\nLabels: " + labelDim;
	}
}
