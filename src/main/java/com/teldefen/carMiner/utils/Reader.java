/*
 * Reads a .parff file line by line into a DataWithLabels. Header lines give each column a kind and
 * an index within that kind, and each data line is then split and routed into one numeric,
 * symbolic, boolean and label row. Blank lines and lines starting with % are skipped in both
 * parts. Every error is an IOException naming the file and its 1-based physical line.
 */
package com.teldefen.carMiner.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.util.FixedBitSet;

/**
 * Reads a .parff file: ARFF whose attributes are numeric (numeric, real, integer), symbolic
 * ({v1,v2,...}), boolean or label, and whose boolean and label values are 0 or 1.
 */
public class Reader {
	/**
	 * Kind codes that index the ids list; their order has to match the List.of order in readArff.
	 */
	private static final int NUMERIC = 0, SYMBOLIC = 1, BOOLEAN = 2, LABEL = 3;

	public static DataWithLabels readArff(String filename) throws IOException {
		// ids.get(kind) lists the attribute names of that kind; kinds and positions give, for each
		// declared column, its kind and its index among the attributes of that kind.
		final List<List<String>> ids = List.of(new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>());
		final List<Integer> kinds = new ArrayList<Integer>();
		final List<Integer> positions = new ArrayList<Integer>();
		final List<double[]> numericRows = new ArrayList<double[]>();
		final List<String[]> symbolicRows = new ArrayList<String[]>();
		final List<FixedBitSet> booleanRows = new ArrayList<FixedBitSet>();
		final List<FixedBitSet> labelRows = new ArrayList<FixedBitSet>();
		boolean inData = false;
		int lineNumber = 0;
		try (BufferedReader in = Files.newBufferedReader(Paths.get(filename))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				lineNumber++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("%")) {
					continue;
				}
				if (!inData) {
					// Keywords are matched in lower case, so @ATTRIBUTE and @Data work too, but
					// attribute names keep their original case.
					final String lower = line.toLowerCase();
					if (lower.startsWith("@attribute")) {
						// With a limit of 2, the name is the first whitespace-separated token and
						// the rest is the type, so "{a, b}" stays whole.
						final String[] parts = line.substring("@attribute".length()).trim().split("\\s+", 2);
						// A line with no type gives "", which then reaches the unknown-type error.
						final String type = parts.length < 2 ? "" : parts[1].trim().toLowerCase();
						int kind;
						if (type.equals("numeric") || type.equals("real") || type.equals("integer")) {
							kind = NUMERIC;
						} else if (type.startsWith("{")) {
							kind = SYMBOLIC;
						} else if (type.equals("boolean")) {
							kind = BOOLEAN;
						} else if (type.equals("label")) {
							kind = LABEL;
						} else {
							throw new IOException(filename + " line " + lineNumber + ": unknown attribute type '" + type + "'");
						}
						kinds.add(kind);
						// The position is taken before the add, so it equals the name's index. For
						// TINY: x→numeric 0, c→symbolic 0, b→boolean 0, L1→label 0, L2→label 1.
						positions.add(ids.get(kind).size());
						ids.get(kind).add(parts[0]);
					} else if (lower.startsWith("@data")) {
						inData = true;
					}
					// Other header lines, such as @relation, are ignored.
					continue;
				}
				// The limit of -1 keeps trailing empty fields, so "1,a,0,1," counts 5 values
				// rather than 4.
				final String[] values = line.split(",", -1);
				if (values.length != kinds.size()) {
					throw new IOException(filename + " line " + lineNumber + ": " + values.length + " values, expected " + kinds.size());
				}
				final double[] numericRow = new double[ids.get(NUMERIC).size()];
				final String[] symbolicRow = new String[ids.get(SYMBOLIC).size()];
				// A new FixedBitSet has all bits clear, so a 0 needs no action.
				final FixedBitSet booleanRow = new FixedBitSet(ids.get(BOOLEAN).size());
				final FixedBitSet labelRow = new FixedBitSet(ids.get(LABEL).size());
				for (int j = 0; j < values.length; j++) {
					final String value = values[j].trim();
					final int kind = kinds.get(j), position = positions.get(j);
					if (kind == NUMERIC) {
						// Double.parseDouble throws an unchecked NumberFormatException, which
						// carries no line number.
						numericRow[position] = Double.parseDouble(value);
					} else if (kind == SYMBOLIC) {
						symbolicRow[position] = value;
					} else if (!value.equals("0") && !value.equals("1")) {
						throw new IOException(filename + " line " + lineNumber + ": '" + value + "' is not 0 or 1");
					} else if (value.equals("1")) {
						(kind == BOOLEAN ? booleanRow : labelRow).set(position);
					}
				}
				// All four lists grow together, so index i means the same object in every array of
				// the result.
				numericRows.add(numericRow);
				symbolicRows.add(symbolicRow);
				booleanRows.add(booleanRow);
				labelRows.add(labelRow);
			}
		}
		return new DataWithLabels(numericRows.toArray(new double[0][]), symbolicRows.toArray(new String[0][]),
				booleanRows.toArray(new FixedBitSet[0]), labelRows.toArray(new FixedBitSet[0]),
				ids.get(NUMERIC).toArray(new String[0]), ids.get(SYMBOLIC).toArray(new String[0]),
				ids.get(BOOLEAN).toArray(new String[0]), ids.get(LABEL).toArray(new String[0]));
	}
}
