/*
 * Drives the mortgage calculator, MortCalEx, under Robolectric. Each test opens it the way the app
 * does, from the main menu or from a listing, then types into its fields and asserts the formatted
 * amounts it recalculates. The small helpers find a view under either a View or an Activity, type
 * into an EditText, read a TextView, or search a view tree for its first Button. Screens that the
 * calculator starts (second mortgage, More) are built from the intent it started. Their result is
 * then handed back with receiveResult, so the calculator's state after the round trip can be
 * checked. The worked amounts start from the defaults shown first: a 5,000,000 price, a 60% loan
 * over 25 years, and 2.375%.
 */
package hk.obvotix.richland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.FeedServer;

/** The mortgage calculator's payment, price and term pages, second mortgage and More. */
@RunWith(RobolectricTestRunner.class)
public class MortgageTest {
	/**
	 * Runs once before any test in the class, so the feed server is up before the first screen
	 * loads.
	 */
	@BeforeClass
	public static void server() {
		FeedServer.start();
	}

	/** The calculator as MainActivity's menu opens it. */
	static ActivityController<MortCalEx> open() throws Exception {
		// Builds MainActivity and taps its Mortgage_Cal entry, then builds MortCalEx from the
		// intent that tap started. The controller is returned, not the activity, so a test can
		// pause and resume the calculator around other screens.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(main, R.string.Mortgage_Cal);
		return Robolectric.buildActivity(MortCalEx.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	@Test
	public void paymentPageRecalculatesAsTyped() throws Exception {
		MortCalEx a = open().get();
		// Each default is checked with a trailing newline, so it must end a shown line; without
		// it, "25" could match inside another figure.
		String shown = Screens.settle(a);
		for (String s : new String[] { "5,000,000", "60", "3,000,000", "25", "2.375", "HK$ 2,000,000", "HK$ 13,270" })
			assertTrue(s, shown.contains(s + "\n"));
		View mp = a.findViewById(R.id.layoutMP);
		EditText price = mp.findViewById(R.id.editTextPrice);
		// The parent of layoutMain is the custom layout whose measuring decides whether the
		// spelled-out amount row shows.
		MortCalExLayout layout = (MortCalExLayout) a.findViewById(R.id.layoutMain).getParent();
		View words = a.findViewById(R.id.layoutWordAmount);

		// Tapping the price brings the keyboard up: the screen shrinks and the amount is spelled.
		price.requestFocus();
		// Clearing and then inserting one character at a time at the cursor mimics typing. The
		// thousands separators are re-added after each key, and the cursor must still end up after
		// the last digit.
		price.setText("");
		for (char c : "6000000".toCharArray()) price.getText().insert(price.getSelectionEnd(), "" + c);
		// Measuring the layout at 150px high imitates the keyboard taking the screen; the
		// spelled-out amount shows only then. The 470px measure below hides it again.
		layout.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
		assertEquals(View.VISIBLE, words.getVisibility());
		assertEquals("six million", text(a, R.id.textWordAmount));
		// Tapping the words row switches the spelled-out amount from English to Chinese.
		words.performClick();
		assertEquals("六百萬", text(a, R.id.textWordAmount));
		layout.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(470, MeasureSpec.EXACTLY));
		assertEquals(View.GONE, words.getVisibility());

		assertEquals("6,000,000", price.getText().toString());
		assertEquals(price.length(), price.getSelectionEnd());
		// 60% of the new 6,000,000 price gives the 3,600,000 loan.
		assertEquals("3,600,000", text(mp, R.id.editTextLoanAmount));
		assertEquals("HK$ 15,925", text(mp, R.id.textViewMonthlyPayment));
		// 80% of 6,000,000 over 25 years is insured: 4,800,000 x 2% spread over the term.
		type(mp, R.id.editTextLoan, "80");
		assertEquals("4,800,000", text(mp, R.id.editTextLoanAmount));
		assertEquals("HK$ 21,657", text(mp, R.id.textViewMonthlyPayment));
		// With insurance, the big figure is shown with its two parts underneath.
		assertEquals("Payment HK$ 21,233 + Insurance HK$ 425", text(mp, R.id.textViewMonthlyPaymentDesc));
		// Ticking cancel-insurance drops the insurance part, leaving the plain payment.
		mp.findViewById(R.id.checkBoxCancelInsurance).performClick();
		assertEquals("HK$ 21,233", text(mp, R.id.textViewMonthlyPayment));
		// Typing the loan amount gives the ratio; years and rate recalculate too.
		type(mp, R.id.editTextLoanAmount, "3000000");
		// 3,000,000 of 6,000,000 is 50%, so typing an amount rewrites the ratio field.
		assertEquals("50", text(mp, R.id.editTextLoan));
		type(mp, R.id.editTextYears, "20");
		type(mp, R.id.editTextInterestRate, "3");
		// 3,000,000 at 3% over 240 months comes to 16,638 a month.
		assertEquals("HK$ 16,638", text(mp, R.id.textViewMonthlyPayment));

		// Reset is pressed while on the years page; back on the payment page the defaults return,
		// so reset covers that page too.
		a.findViewById(R.id.btnYears).performClick();
		Screens.click(a, R.string.lb_reset);
		a.findViewById(R.id.btnMP).performClick();
		assertEquals("5,000,000", text(mp, R.id.editTextPrice));
		assertEquals("HK$ 13,270", text(mp, R.id.textViewMonthlyPayment));
	}

	@Test
	public void listingPriceFromPropDetail() throws Exception {
		PropDetail detail = Robolectric.buildActivity(PropDetail.class, new Intent().putExtra("ref", "P104")).setup().get();
		// The detail loads asynchronously, and its price button only works once the detail layout
		// is shown.
		Screens.waitUntil(() -> detail.findViewById(R.id.layoutDetail).getVisibility() == View.VISIBLE);
		// viewHosprice is a group, so button() digs out the Button inside it.
		button(detail.findViewById(R.id.viewHosprice)).performClick();
		MortCalEx a = Robolectric.buildActivity(MortCalEx.class, Screens.nextStarted()).setup().get();
		View mp = a.findViewById(R.id.layoutMP);
		// The calculator opens with the listing's price. 60% of 5,600,000 is the 3,360,000 loan,
		// leaving 2,240,000 down.
		assertEquals("5,600,000", text(mp, R.id.editTextPrice));
		assertEquals("3,360,000", text(mp, R.id.editTextLoanAmount));
		assertEquals("HK$ 2,240,000", text(mp, R.id.textViewDownPayment));
	}

	@Test
	public void pricePageAndYearsPage() throws Exception {
		MortCalEx a = open().get();
		a.findViewById(R.id.btnPrice).performClick();
		View price = a.findViewById(R.id.layoutPrice);
		assertEquals(View.VISIBLE, price.getVisibility());
		EditText payment = price.findViewById(R.id.editTextMonthlyPayment);
		// The price page starts from the payment page's default payment.
		assertEquals("13,270", payment.getText().toString());
		payment.setText("20000");
		// setText is reformatted with separators just as typing is.
		assertEquals("20,000", payment.getText().toString());
		// At the default 60%, 25 years and 2.375%, 20,000 a month affords a 7,535,552 price.
		assertEquals("HK$ 7,535,552", text(price, R.id.textViewPrice));
		type(price, R.id.editTextYears, "0");
		// A zero-year term yields HK$ 0 rather than an error.
		assertEquals("HK$ 0", text(price, R.id.textViewPrice));
		// The term is restored so the years page inherits 25.
		type(price, R.id.editTextYears, "25");

		a.findViewById(R.id.btnYears).performClick();
		View years = a.findViewById(R.id.layoutYears);
		// The years page takes over the price worked out on the price page.
		assertEquals("7,535,552", text(years, R.id.editTextPrice));
		assertEquals("25", text(years, R.id.textViewYears));
		type(years, R.id.editTextMonthlyPayment, "5000");
		// 5,000 a month cannot repay the loan, so the term field shows an error text instead of a
		// number.
		assertEquals("Incorrect Input!", text(years, R.id.textViewYears));
		type(years, R.id.editTextMonthlyPayment, "40000");
		assertEquals("10", text(years, R.id.textViewYears));
		// The term follows the whole percentage: 4,000,000 of 7,535,552 (53.08%) is taken as 53%.
		type(years, R.id.editTextLoanAmount, "4000000");
		assertEquals("53", text(years, R.id.editTextLoan));
		// The down payment is 47% of 7,535,552, which is 3,541,709. That follows the rounded 53%
		// loan ratio, not price minus the typed 4,000,000 (3,535,552).
		assertEquals("HK$ 3,541,709", text(years, R.id.textViewDownPayment));

		Screens.click(a, R.string.lb_reset);
		// Reset restores the price, the payment and the term together.
		assertEquals("5,000,000", text(years, R.id.editTextPrice));
		assertEquals("13,270", text(years, R.id.editTextMonthlyPayment));
		assertEquals("25", text(years, R.id.textViewYears));
	}

	@Test
	public void secondMortgage() throws Exception {
		MortCalEx a = open().get();
		View mp = a.findViewById(R.id.layoutMP);
		MortCalExSecondMort second = addSecondMortgage(a);
		// The second-mortgage screen receives the price unformatted.
		assertEquals("5000000", text(second, R.id.editTextPrice));
		// 1,000,000 at 5% over 10 years is 10,607 a month.
		assertEquals("HK$ 10,607", text(second, R.id.textViewMonthlyPayment));
		type(second, R.id.editTextYears, "20");
		// The same loan over 20 years drops to 6,600.
		assertEquals("HK$ 6,600", text(second, R.id.textViewMonthlyPayment));
		type(second, R.id.editTextLoanAmount, "500000");
		// 500,000 of 5,000,000 is 10%. Halving the loan halves the payment, from 6,600 to 3,300.
		assertEquals("10", text(second, R.id.editTextLoan));
		assertEquals("HK$ 3,300", text(second, R.id.textViewMonthlyPayment));
		type(second, R.id.editTextLoan, "20");
		type(second, R.id.editTextYears, "10");
		ok(a, second);
		assertEquals("Total Monthly Payment", text(mp, R.id.textViewTotalPaymentLabel));
		// The total is the first mortgage's 13,270 plus the second's 10,607, which is 23,877.
		assertEquals("HK$ 23,877", text(mp, R.id.textViewMonthlyPayment));
		assertEquals("HK$ 10,607", text(mp, R.id.textViewMonthlyPaymentSecond));
		// The down payment falls to 1,000,000: 5,000,000 less the 3,000,000 first loan and the
		// 1,000,000 second loan.
		assertEquals("HK$ 1,000,000", text(mp, R.id.textViewDownPayment));
		assertEquals("Loan Amount: 20% (HK$ 1,000,000), 5.0%, 10 Years", text(mp, R.id.textViewSecondMortDesc));

		// The Button in the "on" row removes the second mortgage. The payment returns to 13,270
		// and the row hides.
		button(mp.findViewById(R.id.viewSecondMortOn)).performClick();
		assertEquals("HK$ 13,270", text(mp, R.id.textViewMonthlyPayment));
		assertEquals(View.GONE, mp.findViewById(R.id.viewSecondMortOn).getVisibility());

		// Added again, leaving for the price page clears it with a notice.
		ok(a, addSecondMortgage(a));
		assertEquals("HK$ 23,877", text(mp, R.id.textViewMonthlyPayment));
		a.findViewById(R.id.btnPrice).performClick();
		// Leaving for the price page drops the second mortgage and says so in an alert.
		assertEquals("Notes: Second Mortgage has been cleared.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		a.findViewById(R.id.btnMP).performClick();
		assertEquals("HK$ 13,270", text(mp, R.id.textViewMonthlyPayment));
		// With the second loan gone, the down payment is again price minus the 60% loan.
		assertEquals("HK$ 2,000,000", text(mp, R.id.textViewDownPayment));
	}

	static MortCalExSecondMort addSecondMortgage(MortCalEx a) throws Exception {
		// Taps the Button in the "off" row and builds the MortCalExSecondMort that this started.
		button(a.findViewById(R.id.viewSecondMortOff)).performClick();
		return Robolectric.buildActivity(MortCalExSecondMort.class, Screens.nextStarted()).setup().get();
	}

	static void ok(MortCalEx a, MortCalExSecondMort second) {
		// Confirms with OK, checks the screen finished, and delivers its result code and intent to
		// the calculator as the system would. The second screen's own intent stands as the
		// request.
		Screens.click(second, R.string.OK);
		assertTrue(second.isFinishing());
		shadowOf(a).receiveResult(second.getIntent(), shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
	}

	@Test
	public void exchangeRateAndMore() throws Exception {
		// The controller is kept so the calculator can be paused and resumed like a screen left
		// and returned to.
		ActivityController<MortCalEx> c = open();
		MortCalEx a = c.get();
		a.findViewById(R.id.toolbar_mortMore).performClick();
		Intent sent = Screens.nextStarted();
		// Pausing before More opens lets the later resume run the calculator's return path.
		c.pause();
		MortCalExMore more = Robolectric.buildActivity(MortCalExMore.class, sent).setup().get();
		ListView list = more.findViewById(android.R.id.list);
		Screens.settle(more);
		// The first row is the yuan display option, unticked by default.
		CheckBox box = list.getChildAt(0).findViewById(R.id.checkboxSelected);
		assertFalse(box.isChecked());
		shadowOf(list).performItemClick(0);
		assertTrue(box.isChecked());
		more.findViewById(R.id.toolbar_backbtn).performClick();
		assertTrue(more.isFinishing());
		shadowOf(a).receiveResult(sent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
		// Resuming after the result is what makes the calculator fetch the rate again.
		c.resume();

		// Back on the calculator the rate is fetched again, and the payment shows in yuan.
		TextView ex = a.findViewById(R.id.layoutMP).findViewById(R.id.textViewMonthlyPaymentEx);
		Screens.waitUntil(() -> ex.getVisibility() == View.VISIBLE);
		// 13,270 at 0.92 is 12,208.4, shown as 12,208.
		assertEquals("(HK$1 = ¥0.92) CNY¥ 12,208", ex.getText().toString());

		a.findViewById(R.id.toolbar_mortMore).performClick();
		sent = Screens.nextStarted();
		more = Robolectric.buildActivity(MortCalExMore.class, sent).setup().get();
		list = more.findViewById(android.R.id.list);
		String shown = Screens.settle(more);
		// The More list now shows the fetched rate with its time. The first box stays ticked, so
		// the choice was kept.
		assertTrue(shown, shown.contains("Monthly Payment - Show China Yuan\nHK$ 1 = ¥ 0.92 (2026-12-17 10:30)\n"));
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkboxSelected)).isChecked());
		// The second row opens WebViewer on the loan-to-value page rather than toggling anything.
		shadowOf(list).performItemClick(1);
		Intent ltv = Screens.nextStarted();
		assertEquals(WebViewer.class.getName(), ltv.getComponent().getClassName());
		assertEquals("Loan To Value Ratio", ltv.getStringExtra("title"));
		assertEquals("https://app.listings.example/rss/ltvr.php?lang=en", ltv.getStringExtra("link"));
		// Unticking and returning hides the yuan line without a resume; the result alone does it.
		shadowOf(list).performItemClick(0);
		more.findViewById(R.id.toolbar_backbtn).performClick();
		shadowOf(a).receiveResult(sent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
		assertEquals(View.INVISIBLE, ex.getVisibility());
	}

	/**
	 * setText passes through the field's TextWatchers, so the calculator recalculates as though
	 * the text were typed.
	 */
	static void type(Object parent, int id, String text) {
		((EditText) find(parent, id)).setText(text);
	}

	static String text(Object parent, int id) {
		return ((TextView) find(parent, id)).getText().toString();
	}

	/**
	 * Takes Object so the helpers accept either a page layout or an Activity; both have
	 * findViewById but share no type.
	 */
	private static View find(Object parent, int id) {
		return parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
	}

	/** The first Button in a group. */
	static Button button(View v) {
		// Searches depth-first, checking a view before its children. It returns the first Button
		// found, or null when the tree has none.
		if (v instanceof Button) return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i));
				if (b != null) return b;
			}
		return null;
	}
}
