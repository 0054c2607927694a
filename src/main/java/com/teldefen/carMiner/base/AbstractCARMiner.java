/*
 * Base for rule miners: it indexes a labelled dataset as bitsets over objects and builds class
 * association rules (CAR) from that index. The constructor copies the per-type arrays from the
 * data and places every attribute on one axis: labels first, then numeric, symbolic and boolean
 * attributes. It builds the index at once, so subclass constructors already see it filled. Each
 * index entry holds one bitset per distinct attribute value, and rules refer to values by their
 * position in these sorted lists. getTopCar builds the most general rule, and the toString methods
 * render a rule and its prefix extent as text.
 */
package com.teldefen.carMiner.base;

import com.teldefen.carMiner.utils.DataWithLabels;

import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.util.FixedBitSet;

abstract public class AbstractCARMiner {
	protected final DataWithLabels data;
	
	/**
	 * Row i is an object: numericValues[i][j] and symbolicValues[i][j] hold its attribute j, while
	 * booleanValues[i] and labelValues[i] hold bit j, as read by initIndex.
	 */
	protected final double[][] numericValues;
	protected final String[][] symbolicValues;
	protected final FixedBitSet[] booleanValues;
	protected final FixedBitSet[] labelValues;

	protected final int objCount;
	
	protected final int numericDim;
	protected final int symbolicDim;
	protected final int booleanDim;
	protected final int labelDim;
	protected final int dim;
	/**
	 * The index and every rule built by getTopCar have exactly this many rows.
	 */
	protected final int totalDim;

	/**
	 * Offsets of each attribute type on the shared axis, with labels at 0 to labelDim-1. With 2
	 * labels, 3 numeric and 1 symbolic attribute, numericBegin is 2, symbolicBegin 5 and
	 * booleanBegin 6.
	 */
	protected final int numericBegin;
	protected final int symbolicBegin;
	protected final int booleanBegin;
	
	protected final int minSup;
	protected final boolean cannonicity;
	
	/**
	 * Distinct values per numeric and symbolic attribute in ascending order. Position k matches
	 * the bitset index[attribute][k], which is how rule constraints are turned back into values.
	 */
	protected double [][] possibleNumericValues;
	protected String [][] possibleSymbolicValues;
	
	/**
	 * index[a][v] is the set of objects whose attribute a has its v-th value; for labels and
	 * booleans, position 0 means false and 1 true.
	 */
	protected FixedBitSet[][] index;

	public AbstractCARMiner(DataWithLabels data, int minSup, boolean cannonicity) {
		this.data = data;
		// Rejected up front because rule heads are drawn only from the label attributes.
		if (data.labelDim == 0)
			throw new IllegalArgumentException("Input data contains no labels attributes");
		numericDim = data.numericDim;
		numericValues = data.numericValues;
		symbolicDim = data.symbolicDim;
		symbolicValues = data.symbolicValues;
		booleanDim = data.booleanDim;
		booleanValues = data.booleanValues;
		labelDim = data.labelDim;
		labelValues = data.labelValues;
		numericBegin = labelDim;
		symbolicBegin = numericBegin + numericDim;
		booleanBegin = symbolicBegin + symbolicDim;

		objCount = data.objCount;
		dim = data.dim;
		totalDim = data.dim + labelDim;

		// Non-positive thresholds are raised to 1, so a minsup of 0 or -5 behaves like 1.
		this.minSup = minSup > 0? minSup : 1;
		this.cannonicity = cannonicity;
		
		// Must run after the dimensions and offsets above are set, because initIndex sizes and
		// places its arrays with them.
		initIndex();
	}

	abstract public void start();

