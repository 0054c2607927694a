/*
 * Mines class association rules whose prefix constrains numeric, symbolic and boolean attributes
 * and whose suffix is a set of labels. It scores each rule with one or more quality measures and
 * prints a diversified top list. start resets state and calls process, a depth-first enumeration
 * that mutates one working rule car, snapshots it per depth in currentCars and restores it after
 * each branch. minChangeOnSuffix and minChangeOnPrefix each apply one refinement. They reject it
 * when support drops too low or when closure would change an attribute earlier than the refined
 * one, which keeps the enumeration in one order, and they close later attributes. Each recorded
 * rule is cloned into cars with its measure values, and print ranks those through
 * getBestDiversifiedTop according to the output mode.
 */
package com.teldefen.carMiner;

import com.teldefen.carMiner.base.AbstractCARMiner;
import com.teldefen.carMiner.base.CAR;
import com.teldefen.carMiner.utils.DataWithLabels;
import com.teldefen.carMiner.utils.Reader;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.util.FixedBitSet;

public class CARMiner extends AbstractCARMiner {
	
	/**
	 * Measure instances in the order given; slot j of every value array in cars belongs to
	 * measures[j].
	 */
	private final Measure[] measures;
	/**
	 * Per-label counts of objects in each label's value-1 bitset, sorted ascending so positions no
	 * longer match label indices; read only by getPercentile.
	 */
	private final int[] labelDistribution;
	
	// OUTPUT PARAMETERS
	/** Print the qualities of the top-k patterns. */
	public static final String QUALITIES_PRINT = "qualities";
	/** Print the details of the top-k pattern for each quality. */
	public static final String TOPK_PER_QUALITIES_PRINT = "topKPerQualities";
	/** Print the top-k diversified pattern. */
	public static final String PATTERN_PRINT = "patterns";
	/** Print the number of distinct label combinations covered by the top-k for each quality. */
	public static final String COVERED_LABELS_PER_TOPK_COUNT = "coveredLabelsPerTopK";
	/** Print the distribution of the label combination of all CAR*/
	public static final String CAR_COUNT_PER_LABELS_PRINT = "carCountPerLabels";
	
	/**
	 * Output mode matched by print against the constants above; any other value prints nothing.
	 */
	private final String print;
	private final int topK;
	private final double maxSim;
	private final double xbeta;
	private final double lbeta;
	
	/**
	 * visitedCount counts every candidate refinement tried, including the root and rejected ones;
	 * carCount counts rules recorded in cars.
	 */
	protected int carCount, visitedCount;
	/**
	 * currentDepth is the recursion depth of process; maxDepth is the deepest reached, which is
	 * also the last index of currentCars.
	 */
	protected int currentDepth, maxDepth;
	/**
	 * Each recorded rule, cloned so later in-place changes to car leave it intact, mapped to its
	 * measure values.
	 */
	private final Map<CAR, double[]> cars;
	/**
	 * Working rule that every refinement mutates in place and process restores from the depth
	 * snapshot.
	 */
	protected CAR car;
	/**
	 * Snapshot buffers, one per depth, allocated the first time a depth is reached and reused
	 * afterwards.
	 */
	protected final List<CAR> currentCars;
	
