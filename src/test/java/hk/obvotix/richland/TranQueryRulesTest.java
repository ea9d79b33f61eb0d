package hk.obvotix.richland;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The searchers' extras as TranList and TranpList turn them into queries: the records found
 * (transactions.xml, newtransactions.xml) for each district, usage, type, area band, year, month.
 */
@RunWith(RobolectricTestRunner.class)
public class TranQueryRulesTest {
	@BeforeClass
	public static void startServers() {
		stubs.FeedServer.start();
	}

	/** The refs of the first page, as TranSearcher sends: district, usage, area, building, then year and month. */
	static String tran(int district, int usage, int area, String building, String year, String month) throws InterruptedException {
		Bundle b = new Bundle();
		b.putInt("district", district);
		b.putInt("usage", usage);
		b.putInt("area", area);
		b.putString("building", building);
		if (year != null) b.putString("year", year);
		if (month != null) b.putString("month", month);
		TranList list = Robolectric.buildActivity(TranList.class, new Intent(RuntimeEnvironment.getApplication(), TranList.class).putExtras(b)).setup().get();
		return refs(list, list.mRef);
	}

	static String refs(ABListActivity list, List<String> refs) throws InterruptedException {
		Screens.waitUntil(() -> list.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		return String.join(" ", refs);
	}

	@Test
	public void tranListQuery() throws Exception {
		// district 0 Tai Po, 1 Fanling, 2 all; usage 0 R, 1 P, 2 all
		assertEquals("T209 T218", tran(0, 1, 0, "", null, null));
		assertEquals("T203 T206 T211 T214 T219 T222 T227", tran(1, 2, 0, "", null, null));
		assertEquals("T203 T206 T211 T214 T219 T222", tran(1, 0, 0, "", null, null));
		assertEquals("T209 T218 T227", tran(2, 1, 0, "", null, null));
		assertEquals("T203 T211 T219 T227", tran(2, 2, 0, "wing fai", null, null));
		// area bands 1-6
		String[] bands = { "T213 T214 T219 T221", "T207 T212 T223 T225",
				"T201 T203 T205 T206 T208 T210 T211 T216 T220 T224 T226", "T202 T215 T222 T228", "T204", "T217" };
		for (int i = 1; i <= 6; i++) assertEquals("band " + i, bands[i - 1], tran(2, 2, i, "", null, null));
		assertEquals("T220 T221 T222 T223 T224 T225 T226 T227 T228", tran(2, 2, 0, "", "2025", null));
		// the month label as the slider shows it, in English and in Chinese
		for (Locale l : new Locale[] { Locale.ENGLISH, Locale.TAIWAN }) {
			Language.setLocale(RuntimeEnvironment.getApplication(), l);
			String october = Language.MyLocalizedString(RuntimeEnvironment.getApplication(), R.string.October);
			assertEquals(october, "T204 T205 T223 T224", tran(2, 2, 0, "", null, october));
			assertEquals(october, "T223 T224", tran(2, 2, 0, "", "2025", october));
		}
	}

	static String tranp(int district, int lstype, String building) throws InterruptedException {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TranpList.class).putExtra("district", district).putExtra("lstype", lstype).putExtra("building", building);
		TranpList list = Robolectric.buildActivity(TranpList.class, i).setup().get();
		return refs(list, list.mRef);
	}

	@Test
	public void tranpListQuery() throws Exception {
		// district 0 Tai Po, 1 Fanling, 2 all; lstype 0 all, 1 lease, 2 sale
		assertEquals("N302 N308 N311 N314 N320 N323", tranp(0, 1, ""));
		assertEquals("N303 N310 N312 N319 N324", tranp(1, 2, ""));
		assertEquals("N303 N305 N310 N312 N317 N319 N324 N326", tranp(1, 0, ""));
		assertEquals("N302 N305 N308 N311 N314 N317 N320 N323 N326", tranp(2, 1, ""));
		assertEquals("N306 N313 N320", tranp(2, 0, "Fu Heng"));
	}
}
