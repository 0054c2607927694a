/*
 * JUnit 4 tests that write a small data set to temporary files and run it through Main.main,
 * CARMiner.start, the CARMiner constructor and Reader.readArff. They compare printed output and
 * computed measures with values derived by hand. capture swaps System.out and System.err while a
 * job runs and always puts them back. Each test therefore reads stdout as printed[0] and stderr as
 * printed[1].
 */
package com.teldefen.carMiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.teldefen.carMiner.utils.Reader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the jobs on a four-object file where L1 holds exactly on x in [1,2] (c=a) and L2 on
 * x in [3,4] (c=b), so the best WRAcc rules are known: 0.5 * (1 - 0.5) = 0.25 each.
 */
public class CARMinerTest {
	/**
	 * Declares three non-label columns. The no-labels case in
	 * startRefusesMissingFileNoLabelsAndNoMeasures reuses it alone.
	 */
	private static final String HEADER = "@relation tiny\n@attribute x numeric\n@attribute c {a,b}\n@attribute b boolean\n";
	private static final String TINY = HEADER + "@attribute L1 label\n@attribute L2 label\n@data\n"
			+ "1,a,1,1,0\n2,a,0,1,0\n3,b,1,0,1\n4,b,0,0,1\n";

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Unlike Runnable, this lets a lambda throw checked exceptions.
	 */
	private interface Job {
		void run() throws Exception;
	}

