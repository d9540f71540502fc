/*
 * Round-trips the fields of a Sweep experiment through CSV. writeCsv writes one "name,value" line
 * per field, ending each line with CRLF, and readCsv sets the matching fields of another Sweep
 * from such lines. The first test runs a real variation to the end so that its result fields hold
 * values; the second fills the fields by hand.
 */
package com.xj.anylogic.engine.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.testmodel.Sweep;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class PresentationExportTaskTest {

	/**
	 * Starts the sweep, then polls its state every 2 ms until FINISHED, failing after 5 seconds so
	 * a stalled run cannot hang the test.
	 */
	private static Sweep finishedSweep() throws InterruptedException {
		Sweep sweep = new Sweep(false, 0);
		sweep.run();
		long end = System.currentTimeMillis() + 5000;
		while (sweep.getState() != Experiment.FINISHED) {
			assertTrue("the variation did not finish", System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
		return sweep;
	}

	@Test
	public void exportWritesOneRowPerResultFieldOfAFinishedVariation() throws Exception {
		Sweep sweep = finishedSweep();
		StringWriter csv = new StringWriter();
		PresentationExportTask.writeCsv(sweep, csv);
		// Values, arrays and collections are written; the final int, the thread and the static
		// fields are not.
		assertEquals(new HashSet<String>(Arrays.asList(
				"offsets,null",
				"pauseAt,0",
				"stopAfter,0",
				"runs,1.1=10.0,2.1=20.0,3.1=30.0,4.1=20.0,5.1=30.0,6.1=40.0",
				"iterations,1/0/true,2/1/true,3/2/true,4/3/true,5/4/true,6/5/true")),
				new HashSet<String>(Arrays.asList(csv.toString().split("\r\n"))));
	}

	@Test
	public void importReadsAnExportBackAndQuotesSurvive() throws Exception {
		Sweep sweep = new Sweep(false, 0);
		sweep.offsets = new double[] { 1.5, -2 };
		sweep.runs.add("a,\"b\"");
		StringWriter csv = new StringWriter();
		PresentationExportTask.writeCsv(sweep, csv);
		// A value holding a comma and quotes is wrapped in quotes, and its inner quotes are
		// doubled.
		assertTrue(csv.toString().contains("runs,\"a,\"\"b\"\"\"\r\n"));

		Sweep other = new Sweep(false, 0);
		other.runs.add("old");
		// The extra unknown line is ignored without failing, and the old content of runs is
		// replaced, not appended to.
		PresentationImportTask.readCsv(other, new StringReader(csv.toString() + "unknown,1\r\n"));
		assertEquals(Arrays.asList("a,\"b\""), other.runs);
		assertEquals(2, other.offsets.length);
		assertEquals(-2, other.offsets[1], 0);

		// A null array is written as "null" and read back as null.
		csv = new StringWriter();
		PresentationExportTask.writeCsv(new Sweep(false, 0), csv);
		PresentationImportTask.readCsv(other, new StringReader(csv.toString()));
		assertNull(other.offsets);
	}
}
