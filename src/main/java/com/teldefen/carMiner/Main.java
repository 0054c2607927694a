/*
 * Parses the carMiner command line with argparse4j and passes the parsed values to CARMiner.start
 * in a single call. Each option is declared from the name, default and help constants defined
 * below. The same name constants are read back from the Namespace, so renaming a constant keeps
 * declaration and lookup in step. Argument errors print the parser's message and exit with status
 * 1. Any other exception from parsing or mining prints a stack trace and a short message, and also
 * exits with status 1.
 */
package com.teldefen.carMiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

public class Main {
	// xBeta and lBeta
	private static final double XBETA_DEFAULT = -1.;
	private static final String XBETA_DETAILED = "xbeta";
	private static final String XBETA_DESCRIPTION = "xbeta";
	private static final double LBETA_DEFAULT = -1.;
	private static final String LBETA_DETAILED = "lbeta";
	private static final String LBETA_DESCRIPTION = "lbeta";
	
	// MINSUP
	private static final int MINSUP_DEFAULT = 1;
	private static final String MINSUP_DETAILED = "minsup";
	/**
	 * The default is spliced into the help text, so changing MINSUP_DEFAULT keeps the help message
	 * accurate.
	 */
	private static final String MINSUP_DESCRIPTION = "minimum support (Default: " + MINSUP_DEFAULT + ")";
	
	// topK
	private static final int TOPK_DEFAULT = -1;
	private static final String TOPK_DETAILED = "topK";
	private static final String TOPK_DESCRIPTION = "Number of topk";
	
	// MAXSIM
	private static final double MAXSIM_DEFAULT = -1.;
	private static final String MAXSIM_DETAILED = "maxSim";
	private static final String MAXSIM_DESCRIPTION = "Maximum similarity for topK";
	
	// OUTPUT_CHOICES
	private static final String OUTPUT_CHOICES_DEFAULT = "qualities";
	private static final String OUTPUT_CHOICES_DETAILED = "output";
	private static final String OUTPUT_CHOICES_DESCRIPTION =  "choose output type";
	
	// MEASURES
	private static final List<String> MEASURES_DEFAULT = new ArrayList<>();
	static {MEASURES_DEFAULT.add(CARMiner.RelativeFBeta.class.getSimpleName()); }
	private static final String MEASURES_DETAILED = "measures";
	private static final String MEASURES_DESCRIPTION = "measures to output (the first measure is used to do TopK)";

	// FILE
	private static final String FILE_POS = "filename";
	private static final String FILE_DESCRIPTION =  ".parff (pattern arff) filepath.";
		
	
	public Main() {
	}
	
	public static void main(String[] args) throws IOException {
		// This program name is the one argparse4j shows in its usage and error messages.
		final ArgumentParser parser = ArgumentParsers.newArgumentParser("carMiner");
		// --output
		parser
			.addArgument("--"+OUTPUT_CHOICES_DETAILED)
			.choices("qualities", "patterns", "coveredLabelsPerTopK", "carCountPerLabels", "topKPerQualities")
			.type(String.class)
			.setDefault(OUTPUT_CHOICES_DEFAULT)
			.help(OUTPUT_CHOICES_DESCRIPTION);
		// --minsup
		parser
			.addArgument("--"+MINSUP_DETAILED)
			.type(Integer.class)
			.setDefault(MINSUP_DEFAULT)
			.help(MINSUP_DESCRIPTION);
		// --topK
		parser
			.addArgument("--"+TOPK_DETAILED)
			.type(Integer.class)
			.setDefault(TOPK_DEFAULT)
			.help(TOPK_DESCRIPTION);
		// --maxSim
		parser
			.addArgument("--"+MAXSIM_DETAILED)
			.type(Double.class)
			.setDefault(MAXSIM_DEFAULT)
			.help(MAXSIM_DESCRIPTION);
		// --measures
		parser
			.addArgument("--"+MEASURES_DETAILED)
			.choices(
					  CARMiner.Acc.class.getSimpleName()
					, CARMiner.RAcc.class.getSimpleName()
					, CARMiner.WRAcc.class.getSimpleName()
					, CARMiner.F1.class.getSimpleName()
					, CARMiner.RelativeF1.class.getSimpleName()
					, CARMiner.WeightedRelativeF1.class.getSimpleName()
					, CARMiner.FBeta.class.getSimpleName()
					, CARMiner.RelativeFBeta.class.getSimpleName()
					, CARMiner.WeightedRelativeFBeta.class.getSimpleName()
					, CARMiner.HammingLoss.class.getSimpleName()
					, CARMiner.WKL.class.getSimpleName()
			)
			.type(String.class)
			.nargs("*")
			.setDefault(MEASURES_DEFAULT)
			.help(MEASURES_DESCRIPTION);
		// --xbeta
		parser
			.addArgument("--"+XBETA_DETAILED)
			.type(Double.class)
			.setDefault(XBETA_DEFAULT)
			.help(XBETA_DESCRIPTION);
		// --lbeta
		parser
			.addArgument("--"+LBETA_DETAILED)
			.type(Double.class)
			.setDefault(LBETA_DEFAULT)
			.help(LBETA_DESCRIPTION);
		// filename
		parser
			.addArgument(FILE_POS)
			.help(FILE_DESCRIPTION);

		// Parsing and mining share one try block, so a failure inside CARMiner.start reaches the
		// generic handler below rather than the argument-error path.
		try {
			// -----> parse
			final Namespace ns = parser.parseArgs(args);
			
			// -----> arguments
			// Each key must equal the name given to addArgument, without the leading dashes.
			List<String> measuresNames = ns.getList(MEASURES_DETAILED);
			// getDouble and getInt unbox the stored values; the defaults declared above keep them
			// from being null when an option is omitted.
			double xBeta = ns.getDouble(XBETA_DETAILED);
			double lBeta = ns.getDouble(LBETA_DETAILED);
			int minSup = ns.getInt(MINSUP_DETAILED);
			int topK = ns.getInt(TOPK_DETAILED);
			double maxSim = ns.getDouble(MAXSIM_DETAILED);
			String outputType = ns.getString(OUTPUT_CHOICES_DETAILED);
			// The positional filename has no default, and argparse4j requires a positional by
			// default, so parseArgs fails before this point when it is absent.
			String filepath = ns.getString(FILE_POS);
			
			// -----> start algo
			CARMiner.start(filepath, measuresNames, xBeta, lBeta, minSup, topK, maxSim, outputType);
		} catch (ArgumentParserException argException) {
			// handleError prints the parser's usage and error message before the process exits
			// with status 1.
			parser.handleError(argException);
			System.exit(1);
		} catch (Exception e) {
			// Any other exception, including one thrown while mining, is reported with its stack
			// trace followed by a one-line summary.
			e.printStackTrace();
			System.err.println("Fatal error: " + e);
			System.exit(1);
		}
	}
}