	/**
	 * Measure names must be simple names of the inner Measure classes, such as WRAcc; an empty
	 * list is rejected and an unknown name ends in a RuntimeException.
	 */
	public CARMiner(DataWithLabels data, List<String> measures, double xbeta, double lbeta, int minSup, int topK, double maxSim, String print) {
		super(data, minSup, true);
		
		if(measures.size() < 1) {
			throw new IllegalArgumentException("Measure must contains at least one measure");
		}
		this.print = print;
		this.topK = topK;
		this.maxSim = maxSim;
		this.currentCars = new ArrayList<CAR>();
		this.cars = new HashMap<CAR, double[]>();
		// Computed before xbeta and lbeta, since their defaults read its percentiles.
		this.labelDistribution = computeLabelDistribution();
		
		// create measure functions
		this.measures = new Measure[measures.size()];
		int j = 0;
		for(String measure : measures) {
			try {
				// The inner classes are non-static, so their constructor takes the enclosing
				// CARMiner as its single argument.
				this.measures[j++] = (Measure) Class.forName(CARMiner.class.getName() + "$" + measure).getDeclaredConstructor(CARMiner.class).newInstance(this);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		// A non-positive xbeta defaults to the 80th percentile of per-label counts, and a
		// non-positive lbeta to the gap between the 85th and 80th percentiles.
		this.xbeta = (xbeta > 0.0) ? xbeta : getPercentile(0.8);
		this.lbeta = (lbeta > 0.0) ? lbeta : getPercentile(0.85) - getPercentile(0.8);
		
		init();
	}
	
	/**
	 * Depths start at -1 so the first process call works at depth 0 and allocates its snapshot.
	 */
	private void init() {
		carCount = 0;
		visitedCount = 0;
		currentDepth = -1;
		maxDepth = -1;
		car = getTopCar();
		currentCars.clear();
		cars.clear();
	}
	
	public int getMinSupport() { return minSup; }
	public int getTopK() { return topK; }
	public double getMaxSim() { return maxSim; }
	public double getXbeta() { return xbeta; }
	public double getLbeta() { return lbeta; }
	public int getCARCount() { return carCount; }
	public int getVisitedCount() { return visitedCount; }
	public int getMaxDepth() { return maxDepth; }
	public Map<CAR, double[]> cars() { return cars; }
	
	@Override
	public void start() {
		// start can run again: init discards rules and counters from any earlier run.
		init();
		
		// pre-check
		if(objCount < minSup) {
			return;
		}
		car = getTopCar();
		
		// The root counts as visited; while visitedCount is 1, process knows it holds the top
		// rule.
		visitedCount++;
		process(0, 0);
		
		print();
	}
	
	private void print() {
		// PATTERN_PRINT and QUALITIES_PRINT rank by the first measure (index 0); the two count
		// modes build one column per measure.
		switch(print) {
			case PATTERN_PRINT: {
				List<CAR> bestCars = getBestDiversifiedTop(cars, 0, topK, maxSim);
				for(CAR car : bestCars) {
					double[] carMeasures = cars.get(car);
					System.out.print(toString(car));
					for(double measure : carMeasures) {
						System.out.print(","+measure);
					}
					System.out.println();
				}
				break;
			}
			case QUALITIES_PRINT: {
				List<CAR> bestCars = getBestDiversifiedTop(cars, 0, topK, maxSim);
				int i = 0;
				for(Measure m : measures) {
					System.out.print((i++ > 0?",":"") + m.getClass().getSimpleName());	
				}
				System.out.println();
				for(CAR car : bestCars) {
					double[] carMeasures = cars.get(car);
					i = 0;
					for(double measure : carMeasures) {
						System.out.print((i++ > 0?",":"") + measure);
					}
					System.out.println();
				}
				break;
			}
			case TOPK_PER_QUALITIES_PRINT: {
				double[][] topKMeasurePerMeasure = getTopKMeasurePerMeasure(cars);
				int i = 0;
				for(Measure m : measures) {
					System.out.print((i++ > 0?",":"") + m.getClass().getSimpleName());					
				}
				System.out.println();
				for(double[] v : topKMeasurePerMeasure) {
					i = 0;
					for(double vv : v) {
						System.out.print((i++ > 0?",":"") + vv);
					}
					System.out.println();
				}
				break;
			}
			case COVERED_LABELS_PER_TOPK_COUNT: {
				int[][] coveredLabelsCountPerTopK = getCoveredLabelsCountPerTopK(cars);
				int i = 0;
				for(Measure m : measures) {
					System.out.print((i++ > 0?",":"") + m.getClass().getSimpleName());
				}
				System.out.println();
				for(int[] v : coveredLabelsCountPerTopK) {
					i = 0;
					for(int vv : v) {
						System.out.print((i++ > 0?",":"") + vv);
					}
					System.out.println();
				}
				break;				
			}
			case CAR_COUNT_PER_LABELS_PRINT: {
				int[][] countPerLabelCombination = getCountPerLabelCombination(cars);
				// Column 0 is the suffix support of the label combination, followed by one count
				// column per measure.
				System.out.print("suffixSupport");
				for(Measure m : measures) {
					System.out.print("," + m.getClass().getSimpleName());
				}
				System.out.println();
				for(int[] v : countPerLabelCombination) {
					int i = 0;
					for(int vv : v) {
						System.out.print((i++ > 0?",":"") + vv);
					}
					System.out.println();
				}
				break;				
			}
		}
	}
	
	/**
	 * Records the current rule, then tries each suffix refinement on labels from att on and each
	 * prefix refinement from att on, recursing on accepted ones. att and pos mark where the
	 * parent's refinement stopped, so a child never revisits earlier attributes or, on the same
	 * numeric attribute, an earlier bound position.
	 */
	protected void process(int att, int pos) {
		currentDepth++;
		CAR currentCar;
		// The first visit to a depth clones a new buffer; later visits overwrite the existing one.
		if(currentDepth > maxDepth) {
			maxDepth = currentDepth;
			currentCar = car.clone();
			currentCars.add(currentCar);
		} else {
			currentCar = currentCars.get(currentDepth);
			car.copyInto(currentCar);
		}
		if(visitedCount > 1 || car.valid()) { // the top car is recorded only when valid
			carCount++;
			double[] carMeasures = new double[measures.length];
			int i = 0;
			for(Measure measure : measures) {
				carMeasures[i++] = measure.apply(car);
			}
			// Cloned because car keeps changing after this point.
			cars.put(car.clone(), carMeasures);
		}
		
		// suffix
		for(int i = att ; i < labelDim ; i++) {
			// Only labels not yet in the suffix are added.
			if(car.rule[i][0] < 0) {
				visitedCount++;
				if(minChangeOnSuffix(i, car)) {
					process(i+1, 0);
				}
				// Restores car from the depth snapshot whether or not the refinement was accepted,
				// since minChangeOnSuffix alters car before it may reject.
				currentCar.copyInto(car);
			}
		}
		
		int starting = (att > numericBegin)?att:numericBegin;
		// Prefix refinements are only explored while the suffix covers fewer than objCount
		// objects.
		if(car.suffixSupport() < objCount) {
			for(int i = starting ; i < totalDim ; i++) {
				int nextAtt; boolean isNextPosZero = false;
				// A symbolic or boolean attribute is set once, so recursion moves past it; a
				// numeric one keeps nextAtt = i so both its bounds can be tightened further.
				if(i >= symbolicBegin) {
					if(car.rule[i][0] < 0) {
						nextAtt = i+1;
						isNextPosZero = true;
					} else {
						continue;
					}
				} else {
					nextAtt = i;
				}
				// Symbolic attributes branch over each symbol; numeric and boolean attributes
				// branch over the entries of their rule row.
				int maxK = (symbolicBegin <= i && i < booleanBegin)?index[i].length:car.rule[i].length;
				// On the attribute the parent refined, start at its bound position, so after the
				// upper bound (pos 1) moves, the lower bound (pos 0) is not moved again in that
				// branch.
				int k = (i == att)?pos:0;
				for( ; k < maxK ; k++) {
					visitedCount++;
					if(minChangeOnPrefix(i, k, car)) {
						process(nextAtt, isNextPosZero?0:k);
					}
					currentCar.copyInto(car);
				}
			}
		}
		currentDepth--;
	}
	
	/**
	 * Adds label att to the suffix by keeping only objects in its value-1 bitset, and rejects the
	 * rule if support is 0 or if an earlier unconstrained label holds for all suffix objects (none
	 * lie in its value-0 bitset). Later labels that hold for all suffix objects are added too,
	 * closing the suffix. car stays modified on rejection.
	 */
	private boolean minChangeOnSuffix(int att, CAR car) {
		car.extent.and(index[att][1]);
		car.suffixExtent.and(index[att][1]);
		car.rule[att][0] = 1;
		if(car.support() == 0) {
			return false;
		}
		for(int i = 0 ; i < att ; i++) {
			if(car.rule[i][0] < 0 && !index[i][0].intersects(car.suffixExtent)) {
				return false;
			}
		}
		for(int i = att+1 ; i < labelDim ; i++) {
			if(car.rule[i][0] < 0 && !index[i][0].intersects(car.suffixExtent)) {
				car.rule[i][0] = 1;
			}
		}
		return true;
	}
	
	/**
	 * Tightens attribute att at position pos and rejects the result if support is 0, prefix
	 * support is below minSup, or closure would narrow an attribute before att. Otherwise it
	 * records the change and closes the attributes after att. car stays modified on rejection, and
	 * callers restore it.
	 */
	private boolean minChangeOnPrefix(int att, int pos, CAR car) {
		int[] constraint = car.rule[att];
		FixedBitSet[] attributeIndex = index[att];
		if (att < symbolicBegin) { // numeric condition
			// For a numeric attribute, objects at the current bound value constraint[pos] are
			// dropped; with bounds [2,7] and pos 1, objects at value slot 7 go.
			car.extent.andNot(attributeIndex[constraint[pos]]);
			car.prefixExtent.andNot(attributeIndex[constraint[pos]]);
		} else if (att < booleanBegin) {
			car.extent.and(attributeIndex[pos]);
			car.prefixExtent.and(attributeIndex[pos]);
		} else {
			// boolean
			car.extent.and(attributeIndex[1]);
			car.prefixExtent.and(attributeIndex[1]);
		}
		
		// min change for basic support-less car
		if(car.support() == 0 || car.prefixSupport() < minSup) return false;
		
		// attributes before the changed one must stay minimal
		for(int i = numericBegin ; i < att ; i++) {
			constraint = car.rule[i];
			attributeIndex = index[i];
			if(i < symbolicBegin) { // numeric condition
				// A bound whose value has no object left would tighten under closure, so the rule
				// is rejected.
				if(!attributeIndex[constraint[0]].intersects(car.prefixExtent)) return false;
				if(!attributeIndex[constraint[1]].intersects(car.prefixExtent)) return false;
			} else if (i < booleanBegin) { // symbolic condition
				// An unconstrained symbolic attribute needs at least two symbols still present;
				// with only one, closure would fix it.
				if(constraint[0] < 0) {
					boolean haveSymbol = false;
					boolean problem = true;
					for(int j = 0 ; j < attributeIndex.length ; j++) {
						if(attributeIndex[j].intersects(car.prefixExtent)) {
							if(haveSymbol) {
								problem = false;
								break;
							}
							haveSymbol = true;
						}
					}
					if(problem) return false;
				}
			} else {
				// boolean
				if(constraint[0] < 0 && !attributeIndex[0].intersects(car.prefixExtent)) return false;
			}
		}
		
		constraint = car.rule[att];
		attributeIndex = index[att];
		// make minimal change
		if(att < symbolicBegin) { // numeric condition
			int inc = (pos == 0)?1:-1; // gauche
			// The lower bound (pos 0) moves up and the upper bound (pos 1) moves down to the
			// nearest value still in the prefix extent, stepping past the removed value first:
			// lower bound 2 with value 3 absent and 4 present becomes 4.
			int currElement = constraint[pos];
			FixedBitSet bitset;
			do {
				currElement += inc;
				bitset = attributeIndex[currElement];
			} while (!bitset.intersects(car.prefixExtent));
			constraint[pos] = currElement;
		} else if (att < booleanBegin) { // symbolic condition
			constraint[0] = pos; // always refine in this case (no change in position one/zero)
		} else {
			constraint[0] = 1;
		}
		
		// Closes later numeric attributes: each lower bound (k=0, inc +1) moves up and each upper
		// bound (k=1, inc -1) moves down until its value has an object in the prefix extent.
		int starting = (att+1 > numericBegin)?att+1:numericBegin;
		for(int i = starting ; i < symbolicBegin ; i++) {
			constraint = car.rule[i];
			attributeIndex = index[i];
			for(int k = 0, inc = 1; k < 2; k++, inc-=2) {
				int currElement = constraint[k];
				FixedBitSet bitset = attributeIndex[currElement];
				while (!bitset.intersects(car.prefixExtent)) {
					currElement += inc;
					bitset = attributeIndex[currElement];
				}
				constraint[k] = currElement;
			}
		}
		
		// An unconstrained later symbolic attribute is fixed when exactly one symbol remains; a
		// second match clears refine.
		starting = (att+1 > symbolicBegin)?att+1:symbolicBegin;
		for(int i = starting ; i < booleanBegin ; i++) {
			constraint = car.rule[i];
			if(constraint[0] >= 0) continue; // already minimal
			attributeIndex = index[i];
			int currElement = -1;
			boolean refine = true;
			for(int symbol = 0 ; symbol < attributeIndex.length ; symbol++) {
				if(attributeIndex[symbol].intersects(car.prefixExtent)) {
					if(currElement >= 0) {
						refine = false;
						break;
					}
					currElement = symbol;
				}
			}
			if(refine) {
				constraint[0] = currElement;
			}
		}
		
		// An unconstrained later boolean is fixed to 1 when no prefix object lies in its value-0
		// bitset.
		starting = (att+1 > booleanBegin)?att+1:booleanBegin;
		for(int i = starting ; i < totalDim ; i++) {
			constraint = car.rule[i];
			attributeIndex = index[i];
			if(constraint[0] < 0 && !attributeIndex[0].intersects(car.prefixExtent)) {
				constraint[0] = 1; // boolean can always be extended if constrained
			}
		}
		
		return true;
	}
	
	/**
	 * Maps a rule to a quality value; process passes the working rule car, which most
	 * implementations read through CARMiner.this.car.
	 */
	public interface Measure {
		public double apply(CAR car);
	}
	
	public class Acc implements Measure{
		@Override
		public double apply(CAR car) {
			// Confidence, support over prefix support: prefix support 20 and support 15 give 0.75.
			return (double)CARMiner.this.car.support() / (double)CARMiner.this.car.prefixSupport();
		}
	}
	
	public class RAcc implements Measure {
		@Override
		public double apply(CAR car) {
			// Confidence minus the suffix's share of all objects: with suffix support 30 of 100,
			// the example above gives 0.75-0.3=0.45.
			double relativeClassSupportInSubgroup = (double) CARMiner.this.car.support() / (double) CARMiner.this.car.prefixSupport(); 
			double relativeClassSupportInDataset = (double) CARMiner.this.car.suffixSupport() / (double) CARMiner.this.objCount;
			return relativeClassSupportInSubgroup - relativeClassSupportInDataset;
		}
	}
	
	public class WRAcc implements Measure {
		@Override
		public double apply(CAR car) {
			// Weights that gain by prefix coverage: 20 of 100 objects give 0.2*0.45=0.09.
			double prefixRelativeSupport = (double) CARMiner.this.car.prefixSupport() / (double) CARMiner.this.objCount;
			
			double relativeClassSupportInSubgroup = (double) CARMiner.this.car.support() / (double) CARMiner.this.car.prefixSupport(); 
			double relativeClassSupportInDataset = (double) CARMiner.this.car.suffixSupport() / (double) CARMiner.this.objCount;
			
			return prefixRelativeSupport * (relativeClassSupportInSubgroup - relativeClassSupportInDataset);
		}
	}
	
	public class F1 implements Measure {
		@Override
		public double apply(CAR car) {
			return CARMiner.this.car.fBeta(1.0);
		}
	}
	
	public class RelativeF1 implements Measure {
		@Override
		public double apply(CAR car) {
			double suffixSupport = CARMiner.this.car.suffixSupport();
			// F1 of a rule predicting the suffix for every object (precision s/N, recall 1) is
			// 2s/(s+N); s=30 and N=100 give about 0.4615.
			double globalF1 = 2.0 * suffixSupport / (suffixSupport + CARMiner.this.objCount);
			return CARMiner.this.car.fBeta(1.0) - globalF1;
		}
	}
	
	public class WeightedRelativeF1 implements Measure {
		@Override
		public double apply(CAR car) {
			// Same gain as RelativeF1, weighted by the prefix's share of all objects.
			double prefixRelativeSupport = (double) CARMiner.this.car.prefixSupport() / (double) CARMiner.this.objCount;
			double suffixSupport = CARMiner.this.car.suffixSupport();
			double globalF1 = 2.0 * suffixSupport / (suffixSupport + CARMiner.this.objCount);
			return prefixRelativeSupport * (CARMiner.this.car.fBeta(1.0) - globalF1);
		}
	}
	
	public class FBeta implements Measure {
		@Override
		public double apply(CAR car) {
			return CARMiner.this.car.fBeta(xbeta, lbeta);
		}
	}
	
	public class RelativeFBeta implements Measure {
		@Override
		public double apply(CAR car) {
			double suffixSupport = CARMiner.this.car.suffixSupport();
			// beta rises toward 1 when suffix support is below xbeta and falls toward 0 above it,
			// with lbeta setting the width; at equality it is 0.5, squared to 0.25, and the
			// argument stays 0 even when lbeta is 0.
			double beta = 0.5 * (1.0 + Math.tanh(xbeta == suffixSupport ? 0.0 : (xbeta - suffixSupport) / lbeta));
			beta = beta * beta;
			// F-beta of a rule predicting the suffix everywhere (precision s/N, recall 1), which
			// simplifies to (1+b)s/(bs+N) with b the squared beta.
			double globalFBeta = (1.0 + beta) * (suffixSupport / (beta * suffixSupport + objCount));
			return CARMiner.this.car.fBeta(xbeta, lbeta) - globalFBeta;
		}
	}
	
	public class WeightedRelativeFBeta implements Measure {
		@Override
		public double apply(CAR car) {
			// Same gain as RelativeFBeta, weighted by the prefix's share of all objects.
			double prefixRelativeSupport = (double) CARMiner.this.car.prefixSupport() / (double) CARMiner.this.objCount;
			double suffixSupport = CARMiner.this.car.suffixSupport();
			double beta = 0.5 * (1.0 + Math.tanh(xbeta == suffixSupport ? 0.0 : (xbeta - suffixSupport) / lbeta));
			beta = beta * beta;
			double globalFBeta = (1.0 + beta) * (suffixSupport / (beta * suffixSupport + objCount));
			return prefixRelativeSupport * (CARMiner.this.car.fBeta(xbeta, lbeta) - globalFBeta);
		}
	}
	
	public class ZeroOneLoss implements Measure {
		@Override
		public double apply(CAR car) {
			// Share of prefix objects whose label set equals the predicted set exactly; loss
			// counts the mismatches.
			double loss = 0.0;
			FixedBitSet predicted = car.predictedLabels();
			// FixedBitSet.nextSetBit returns Integer.MAX_VALUE (NO_MORE_DOCS) once no set bit
			// remains, and must not be asked at or past the last bit, so the loop stops before.
			for (int i = car.prefixExtent.nextSetBit(0); i < Integer.MAX_VALUE;
					i = i + 1 < car.prefixExtent.length() ? car.prefixExtent.nextSetBit(i + 1) : Integer.MAX_VALUE) {
				if(!predicted.equals(labelValues[i])) {
					loss++;
				}
			}
			return 1.0 - loss / car.prefixSupport();
		}
	}
	
	public class HammingLoss implements Measure {
		@Override
		public double apply(CAR car) {
			double hammingLoss = 0.0;
			FixedBitSet predicted = car.predictedLabels();
			for (int i = car.prefixExtent.nextSetBit(0); i < Integer.MAX_VALUE;
					i = i + 1 < car.prefixExtent.length() ? car.prefixExtent.nextSetBit(i + 1) : Integer.MAX_VALUE) {
				// Size of the symmetric difference over labelDim: with four labels, predicted
				// {0,1} and actual {1,2} give (3-1)/4=0.5.
				hammingLoss += (FixedBitSet.unionCount(predicted, labelValues[i]) - FixedBitSet.intersectionCount(predicted, labelValues[i])) / (double) labelDim;
			}
			return 1.0 - hammingLoss / car.prefixSupport();
		}
	}
	
	public class WKL implements Measure {
		@Override
		public double apply(CAR car) {
			double wkl = 0.0;
			for (int i = 0; i < labelDim; i++) {
				// pi is the share of prefix objects with label i and qi the share over all
				// objects; each label adds the binary Kullback-Leibler divergence of pi from qi in
				// bits, and the sum is weighted by prefix coverage.
				double pi = (double) FixedBitSet.intersectionCount(index[i][1], CARMiner.this.car.prefixExtent) / (double) CARMiner.this.car.prefixSupport();
				double qi = (double) index[i][1].cardinality() / (double) objCount;
				// A term whose factor is 0 is 0 (0 log 0 = 0), avoiding log(0): for labels absent from
				// the prefix extent only the second term remains, for labels on every prefix object
				// only the first.
				if(pi != 0.0) {
					wkl += (pi * Math.log(pi / qi) + (pi == 1.0 ? 0.0 : (1 - pi) * Math.log((1 - pi) / (1 - qi)))) / Math.log(2.0);
				} else {
					wkl += Math.log(1 / (1 - qi)) / Math.log(2.0);
				}
				
			}
			return (double) CARMiner.this.car.prefixSupport() / (double) objCount * wkl;
		}
	}
	
	private double similarity(CAR car1, CAR car2) {
		return car1.prefixJaccard(car2);
	}
	
	private List<CAR> getTopK(Map<CAR, double[]> cars, final int order) {
		return getBestDiversifiedTop(cars, order, topK, maxSim);
	}
	
	/**
	 * Sorts all recorded rules by descending value of one measure; Collections.sort is stable, so
	 * ties keep the HashMap key order.
	 */
	private List<CAR> getBestDiversifiedTop(Map<CAR, double[]> cars, final int measureOrder, final int topCount, double maxSimilarity) {
		List<CAR> sortedCars = new ArrayList<CAR>(cars.keySet());
		Collections.sort(sortedCars, new Comparator<CAR>() {
			@Override
			public int compare(CAR o1, CAR o2) {
				return Double.compare(cars.get(o2)[measureOrder], cars.get(o1)[measureOrder]);
			}
		});
		
		// With no count limit and no similarity bound (maxSimilarity negative or at least 1), the
		// whole sorted list is returned.
		if(topCount <= 0 && (maxSimilarity < 0.0 || maxSimilarity >= 1.0)) {
			return sortedCars;
		}
		
		List<CAR> result = new ArrayList<CAR>();

		// Greedy pick in best-first order. A candidate is kept only if its similarity to every
		// rule already kept is at most maxSimilarity; a negative maxSimilarity bounds nothing and
		// topCount <= 0 means no limit. Removal affects only the local copy.
		for(Iterator<CAR> it = sortedCars.iterator() ; it.hasNext() && (topCount <= 0 || result.size() < topCount) ; ){
			boolean add = true;
			CAR candidate = it.next();
			for(CAR top : result) {
				if(maxSimilarity >= 0.0 && similarity(candidate, top) > maxSimilarity) {
					it.remove();
					add = false;
					break;
				}
			}
			if(add) {
				result.add(candidate);
			}
		}
		return result;
	}
	

	private double[][] getTopKMeasurePerMeasure(Map<CAR, double[]> cars) {
		// One row per rank, as many as rules when topK <= 0 (no limit). Ranks not reached by a
		// measure stay 0.
		double[][] topKMeasurePerMeasure = new double[topK > 0 ? topK : cars.size()][measures.length];
		for(int measureOrder = 0 ; measureOrder < measures.length ; measureOrder++) {
			List<CAR> bests = getTopK(cars, measureOrder);
			int i = 0;
			for(CAR car : bests) {
				topKMeasurePerMeasure[i][measureOrder] = cars.get(car)[measureOrder];
				i++;
			}
		}
		return topKMeasurePerMeasure;
	}
	
	private int[][] getCoveredLabelsCountPerTopK(Map<CAR, double[]> cars) {
		// Cell [i][m] counts distinct predicted label sets among the first i+1 rules of measure
		// m's top list, so sets A, A, B give 1, 1, 2; rows past the list stay 0.
		int[][] coveredLabelsCountPerTopK = new int[topK > 0 ? topK : cars.size()][measures.length];
		for(int measureOrder = 0 ; measureOrder < measures.length ; measureOrder++) {
			List<CAR> bests = getTopK(cars, measureOrder);
			Set<FixedBitSet> suffixes = new HashSet<FixedBitSet>();
			int i = 0;
			for(CAR car : bests) {
				FixedBitSet predictedLabels = car.predictedLabels();
				suffixes.add(predictedLabels);
				coveredLabelsCountPerTopK[i][measureOrder] = suffixes.size();
				i++;
			}
		}
		return coveredLabelsCountPerTopK;
	}
	
	
	/**
	 * Builds one row per distinct predicted label set, sorted by descending suffix support; column
	 * 0 holds that support and column j counts the rules of measure j-1's top list that predict
	 * the set.
	 */
	private int[][] getCountPerLabelCombination(Map<CAR, double[]> cars) {
		final Map<FixedBitSet, Integer> suffixes = new HashMap<FixedBitSet, Integer>();
		for(CAR car : cars.keySet()) {
			// When several rules share a label set, the last one put supplies the support.
			suffixes.put(car.predictedLabels(), car.suffixSupport());
		}
		List<FixedBitSet> sortedSuffixes = new ArrayList<FixedBitSet>(suffixes.keySet());
		Collections.sort(sortedSuffixes, new Comparator<FixedBitSet>() {
			@Override
			public int compare(FixedBitSet o1, FixedBitSet o2) {
				return Integer.compare(suffixes.get(o2), suffixes.get(o1));
			}
		});
		
		int[][] coveredCombinationCount = new int[sortedSuffixes.size()][measures.length+1];
		Map<FixedBitSet, Integer> orderBySuffix = new HashMap<FixedBitSet, Integer>();
		
		int i = 0;
		for(FixedBitSet suffix : sortedSuffixes) {
			orderBySuffix.put(suffix, i);
			coveredCombinationCount[i][0] = suffixes.get(suffix);
			i++;
		}
		
		int j = 0;
		for(int measureOrder = 0 ; measureOrder < measures.length ; measureOrder++) {
			// j is measureOrder+1, shifted past the support column.
			j++;
			List<CAR> bests = getBestDiversifiedTop(cars, measureOrder, topK, maxSim);
			for(CAR car : bests) {
				coveredCombinationCount[orderBySuffix.get(car.predictedLabels())][j]++;
			}
		}
		
		return coveredCombinationCount;
	}
	
	private final int[] computeLabelDistribution () {
		int[] labelDistribution = new int[labelDim];
		for (int i = 0; i < labelDim; i++ ) {
			labelDistribution[i] = index[i][1].cardinality();
		}
		Arrays.sort(labelDistribution);
		return labelDistribution;
	}
	
	private final double getPercentile(double p) {
		if(p < 0.0 || p > 1.0) throw new RuntimeException("p must be in [0,1]");
		// A single label gives only one sample.
		if (labelDim == 1) return labelDistribution[0];
		// Uses the 1-based position p*(n+1) in the sorted counts and interpolates linearly between
		// neighbours.
		double pos = p * (labelDim + 1);
		int lower = (int) Math.floor(pos);
		double d = pos - lower;
		// Positions before the first or past the last sample clamp to the ends. For instance, four
		// labels and p=0.8 give pos=4.0, which returns 20 in the example below.
		if(lower == 0) return labelDistribution[0];
		if(lower >= labelDim) return labelDistribution[labelDim-1];
		// With counts 5, 10, 15, 20 and p=0.5: pos=2.5, lower=2 and d=0.5, giving
		// 10+0.5*(15-10)=12.5.
		return labelDistribution[lower-1] + d * (labelDistribution[lower] - labelDistribution[lower-1]);
	}
	
	/**
	 * Runs one mining job on an ARFF file. Settings and statistics go to standard error, the
	 * chosen output and '#'-prefixed summary lines to standard output, and it returns the number
	 * of recorded rules.
	 */
	public static int start(String filename, List<String> measures, double xbeta, double lbeta, int minSupport, int topK, double maxSim, String print) throws IOException {
		int count = 0;
		double deltatimeMs;
		final long instantTimeNs = System.nanoTime();
		
		// Support below 1 is raised to 1.
		minSupport = (minSupport < 1) ? 1 : minSupport;
		
		final DataWithLabels data = Reader.readArff(filename);
		if (data.labelDim == 0) throw new IllegalArgumentException("Input data contains no labels attributes");
		
		CARMiner carMiner = new CARMiner(data, measures, xbeta, lbeta, minSupport, topK, maxSim, print);
		System.err.println("File: " + filename);
		System.err.println(data.statistics());
		System.err.println();
		System.err.println("xBeta: " + carMiner.getXbeta());
		System.err.println("lBeta: " + carMiner.getLbeta());
		System.err.println("Min Support: " + carMiner.getMinSupport());
		System.err.println("Top K: " + carMiner.getTopK());
		System.err.println("Max similatiry: " + carMiner.getMaxSim());
		System.err.println();
		
		carMiner.start();
		count = carMiner.getCARCount();
		
		// visitedCount is 0 only when start stopped at the minSup pre-check.
		if(carMiner.getVisitedCount() == 0) {
			System.err.println("Number of association rules: 0 / 0 (100.00%)");			
		} else {
			// Percentage of visited candidates that were recorded, rounded up to two decimals: 37
			// of 200 gives 18.50.
			System.err.println("Number of association rules: " + count + " / " + carMiner.getVisitedCount() + " (" + ((new BigDecimal(100.0 * count / carMiner.getVisitedCount())).setScale(2, RoundingMode.CEILING)) + "%)");
		}
		deltatimeMs = (System.nanoTime() - instantTimeNs) / 1000000.0;
		System.err.println("Execution time: " + deltatimeMs + " ms");
		System.err.println("Visited CAR count: " + carMiner.getVisitedCount() + " ms");
		System.err.println("Real CAR count: " + carMiner.getCARCount() + " ms");
		
		System.out.println("#carCount : " + count);
		System.out.println("#visitedCount : " + carMiner.getVisitedCount());
		System.out.println("#runtime(ms) : " + deltatimeMs);
		
		return count;
	}
}