	private final void initIndex() {
		index = new FixedBitSet[totalDim][];
		possibleNumericValues = new double[numericDim][];
		possibleSymbolicValues = new String[symbolicDim][];
		
		// Each object goes into exactly one of the two bitsets, so the pair splits the objects by
		// this label.
		for (int j=0; j<labelDim; ++j) {
			FixedBitSet booleanValue0 = new FixedBitSet(objCount);
			FixedBitSet booleanValue1 = new FixedBitSet(objCount);
			for (int i=0; i<objCount; ++i)
				if(labelValues[i].get(j))
					booleanValue1.set(i);
				else
					booleanValue0.set(i);
			index[j] = new FixedBitSet[]{booleanValue0, booleanValue1};
		}
		
		for (int j=0; j<numericDim; ++j) {
			// TreeMap keeps keys sorted, so positions follow ascending value and equal values
			// share one bitset.
			TreeMap<Double, FixedBitSet> numericTreeMap = new TreeMap<Double, FixedBitSet>();
			for (int i=0; i<objCount; ++i) {
				double value = numericValues[i][j];
				FixedBitSet bitSet = numericTreeMap.get(value);
				if(bitSet == null) {
					bitSet = new FixedBitSet(objCount);
					numericTreeMap.put(value, bitSet);
				}
				bitSet.set(i);
			}
			int k = 0;
			possibleNumericValues[j] = new double[numericTreeMap.size()];
			FixedBitSet[] currAttributeIndex = new FixedBitSet[numericTreeMap.size()];
			// For values 3.0, 1.0, 3.0 on objects 0 to 2 this yields possible values [1.0, 3.0]
			// with bitsets {1} and {0, 2}.
			for (Map.Entry<Double, FixedBitSet> entry : numericTreeMap.entrySet()) {
				possibleNumericValues[j][k] = entry.getKey();
				currAttributeIndex[k] = entry.getValue();
				k++;
			}
			index[j + numericBegin] = currAttributeIndex;
		}
		
		for (int j=0; j<symbolicDim; ++j) {
			// Built the same way as for numeric attributes, with symbols in natural String order.
			TreeMap<String, FixedBitSet> symbolicTreeMap = new TreeMap<String, FixedBitSet>();
			for (int i=0; i<objCount; ++i) {
				String symbol = symbolicValues[i][j];
				FixedBitSet bitSet = symbolicTreeMap.get(symbol);
				if(bitSet == null) {
					bitSet = new FixedBitSet(objCount);
					symbolicTreeMap.put(symbol, bitSet);
				}
				bitSet.set(i);
			}
			int k = 0;
			possibleSymbolicValues[j] = new String[symbolicTreeMap.size()];
			FixedBitSet[] currAttributeIndex = new FixedBitSet[symbolicTreeMap.size()];
			for (Map.Entry<String, FixedBitSet> entry : symbolicTreeMap.entrySet()) {
				possibleSymbolicValues[j][k] = entry.getKey();
				currAttributeIndex[k] = entry.getValue();
				k++;
			}
			index[j + symbolicBegin] = currAttributeIndex;
		}
		
		for (int j=0; j<booleanDim; ++j) {
			FixedBitSet booleanValue0 = new FixedBitSet(objCount);
			FixedBitSet booleanValue1 = new FixedBitSet(objCount);
			for (int i=0; i<objCount; ++i)
				if(booleanValues[i].get(j))
					booleanValue1.set(i);
				else
					booleanValue0.set(i);
			index[j + booleanBegin] = new FixedBitSet[]{booleanValue0, booleanValue1};
		}
	}

