/*
 * Tests Calculate on MortCalEx and the MortCalExDetail screen it opens, with a second mortgage
 * added through MortgageTest helpers. rows() renders each list row's visible texts and ticks as
 * one line, which the expected strings are matched against, while tap() and menu() drive the list
 * and the more-menu dialog. Calculate is repeated until the background rate arrives, and the
 * detail is reopened from the same intent to check that chosen ticks are kept.
 */
package hk.obvotix.richland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.FeedServer;

/** Calculate on the mortgage calculator, and the detail screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class MortgageDetailTest {
	@BeforeClass
	public static void server() {
		// Started once for the whole class.
		FeedServer.start();
	}

	@Test
	public void calculateRefusesZeroYears() throws Exception {
		MortCalEx a = MortgageTest.open().get();
		MortgageTest.type(a.findViewById(R.id.layoutMP), R.id.editTextYears, "0");
		// With zero years an alert is shown and no screen is started.
		Screens.click(a, R.string.lb_calculate);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please input the year", shadowOf(alert).getMessage().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void detailWithSecondMortgage() throws Exception {
		MortCalEx a = MortgageTest.open().get();
		MortgageTest.ok(a, MortgageTest.addSecondMortgage(a));
		// The rate arrives in the background; Calculate passes it on once it is there.
		Intent[] calc = new Intent[1];
		// Each pass taps Calculate and keeps its intent; the loop ends once updateTimeCNY is
		// non-empty, so the intent used below carries the rate.
		Screens.waitUntil(() -> {
			Screens.click(a, R.string.lb_calculate);
			calc[0] = shadowOf(a).getNextStartedActivity();
			return calc[0].getStringExtra("updateTimeCNY").length() > 0;
		});

		MortCalExDetail d = open(calc[0]);
		String rows = rows(d);
		String[] expected = { "Property Price | $5,000,000", "Down Payment | $1,000,000 | [x]",
				"Loan Amount (60%+Insurance) | $3,000,000", "Monthly Payment (Loan + Insurance) | $13,270",
				"Interest Rate | 2.375%, 300-term", "Term | 25 Years", "Loan Amount(20%) | $1,000,000", "Monthly Payment | $10,607",
				"Total Monthly Payment | $23,877", "Total Repayment | $5,253,915", "Total Interest Paid | $1,253,915",
				"Test Interest Rate (2.375%+3%) | 5.375%", "Minimum Income (Basic) | Monthly payment can not exceed income × 60% | $30,332",
				"S&P Agreement | $2,000 | [x]", "Assignment* | $30,000 | [x]", "Agency Commission | $50,000 | [x]",
				"Mortgage Insurance | (one-time payment) | $0", "Title Deed | $230 - $450 | [x]", "Land Register | $30 | [x]",
				"First Property | $150,000 | [x]", "Second Residential Property | $750,000 | [ ]",
				"Non-residential Property | $300,000 | [ ]", "Buyer's Stamp Duty (BSD) | Not HK permanent residents | $750,000 | [ ]",
				"Initial Expenses | $1,240,575", "held for 6 months or less | $1,000,000",
				"but for 12 months or less | $750,000", "but for 24 months or less | $500,000" };
		// Each expected text must be followed by " |", so an amount matches only where its field
		// ends.
		for (String s : expected) assertTrue(s + "\n" + rows, rows.contains(s + " |"));

		// Ticks change the total; the stamp duties exclude each other; the choice is kept.
		tap(d, "Non-residential Property");
		tap(d, "Agency Commission");
		rows = rows(d);
		assertTrue(rows, rows.contains("First Property | $150,000 | [ ]") && rows.contains("Non-residential Property | $300,000 | [x]"));
		assertTrue(rows, rows.contains("Agency Commission | $50,000 | [ ]") && rows.contains("Initial Expenses | $1,340,575"));
		// A new detail from the same intent shows the same rows, so the ticks outlive the
		// activity.
		d = open(calc[0]);
		assertEquals(rows, rows(d));
		// Reset puts back the first ticks and the total of 1,240,575.
		menu(d, 1, "Reset Initial Expenses");
		assertTrue(rows(d).contains("First Property | $150,000 | [x]") && rows(d).contains("Initial Expenses | $1,240,575"));

		menu(d, 0, "Share");
		// Share starts a chooser; the SEND intent is its EXTRA_INTENT.
		Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertEquals("Mortgage Calculator - Summary", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(text, text.startsWith("[Calculation of Mortgage Terms and Estimate of Expenses]\nProperty Price : $5,000,000\n"));
		assertTrue(text, text.contains("\n\nInitial Expenses : $1,240,575\n\n(Richland Mortgage Calculator)"));

		d.findViewById(R.id.btnDetail).performClick();
		WebView web = d.findViewById(R.id.layoutDetailWebview);
		String page = "http://app.mortgage-service.example/agent/rss/mortgage2v_detail_with_secondmort.php?lang=en&agtcode=richland&"
				+ Utils.getDeviceInfoUrl(d) + "&p=5000000&l=60&la=3000000&y=25&i=2.375&sm=1&sl=20&sla=1000000&sy=10&si=5.0";
		// The page URL carries the calculation inputs and ends with cid, the md5 of the whole URL
		// before it plus the KEY_MORTGAGE string.
		assertEquals(page + "&cid=" + Utils.md5(page + d.getString(R.string.KEY_MORTGAGE)), shadowOf(web).getLastLoadedUrl());

		// Switching to yuan reloads the page with the rate and its update time before cid, and the
		// summary converts at 0.92: 5,000,000 × 0.92 = 4,600,000 and 1,240,575 × 0.92 = 1,141,329.
		menu(d, 2, "Show Currency In China Yuan");
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("&si=5.0&exrate=0.92&cur=CNY&curupdatetime=2026-12-17+10%3A30&cid="));
		d.findViewById(R.id.btnSummary).performClick();
		rows = rows(d);
		assertTrue(rows, rows.contains("Property Price | ￥4,600,000") && rows.contains("Initial Expenses | ￥1,141,329"));
		assertTrue(rows, rows.contains("HK$ 1 = CNY ¥ 0.92 (2026-12-17 10:30)"));
		// Back in HK$ the totals are the original ones.
		menu(d, 2, "Show Currency In HK$");
		assertTrue(rows(d).contains("Initial Expenses | $1,240,575"));
	}

	private static MortCalExDetail open(Intent intent) throws Exception {
		MortCalExDetail d = Robolectric.buildActivity(MortCalExDetail.class, intent).setup().get();
		// The detail counts as loaded once layoutInfoMain is visible.
		Screens.waitUntil(() -> d.findViewById(R.id.layoutInfoMain).getVisibility() == View.VISIBLE);
		return d;
	}

	private static void menu(MortCalExDetail d, int item, String label) {
		d.findViewById(R.id.toolbar_mortMore).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The label at the index is checked before clicking, so a reordered menu fails here
		// instead of taking the wrong action.
		assertEquals(label, dialog.getListView().getAdapter().getItem(item));
		shadowOf(dialog).clickOnItem(item);
	}

	/** Scrolls the row with this caption into view and taps it. */
	private static void tap(MortCalExDetail d, String caption) throws Exception {
		ListView list = d.findViewById(R.id.list);
		int p = 0;
		while (!caption.equals(list.getAdapter().getItem(p))) p++;
		int position = p;
		list.setSelection(position);
		// getChildAt holds only visible rows, so the row must be on screen; its child index is the
		// position less the first visible position.
		Screens.waitUntil(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	/** Each row's shown texts and tick, one row a line, as a user scrolling down reads them. */
	private static String rows(MortCalExDetail d) {
		ListView list = d.findViewById(R.id.list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no recycled view builds every row, including those off screen, so the
			// dump does not depend on scrolling.
			dump(list.getAdapter().getView(i, null, list), sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	private static void dump(View v, StringBuilder sb) {
		// A hidden view is skipped along with all its children.
		if (v.getVisibility() != View.VISIBLE) return;
		// A CheckBox is also a TextView, so it is tested first and shown only by its tick.
		if (v instanceof CheckBox) sb.append(((CheckBox) v).isChecked() ? "[x] | " : "[ ] | ");
		else if (v instanceof TextView) sb.append(((TextView) v).getText().toString().trim()).append(" | ");
		// Children follow their parent in layout order, each field ending with " | ".
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
	}
}
