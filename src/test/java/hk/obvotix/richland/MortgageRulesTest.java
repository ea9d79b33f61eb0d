package hk.obvotix.richland;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the calculator screens rest on: payment, price and term, insurance, stamp duties. */
@RunWith(RobolectricTestRunner.class)
public class MortgageRulesTest {
	private final MortCalEx cal = new MortCalEx();
	private final MortCalExDetail detail = new MortCalExDetail();

	@Test
	public void paymentFactor() {
		double i = 2.375 / 100 / 12;
		assertEquals(13270.43, 3000000 / cal.getInterestFactor(25, i), 0.01);
		// Fractional years are dropped, no years give no factor, no interest counts the months.
		assertEquals(cal.getInterestFactor(25, i), cal.getInterestFactor(25.9, i), 0);
		assertEquals(0, cal.getInterestFactor(0, i), 0);
		assertEquals(12, cal.getInterestFactor(1, 0), 1e-9);
		// The detail screen and the second mortgage screen use the same factor.
		assertEquals(cal.getInterestFactor(25, i), detail.getInterestFactor(25, i), 1e-9);
		assertEquals(cal.getInterestFactor(10, 0.05 / 12), new MortCalExSecondMort().getInterestFactor(10, 0.05 / 12), 1e-9);
	}

	@Test
	public void secondMortgagePayment() {
		assertEquals(10606.55, 1000000 / new MortCalExSecondMort().getInterestFactor(10, 0.05 / 12), 0.01);
		assertEquals(10606.55, detail.calSecondMortMonthlyPayment(5000000, 20, 1000000, 10, 5), 0.01);
		// Half a year more is no month more.
		assertEquals(10606.55, detail.calSecondMortMonthlyPayment(5000000, 20, 1000000, 10.5, 5), 0.01);
	}

	@Test
	public void termSolution() {
		double i = 2.375 / 100 / 12;
		// 13,271 repays 3,000,000 in 300 months; 13,270 needs a 301st month: both are 25 years.
		assertEquals(25, cal.getYears(3000000 / 13271.0, i));
		assertEquals(25, cal.getYears(3000000 / 13270.0, i));
		assertEquals(24, cal.getYears(3000000 / 13500.0, i));
		// A payment that does not cover the interest (5,937.50 a month here), or none, never repays.
		assertEquals(-1, cal.getYears(3000000 / 5937.5, i));
		assertEquals(-1, cal.getYears(3000000 / 0.0, i));
		// Without interest 12.5 payments take 13 months: one whole year.
		assertEquals(1, cal.getYears(12.5, 0));
		assertEquals(99, cal.getYears(1188, 0));
	}

	@Test
	public void insuranceTables() {
		// Price, loan, years -> premium. Up to 60% none; bands over 0.6, 0.8 and 0.85 of the price.
		double[][] cases = {
				{ 5000000, 3000000, 25, 0 },
				{ 5000000, 3000001, 25, 3000001 * 0.02 },
				{ 5000000, 4000000, 25, 4000000 * 0.02 },
				{ 5000000, 4250000, 25, 4250000 * 0.0295 },
				{ 5000000, 4400000, 25, 4400000 * 0.041 },
				// From 0.9 of a price over 4,000,000 the new table applies.
				{ 5000000, 4500000, 25, 4500000 * 0.0472 },
				{ 4000000, 3600000, 25, 3600000 * 0.041 },
				{ 6000001, 4800000, 25, 4800000 * 0.023 },
				// Tenor bands: up to 10, 11-15, 16-20, 21-25, 26-30 years, none beyond.
				{ 4000000, 3200000, 10, 3200000 * 0.0115 },
				{ 4000000, 3200000, 11, 3200000 * 0.015 },
				{ 4000000, 3200000, 15, 3200000 * 0.015 },
				{ 4000000, 3200000, 16, 3200000 * 0.0185 },
				{ 4000000, 3200000, 20, 3200000 * 0.0185 },
				{ 4000000, 3200000, 21, 3200000 * 0.02 },
				{ 4000000, 3200000, 26, 3200000 * 0.0215 },
				{ 4000000, 3200000, 30, 3200000 * 0.0215 },
				{ 4000000, 3200000, 31, 0 },
				{ 8000000, 7200000, 15, 7200000 * 0.0366 },
				{ 8000000, 6600000, 30, 6600000 * 0.0351 },
				{ 8000000, 7200000, 30, 7200000 * 0.05 },
		};
		for (double[] c : cases) {
			String at = c[0] + " " + c[1] + " " + c[2];
			assertEquals(at, c[3], cal.getMortgageInsurance(c[0], c[1], (int) c[2]), 0.001);
			assertEquals(at, c[3], detail.getMortgageInsurance(c[0], c[1], (int) c[2]), 0.001);
		}
		// The two screens' tables agree everywhere.
		for (int years = 5; years <= 35; years++)
			for (int ratio = 55; ratio <= 100; ratio++)
				for (double price : new double[] { 3000000, 5000000, 9000000 })
					assertEquals(cal.getMortgageInsurance(price, price * ratio / 100, years),
							detail.getMortgageInsurance(price, price * ratio / 100, years), 0.001);
	}

	@Test
	public void stampDuties() {
		// First property (scale 2): $100 up to 2,000,000, then rates with marginal relief bands.
		double[][] first = { { 2000000, 100 }, { 2100000, 10100 }, { 2351760, 35276 }, { 3000000, 45000 },
				{ 3100000, 55000 }, { 3290320, 74032 }, { 4000000, 90000 }, { 4428570, 132857 },
				{ 5000000, 150000 }, { 6000000, 180000 }, { 6720000, 252000 }, { 20000000, 750000 },
				{ 21739120, 923912 }, { 30000000, 1275000 } };
		for (double[] c : first) assertEquals("" + c[0], c[1], detail.getStampDuty(c[0]), 0.5);
		// Non-residential (scale 1).
		double[][] nonRes = { { 2000000, 30000 }, { 2176470, 65294 }, { 3000000, 90000 }, { 3290330, 148066 },
				{ 4000000, 180000 }, { 4428580, 265716 }, { 5000000, 300000 }, { 6000000, 360000 },
				{ 6720000, 504000 }, { 20000000, 1500000 }, { 21739130, 1847826 }, { 30000000, 2550000 } };
		for (double[] c : nonRes) assertEquals("" + c[0], c[1], detail.getStampDutyDSD(c[0]), 0.5);
		// Each relief band meets the flat rate at its top, within a dollar.
		double[] tops = { 2351760, 3290320, 4428570, 6720000, 21739120 };
		for (double t : tops) assertEquals("" + t, detail.getStampDuty(t), detail.getStampDuty(t + 1), 1.5);
		double[] topsNonRes = { 2176470, 3290330, 4428580, 6720000, 21739130 };
		for (double t : topsNonRes) assertEquals("" + t, detail.getStampDutyDSD(t), detail.getStampDutyDSD(t + 1), 2.5);
		// Second residential property and buyer's stamp duty 15%; special stamp duty rounds up.
		assertEquals(750000, detail.getStampDutyDSD_New(5000000), 0);
		assertEquals(750000, detail.getStampDutyBSD(5000000), 0);
		assertEquals(151, detail.getStampDutySSD36(1501), 0);
	}
}