	/**
	 * Each call makes a new file, so one test can hold several variants at once.
	 */
	private String write(String content) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/** Returns what the job printed: stdout, then stderr. */
	private static String[] capture(Job job) throws Exception {
		// The originals are kept so the finally block can restore them even when the job throws.
		// That keeps later tests printing to the console.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
		// Autoflush and UTF-8 make sure every byte, including the ≤ signs in patterns output, is
		// in the buffer before decoding.
		System.setOut(new PrintStream(outBytes, true, "UTF-8"));
		System.setErr(new PrintStream(errBytes, true, "UTF-8"));
		try {
			job.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// This is reached only if the job returned; an exception propagates after the streams are
		// restored.
		return new String[]{outBytes.toString("UTF-8"), errBytes.toString("UTF-8")};
	}

	/**
	 * The data file is always the first argument and the options follow. For example,
	 * main("--topK", "1") runs with {path, "--topK", "1"}.
	 */
	private String[] main(String... options) throws Exception {
		String[] args = new String[options.length + 1];
		args[0] = write(TINY);
		System.arraycopy(options, 0, args, 1, options.length);
		return capture(() -> Main.main(args));
	}

	/**
	 * Counts occurrences of "->". The -1 limit keeps a trailing piece, so "a->b\nc->d" splits into
	 * 3 pieces and gives 2.
	 */
	private static int ruleCount(String out) {
		return out.split("->", -1).length - 1;
	}

	@Test
	public void printsStatisticsParametersAndCounts() throws Exception {
		String[] printed = main();
		// The exact text DataWithLabels.statistics builds for TINY, which is expected on stderr.
		assertTrue(printed[1], printed[1].contains("Objects: 4\nNumeric attributes: 1\nSymbolic attributes: 1\nBoolean attributes: 1\nLabels: 2"));
		assertTrue(printed[1], printed[1].contains("Min Support: 1"));
		// 11 closed prefix extents, 8 of which meet each label's extent
		assertTrue(printed[0], printed[0].contains("#carCount : 16\n#visitedCount : 52\n#runtime(ms) : "));
	}

	@Test
	public void qualitiesPrintEveryMeasureOfTheTopRule() throws Exception {
		String out = main("--topK", "1", "--xbeta", "2", "--lbeta", "1", "--measures", "WRAcc", "Acc", "RAcc", "F1", "RelativeF1",
				"WeightedRelativeF1", "FBeta", "RelativeFBeta", "WeightedRelativeFBeta", "HammingLoss", "WKL")[0];
		// lines[0] is the header, lines[1] holds the single top rule's values and lines[2] starts
		// the counts.
		String[] lines = out.split("\n");
		assertEquals("WRAcc,Acc,RAcc,F1,RelativeF1,WeightedRelativeF1,FBeta,RelativeFBeta,WeightedRelativeFBeta,HammingLoss,WKL", lines[0]);
		// beta = 0.5 at suffix support xbeta, so the relative F-beta subtracts 1.25 * 2 / (0.25 * 2 + 4);
		// WKL weighs by prefix coverage 2/4 one bit of divergence for L1 (p=1, q=.5) and one for L2 (p=0)
		double[] expected = {0.25, 1, 0.5, 1, 1 - 4. / 6, (1 - 4. / 6) / 2, 1, 1 - 2.5 / 4.5, (1 - 2.5 / 4.5) / 2, 1, 1};
		String[] values = lines[1].split(",");
		assertEquals(expected.length, values.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals(lines[0], expected[i], Double.parseDouble(values[i]), 1e-9);
		}
		assertTrue(lines[2].startsWith("#carCount"));
	}

	@Test
	public void patternsPrintRuleExtentAndMeasures() throws Exception {
		String out = main("--output", "patterns", "--topK", "2", "--measures", "WRAcc", "Acc")[0];
		assertTrue(out, out.contains("(1.0\u2264x\u22642.0;c=a)->(L1),{ 1 2 },0.25,1.0\n"));
		assertTrue(out, out.contains("(3.0\u2264x\u22644.0;c=b)->(L2),{ 3 4 },0.25,1.0\n"));
	}

	@Test
	public void topKPerQualitiesRanksEachMeasureApart() throws Exception {
		String out = main("--output", "topKPerQualities", "--topK", "3", "--measures", "Acc", "WRAcc")[0];
		// Three value rows follow the header and come before the counts.
		assertTrue(out, out.startsWith("Acc,WRAcc\n1.0,0.25\n1.0,0.25\n1.0,0.125\n#carCount"));
		// topK 0 is no limit: one row per rule
		String all = capture(() -> CARMiner.start(write(TINY), List.of("Acc"), -1, -1, 1, 0, -1, "topKPerQualities"))[0];
		// The last value row before the counts is 1/3, and the count shows all 16 rules.
		assertTrue(all, all.contains("\n0.3333333333333333\n#carCount : 16\n"));
	}

	@Test
	public void coveredLabelsPerTopKCountsDistinctLabelSets() throws Exception {
		String out = main("--output", "coveredLabelsPerTopK", "--topK", "3", "--measures", "WRAcc")[0];
		assertTrue(out, out.startsWith("WRAcc\n1\n2\n2\n#carCount"));
		String all = capture(() -> CARMiner.start(write(TINY), List.of("Acc"), -1, -1, 1, 0, -1, "coveredLabelsPerTopK"))[0];
		// 1 header line, 16 rule rows and 3 count lines (#carCount, #visitedCount, #runtime) make
		// 20.
		assertEquals(all, 1 + 16 + 3, all.split("\n").length);
	}

	@Test
	public void carCountPerLabelsCountsTopRulesPerLabelSet() throws Exception {
		String out = main("--output", "carCountPerLabels", "--topK", "2", "--measures", "WRAcc")[0];
		// Header, then one row for each of the two top rules.
		assertTrue(out, out.startsWith("suffixSupport,WRAcc\n2,1\n2,1\n#carCount"));
	}

	@Test
	public void topKKeepsNRulesAndMaxSimDropsAlikeOnes() throws Exception {
		assertEquals(3, ruleCount(main("--output", "patterns", "--topK", "3", "--measures", "WRAcc")[0]));
		// Every other prefix meets { 1 2 } or { 3 4 }, so only those two are disjoint.
		String out = main("--output", "patterns", "--topK", "3", "--maxSim", "0", "--measures", "WRAcc")[0];
		assertEquals(out, 2, ruleCount(out));
	}

	@Test
	public void minsupPrunesSmallPrefixes() throws Exception {
		// With minsup 3 only 6 rules remain.
		String out = main("--output", "patterns", "--minsup", "3", "--measures", "Acc")[0];
		assertTrue(out, out.contains("#carCount : 6\n"));
		Matcher extent = Pattern.compile("\\{ ([0-9 ]*)\\}").matcher(out);
		while (extent.find()) {
			// For the text "{ 1 2 }", group 1 is "1 2 ". split drops the trailing empty piece,
			// giving 2 objects, which this assertion would reject.
			assertTrue(extent.group(), extent.group(1).split(" ").length >= 3);
		}
	}

	@Test
	public void betasDefaultToPercentilesOfLabelSupports() throws Exception {
		// supports 3 5 6 9 12 14: the 80th percentile lies at rank 5.6, the 85th at rank 5.95
		String err = capture(() -> CARMiner.start("data/example.parff", List.of("Acc"), -1, 0, 1, 1, -1, "qualities"))[1];
		Matcher betas = Pattern.compile("xBeta: (\\S+)\nlBeta: (\\S+)\n").matcher(err);
		assertTrue(err, betas.find());
		assertEquals(13.2, Double.parseDouble(betas.group(1)), 1e-9);
		assertEquals(0.7, Double.parseDouble(betas.group(2)), 1e-9);
	}

	@Test
	public void readerRefusesMalformedFilesNamingTheLine() throws Exception {
		String shortRow = write(TINY.replace("2,a,0,1,0", "2,a,0,1"));
		// The second data row has 4 values for 5 columns.
		assertTrue(assertThrows(IOException.class, () -> Reader.readArff(shortRow)).getMessage().contains("line 9:"));
		String badLabel = write(TINY.replace("3,b,1,0,1", "3,b,1,0,2"));
		// A label value of 2 on the third data row is refused.
		assertTrue(assertThrows(IOException.class, () -> Reader.readArff(badLabel)).getMessage().contains("line 10:"));
		String badType = write(TINY.replace("boolean", "date"));
		assertTrue(assertThrows(IOException.class, () -> Reader.readArff(badType)).getMessage().contains("line 4:"));
	}

	@Test
	public void startRefusesMissingFileNoLabelsAndNoMeasures() throws Exception {
		assertThrows(IOException.class, () -> CARMiner.start(folder.getRoot() + "/missing.parff", List.of("Acc"), -1, -1, 1, -1, -1, "qualities"));
		// Each row has three values, matching HEADER's three columns, so Reader.readArff alone
		// accepts this file.
		String noLabels = write(HEADER + "@data\n1,a,1\n2,b,0\n");
		assertThrows(IllegalArgumentException.class, () -> CARMiner.start(noLabels, List.of("Acc"), -1, -1, 1, -1, -1, "qualities"));
		String tiny = write(TINY);
		// An empty measure list is expected to be refused.
		assertThrows(IllegalArgumentException.class, () -> CARMiner.start(tiny, List.of(), -1, -1, 1, -1, -1, "qualities"));
	}

	@Test
	public void libraryCallGivesLossesInRangeAndFiniteMeasures() throws Exception {
		// Object 4 ends many prefixes, and the prefix { 1 2 } carries L1 on every object. With two
		// labels the default lbeta is 0, and xbeta is the support of L1 and L2.
		CARMiner miner = new CARMiner(Reader.readArff(write(TINY)), List.of("HammingLoss", "ZeroOneLoss", "WKL", "FBeta",
				"RelativeFBeta", "WeightedRelativeFBeta"), -1, -1, 1, -1, -1, "qualities");
		// Building the miner directly lets the test read cars() after the run. capture only
		// silences the printing.
		capture(miner::start);
		assertEquals(16, miner.cars().size());
		for (double[] measures : miner.cars().values()) {
			// The test reads the indices in the order of the measure list: 0 is HammingLoss and 1
			// is ZeroOneLoss.
			assertTrue(measures[0] >= 0 && measures[0] <= 1);
			assertTrue(measures[1] >= 0 && measures[1] <= 1);
			for (int m = 2; m < measures.length; m++) {
				assertTrue(Double.isFinite(measures[m]));
			}
		}
	}
}