	/**
	 * Each rule row encodes one constraint: -1 leaves the attribute free, 1 fixes a label or
	 * boolean to true, one index picks a symbol, and a pair gives the lowest and highest value
	 * positions. Labels and booleans are fixed only when their false bitset is empty, so the rule
	 * still covers every object.
	 */
	protected CAR getTopCar() {
		int[][] rule = new int[totalDim][];

		//labels
		for (int i=0; i<labelDim; ++i)
			if (index[i][0].scanIsEmpty())
				rule[i] = new int[]{1};
			else
				rule[i] = new int[]{-1};

		//numeric: full range of observed values
		for (int i=numericBegin; i<symbolicBegin; ++i)
			rule[i] = new int[]{0, index[i].length-1};

		//symbolic: fixed only when a single value exists
		for (int i=symbolicBegin; i<booleanBegin; ++i)
			if (index[i].length == 1)
				rule[i] = new int[]{0};
			else
				rule[i] = new int[]{-1};

		//boolean
		for (int i=booleanBegin; i<totalDim; ++i)
			if (index[i][0].scanIsEmpty())
				rule[i] = new int[]{1};
			else
				rule[i] = new int[]{-1};

		// CAR.build clones each bitset again, so the returned rule owns three separate copies of
		// the full object set.
		final FixedBitSet extent = new FixedBitSet(objCount);
		extent.flip(0, objCount);
		final FixedBitSet suffixExtent = extent.clone();
		final FixedBitSet prefixExtent = extent.clone();
		return CAR.build(rule, extent, prefixExtent, suffixExtent, labelDim);
	}

	protected String toString(CAR car) {
		// Prints the rule followed by its prefix extent, not its full extent.
		return toStringRule(car.rule) + "," + toString(car.prefixExtent);
	}

	/**
	 * Lists set bits as 1-based numbers, so bits 0 and 2 give "{ 1 3 }". nextSetBit returns
	 * Integer.MAX_VALUE when no later bit is set, which also ends the loop; an empty set gives "{
	 * }".
	 */
	static protected String toString (FixedBitSet bitset) {
		String s = "{ ";
		// stop before querying past the last bit
		for (int i = bitset.nextSetBit(0); i != Integer.MAX_VALUE;
				i = i+1 < bitset.length() ? bitset.nextSetBit(i+1) : Integer.MAX_VALUE)
			s += (i+1) + " ";
		return s + "}";
	}

	/**
	 * Builds "(body)->(head)", with entries separated by semicolons and k counting those already
	 * written. The body shows numeric ranges narrower than the full range as low≤name≤high, and
	 * multi-valued symbolic attributes that are fixed as name=value. Booleans with a non-negative
	 * constraint and some false object appear by name alone, whether fixed to 0 or 1. The head
	 * lists every label whose constraint is not -1.
	 */
	private final String toStringRule (int[][] rule) {
		String patternString = "(";
		int k = 0;
		for(int i=0; i<numericDim; ++i) {
			final int[] constraint = rule[i + numericBegin];
			String attrName = data.numericIds[i];
			if(!(constraint[0]==0&& constraint[1]== possibleNumericValues[i].length-1)) {
				patternString +=  (k>0?";":"")
						+ possibleNumericValues[i][constraint[0]]
						+ "\u2264" + attrName
						+ "\u2264" + possibleNumericValues[i][constraint[1]];
				k++;
			}
		}
		for(int i=0; i<symbolicDim; ++i) {
			String attrName = this.data.symbolicIds[i];
			final int[] constraint = rule[i + symbolicBegin];
			if(index[i + symbolicBegin].length != 1)
				if(constraint[0]>=0) {
					patternString += (k>0?";":"") + attrName + "=" + possibleSymbolicValues[i][constraint[0]];
					k++;
				}
		}
		for(int i=0; i<booleanDim; ++i) {
			String attrName = data.booleanIds[i];
			final int[] constraint = rule[i + booleanBegin];
			if(constraint[0]>=0)
				if(!index[i + booleanBegin][0].scanIsEmpty()) {
					patternString += (k>0?";":"") + attrName;
					k++;
				}
		}
		patternString += ")->(";
		k = 0;
		for(int i=0; i<labelDim; ++i) {
			String attrName = data.labelIds[i];
			final int[] constraint = rule[i];
			if(constraint[0]>=0) {
				patternString += (k>0?";":"") + attrName;
				k++;
			}
		}
		patternString += ")";
		return patternString;
	}

}
